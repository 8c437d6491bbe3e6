// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

/** Whether a client predicted an action before the server did it. */
public enum Prediction { SERVER_ONLY, PREDICTED }
