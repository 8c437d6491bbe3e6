/*
 * Supplies a compass item that stores a Target as a data component and, while it sits in a server
 * player's inventory, watches for the player reaching it. Every tenth game tick inventoryTick
 * checks the dimension and arrived(); on success it stamps the current game time into the
 * crumbling component. From then on that stored start time drives the realm-specific particles
 * and, at the end, the removal of one compass. crumbled() turns the same start time into a 0..1
 * progress value, while getName and the re-equip check read the target component.
 */
package com.renronix.allayfolks.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The Explorer's Compass: points at a target. Once the holder arrives there,
 * the compass crumbles over {@link #CRUMBLE_TICKS} ticks and is used up, with
 * particles and sounds that depend on the target's dimension.
 */
public class ExplorerCompassItem extends Item {

    /** A destination: its position, its kind and its id. */
    public record Target(GlobalPos pos, int kind, Identifier id) {
        /**
         * Persistent form with the fields pos, kind and id; STREAM_CODEC carries the same three
         * values over the network, with kind as a var-int.
         */
        public static final Codec<Target> CODEC = RecordCodecBuilder.create(i -> i
                .group(GlobalPos.CODEC.fieldOf("pos").forGetter(Target::pos),
                        Codec.INT.fieldOf("kind").forGetter(Target::kind),
                        Identifier.CODEC.fieldOf("id").forGetter(Target::id))
                .apply(i, Target::new));
        public static final StreamCodec<RegistryFriendlyByteBuf, Target> STREAM_CODEC = StreamCodec.composite(
                GlobalPos.STREAM_CODEC, Target::pos,
                ByteBufCodecs.VAR_INT, Target::kind,
                Identifier.STREAM_CODEC, Target::id,
                Target::new);

        /** The realm of the target's dimension; picks the crumble's effects. */
        public int realm() {
            var d = pos.dimension();
            // Only the Nether and End keys are singled out; every other dimension, including any
            // added one, gets the overworld effects.
            return d == Level.NETHER ? NETHER : d == Level.END ? END : OVERWORLD;
        }

        public Component name() {
            // Delegates to CartographerDestinations with kind and id; getName wraps the result in
            // the compass's translated title.
            return CartographerDestinations.name(kind, id);
        }
    }

    /** Close enough, in the horizontal plane, to count as arrived. */
    public static final double ARRIVED_BIOME = 12, ARRIVED_STRUCTURE = 24, ARRIVED_SPOT = 8;
    /** Length of the crumble, in ticks. */
    public static final int CRUMBLE_TICKS = 24;
    /** Realms of a target's dimension. */
    public static final int OVERWORLD = 0, NETHER = 1, END = 2;

    public ExplorerCompassItem(Properties properties) {
        super(properties);
    }

    /** A compass pointing at the given target. */
    public static ItemStack pointingAt(Target target) {
        // The new stack holds one compass with no crumbling start set, so it begins in the
        // pointing state.
        ItemStack stack = new ItemStack(ModItems.EXPLORER_COMPASS.get());
        stack.set(ModDataComponents.EXPLORER_COMPASS_TARGET.get(), target);
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Only server players are handled; on any other holder the compass neither starts nor
        // finishes a crumble.
        if (!(entity instanceof ServerPlayer player)) return;
        Long began = stack.get(ModDataComponents.EXPLORER_COMPASS_CRUMBLING.get());
        Target target = stack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get());
        // A compass with no target still crumbles with the overworld effects if a start time is
        // present.
        int realm = target == null ? OVERWORLD : target.realm();
        // Already crumbling: particles every 4 ticks, then the compass is used up.
        if (began != null) {
            // Ticks since the crumble began, measured from the start time stored on the stack. If
            // inventoryTick runs once per tick, the start tick itself has already returned below,
            // so bursts fall at ages 4, 8, 12, 16 and 20, and the compass is used up at age 24.
            long age = level.getGameTime() - began;
            // Effects are centred 1.1 blocks above the player's feet.
            double hx = player.getX(), hy = player.getY() + 1.1, hz = player.getZ();
            if (age < CRUMBLE_TICKS && age % 4 == 0) switch (realm) {
                case NETHER -> {
                    level.sendParticles(ParticleTypes.SMALL_FLAME, hx, hy, hz, 3, 0.25, 0.15, 0.25, 0.01);
                    level.sendParticles(ParticleTypes.SMOKE, hx, hy + 0.2, hz, 4, 0.25, 0.15, 0.25, 0.01);
                }
                case END -> level.sendParticles(ParticleTypes.PORTAL, hx, hy, hz, 8, 0.3, 0.3, 0.3, 0.3);
                default -> level.sendParticles(ParticleTypes.WHITE_ASH, hx, hy, hz, 6, 0.3, 0.2, 0.3, 0.01);
            }
            if (age >= CRUMBLE_TICKS) {
                // The one-item copy is taken before shrinking because shrink can empty the stack,
                // and the overworld item particle needs a non-empty stack to build its template.
                ItemStack shard = stack.copyWithCount(1);
                stack.shrink(1);
                switch (realm) {
                    case NETHER -> {
                        level.sendParticles(ParticleTypes.FLAME, hx, hy, hz, 12, 0.3, 0.2, 0.3, 0.02);
                        level.sendParticles(ParticleTypes.LARGE_SMOKE, hx, hy + 0.3, hz, 10, 0.3, 0.2, 0.3, 0.02);
                        level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6F, 1.2F);
                    }
                    case END -> {
                        level.sendParticles(ParticleTypes.REVERSE_PORTAL, hx, hy, hz, 30, 0.2, 0.2, 0.2, 0.08);
                        level.playSound(null, player.blockPosition(), SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.3F);
                    }
                    default -> {
                        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(shard)),
                                hx, hy + 0.1, hz, 10, 0.3, 0.2, 0.3, 0.03);
                        level.sendParticles(ParticleTypes.WHITE_ASH, hx, hy, hz, 30, 0.5, 0.5, 0.5, 0.02);
                        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.4F);
                    }
                }
            }
            // Returning here keeps a crumbling compass out of the arrival check below, which would
            // otherwise overwrite the start time and restart the crumble.
            return;
        }
        // Every 10 ticks: start crumbling once the holder has arrived.
        if (level.getGameTime() % 10 != 0 || target == null) return;
        // Needed because arrived() compares only x and z, so matching coordinates in another
        // dimension would otherwise count.
        if (!target.pos().dimension().equals(level.dimension())) return;
        if (!arrived(level, player, target)) return;
        // The stored game time is what both the age above and crumbled() measure from.
        stack.set(ModDataComponents.EXPLORER_COMPASS_CRUMBLING.get(), level.getGameTime());
        switch (realm) {
            case NETHER -> level.playSound(null, player.blockPosition(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F, 1.4F);
            case END -> level.playSound(null, player.blockPosition(),
                    SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.0F, 1.2F);
            default -> {
                level.playSound(null, player.blockPosition(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.0F, 1.2F);
                level.playSound(null, player.blockPosition(), SoundEvents.DECORATED_POT_HIT, SoundSource.PLAYERS, 0.8F, 1.3F);
            }
        }
    }

    /** Crumble progress: 0 when not crumbling, otherwise from 0.001 up to 1
     *  over {@link #CRUMBLE_TICKS} ticks. */
    public static float crumbled(ItemStack stack, long gameTime) {
        Long began = stack.get(ModDataComponents.EXPLORER_COMPASS_CRUMBLING.get());
        // Example: began 100 and gameTime 112 give 12/24 = 0.5; gameTime 100 gives 0, raised to
        // 0.001 so a just-started crumble differs from the not-crumbling 0; gameTime 130 gives
        // 1.25, capped at 1.
        return began == null ? 0F : Math.max(0.001F, Math.min(1F, (gameTime - began) / (float) CRUMBLE_TICKS));
    }

    /** Also replays the equip animation when the compass's target changes. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Target is a record, so equality compares pos, kind and id, and two stacks with no target
        // count as equal; a change to the crumbling component alone therefore doesn't replay the
        // animation.
        return slotChanged || !newStack.is(this)
                || !Objects.equals(oldStack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get()),
                newStack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get()));
    }

    /** Kind 0 targets count as reached inside the biome; otherwise by
     *  horizontal distance (kind 0: biome, kind 2: spot, else structure). */
    public static boolean arrived(ServerLevel level, ServerPlayer player, Target target) {
        // Standing in the target biome counts at any distance; outside it, a kind 0 target falls
        // through to the 12-block distance test.
        if (target.kind() == 0
                && level.getBiome(player.blockPosition()).is(ResourceKey.create(Registries.BIOME, target.id())))
            return true;
        double range = target.kind() == 0 ? ARRIVED_BIOME
                : target.kind() == 2 ? ARRIVED_SPOT : ARRIVED_STRUCTURE;
        // Adding 0.5 measures to the centre of the target block, and height is ignored. Example
        // for kind 2 at block (10, y, 10): a player at x 16.5, z 10.5 gives 6² = 36 ≤ 64, so
        // arrived; at x 19.5 it is 81 > 64, not yet.
        double dx = target.pos().pos().getX() + 0.5 - player.getX();
        double dz = target.pos().pos().getZ() + 0.5 - player.getZ();
        return dx * dx + dz * dz <= range * range;
    }

    @Override
    public Component getName(ItemStack stack) {
        Target target = stack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get());
        // An untargeted compass keeps the default item name.
        return target == null ? super.getName(stack)
                : Component.translatable("item.allayfolks.explorer_compass.to", target.name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The single grey description line goes through AllayGui.shiftTooltip, and every line it
        // returns is added.
        AllayGui.shiftTooltip(List.of(Component.translatable("item.allayfolks.explorer_compass.tooltip")
                .withStyle(ChatFormatting.GRAY))).forEach(lines);
    }
}
