// Stand-in for Minecraft: the "minecraft:copy_components" loot function, from the block entity.
package net.minecraft.world.level.storage.loot.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Puts on the stack the listed components the broken block's entity gives its item. */
public class CopyComponentsFunction implements LootItemFunction {
    private final List<DataComponentType<?>> include;

    private CopyComponentsFunction(List<DataComponentType<?>> include) {
        this.include = List.copyOf(include);
    }

    /** {"source": "block_entity", "include": [component ids]}. */
    static CopyComponentsFunction fromJson(JsonObject json) {
        String source = json.get("source").getAsString();
        if (!source.equals("block_entity")) throw new IllegalArgumentException("unknown copy source " + source);
        List<DataComponentType<?>> include = new ArrayList<>();
        // The stub requires an include list and reads no exclude list and no conditions of the
        // function; in the game include and exclude are both optional, and without include every
        // component of the block entity is copied, less those excluded.
        for (JsonElement id : json.getAsJsonArray("include")) {
            Identifier name = Identifier.parse(id.getAsString());
            include.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(name)
                    .orElseThrow(() -> new IllegalArgumentException("unknown component " + name)));
        }
        return new CopyComponentsFunction(include);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemStack apply(ItemStack stack, LootContext context) {
        BlockEntity blockEntity = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (blockEntity == null) return stack;
        for (Map.Entry<DataComponentType<?>, Object> component : blockEntity.collectComponents()) {
            if (include.contains(component.getKey())) stack.set((DataComponentType<Object>) component.getKey(), component.getValue());
        }
        return stack;
    }
}
