// Stand-in for Minecraft (RenderPearl): only what Allay Folks calls.
package com.mojang.renderpearl.api.pipeline;

/** A depth or stencil test. */
public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN_OR_EQUAL,
    GREATER_THAN,
    NEVER_PASS
}
