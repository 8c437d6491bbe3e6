// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** An item kind: its default stack size, durability and components, and what using it does. */
public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    /**
     * Stack size and durability live in these fields, not in max_stack_size, max_damage and damage
     * components as in Minecraft, so looking those components up on a stack finds nothing by
     * default.
     */
    private final int maxStackSize;
    private final int maxDamage;
    @Nullable
    private final Item craftingRemainder;
    private final Rarity rarity;
    private final Map<DataComponentType<?>, Object> components;
    @Nullable
    private final ResourceKey<Item> id;
    @Nullable
    private final String descriptionId;
    private final float miningSpeed;
    @Nullable
    private final String incorrectForDrops;
    private final boolean fireResistant;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainder = properties.craftingRemainder;
        this.rarity = properties.rarity;
        this.components = new HashMap<>(properties.components);
        // Unlike Minecraft, whose Item constructor throws when Properties has no id, this stub
        // accepts a null id; getDescriptionId then falls back to item.unregistered if the item is
        // not registered either.
        this.id = properties.id;
        this.descriptionId = properties.descriptionId;
        this.miningSpeed = properties.miningSpeed;
        this.incorrectForDrops = properties.incorrectForDrops;
        this.fireResistant = properties.fireResistant;
        // A digging tool's component carries its speed as its rule (it digs every block at it, see getDestroySpeed).
        if (properties.miningSpeed > 1.0F) {
            this.components.putIfAbsent(net.minecraft.core.component.DataComponents.TOOL, new net.minecraft.world.item.component.Tool(java.util.List.of(
                    new net.minecraft.world.item.component.Tool.Rule(net.minecraft.core.HolderSet.direct(), java.util.Optional.of(properties.miningSpeed), java.util.Optional.empty())), 1.0F, 1));
        }
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** This item's entry in the item registry. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // Minecraft hands back a holder every item owns from construction; this stub looks the
        // item up in the registry and throws if it is not registered.
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(this)).orElseThrow();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    @Nullable
    public Item getCraftingRemainder() {
        return craftingRemainder;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /** The component this kind of item carries by default, or null. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T defaultComponent(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        if (key == null && id != null) key = id.identifier();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return false;
    }

    /** Whether a stack of this item can do the action; plain items can do none. */
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility ability) {
        return false;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean canFitInsideContainerItems(ItemStack stack) {
        return true;
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    /** How fast this item breaks the block: its tool speed where it is the right tool, else 1. */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Unlike Minecraft, which gives the tool speed only on blocks its tool rules match and 1
        // elsewhere, this stub returns the same speed for every block.
        return miningSpeed;
    }

    /** A tool harvests a block that needs one unless the block is in its material's incorrect_for tag. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Minecraft decides this from the tool component's rules; here any item with speed above 1
        // harvests every block that needs a tool, except blocks in its incorrect_for tag.
        return !state.requiresCorrectToolForDrops() || miningSpeed > 1.0F && (incorrectForDrops == null
                || !state.is(net.minecraft.tags.TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(incorrectForDrops))));
    }

    /** Whether an anvil mends it with repairWith: what its repairable component names. */
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairWith) {
        net.minecraft.world.item.enchantment.Repairable repairable = stack.get(net.minecraft.core.component.DataComponents.REPAIRABLE);
        return repairable != null && repairable.isValidRepairItem(repairWith);
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "unregistered_item" : key.toString();
    }

    /** What a tooltip may look up. */
    public interface TooltipContext {
        @Nullable
        HolderLookup.Provider registries();

        static TooltipContext of(@Nullable HolderLookup.Provider registries) {
            return () -> registries;
        }
    }

    /** How an item is made: its stack size, durability, default components and names. */
    public static class Properties {
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        @Nullable
        Item craftingRemainder;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        @Nullable
        ResourceKey<Item> id;
        @Nullable
        String descriptionId;
        boolean blockDescription;
        float miningSpeed = 1.0F;
        @Nullable
        String incorrectForDrops;
        boolean fireResistant;
        @Nullable
        net.minecraft.world.entity.EntityType<?> spawnEggType;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties craftRemainder(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }

        /** A tool's speed on the blocks it is made for. */
        public Properties miningSpeed(float speed) {
            this.miningSpeed = speed;
            return this;
        }

        /** The block tag (minecraft:incorrect_for_<material>_tool) a tool of a lower material can't harvest. */
        public Properties incorrectForDrops(String tag) {
            this.incorrectForDrops = tag;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** Makes the item the spawn egg of the type. */
        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            if (blockDescription) descriptionId = "block." + id.identifier().getNamespace() + "." + id.identifier().getPath();
            return this;
        }

        /** The item takes the block's translation key ("block.ns.path"). */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescription = true;
            if (id != null) descriptionId = "block." + id.identifier().getNamespace() + "." + id.identifier().getPath();
            return this;
        }

        static ResourceKey<Item> key(String path) {
            return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        }
    }
}
