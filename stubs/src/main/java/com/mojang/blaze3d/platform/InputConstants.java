// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

/** Keys and mouse buttons by device and code. The keyboard's state is the keys pressed and not yet let go. */
public class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);
    private static final java.util.Set<Integer> HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    /** The keyboard device: a key went down or came up. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.translatable(this == UNKNOWN || value < 0 ? "key.keyboard.unknown"
                    : type == Type.MOUSE ? "key.mouse." + value : "key.keyboard." + value);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    public enum Type {
        KEYBOARD,
        MOUSE;

        public Key getOrCreate(int code) {
            return new Key(this, code);
        }
    }
}
