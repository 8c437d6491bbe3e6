// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/** A named key binding: whether it is held, and the presses not yet consumed. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this(name, KeyConflictContext.UNIVERSAL, type, code, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code,
            Category category) {
        this.name = name;
        this.key = type.getOrCreate(code);
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    public boolean isDown() {
        return down;
    }

    /** Pressing counts a click; letting go does not. */
    public void setDown(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    /** Takes one pending press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** The name of the key bound to the mapping of that name; a name no mapping has is translated as it is. */
    public static java.util.function.Supplier<Component> createNameSupplier(String name) {
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(name)) {
                return mapping::getTranslatedKeyMessage;
            }
        }
        return () -> Component.translatable(name);
    }

    /** A press of the given key, as the game's input handler counts it for every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    /** A key went down or came up: every mapping bound to it is held or let go (a press counts a click). */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
            }
        }
    }

    private static final java.util.List<KeyMapping> ALL = new java.util.ArrayList<>();

    {
        ALL.add(this);
    }

    /** A heading the key mappings are listed under in the controls screen. */
    public record Category(Identifier id) {
        static Category vanilla(String name) {
            return new Category(Identifier.withDefaultNamespace(name));
        }
    }
}
