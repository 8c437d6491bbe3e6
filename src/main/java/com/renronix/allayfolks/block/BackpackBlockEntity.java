package com.renronix.allayfolks.block;

import com.renronix.allayfolks.colony.ComponentJson;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** State of a placed backpack: the item it holds and how many players have it open. */
public class BackpackBlockEntity extends BlockEntity {
    private static final int EVENT_OPENERS = 1;  // block event carrying the opener count
    private static final int EVENT_SET_DOWN = 2; // block event: the pack was just set down
    public static final int DROP_TICKS = 4;   // length of the drop stage
    public static final int SETTLE_TICKS = 14; // length of the settle stage
    public static final float DROP_HEIGHT = 0.45F;

    /** Client-side animation ticks for the drop and the hop; -1 when idle. */
    private int dropTick = -1;
    private int hopTick = -1;
    private ItemStack bag = ItemStack.EMPTY;
    private int openers;
    /** Lid spring state: previous angle, current angle, velocity. */
    private final float[] lid = new float[3];

    public BackpackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.BACKPACK.get(), pos, state);
    }

    public ItemStack bag() {
        return bag;
    }

    public void setBag(ItemStack bag) {
        this.bag = bag;
        changed();
    }

    /**
     * This only marks the entity dirty; unlike setBag, it sends no block update to clients.
     */
    public ItemStack take() {
        ItemStack out = bag;
        bag = ItemStack.EMPTY;
        setChanged();
        return out;
    }

    public void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the change to clients, which then receive getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The pack's look, or "plain" when the held item isn't a backpack. */
    public String look() {
        return AllayBackpacks.is(bag) ? AllayBackpacks.look(bag) : "plain";
    }

    /** A player opened it: the first opener plays the open sound; the count is sent to clients. */
    public void startOpen() {
        // Post-increment: the open sound plays only on the step from zero to one opener.
        if (openers++ == 0) sound(true);
        sendOpeners();
    }

    public void stopOpen() {
        // The count never drops below zero, even on an unmatched stop.
        openers = Math.max(0, openers - 1);
        if (openers == 0) sound(false);
        sendOpeners();
    }

    public int openers() {
        return openers;
    }

    private void sound(boolean open) {
        if (level != null) {
            level.playSound(null, worldPosition,
                    open ? SoundEvents.ARMOR_EQUIP_LEATHER.value() : SoundEvents.WOOL_PLACE,
                    SoundSource.BLOCKS, 0.6F, open ? 1.3F : 1.1F);
        }
    }

    private void sendOpeners() {
        if (level != null && !level.isClientSide()) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_OPENERS, openers);
        }
    }

    /** Server-side: tells clients to play the set-down animation. */
    public void playSetDown() {
        if (level != null && !level.isClientSide()) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_SET_DOWN, 0);
        }
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == EVENT_OPENERS) {
            // The hop plays only when the count goes from zero to at least one opener, and not
            // while the set-down animation is running.
            if (openers == 0 && param > 0 && dropTick < 0) hopTick = 0;
            openers = param;
            return true;
        }
        if (id == EVENT_SET_DOWN) {
            dropTick = 0;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Advances the drop and hop animations and springs the lid towards open or closed. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, BackpackBlockEntity bag) {
        // The drop runs for DROP_TICKS + SETTLE_TICKS = 18 ticks and then returns to idle at -1;
        // the hop does the same after SETTLE_TICKS.
        if (bag.dropTick >= 0 && ++bag.dropTick > DROP_TICKS + SETTLE_TICKS) bag.dropTick = -1;
        if (bag.hopTick >= 0 && ++bag.hopTick > SETTLE_TICKS) bag.hopTick = -1;
        float[] lid = bag.lid;
        float target = bag.openers > 0 ? 70F : 0F;
        // The previous angle is kept so lidAngle can interpolate between ticks.
        lid[0] = lid[1];
        // Damped spring: the velocity gains 30% of the gap to the target, then keeps 62% of
        // itself. From rest at 0 towards 70, the first tick gives velocity (0 + 70 × 0.3) × 0.62 =
        // 13.02, so the angle becomes 13.02.
        lid[2] = (lid[2] + (target - lid[1]) * 0.3F) * 0.62F;
        lid[1] += lid[2];
        if (lid[1] < 0) {
            lid[1] = 0; // the lid does not sink inside the box
            // The lid bounces back with 35% of its speed, reversed.
            lid[2] = -lid[2] * 0.35F;
        }
    }

    public int dropTick() {
        return dropTick;
    }

    public float lidAngle(float partialTick) {
        return Mth.lerp(partialTick, lid[0], lid[1]);
    }

    /** This frame's pose: height offset, vertical scale, horizontal scale and tilt in degrees. */
    public float[] pose(float partialTick) {
        if (dropTick >= 0) {
            float t = dropTick + partialTick;
            if (t < DROP_TICKS) {
                // f goes from 0 to 1 over the drop, so the height eases from DROP_HEIGHT to 0 and
                // the tilt from 14 to 0 degrees; at t = 2, f = 0.5 gives height 0.45 × 0.75 =
                // 0.3375 and tilt 7.
                float f = t / DROP_TICKS;
                return new float[] {DROP_HEIGHT * (1 - f * f), 1.08F, 0.96F, 14F * (1 - f)};
            }
            // After landing the pack squashes down and widens by 0.55 of the squash; the hop does
            // the reverse, stretching up and narrowing.
            float squash = squash(t - DROP_TICKS, 0.2F);
            return new float[] {0F, 1F - squash, 1F + squash * 0.55F, 0F};
        }
        if (hopTick >= 0) {
            float t = hopTick + partialTick;
            float squash = squash(t, 0.07F);
            return new float[] {0F, 1F + squash, 1F - squash * 0.5F, 0F};
        }
        return new float[] {0F, 1F, 1F, 0F}; // at rest
    }

    /** Damped cosine squash that fades out within SETTLE_TICKS. */
    private static float squash(float t, float amount) {
        // Cut to zero at SETTLE_TICKS, where the envelope is already small: exp(-14 × 0.32) is
        // about 0.011.
        if (t >= SETTLE_TICKS) return 0F;
        return amount * Mth.cos(t * 0.75F) * (float) Math.exp(-t * 0.32F);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty bag writes no key, so loading falls back to EMPTY.
        if (!bag.isEmpty()) output.store("Bag", ItemStack.CODEC, bag);
    }

    /** Drops the held bag when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !bag.isEmpty()) {
            // take() clears the bag, so the same stack cannot be dropped a second time.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), take());
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        bag = input.read("Bag", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only what rendering needs, never the item itself; read() fills only the
        // client fields, so on the client the bag stays EMPTY and rendering must use clientLook,
        // clientName and clientTag.
        CompoundTag tag = new CompoundTag();
        tag.putString("Look", look());
        tag.putInt("Openers", openers);
        // The custom name, and for named backpacks the tag colour, go to the client for rendering.
        Component name = bag.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            tag.putString("Name", ComponentJson.toJson(name, registries));
            if (AllayBackpacks.is(bag) && !AllayBackpacks.tagColour(bag).isEmpty()) {
                tag.putString("Tag", AllayBackpacks.tagColour(bag));
            }
        }
        return tag;
    }

    public void handleUpdateTag(ValueInput input) {
        read(ItemNbt.all(input), input.lookup());
    }

    private void read(CompoundTag tag, HolderLookup.Provider registries) {
        clientLook = tag.getStringOr("Look", "");
        openers = tag.getIntOr("Openers", 0);
        // A missing Name key clears the name, so removing the custom name on the server also
        // clears it on the client.
        clientName = tag.contains("Name")
                ? ComponentJson.fromJson(tag.getStringOr("Name", ""), registries) : null;
        clientTag = tag.getStringOr("Tag", "");
    }

    private String clientTag = "";

    public String clientTag() {
        return clientTag;
    }

    /** The custom name received through the update tag; null when the bag is unnamed. */
    @Nullable
    public Component clientName() {
        return clientName;
    }

    private @Nullable Component clientName;

    public void onDataPacket(Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private String clientLook = "plain";

    public String clientLook() {
        return clientLook;
    }
}
