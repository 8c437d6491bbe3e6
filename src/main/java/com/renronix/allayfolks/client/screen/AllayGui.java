package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.client.StandIns;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Small shared bits of the allay screen UI: text colours, shift tooltips, scrollbars, skin sprites,
 * buttons and the allay portrait.
 *
 * <p>The art for panels and buttons is sprites, painted by name from
 * {@code textures/gui/sprites/allay_screen/<skin>/}, one set per skin.
 */
public final class AllayGui {
    /** Text colours. */
    public static final int TEXT = 0x3B2412; // dark warm brown
    public static final int FAINT = 0x8A7A63;
    public static final int GOOD = 0x2E6B1F;
    public static final int WARN = 0xA0400A;

    /** Width of the scrollbar drawn by {@link #scrollbar}. */
    public static final int SCROLLBAR_W = 3;

    /** The shortest a scrollbar handle may be, in GUI pixels. */
    private static final int SCROLLBAR_MIN_HANDLE = 8;

    /**
     * Unless shift is held, cuts a tooltip down to the first sentence of its first line and adds a
     * "hold shift" hint below it. Shift reveals the tooltip whole.
     */
    public static List<Component> shiftTooltip(List<Component> full) {
        // An empty list is returned as it is, and so is the whole list while shift is held, so the
        // hint only ever shows when something was actually cut.
        if (full.isEmpty() || Minecraft.getInstance().hasShiftDown()) {
            return full;
        }
        Component first = full.get(0);
        String text = first.getString();
        // The first sentence ends at the first ". ", and cut + 1 keeps its full stop. For "Picks
        // up items. Needs a pouch.", cut is 14, which keeps "Picks up items.".
        int cut = text.indexOf(". ");
        // With several lines and no ". ", the first line is kept whole but the hint is still
        // added, because the later lines are hidden.
        if (full.size() == 1 && cut < 0) {
            return full; // nothing was hidden
        }
        List<Component> shown = new ArrayList<>();
        // Keep the first paragraph's own style.
        shown.add(cut < 0 ? first : Component.literal(text.substring(0, cut + 1)).withStyle(first.getStyle()));
        shown.add(Component.translatable("screen.allayfolks.hold_shift").withStyle(ChatFormatting.DARK_GRAY));
        return shown;
    }

    /**
     * The tooltip upkeep for a screen full of buttons: hints keyed by the button they belong to, and
     * one re-set of every tooltip when shift changes. A {@link Tooltip} only reveals what was hidden
     * when it is built, so without the re-set holding shift into an open tooltip would change nothing.
     */
    public static final class ShiftHints {
        private final Map<AbstractWidget, Component> hints = new HashMap<>();
        private boolean shift;

        /** Forgets every hint, for when the hinted buttons are rebuilt. */
        public void clear() {
            hints.clear();
        }

        /** Attaches {@code hint} under the shift cut, and remembers it for the shift swaps. */
        public void add(AbstractWidget widget, Component hint) {
            hints.put(widget, hint);
            widget.setTooltip(tooltip(hint));
        }

        /** Re-sets every tooltip when shift changed since last tick. Cheap enough to call every render. */
        public void tick() {
            boolean now = Minecraft.getInstance().hasShiftDown();
            if (now != shift) {
                shift = now;
                // Every widget is given a freshly built Tooltip, so the cut or the whole text
                // matches the new shift state.
                hints.forEach((widget, hint) -> widget.setTooltip(tooltip(hint)));
            }
        }

        private Tooltip tooltip(Component hint) {
            // Tooltip takes one component, so the lines are joined with line breaks.
            List<Component> lines = shiftTooltip(List.of(hint));
            MutableComponent joined = Component.empty();
            for (int i = 0; i < lines.size(); i++) {
                joined.append(i == 0 ? Component.empty() : Component.literal("\n")).append(lines.get(i));
            }
            return Tooltip.create(joined);
        }
    }

    /** The handle length for a {@code height}-tall track showing {@code visible} of {@code total} rows. */
    public static int scrollbarHandle(int height, int visible, int total) {
        // Integer division, with total > 0 required. A 100-tall track showing 10 of 40 rows gives
        // a 25-pixel handle, and the handle is never shorter than 8.
        return Math.max(SCROLLBAR_MIN_HANDLE, height * visible / total);
    }

    /** Draws a scrollbar track and handle, only when there is something to scroll. */
    public static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int first, int visible, int total) {
        // This guard keeps total - visible above zero for the division below, and skips lists that
        // fit.
        if (total <= visible || height <= 0) {
            return;
        }
        // The track is TEXT at alpha 0x30, and the handle is opaque FAINT.
        graphics.fill(x, y, x + SCROLLBAR_W, y + height, 0x303B2412); // the track
        int handle = scrollbarHandle(height, visible, total);
        // Clamping first to total - visible keeps the handle inside the track. With a 100-tall
        // track, a 25 handle, 10 of 40 rows and first = 15, this gives (75 * 15) / 30 = 37.
        int top = (height - handle) * Math.min(first, total - visible) / (total - visible);
        graphics.fill(x, y + top, x + SCROLLBAR_W, y + top + handle, 0xFF8A7A63);
    }

    public static Identifier sprite(String variant, String name) {
        return Identifier.fromNamespaceAndPath("allayfolks", "allay_screen/" + variant + "/" + name);
    }

    /** One accent colour per skin; unknown skins use basic's. */
    private static final Map<String, Integer> TAG_ACCENTS = Map.ofEntries(
            Map.entry("basic", 0x4C9FE0), Map.entry("axolotl", 0xE0619F),
            Map.entry("bee", 0xD99A1C), Map.entry("blaze", 0xE06A1A),
            Map.entry("ender", 0x7C45C8), Map.entry("golem", 0x6E8C3C),
            Map.entry("mushroom", 0xC23A2E), Map.entry("sculk", 0x178582),
            Map.entry("slime", 0x4FA83C), Map.entry("undead", 0x3FA9B4),
            Map.entry("cartographer", 0x8A4A26)
    );

    public static int tagAccent(String skin) {
        // Alpha is forced on, and skins not in the table get basic's blue.
        return 0xFF000000 | TAG_ACCENTS.getOrDefault(skin, 0x4C9FE0);
    }

    /** Linear blend of two colours: {@code t = 0} keeps {@code a}, {@code 1} gives {@code b}.
     *  Alpha forced on. */
    public static int mix(int a, int b, float t) {
        // t is not clamped, and each channel stays within 0..255 only for t in 0..1. For example,
        // mix(0x000000, 0xFFFFFF, 0.5) gives 127 in each channel, so 0xFF7F7F7F.
        int r = (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** {@code argb} with its RGB scaled by {@code f}, alpha forced on. */
    public static int darker(int argb, float f) {
        // The input's alpha is dropped, and f must stay in 0..1 to keep channels in range. For
        // example, darker(0xFF4C9FE0, 0.5) gives 0xFF264F70.
        int r = (int) ((argb >> 16 & 0xFF) * f);
        int g = (int) ((argb >> 8 & 0xFF) * f);
        int b = (int) ((argb & 0xFF) * f);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * The skin to actually draw with: {@code variant} when its {@code window.png} sprite exists,
     * otherwise basic.
     */
    public static String skinOf(String variant) {
        // This checks the same folder that sprite() paints from, and the resource manager is asked
        // again on every call.
        Identifier window = Identifier.fromNamespaceAndPath("allayfolks",
                "textures/gui/sprites/allay_screen/" + variant + "/window.png");
        return Minecraft.getInstance().getResourceManager().getResource(window).isPresent() ? variant : "basic";
    }

    /** One shared head per type, built lazily — an entity carries its level, so the cache is
     *  cleared whenever the level changes. */
    private static final Map<EntityType<?>, LivingEntity> HEADS = new HashMap<>();

    /**
     * Both renderHead overloads share this field, so whichever one first sees a new level does the
     * clearing.
     */
    private static Level headsLevel;

    public static void renderHead(GuiGraphicsExtractor graphics, EntityType<?> type, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // A cached entity keeps the level it was made in, so it is dropped once the client's level
        // changes.
        if (headsLevel != minecraft.level) {
            HEADS.clear();
            DRESSED.clear();
            DRESSED_AS.clear();
            headsLevel = minecraft.level;
        }
        LivingEntity allay = HEADS.get(type);
        // Only a living result is cached. Otherwise nothing is drawn, and creation is tried again
        // on the next call.
        if (allay == null && StandIns.made(
                type.create(minecraft.level, EntitySpawnReason.COMMAND)) instanceof LivingEntity made) {
            allay = made;
            HEADS.put(type, made);
        }
        if (allay != null) {
            renderHead(graphics, allay, x, y, size);
        }
    }

    /** One portrait per allay, keyed by its uuid and dressed from its look NBT; the dressed-as copy
     *  notes which look it wears, so it is only reloaded when the look changes. */
    private static final Map<UUID, AbstractModAllay> DRESSED = new HashMap<>();

    private static final Map<UUID, CompoundTag> DRESSED_AS = new HashMap<>();

    public static void renderHead(GuiGraphicsExtractor graphics, EntityType<?> type, UUID id,
                                  CompoundTag look, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        if (headsLevel != minecraft.level) {
            HEADS.clear();
            DRESSED.clear();
            DRESSED_AS.clear();
            headsLevel = minecraft.level;
        }
        AbstractModAllay allay = DRESSED.get(id);
        // If the same uuid now has another type, it gets a new entity, because the old one cannot
        // take the new type.
        if (allay == null || allay.getType() != type) {
            allay = StandIns.made(
                    type.create(minecraft.level, EntitySpawnReason.COMMAND)) instanceof AbstractModAllay made ? made : null;
            // When the type does not make an AbstractModAllay, the plain per-type head is drawn,
            // without a look.
            if (allay == null) {
                renderHead(graphics, type, x, y, size);
                return;
            }
            DRESSED.put(id, allay);
            // Removing the old record forces the loadLook below to run on the new entity.
            DRESSED_AS.remove(id); // fresh entity, bare as a spawn
        }
        // The comparison is by value. A copy is stored so that later changes to the caller's tag
        // count as a new look.
        if (!look.equals(DRESSED_AS.get(id))) {
            allay.loadLook(look, minecraft.level.registryAccess());
            DRESSED_AS.put(id, look.copy());
        }
        renderHead(graphics, allay, x, y, size);
    }

    /** Draws {@code entity} into the box without shadow or outline, its body turned to face the
     *  viewer and its head straight. */
    public static void drawEntity(GuiGraphicsExtractor graphics, LivingEntity entity, int x0, int y0, int x1, int y1,
                                  float scale, Vector3f translation, Quaternionf rotation) {
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                .createRenderState(entity, 1F);
        // Clearing the shadow pieces and a zero outline colour give a bare model.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof LivingEntityRenderState living) {
            // A body yaw of 180 faces the viewer, and zero head yaw and pitch keep the head
            // straight on the body.
            living.bodyRot = 180;
            living.yRot = 0;
            living.xRot = 0;
        }
        graphics.entity(state, scale, translation, rotation, new Quaternionf(), x0, y0, x1, y1);
    }

    /** Portrait framing: the face's width in model units, the share of the box it fills, how far
     *  the anchor sits below the face, and the bottom margin as a share of the box. */
    private static final float FACE_WIDTH = 0.175F;
    private static final float FACE_FILL = 0.60F;
    private static final float FACE_LOW = 0.4375F;
    private static final float FACE_BOTTOM = 0.12F;

    /**
     * Draws the allay's head front-on, clipped to the {@code size}-square box at {@code x, y}. Its
     * rotations and portrait flags are restored afterwards.
     */
    public static void renderHead(GuiGraphicsExtractor graphics, LivingEntity allay, int x, int y, int size) {
        AbstractModAllay modAllay = allay instanceof AbstractModAllay a ? a : null;
        // Cached entities are shared, so every rotation is saved here and put back in the finally
        // block, even if drawing throws.
        float bodyRot = allay.yBodyRot;
        float bodyRotO = allay.yBodyRotO;
        float yRot = allay.getYRot();
        float xRot = allay.getXRot();
        float headRot = allay.yHeadRot;
        float headRotO = allay.yHeadRotO;
        allay.yBodyRot = 180;
        allay.yBodyRotO = 180;
        allay.setYRot(180);
        allay.setXRot(0);
        allay.yHeadRot = 180;
        allay.yHeadRotO = 180;
        if (modAllay != null) { // see AbstractModAllay.portrait and AbstractModAllay.inGui
            modAllay.portrait = true;
            modAllay.inGui = true;
        }
        try {
            // Scale makes the face fill 60% of the box. For size 32, scale is 32 * 0.6 / 0.175 ≈
            // 109.7, anchorY is about y + 76.2, and dy is about (76.2 - 16) / 109.7 ≈ 0.55 model
            // units.
            float scale = size * FACE_FILL / FACE_WIDTH;
            float anchorY = y + size - size * FACE_BOTTOM + FACE_LOW * scale;
            float centreYFrontFacingCamera = (float) y + (float) size / 2;
            float dy = (anchorY - centreYFrontFacingCamera) / scale;
            graphics.enableScissor(x, y, x + size, y + size);
            drawEntity(graphics, allay, x, y, x + size, y + size, scale,
                    new Vector3f(0, dy, 0),
                    new Quaternionf().rotateZ((float) Math.PI));
            graphics.disableScissor();
        } finally {
            if (modAllay != null) {
                modAllay.portrait = false;
                modAllay.inGui = false;
            }
            allay.yBodyRot = bodyRot;
            allay.yBodyRotO = bodyRotO;
            allay.setYRot(yRot);
            allay.setXRot(xRot);
            allay.yHeadRot = headRot;
            allay.yHeadRotO = headRotO;
        }
    }

    /** The pouch, drawn as an ordinary bundle item. */
    public static void renderPouch(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fakeItem(new ItemStack(Items.BUNDLE), x, y);
    }

    /** A button painted with the allay screen's sprites for its skin, stretched to any size. */
    public static class AllayButton extends Button {
        /** The height of a {@link #small()} button. */
        public static final int SMALL_H = 9;

        /**
         * The same factor sizes the label in small() and smallWidth(), so the two stay in step.
         */
        private static final float SMALL_TEXT = 0.75F;

        private final String variant;

        private float textScale = 1F;

        private boolean picked;

        public AllayButton(String variant, int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.variant = variant;
        }

        /** Shrinks in place: the same sprites, a lower button and the label scaled down. */
        public AllayButton small() {
            this.textScale = SMALL_TEXT;
            this.setHeight(SMALL_H);
            return this;
        }

        /** Marks it as your pick: it paints the highlighted art and declines to be pressed. */
        public AllayButton picked(boolean selected) {
            this.picked = selected;
            return this;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // A picked button is still drawn highlighted, but presses on it are swallowed.
            if (!picked) {
                super.onPress(input);
            }
        }

        /** The width a small button needs to fit {@code label}. */
        public static int smallWidth(Component label) {
            // The 6 extra pixels cover the 4 that extractContents reserves, plus spare room. A
            // 40-pixel label gives 30 + 6 = 36, which fits (36 - 4) / 0.75 = 42 unscaled pixels.
            return (int) Math.ceil(Minecraft.getInstance().font.width(label) * SMALL_TEXT) + 6;
        }

        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Disabled wins over picked, and picked looks the same as hovered.
            String name = !active ? "button_disabled"
                    : picked || isHoveredOrFocused() ? "button_highlighted" : "button";
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(variant, name),
                    getX(), getY(), getWidth(), getHeight());
            Font font = Minecraft.getInstance().font;
            // Cut the label to what fits at this text scale.
            String text = font.plainSubstrByWidth(getMessage().getString(), (int) ((getWidth() - 4) / textScale));
            int color = active ? TEXT : 0xA09888;
            // An exact compare is fine, since textScale is only ever 1F or SMALL_TEXT.
            if (textScale == 1F) { // full-size buttons draw the label unscaled
                graphics.text(font, text, getX() + (getWidth() - font.width(text)) / 2,
                        getY() + (getHeight() - 8) / 2, ARGB.opaque(color), false);
                return;
            }
            graphics.pose().pushMatrix();
            // This centres on the scaled width and height, because the scale below applies after
            // the translate.
            graphics.pose().translate(getX() + (getWidth() - font.width(text) * textScale) / 2F,
                    getY() + (getHeight() - 7F * textScale) / 2F);
            graphics.pose().scale(textScale, textScale);
            graphics.text(font, text, 0, 0, ARGB.opaque(color), false);
            graphics.pose().popMatrix();
        }
    }
}
