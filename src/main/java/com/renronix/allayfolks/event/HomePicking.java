package com.renronix.allayfolks.event;

import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Choosing an Allay's home: once started, the player right-clicks an Allay Home block before time runs out. */
public class HomePicking {

    public static final int CHOOSE_TICKS = 600; // 30 seconds to click the block before we give up

    private record Choosing(UUID allay, long until, Component name) {}

    /**
     * Static map keyed by player UUID. Starting again replaces any earlier choice, so a player
     * picks for one Allay at a time. An expired entry is only removed on that player's next
     * right-click.
     */
    private static final Map<UUID, Choosing> CHOOSING = new HashMap<>();

    /** Starts choosing a home for {@code allay} and shows the player a countdown. */
    public static void start(ServerPlayer player, AbstractModAllay allay) {
        // The name is kept now so messages can still name the Allay after it is gone.
        Component name = allay.getDisplayName();
        // The deadline is an absolute game time. Both checks treat the tick equal to it as still
        // in time.
        CHOOSING.put(player.getUUID(), new Choosing(allay.getUUID(), player.level().getGameTime() + CHOOSE_TICKS, name));
        ActionBar.countdown(player, secs -> Component.translatable("message.allayfolks.choose_home",
                name, String.format("%02d", secs)), CHOOSE_TICKS, allay);
    }

    public static boolean isChoosing(ServerPlayer player, AbstractModAllay allay) {
        Choosing choosing = CHOOSING.get(player.getUUID());
        return choosing != null && choosing.allay().equals(allay.getUUID())
                && player.level().getGameTime() <= choosing.until();
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Server side only.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        Choosing choosing = CHOOSING.get(player.getUUID());
        if (choosing == null) return;
        // An expired choice is dropped and the click is left uncanceled, so it behaves normally.
        if (level.getGameTime() > choosing.until()) { CHOOSING.remove(player.getUUID()); return; }

        BlockPos pos = event.getPos();
        // Clicks on any other block fall through, and the wait goes on.
        if (!(level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home)) return;

        // From here on, every outcome suppresses the home block's own use, including the failure
        // branches.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Looked up only in the player's current level.
        Entity entity = level.getEntity(choosing.allay());
        if (!(entity instanceof AbstractModAllay allay) || !allay.isOwnedBy(player)) {
            // vanished or no longer owned by this player — nothing to assign
            CHOOSING.remove(player.getUUID());
            ActionBar.show(player, Component.translatable("message.allayfolks.home_allay_gone", choosing.name()));
            return;
        }
        // Clicking the current home ends the choice without reassigning it.
        if (pos.equals(allay.getHomePos())) {
            CHOOSING.remove(player.getUUID());
            ActionBar.show(player, Component.translatable("message.allayfolks.home_same", choosing.name()), pos);
            return;
        }
        // Kept so we can tell whether assigning the new home cleared the work chest.
        BlockPos chestBefore = allay.getWorkChest();
        if (!allay.assignHome(home)) {   // taken — keep waiting for another click until the time runs out
            ActionBar.countdown(player, secs -> Component.translatable("message.allayfolks.home_taken",
                    String.format("%02d", secs)), (int) (choosing.until() - level.getGameTime()), allay);
            return;
        }
        CHOOSING.remove(player.getUUID());
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 10, 0.4, 0.4, 0.4, 0);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.2F);
        // the Allay reacts: animation, sound and a line of its own
        allay.triggerAnim("movement", "interact1");
        allay.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.2F);
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.home_set"));
        allay.report(Component.translatable("message.allayfolks.home_set", choosing.name()));
        // the work chest was lost with the new home — tell the player it is too far
        if (chestBefore != null && allay.getWorkChest() == null) {
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.work_chest_too_far"));
        }
    }
}
