package com.renronix.allayfolks.client.renderer;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.jetbrains.annotations.Nullable;

/**
 * An allay's extracted render state.
 */
public class AllayRenderState extends LivingEntityRenderState {

    /** The allay being rendered, or {@code null}. */
    public @Nullable AbstractModAllay allay;

    /** The frame time this state was extracted at. */
    public float partialTick;

    /** Whether she overlaps the player. */
    public boolean overlappingPlayer;

    /** Whether she is asleep in a chest. */
    public boolean asleepInChest;

    /** Whether she is peeking out of a chest. */
    public boolean peekingFromChest;

    /** Whether she is drawn as a portrait. */
    public boolean portrait;

    /** Whether she is drawn in a GUI. */
    public boolean inGui;

}
