// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes, with their volume and pitch. Sound plays nothing here, so the named
 *  kinds carry no events. */
public class SoundType {
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null, null, null, null, null);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType CROP = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType CAVE_VINES = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType SNOW = new SoundType(1.0F, 1.0F, null, null, null, null, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    /**
     * Minecraft also has getters for the step and fall sounds, but this stub keeps those two
     * fields with no getter for them.
     */
    public SoundEvent getHitSound() { return hitSound; }
}
