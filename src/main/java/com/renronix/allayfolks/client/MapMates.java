package com.renronix.allayfolks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;

/**
 * Other players shown on the map, as last received from the server, drawn as their faces.
 */
public final class MapMates {
    /** The mates list from the last update. */
    private static ListTag mates = new ListTag();
    /** When the list last arrived. */
    private static long receivedAt;

    private MapMates() {
    }

    public static void receive(CompoundTag data) {
        // A missing "Mates" list yields an empty list.
        mates = data.getListOrEmpty("Mates");
        receivedAt = Util.getMillis();
    }

    // data older than two seconds is treated as gone, so stale markers hide
    public static ListTag mates() {
        // Before the first update, receivedAt is 0, so this returns the empty list.
        return Util.getMillis() - receivedAt > 2000 ? new ListTag() : mates;
    }

    /**
     * Where to draw this mate: interpolated if the player is loaded on this client, else
     * the last position the server sent.
     */
    public static double[] where(CompoundTag mate, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID id = mate.read("Id", UUIDUtil.CODEC).orElse(null);
        Player near = mc.level == null ? null : mc.level.getPlayerByUUID(id);
        // A player loaded on this client is drawn at its smooth position between ticks.
        if (near != null) {
            return new double[]{Mth.lerp(partialTick, near.xo, near.getX()),
                    Mth.lerp(partialTick, near.zo, near.getZ())};
        }
        // A missing coordinate falls back to 0.
        return new double[]{mate.getDoubleOr("X", 0.0), mate.getDoubleOr("Z", 0.0)};
    }

    /**
     * The marker itself: the mate's skin face inside a dark rim, or a plain square when
     * their player info isn't known.
     */
    public static void head(GuiGraphicsExtractor graphics, CompoundTag mate, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        var info = mc.getConnection() == null ? null : mc.getConnection()
                .getPlayerInfo(mate.read("Id", net.minecraft.core.UUIDUtil.CODEC).orElse(null));
        // a rim first so the marker stands out from the map behind it
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF1A1008);
        if (info != null) {
            PlayerFaceExtractor.extractRenderState(graphics, info.getSkin(), x, y, size);
        } else {
            // Without player info there is no skin, so a plain square stands in.
            graphics.fill(x, y, x + size, y + size, 0xFF8A6A4A);
        }
    }
}
