// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;
import java.util.Optional;

/** Tag helpers: block positions as int arrays, block states as {Name, Properties}, the data version. */
public final class NbtUtils {
    /** The data version this stand-in writes. */
    public static final int CURRENT_DATA_VERSION = 4440;

    private NbtUtils() {
    }

    public static Tag writeBlockPos(BlockPos pos) { return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()}); }
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.getIntArray(key).filter(a -> a.length == 3).map(a -> new BlockPos(a[0], a[1], a[2]));
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) props.putString(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
            tag.put("Properties", props);
        }
        return tag;
    }
    /** The state a {Name, Properties} tag names; air for an unknown block, defaults for unknown properties. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("Name");
        Identifier id = name.map(Identifier::tryParse).orElse(null);
        Block block = id == null ? null : blocks.getOptional(id).orElse(null);
        if (block == null) block = blocks.getValue(Identifier.withDefaultNamespace("air"));
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> p = state.getBlock().getStateDefinition().getProperty(key);
            if (p != null) state = setValue(state, p, props.getStringOr(key, ""));
        }
        return state;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property property, Comparable value) { return property.getName(value); }
    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        // Writes the fixed 4440 here, whereas Minecraft's NbtUtils writes the data version of the
        // running game.
        tag.putInt("DataVersion", CURRENT_DATA_VERSION);
        return tag;
    }
    public static int getDataVersion(CompoundTag tag, int fallback) { return tag.getIntOr("DataVersion", fallback); }
}
