package com.renronix.allayfolks.client.renderer;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.resources.Identifier;

/**
 * The wool colours of the sleepwear, by Allay variant, for the pajamas and the nightcap.
 */
final class SleepwearColors {

    private SleepwearColors() {}

    /** The wool texture of the Allay's pajamas. */
    static Identifier pajamas(AbstractModAllay allay) { return wool(pajamaColour(allay)); }

    /** The wool colour of the Allay's pajamas, by variant. */
    static String pajamaColour(AbstractModAllay allay) {
        // Unknown variant ids fall back to light blue. Sculk and spirit share purple.
        return switch (allay.getVariantId()) {
            case "basic" -> "yellow";
            case "ender" -> "magenta";
            case "slime" -> "pink";
            case "undead" -> "cyan";
            case "sculk", "spirit" -> "purple";
            case "golem" -> "light_gray";
            case "blaze" -> "orange";
            case "bee" -> "brown";
            case "mushroom" -> "lime";
            default -> "light_blue";
        };
    }

    /** The wool texture of the Allay's nightcap, by variant. */
    static Identifier nightcap(AbstractModAllay allay) {
        // Colours here are chosen apart from the pajamas. Unknown ids give blue.
        return wool(switch (allay.getVariantId()) {
            case "ender" -> "purple";
            case "mushroom" -> "green";
            case "slime", "sculk" -> "magenta";
            case "blaze" -> "red";
            case "golem" -> "gray";
            case "spirit" -> "white";
            case "basic", "bee" -> "orange";
            default -> "blue";
        });
    }

    private static Identifier wool(String colour) {
        // The result is in the default namespace; for example, "yellow" becomes
        // textures/block/yellow_wool.png, so colours must match vanilla wool names.
        return Identifier.withDefaultNamespace("textures/block/" + colour + "_wool.png");
    }
}
