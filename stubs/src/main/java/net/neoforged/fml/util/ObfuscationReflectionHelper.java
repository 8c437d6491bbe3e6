// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

/** Reflection on fields by name (names are not remapped here). */
public class ObfuscationReflectionHelper {
    /**
     * Only NoSuchFieldException is wrapped here; FML wraps any exception, setAccessible's
     * included, and rejects an empty name.
     */
    public static Field findField(Class<?> clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static <T, E> void setPrivateValue(Class<? super T> clazz, T instance, E value, String name) {
        try {
            findField(clazz, name).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) {
            super(e);
        }
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception e) {
            super(e);
        }
    }
}
