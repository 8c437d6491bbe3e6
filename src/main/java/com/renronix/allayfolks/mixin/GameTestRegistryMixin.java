package com.renronix.allayfolks.mixin;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Run only picked gametests instead of all of them.
 *
 * <p>When {@code -Dallayfolks.tests} is set to comma separated words, only this
 * mod's test methods whose name contains one of them are registered. Other
 * tests are left alone.
 */
@Mixin(GameTestRegistry.class)
public abstract class GameTestRegistryMixin {
    @Inject(method = "register(Ljava/lang/reflect/Method;Ljava/util/Set;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void allayfolks$onlyPicked(Method method, Set<String> namespaces, CallbackInfo ci) {
        // Read on every register call. The default of empty registers everything.
        String picked = System.getProperty("allayfolks.tests", "");
        // Tests declared outside com.renronix.allayfolks. are always registered.
        if (picked.isBlank() || !method.getDeclaringClass().getName().startsWith("com.renronix.allayfolks.")) {
            return;
        }
        // With "crate, Allay", a method is kept if its name contains crate or allay, ignoring
        // case. Empty words, as from ",,", match nothing.
        for (String name : picked.split(",")) {
            String word = name.trim().toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && method.getName().toLowerCase(Locale.ROOT).contains(word)) {
                return;
            }
        }
        // Cancelled at HEAD, so the method is never registered.
        ci.cancel();
    }
}
