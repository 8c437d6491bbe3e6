// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A sign's block entity: a text on each face. */
public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? front : back;
    }

    public void setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) {
            front = text;
        } else {
            back = text;
        }
        // Only marks it changed; Minecraft's sign also sends a block update, but neither for
        // unchanged text.
        setChanged();
    }

    public void updateText(UnaryOperator<SignText> change, SignTextSlot slot) {
        setText(change.apply(getText(slot)), slot);
    }
}
