package com.renronix.allayfolks.compat;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.ModList;

/**
 * Tells Quicksort when an allay opens or closes a chest, through Quicksort's own service,
 * found by reflection so Quicksort stays optional.
 */
public final class QuicksortChests {
    public static final String MOD_ID = "quicksort";

    private static final String SERVICE = "net.pcal.quicksort.QuicksortService";

    /** Swapped for tests, which have no Quicksort to find. */
    private static String serviceClass = SERVICE;
    /**
     * Testing skips the loaded-mod check, so a test class can still be found.
     */
    private static boolean testing;
    /**
     * The lookup happens once, until useForTests asks for it again.
     */
    private static boolean looked;
    @Nullable private static Object service;
    @Nullable private static MethodHandle onOpened;
    @Nullable private static MethodHandle onClosed;

    private QuicksortChests() { }

    /** Tell Quicksort an allay has opened this chest. */
    public static void opened(ChestBlockEntity chest) {
        call(true, chest);
    }

    /** Tell Quicksort this chest has been closed. */
    public static void closed(ChestBlockEntity chest) {
        call(false, chest);
    }

    /** For the tests: a stand-in Quicksort to find, and the looking for it done again. */
    public static void useForTests(@Nullable String className) {
        serviceClass = className != null ? className : SERVICE;
        testing = className != null;
        looked = false;
        service = null;
        onOpened = null;
        onClosed = null;
    }

    private static void call(boolean open, ChestBlockEntity chest) {
        // find() is also false after a failed call, because that clears service.
        if (!find()) {
            return;
        }
        try {
            MethodHandle method = open ? onOpened : onClosed;
            // The handles are virtual, so the service is passed as the receiver ahead of the
            // chest.
            method.invoke(service, chest);
        } catch (Throwable unexpected) {
            // Quicksort changed something underneath us — say so once and stop calling it.
            LogUtils.getLogger().warn("Allay Folks: Quicksort's chest {} call failed, no longer calling it",
                    open ? "open" : "close", unexpected);
            // looked stays true, so with service cleared find() stays false from now on.
            service = null;
        }
    }

    private static boolean find() {
        if (!looked) {
            looked = true;
            // looked is already true, so a missing mod is never looked for again.
            if (!testing && !ModList.get().isLoaded(MOD_ID)) {
                return false;
            }
            try {
                Class<?> type = Class.forName(serviceClass);
                // The public lookup finds only public members.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Object instance = lookup.findStatic(type, "getInstance", MethodType.methodType(type)).invoke();
                MethodType chestCall = MethodType.methodType(void.class, ChestBlockEntity.class);
                onOpened = lookup.findVirtual(type, "onChestOpened", chestCall);
                onClosed = lookup.findVirtual(type, "onChestClosed", chestCall);
                // Set last, so any failure above leaves service null and find() false.
                service = instance;
            } catch (Throwable renamed) {
                // Absent, or a version with a different service: say so once.
                LogUtils.getLogger().warn("Allay Folks: Quicksort is installed but its chest service wasn't found; "
                        + "allays won't start its sorting", renamed);
                service = null;
            }
        }
        return service != null;
    }
}
