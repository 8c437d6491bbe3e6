// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.synth;

/** Noise made of octaves; the stand-in keeps only the type of its registered parameters. */
public class NormalNoise {
    /** The parameters of a registered noise. */
    public record NoiseParameters(int firstOctave, double[] amplitudes) {
    }
}
