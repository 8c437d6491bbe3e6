// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Reads block states written as in commands: "namespace:block[property=value,...]", maybe followed by "{...}". */
public final class BlockStateParser {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_PROPERTY = new DynamicCommandExceptionType(p -> new LiteralMessage("Unknown block property '" + p + "'"));
    private static final DynamicCommandExceptionType INVALID_VALUE = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid value '" + v + "'"));
    private static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));
    private static final SimpleCommandExceptionType NO_NBT = new SimpleCommandExceptionType(new LiteralMessage("Block data is not allowed here"));

    private BlockStateParser() {
    }

    /** The parsed state, the properties named and the block data text's tag (empty tag when data was given). */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }
    public static BlockResult parseForBlock(Registry<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(idText);
        Optional<Block> block = id == null ? Optional.empty() : blocks.getOptional(id);
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_BLOCK.createWithContext(reader, idText);
        }
        BlockState state = block.get().defaultBlockState();
        Map<Property<?>, Comparable<?>> props = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            // Unlike Minecraft, which rejects a property set twice and requires ',' or ']' after
            // each value, this stub lets a later value replace an earlier one and accepts a value
            // with no separator after it.
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(at);
                    throw UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String value = reader.readString();
                state = set(state, property, value, props, reader, valueAt);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            if (!reader.canRead()) throw UNCLOSED.createWithContext(reader);
            reader.skip();
        }
        CompoundTag nbt = null;
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw NO_NBT.createWithContext(reader);
            int depth = 0;
            do {
                char c = reader.read();
                if (c == '{') depth++;
                else if (c == '}') depth--;
            } while (depth > 0 && reader.canRead());
            // Minecraft parses the braced text into this tag and throws on unclosed braces; this
            // stub only skips to the matching brace, or to the end of input when the braces stay
            // unclosed, and raises no error.
            nbt = new CompoundTag();
        }
        return new BlockResult(state, props, nbt);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value,
                                                            Map<Property<?>, Comparable<?>> props, StringReader reader, int at) throws CommandSyntaxException {
        Optional<T> v = property.getValue(value);
        if (v.isEmpty()) {
            reader.setCursor(at);
            throw INVALID_VALUE.createWithContext(reader, value);
        }
        props.put(property, v.get());
        return state.setValue(property, v.get());
    }
    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
