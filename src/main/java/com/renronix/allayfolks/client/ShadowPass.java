package com.renronix.allayfolks.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

/**
 * Whether the level is being drawn for a shader pack's shadow map instead of for the screen. Iris is reached only by
 * name, so without it this is never true.
 */
public final class ShadowPass {
    /** Iris's "is the shadow pass rendering" check, bound to its API instance; null without Iris. */
    @Nullable
    private static final MethodHandle RENDERING = find();

    private ShadowPass() {
    }

    @Nullable
    private static MethodHandle find() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return MethodHandles.publicLookup()
                    .findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                    .bindTo(instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            // No Iris, or an Iris without this API: there is no shadow pass.
            return null;
        }
    }

    /** True while the frame being drawn is a shadow pass. */
    public static boolean now() {
        if (RENDERING == null) return false;
        try {
            return (boolean) RENDERING.invokeExact();
        } catch (Throwable e) {
            return false;
        }
    }
}
