/*
 * Builds a PhotoReviewScreen around an 8×8 image with a camera position, yaw 90, pitch -10 and fov
 * 70, shows it, and presses its Keep button and keys. Keep sends the picture as KeepPayload parts,
 * read back here from ClientPacketDistributor. The tests check the fields of the one part. They
 * check that Keep works only once and then freezes the effect, and that keys 79 and 80 step
 * through the effects with wrapping. They also check that a new screen starts with the last effect
 * picked, and that only a KeptPayload with this upload's number closes the screen.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.renronix.allayfolks.client.screen.PhotoReviewScreen;
import com.renronix.allayfolks.photo.PhotoLook;
import com.renronix.allayfolks.photo.PhotoPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The review after a camera shot: effects, keeping the photo, and the server's answer. */
class PhotoReviewScreenTest {
    /**
     * This position must come back unchanged in the payload's camera field.
     */
    private static final BlockPos CAMERA = new BlockPos(1, 64, -3);

    private PhotoReviewScreen screen;

    @BeforeEach
    void open() {
        // Cleared first, so kept() sees only this test's payloads.
        ClientPacketDistributor.clearSent();
        // The last three numbers come back as yaw, pitch and fov in the payload.
        screen = new PhotoReviewScreen(new NativeImage(8, 8, true), null, CAMERA, 90F, -10F, 70F);
        // The picked effect carries over to later screens, as the last-effect test shows, so each
        // test resets it to NONE.
        screen.setEffect(PhotoLook.Effect.NONE);
        Minecraft.getInstance().gui.setScreen(screen);
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
        ClientPacketDistributor.clearSent();
    }

    /**
     * Finds a button by its translated label. Throwing AssertionError makes a missing button fail
     * the test, not return null.
     */
    private Button button(String key) {
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof Button button && button.getMessage().getString().equals(
                    net.minecraft.network.chat.Component.translatable(key).getString())) {
                return button;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /**
     * Keeps only the KeepPayload entries, in the order they were sent.
     */
    private static List<PhotoPayloads.KeepPayload> kept() {
        return ClientPacketDistributor.sent().stream()
                .filter(PhotoPayloads.KeepPayload.class::isInstance)
                .map(PhotoPayloads.KeepPayload.class::cast).toList();
    }

    @Test
    void keepSendsThePictureWithTheCameraAim() throws Exception {
        button("screen.allayfolks.photo_review.keep").onPress(new KeyEvent(40, 0, 0));
        List<PhotoPayloads.KeepPayload> parts = kept();
        // An 8×8 picture fits in one part: part 0 of 1.
        assertEquals(1, parts.size());
        PhotoPayloads.KeepPayload part = parts.getFirst();
        assertEquals(0, part.part());
        assertEquals(1, part.parts());
        assertEquals(CAMERA, part.camera());
        assertEquals(90F, part.yaw());
        assertEquals(-10F, part.pitch());
        assertEquals(70F, part.fov());
        // The bytes are the picture as a PNG.
        NativeImage back = NativeImage.read(new java.io.ByteArrayInputStream(part.bytes()));
        assertEquals(8, back.getWidth());
        assertEquals(8, back.getHeight());
    }

    @Test
    void aSecondKeepSendsNothingAndTheLookIsFixed() {
        Button keep = button("screen.allayfolks.photo_review.keep");
        keep.onPress(new KeyEvent(40, 0, 0));
        int sent = ClientPacketDistributor.sent().size();
        // A second press sends nothing, and the button is inactive afterwards.
        keep.onPress(new KeyEvent(40, 0, 0));
        assertEquals(sent, ClientPacketDistributor.sent().size());
        assertFalse(keep.active);
        // Once kept, setEffect is ignored and the effect stays NONE.
        screen.setEffect(PhotoLook.Effect.SEPIA);
        assertSame(PhotoLook.Effect.NONE, screen.effect());
    }

    @Test
    void arrowKeysStepThroughTheEffectsAndWrap() {
        // keyPressed returns true for a key it handles; 79 steps from NONE to VIVID.
        assertTrue(screen.keyPressed(new KeyEvent(79, 0, 0)));
        assertSame(PhotoLook.Effect.VIVID, screen.effect());
        // Stepping back twice from VIVID passes NONE and wraps to COMIC, the effect before NONE in
        // the cycle.
        screen.keyPressed(new KeyEvent(80, 0, 0));
        screen.keyPressed(new KeyEvent(80, 0, 0));
        assertSame(PhotoLook.Effect.COMIC, screen.effect());
    }

    @Test
    void theNextPhotoStartsWithTheLastPickedEffect() {
        // The effect set on one screen is the starting effect of the next one made.
        screen.setEffect(PhotoLook.Effect.SEPIA);
        PhotoReviewScreen next = new PhotoReviewScreen(new NativeImage(8, 8, true), null, CAMERA, 0F, 0F, 70F);
        assertSame(PhotoLook.Effect.SEPIA, next.effect());
    }

    @Test
    void onlyTheAnswerToThisUploadClosesTheScreen() {
        button("screen.allayfolks.photo_review.keep").onPress(new KeyEvent(40, 0, 0));
        // The upload number sent with the part is the one the answer must carry.
        int upload = kept().getFirst().upload();
        // An answer for another upload leaves this screen open.
        PhotoReviewScreen.kept(new PhotoPayloads.KeptPayload(upload + 1, "", "", List.of()));
        assertSame(screen, Minecraft.getInstance().gui.screen());
        // The matching answer closes the screen.
        PhotoReviewScreen.kept(new PhotoPayloads.KeptPayload(upload, "", "", List.of()));
        assertNull(Minecraft.getInstance().gui.screen());
    }
}
