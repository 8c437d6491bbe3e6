package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.CameraUsers;
import com.renronix.allayfolks.photo.PhotoPayloads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Photo pictures on the client: asks the server for a photo's PNG, puts the pieces back together and keeps
 * the drawn textures, handing back the one for each photo.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class PhotoPictures {
    /** Most pictures kept drawn at once; the least recently used go first. */
    private static final int MOST = 40;
    /** How long before a photo that hasn't come yet is asked for again. */
    private static final long ASK_AGAIN_MS = 10_000;
    /** Kept in access order, so the least recently used picture is the first one dropped. */
    private static final LinkedHashMap<UUID, Identifier> TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
    /** When a photo was last asked for, so as not to ask again while it's coming. */
    private static final Map<UUID, Long> ASKED = new HashMap<>();
    /** Asked for and not there, or not readable. */
    private static final Map<UUID, Boolean> MISSING = new HashMap<>();
    /**
     * Pieces of a picture still arriving, joined in the order they come; a part 0 always starts a
     * fresh buffer.
     */
    private static final Map<UUID, ByteArrayOutputStream> COMING = new HashMap<>();

    /**
     * Made on first use and kept for the rest of the session; it is never released.
     */
    private static Identifier paper;

    private PhotoPictures() {
    }

    /**
     * The texture to put on a wall for this photo, or {@code null} if there isn't one yet — in which case
     * one has just been asked for, so the next look won't come up empty-handed.
     */
    @Nullable
    public static Identifier get(UUID photo) {
        Identifier texture = TEXTURES.get(photo);
        // A photo marked missing is not asked for again until a leave or forgetForTour clears the
        // mark. With no connection there is no one to ask, so nothing is recorded in ASKED.
        if (texture != null || MISSING.containsKey(photo) || Minecraft.getInstance().getConnection() == null)
            return texture;

        long now = System.currentTimeMillis();
        Long asked = ASKED.get(photo);
        // Asks again only once more than ten seconds have passed: asked at 1000 ms, a look at
        // 11000 ms waits and one at 11001 ms asks.
        if (asked == null || now - asked > ASK_AGAIN_MS) {
            ASKED.put(photo, now);
            ClientPacketDistributor.sendToServer(new PhotoPayloads.WantPayload(photo));
        }
        return null;
    }

    /** A blank sheet, put up while the picture is on its way. */
    public static Identifier paper() {
        if (paper == null) {
            NativeImage white = new NativeImage(1, 1, false);
            white.setPixel(0, 0, 0xFFFFFFFF);
            paper = AllayFolks.id("photo/paper");
            Minecraft.getInstance().getTextureManager()
                    .register(paper, new DynamicTexture(() -> "allayfolks photo paper", white));
        }
        return paper;
    }

    public static boolean isMissing(UUID photo) {
        return MISSING.containsKey(photo);
    }

    public static void received(PhotoPayloads.PicturePayload payload) {
        UUID photo = payload.photo();
        // Zero parts is the server saying it has no picture, so the photo stops being asked for.
        if (payload.parts() == 0) {
            ASKED.remove(photo);
            COMING.remove(photo);
            MISSING.put(photo, true);
            return;
        }

        // Any half-built buffer for this photo is thrown away here.
        if (payload.part() == 0)
            COMING.put(photo, new ByteArrayOutputStream());
        // A null buffer means no part 0 was seen, or the picture was already dropped for size;
        // every later piece is ignored until a new part 0.
        ByteArrayOutputStream bytes = COMING.get(photo);
        // A picture larger than 6 MiB is dropped.
        if (bytes == null || bytes.size() + payload.png().length > 6 * 1024 * 1024) {
            COMING.remove(photo);
            return;
        }
        bytes.writeBytes(payload.png());
        // Only the last part finishes the picture, so pieces are expected to arrive in order.
        if (payload.part() != payload.parts() - 1)
            return;

        COMING.remove(photo);
        // Clearing ASKED lets a later get ask again at once if this picture turns out unreadable
        // and is then forgotten.
        ASKED.remove(photo);
        byte[] png = bytes.toByteArray();
        remember(photo, png);
        if (!FMLEnvironment.isProduction())
            AllayFolks.LOGGER.info("allayfolks photo: picture {} came in {} piece(s), {} bytes, {}", photo,
                    payload.parts(), png.length,
                    TEXTURES.containsKey(photo) ? "drawn" : "NOT READABLE");
    }

    /**
     * Decodes and registers the PNG as this photo's texture. If it can't be read, the photo is
     * marked missing but an older texture for it stays in use, because get checks TEXTURES first.
     */
    public static void remember(UUID photo, byte[] png) {
        NativeImage image;
        try {
            image = NativeImage.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            MISSING.put(photo, true);
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The old texture is released before the new one is registered under the same id.
        Identifier old = TEXTURES.remove(photo);
        if (old != null)
            minecraft.getTextureManager().release(old);

        Identifier id = AllayFolks.id("photo/" + photo);
        // Clamped, linear sampling, so edges don't wrap to the opposite side and scaling is
        // smooth.
        DynamicTexture texture = new DynamicTexture(() -> "allayfolks photo " + photo, image) {{
            sampler = RenderSystem.getSamplerCache().getSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, false);
        }};
        minecraft.getTextureManager().register(id, texture);
        TEXTURES.put(photo, id);
        MISSING.remove(photo);

        // Access order makes the first key the least recently used; a lookup in get counts as a
        // use.
        while (TEXTURES.size() > MOST) {
            UUID eldest = TEXTURES.keySet().iterator().next();
            minecraft.getTextureManager().release(TEXTURES.remove(eldest));
        }
    }

    /** Drops every drawn picture and what was asked or missing; returns how many pictures there were. */
    public static int forgetForTour() {
        // COMING is left alone, so a picture still arriving is finished and drawn.
        int n = TEXTURES.size();
        TEXTURES.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        TEXTURES.clear();
        ASKED.clear();
        MISSING.clear();
        return n;
    }

    @SubscribeEvent
    static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft minecraft = Minecraft.getInstance();
        TEXTURES.values().forEach(minecraft.getTextureManager()::release);
        TEXTURES.clear();
        ASKED.clear();
        COMING.clear();
        MISSING.clear();
        CameraView.close();
        CameraUsers.clear();
    }
}
