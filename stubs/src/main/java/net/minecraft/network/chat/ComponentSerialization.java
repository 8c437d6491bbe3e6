// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The tree form of components: a plain unstyled text is a string; otherwise a map with "text", "translate"
 * (+ "with", "fallback") or "keybind", the style keys ("color", "bold", "italic", "underlined", "strikethrough",
 * "obfuscated", "insertion", "click_event", "hover_event") and "extra" for siblings. A list is its first
 * element with the rest appended.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) { return DataResult.success(write(ops, input)); }
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(c -> Pair.of(c, ops.empty())); }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    /**
     * Same codec as STREAM_CODEC here; in Minecraft the trusted codecs decode NBT without the size
     * limit that the plain ones apply.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    private ComponentSerialization() {
    }

    private static <T> T write(DynamicOps<T> ops, Component c) {
        Style s = c.getStyle();
        if (c.getContents() instanceof PlainTextContents p && s.isEmpty() && c.getSiblings().isEmpty()) return ops.createString(p.text());
        Map<String, T> m = new LinkedHashMap<>();
        switch (c.getContents()) {
            case PlainTextContents p -> m.put("text", ops.createString(p.text()));
            case TranslatableContents t -> {
                m.put("translate", ops.createString(t.getKey()));
                if (t.getFallback() != null) m.put("fallback", ops.createString(t.getFallback()));
                if (t.getArgs().length > 0) {
                    List<T> args = new ArrayList<>();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) args.add(write(ops, ac));
                        else if (a instanceof Number n) args.add(ops.createNumeric(n));
                        else if (a instanceof Boolean b) args.add(ops.createBoolean(b));
                        else args.add(ops.createString(String.valueOf(a)));
                    }
                    m.put("with", ops.createList(args.stream()));
                }
            }
            case KeybindContents k -> m.put("keybind", ops.createString(k.name()));
            // Contents other than plain, translatable and keybind are flattened to a "text" string
            // here, while Minecraft writes score, selector and nbt contents under their own keys.
            default -> m.put("text", ops.createString(c.getContents().visit(Optional::of).orElse("")));
        }
        // Only color, the five flags, insertion and the two events are written or read here;
        // Minecraft also covers "font" and "shadow_color".
        if (s.getColor() != null) m.put("color", ops.createString(s.getColor().serialize()));
        putFlag(ops, m, "bold", s.boldRaw());
        putFlag(ops, m, "italic", s.italicRaw());
        putFlag(ops, m, "underlined", s.underlinedRaw());
        putFlag(ops, m, "strikethrough", s.strikethroughRaw());
        putFlag(ops, m, "obfuscated", s.obfuscatedRaw());
        if (s.getInsertion() != null) m.put("insertion", ops.createString(s.getInsertion()));
        if (s.getClickEvent() != null) {
            Map<String, T> e = new LinkedHashMap<>();
            e.put("action", ops.createString(s.getClickEvent().action()));
            switch (s.getClickEvent()) {
                case ClickEvent.RunCommand r -> e.put("command", ops.createString(r.command()));
                case ClickEvent.SuggestCommand r -> e.put("command", ops.createString(r.command()));
                case ClickEvent.OpenUrl r -> e.put("url", ops.createString(r.uri().toString()));
                case ClickEvent.CopyToClipboard r -> e.put("value", ops.createString(r.value()));
                case ClickEvent.ChangePage r -> e.put("page", ops.createInt(r.page()));
            }
            m.put("click_event", ops.createStringMap(e));
        }
        // Only show_text hover events are written; show_item and show_entity events, which
        // Minecraft writes, are dropped.
        if (s.getHoverEvent() instanceof HoverEvent.ShowText h) {
            Map<String, T> e = new LinkedHashMap<>();
            e.put("action", ops.createString(h.action()));
            e.put("value", write(ops, h.value()));
            m.put("hover_event", ops.createStringMap(e));
        }
        if (!c.getSiblings().isEmpty()) m.put("extra", ops.createList(c.getSiblings().stream().map(x -> write(ops, x))));
        return ops.createStringMap(m);
    }
    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> m, String key, Boolean v) {
        if (v != null) m.put(key, ops.createBoolean(v));
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> str = ops.getStringValue(input);
        if (str.isSuccess()) return DataResult.success(Component.literal(str.result().get()));
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isError()) {
            DataResult<java.util.stream.Stream<T>> list = ops.getStream(input);
            if (list.isError()) return DataResult.error(() -> "Not a component: " + input);
            List<T> parts = list.result().get().toList();
            if (parts.isEmpty()) return DataResult.error(() -> "Empty component list");
            DataResult<Component> first = read(ops, parts.get(0));
            if (first.isError()) return first;
            MutableComponent out = first.result().get().copy();
            for (int i = 1; i < parts.size(); i++) {
                DataResult<Component> r = read(ops, parts.get(i));
                if (r.isError()) return r;
                out.append(r.result().get());
            }
            return DataResult.success(out);
        }
        Map<String, T> m = map.result().get();
        MutableComponent out;
        if (m.containsKey("text")) {
            // A "text" value that is not a string gives an empty literal here, not the decode
            // error Minecraft gives.
            out = Component.literal(ops.getStringValue(m.get("text")).result().orElse(""));
        } else if (m.containsKey("translate")) {
            String key = ops.getStringValue(m.get("translate")).result().orElse("");
            String fallback = m.containsKey("fallback") ? ops.getStringValue(m.get("fallback")).result().orElse(null) : null;
            List<Object> args = new ArrayList<>();
            if (m.containsKey("with")) {
                for (T a : ops.getStream(m.get("with")).result().orElse(java.util.stream.Stream.empty()).toList()) {
                    Optional<Number> n = ops.getNumberValue(a).result();
                    Optional<String> sv = ops.getStringValue(a).result();
                    if (sv.isPresent() && n.isEmpty()) args.add(sv.get());
                    else if (n.isPresent()) args.add(n.get());
                    else {
                        DataResult<Component> r = read(ops, a);
                        if (r.isError()) return r;
                        args.add(r.result().get());
                    }
                }
            }
            out = Component.translatableWithFallback(key, fallback, args.toArray());
        } else if (m.containsKey("keybind")) {
            out = Component.keybind(ops.getStringValue(m.get("keybind")).result().orElse(""));
        } else {
            return DataResult.error(() -> "Don't know how to turn " + input + " into a Component");
        }
        Style s = Style.EMPTY;
        if (m.containsKey("color")) {
            DataResult<TextColor> color = ops.getStringValue(m.get("color")).flatMap(TextColor::parseColor);
            if (color.isError()) return DataResult.error(() -> color.error().get().message());
            s = s.withColor(color.result().get());
        }
        s = s.withBold(flag(ops, m, "bold")).withItalic(flag(ops, m, "italic")).withUnderlined(flag(ops, m, "underlined"))
                .withStrikethrough(flag(ops, m, "strikethrough")).withObfuscated(flag(ops, m, "obfuscated"));
        if (m.containsKey("insertion")) s = s.withInsertion(ops.getStringValue(m.get("insertion")).result().orElse(null));
        if (m.containsKey("click_event")) {
            Map<String, T> e = ops.getMap(m.get("click_event")).result().orElse(Map.of());
            String action = e.containsKey("action") ? ops.getStringValue(e.get("action")).result().orElse("") : "";
            ClickEvent ce = switch (action) {
                case "run_command" -> new ClickEvent.RunCommand(str(ops, e, "command"));
                case "suggest_command" -> new ClickEvent.SuggestCommand(str(ops, e, "command"));
                case "open_url" -> new ClickEvent.OpenUrl(URI.create(str(ops, e, "url")));
                case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(str(ops, e, "value"));
                case "change_page" -> new ClickEvent.ChangePage(e.containsKey("page") ? ops.getNumberValue(e.get("page")).result().orElse(1).intValue() : 1);
                // An unknown or missing action yields no click event instead of the decode error
                // Minecraft gives.
                default -> null;
            };
            s = s.withClickEvent(ce);
        }
        if (m.containsKey("hover_event")) {
            Map<String, T> e = ops.getMap(m.get("hover_event")).result().orElse(Map.of());
            // Every hover event with a "value" is read as show_text, and a value that fails to
            // decode is silently dropped.
            if (e.containsKey("value")) {
                DataResult<Component> v = read(ops, e.get("value"));
                if (v.isSuccess()) s = s.withHoverEvent(new HoverEvent.ShowText(v.result().get()));
            }
        }
        out.setStyle(s);
        if (m.containsKey("extra")) {
            for (T x : ops.getStream(m.get("extra")).result().orElse(java.util.stream.Stream.empty()).toList()) {
                DataResult<Component> r = read(ops, x);
                if (r.isError()) return r;
                out.append(r.result().get());
            }
        }
        return DataResult.success(out);
    }
    private static <T> Boolean flag(DynamicOps<T> ops, Map<String, T> m, String key) {
        return m.containsKey(key) ? ops.getBooleanValue(m.get(key)).result().orElse(null) : null;
    }
    private static <T> String str(DynamicOps<T> ops, Map<String, T> m, String key) {
        return m.containsKey(key) ? ops.getStringValue(m.get(key)).result().orElse("") : "";
    }
}
