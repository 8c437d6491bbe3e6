// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. It keeps its value, cursor and selection; typing, Backspace/Delete,
 * the arrows and Home/End edit it (key numbers as the mod's input code uses them) while it is
 * focused, and each change is told to the responder.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 42;
    private static final int KEY_HOME = 74;
    private static final int KEY_DELETE = 76;
    private static final int KEY_END = 77;
    private static final int KEY_RIGHT = 79;
    private static final int KEY_LEFT = 80;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.moveCursorToEnd(false);
        this.onValueChange(this.value);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.onValueChange(this.value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void moveCursorToEnd(boolean select) {
        this.moveCursorTo(this.value.length(), select);
    }

    public void moveCursorTo(int pos, boolean select) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
        if (!select) {
            this.highlightPos = this.cursorPos;
        }
    }

    /**
     * Inserted text goes in unfiltered in this stub. Minecraft's box first strips characters not
     * allowed in chat and checks the new value against its filter, and its setValue checks that
     * filter too.
     */
    public void insertText(String text) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() + (end - start);
        String typed = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        this.value = this.value.substring(0, start) + typed + this.value.substring(end);
        this.moveCursorTo(start + typed.length(), false);
        this.onValueChange(this.value);
    }

    private void deleteChars(int by) {
        if (this.cursorPos != this.highlightPos) {
            this.insertText("");
            return;
        }
        int to = Math.max(0, Math.min(this.value.length(), this.cursorPos + by));
        int start = Math.min(this.cursorPos, to);
        int end = Math.max(this.cursorPos, to);
        if (start == end) {
            return;
        }
        this.value = this.value.substring(0, start) + this.value.substring(end);
        this.moveCursorTo(start, false);
        this.onValueChange(this.value);
    }

    private void onValueChange(String text) {
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }

    public boolean canConsumeInput() {
        return this.visible && this.isFocused() && this.isEditable;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.canConsumeInput()) {
            return false;
        }
        // Only plain keys are handled and modifiers are ignored, so there is no Shift selection,
        // no word jumps and no Ctrl+A, C, V or X, all of which Minecraft's box supports.
        switch (event.key()) {
            case KEY_BACKSPACE -> this.deleteChars(-1);
            case KEY_DELETE -> this.deleteChars(1);
            case KEY_LEFT -> this.moveCursorTo(this.cursorPos - 1, false);
            case KEY_RIGHT -> this.moveCursorTo(this.cursorPos + 1, false);
            case KEY_HOME -> this.moveCursorTo(0, false);
            case KEY_END -> this.moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.canConsumeInput()) {
            return false;
        }
        int codepoint = event.codepoint();
        // Control characters and the formatting sign are never typed into a box.
        if (codepoint < 32 || codepoint == 127 || codepoint == 167) {
            return false;
        }
        this.insertText(Character.toString(codepoint));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = this.bordered ? this.getX() + 4 : this.getX();
        int into = (int) Math.floor(event.x()) - textX;
        // The cursor is measured from the value's first character in this stub. Minecraft's box
        // adds its scroll offset and extends the selection when Shift is held.
        this.moveCursorTo(this.font.plainSubstrByWidth(this.value, into).length(), false);
    }
}
