// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.piston;

/** The head of an extended piston. */
public class PistonHeadBlock extends net.minecraft.world.level.block.Block {
    public PistonHeadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
