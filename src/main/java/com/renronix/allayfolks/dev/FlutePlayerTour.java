package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.FlutePlayerPose;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Screenshot tour for the "fluteplayer" preview page, via {@link FlutePlayerPose}: fills the hotbar
 * with flutes, plays five notes and shoots each one shortly after it fires and again a little later,
 * then drops the flute in front of the player, shoots it on the ground and quits.
 */
public final class FlutePlayerTour {
    /**
     * A value of -1 means not started. It stays -1 while a screen is open, so the timeline begins
     * on the first tick in the world with no screen.
     */
    private static int tick = -1;
    private static int shots;

    // {tick, pipe}
    private static final int[][] NOTES = {
        {40, 0}, {48, 2}, {56, 4}, {64, 1}, {72, 3},
    };

    private FlutePlayerTour() {}

    public static void register() {
        if (!"fluteplayer".equals(ScreenPreview.page())) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> tick(Minecraft.getInstance()));
    }

    private static void shot(Minecraft minecraft, String name) {
        // The counter is bumped before formatting, so files run fluteplayer_01_held.png,
        // fluteplayer_02_lifting.png and so on.
        Screenshot.grab(
                minecraft.gameDirectory,
                String.format("fluteplayer_%02d_%s.png", ++shots, name),
                minecraft.gameRenderer.mainRenderTarget(),
                1,
                message -> {});
        AllayFolks.LOGGER.info("allayfolks flute player: shot {} {}", shots, name);
    }

    /** Runs a mutation on the singleplayer integrated server for the local player's id. */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> what) {
        // This does nothing when there is no integrated server. The player is looked up again on
        // the server thread, where the mutation runs.
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) {
            return;
        }
        UUID id = minecraft.player.getUUID();
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                what.accept(p);
            }
        });
    }

    private static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        if (minecraft.gui.screen() != null && tick < 0) {
            return;
        }
        tick++;

        // The timeline starts 100 ticks after the first tick with no screen. Nothing is scripted
        // while t is negative.
        int t = tick - 100;
        if (t >= 0 && minecraft.gui.screen() != null) {
            minecraft.gui.setScreen(null); // close any open screen
        }
        // Keep the surroundings clear of everything but players.
        if (t >= 0 && t < 90 && t % 5 == 0) {
            onServer(minecraft, p -> {
                for (Entity other : p.level().getEntities(p, p.getBoundingBox().inflate(48.0))) {
                    if (!(other instanceof Player)) {
                        other.discard();
                    }
                }
            });
        }
        // Keep playing until the flute is put down.
        if (t > 24 && t < 90 && !player.isUsingItem()) {
            player.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // t = 0: flutes in the hotbar, level aim, hidden HUD, front third-person camera
        if (t == 0) {
            onServer(minecraft, p -> {
                // All nine hotbar slots hold a flute, so whichever slot is selected holds one.
                for (int slot = 0; slot < 9; slot++) {
                    p.getInventory().setItem(slot, new ItemStack(ModItems.PAN_FLUTE.get()));
                }
                p.setXRot(0);
            });
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (!minecraft.gui.hud.isHidden()) {
                minecraft.gui.hud.toggle();
            }
        } else if (t == 20) {
            player.setXRot(0);
            shot(minecraft, "held");
        } else if (t == 24) {
            // Use starts on both sides so the client pose and the server state agree.
            player.startUsingItem(InteractionHand.MAIN_HAND);
            onServer(minecraft, p -> p.startUsingItem(InteractionHand.MAIN_HAND));
        } else if (t == 26 || t == 28) {
            shot(minecraft, "lifting");
        } else if (t == 36) {
            shot(minecraft, "up");
        }

        for (int[] note : NOTES) {
            if (t == note[0]) {
                FlutePlayerPose.noted(player.getId(), note[1]);
            } else if (t == note[0] + 2) {
                shot(minecraft, "pipe" + note[1] + "_nod");
            } else if (t == note[0] + 7) {
                shot(minecraft, "pipe" + note[1]);
            }
        }

        // Stop playing and drop the flute in front of the player.
        if (t == 90) {
            player.stopUsingItem();
            onServer(minecraft, p -> {
                p.stopUsingItem();
                ItemStack stack = p.getMainHandItem().copy();
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // The drop lands 1.6 blocks ahead along the horizontal look direction, ignoring
                // pitch.
                Vec3 at = p.position().add(p.getLookAngle().multiply(1.6, 0, 1.6));
                ItemEntity item = new ItemEntity(p.level(), at.x, at.y + 0.2, at.z, stack, 0, 0, 0);
                item.setPickUpDelay(32767); // never picked up
                p.level().addFreshEntity(item);
            });
        } else if (t == 120) {
            shot(minecraft, "ground");
        } else if (t == 130) {
            // The client quits 230 ticks after the timeline started.
            minecraft.stop();
        }
    }
}
