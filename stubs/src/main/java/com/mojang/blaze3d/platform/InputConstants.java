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

        /**
         * The key's name as the controls show it: a letter or digit key by its character, another key
         * or a mouse button by its translated name (keys by SDL scancode, buttons 1 left, 2 middle, 3 right).
         */
        public Component getDisplayName() {
            if (this == UNKNOWN || value < 0) {
                return Component.translatable("key.keyboard.unknown");
            }
            if (type == Type.MOUSE) {
                return value >= 1 && value <= 3 ? Component.translatable("key.mouse." + BUTTONS[value - 1])
                        : Component.translatable("key.mouse", value);
            }
            if (value >= 4 && value <= 29) {
                return Component.literal(String.valueOf((char) ('A' + value - 4)));
            }
            if (value >= 30 && value <= 39) {
                return Component.literal(String.valueOf((value - 29) % 10));
            }
            if (value >= 58 && value <= 69) {
                return Component.translatable("key.keyboard.f" + (value - 57));
            }
            String name = NAMED.get(value);
            return Component.translatable(name == null ? "key.keyboard.unknown" : "key.keyboard." + name);
        }

        private static final String[] BUTTONS = {"left", "middle", "right"};
        private static final java.util.Map<Integer, String> NAMED = java.util.Map.ofEntries(
                java.util.Map.entry(40, "enter"), java.util.Map.entry(41, "escape"), java.util.Map.entry(42, "backspace"),
                java.util.Map.entry(43, "tab"), java.util.Map.entry(44, "space"), java.util.Map.entry(79, "right"),
                java.util.Map.entry(80, "left"), java.util.Map.entry(81, "down"), java.util.Map.entry(82, "up"),
                java.util.Map.entry(224, "left.control"), java.util.Map.entry(225, "left.shift"),
                java.util.Map.entry(226, "left.alt"), java.util.Map.entry(228, "right.control"),
                java.util.Map.entry(229, "right.shift"), java.util.Map.entry(230, "right.alt"));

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
