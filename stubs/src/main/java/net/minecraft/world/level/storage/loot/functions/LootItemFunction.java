// Stand-in for Minecraft: a loot function, which changes the stack an entry gives.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** {"function": id, ...}: the functions the stand-in reads are copy_components. */
    static LootItemFunction fromJson(JsonObject json) {
        String function = json.get("function").getAsString();
        if (Identifier.parse(function).equals(Identifier.withDefaultNamespace("copy_components"))) {
            return CopyComponentsFunction.fromJson(json);
        }
        throw new IllegalArgumentException("unknown loot function " + function);
    }
}
