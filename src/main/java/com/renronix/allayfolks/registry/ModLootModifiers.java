/*
 * Registers one global loot modifier serializer, "add_table", under the "allayfolks" namespace,
 * and defines the modifier that it decodes. The registered supplier returns AddTable.CODEC. That
 * codec reads the modifier's conditions plus a "table" resource id, and Forge's LootModifier calls
 * doApply on the generated drops.
 */
package com.renronix.allayfolks.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModLootModifiers {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS = DeferredRegister
            .create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "allayfolks");

    public static final RegistryObject<Codec<AddTable>> ADD_TABLE = LOOT_MODIFIERS.register("add_table",
            () -> AddTable.CODEC);

    private ModLootModifiers() {
    }

    /** Rolls an extra loot table and appends its drops to the generated loot. */
    public static final class AddTable extends LootModifier {
        /**
         * codecStart contributes the conditions field and the "table" field follows it. apply
         * hands both to the constructor in that order, so the constructor's parameter order must
         * match.
         */
        static final Codec<AddTable> CODEC = RecordCodecBuilder.create(instance -> codecStart(instance)
                .and(ResourceLocation.f_135803_.fieldOf("table").forGetter(modifier -> modifier.table))
                .apply(instance, AddTable::new));

        private final ResourceLocation table;

        AddTable(LootItemCondition[] conditions, ResourceLocation table) {
            super(conditions);
            this.table = table;
        }

        @Override
        protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
            // The extra table is looked up by id through the context on every call. Its stacks are
            // appended to the list that was passed in, after the drops already there, and that
            // same list is returned.
            LootTable extra = context.m_278643_().m_278676_(table);
            extra.m_79131_(context, LootTable.m_246283_(context.m_78952_(), generatedLoot::add));
            return generatedLoot;
        }

        @Override
        public Codec<? extends IGlobalLootModifier> codec() {
            // This returns the same codec instance that ADD_TABLE registers.
            return CODEC;
        }
    }
}
