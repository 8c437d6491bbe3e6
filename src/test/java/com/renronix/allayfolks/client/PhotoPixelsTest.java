/*
 * Checks the round trip between a NativeImage and the int array PhotoSaving.pixels reads from it.
 * The show method paints an effect into the image from that array and does not write to the array,
 * so showing Effect.NONE afterwards restores the first pixel exactly as it was set.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;
import com.renronix.allayfolks.photo.PhotoLook;

import org.junit.jupiter.api.Test;

/** The viewfinder's pixels: read off the image as ABGR, and a look shown without losing what came off the lens. */
class PhotoPixelsTest {
    @Test
    void aLookIsShownOnACopyAndNoLookBringsTheShotBack() {
        NativeImage image = new NativeImage(2, 1, false);
        image.setPixel(0, 0, 0xFF102030);
        image.setPixel(1, 0, 0xFFFFFFFF);
        int[] original = PhotoSaving.pixels(image);
        // The lowest and third bytes trade places, so 0xFF102030 reads as 0xFF302010, while white
        // reads the same either way.
        assertArrayEquals(new int[] {0xFF302010, 0xFFFFFFFF}, original);

        PhotoSaving.show(image, original, PhotoLook.Effect.BLACK_WHITE);
        int grey = image.getPixel(0, 0);
        assertEquals(grey >> 16 & 0xFF, grey & 0xFF);
        assertEquals(grey >> 8 & 0xFF, grey & 0xFF);
        assertArrayEquals(new int[] {0xFF302010, 0xFFFFFFFF}, original);

        PhotoSaving.show(image, original, PhotoLook.Effect.NONE);
        assertEquals(0xFF102030, image.getPixel(0, 0));
    }
}
