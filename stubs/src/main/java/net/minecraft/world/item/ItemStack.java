// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A stack of one item kind: the item, a count and the components set on this stack (on top of
 * the item's defaults). A stack of air or of count 0 or less is empty.
 */
public final class ItemStack implements net.minecraft.core.component.DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);


    /** A non-empty stack as {id, count, components}; an empty stack fails to encode. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = com.mojang.serialization.Codec.of(
            new com.mojang.serialization.Codec.Encoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack,
                        com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                    if (stack.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Empty stack");
                    java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
                    map.put(ops.createString("id"), ops.createString(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
                    map.put(ops.createString("count"), ops.createInt(stack.getCount()));
                    java.util.Map<T, T> components = new java.util.LinkedHashMap<>();
                    for (java.util.Map.Entry<DataComponentType<?>, Object> entry : stack.patch.entrySet()) {
                        net.minecraft.resources.Identifier key =
                                net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                        if (key == null) continue;
                        if (entry.getValue() == null) {
                            components.put(ops.createString("!" + key), ops.emptyMap());
                        } else {
                            encodeComponent(entry.getKey(), entry.getValue(), ops)
                                    .ifPresent(value -> components.put(ops.createString(key.toString()), value));
                        }
                    }
                    if (!components.isEmpty()) map.put(ops.createString("components"), ops.createMap(components));
                    return com.mojang.serialization.DataResult.success(ops.createMap(map));
                }
            },
            new com.mojang.serialization.Codec.Decoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(
                        com.mojang.serialization.DynamicOps<T> ops, T input) {
                    return ops.getMap(input).flatMap(map -> {
                        T idValue = map.get("id");
                        if (idValue == null) return com.mojang.serialization.DataResult.error(() -> "No item id");
                        String id = ops.getStringValue(idValue).result().orElse("");
                        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
                        Item item = key == null ? null
                                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(key).orElse(null);
                        if (item == null || item == Items.AIR) {
                            return com.mojang.serialization.DataResult.error(() -> "Unknown item: " + id);
                        }
                        // Unlike Minecraft's codec, which rejects counts outside 1 to 99, any
                        // count is taken here, and a count that is not a number reads as 1.
                        int count = map.containsKey("count")
                                ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                        ItemStack stack = new ItemStack(item, count);
                        T components = map.get("components");
                        if (components != null) {
                            ops.getMap(components).result().ifPresent(entries -> entries.forEach((name, value) -> {
                                boolean removed = name.startsWith("!");
                                net.minecraft.resources.Identifier typeId =
                                        net.minecraft.resources.Identifier.tryParse(removed ? name.substring(1) : name);
                                DataComponentType<?> type = typeId == null ? null
                                        : net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(typeId).orElse(null);
                                // Unknown component ids and values that fail to decode are skipped
                                // silently here, where Minecraft fails the whole stack.
                                if (type == null) return;
                                if (removed) stack.patch.put(type, null);
                                else decodeComponent(type, value, ops).ifPresent(decoded -> stack.patch.put(type, decoded));
                            }));
                        }
                        return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(stack, ops.empty()));
                    });
                }
            });

    /** An empty stack reads and writes as an empty map. */
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC = com.mojang.serialization.Codec.of(
            new com.mojang.serialization.Codec.Encoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack,
                        com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                    return stack.isEmpty() ? com.mojang.serialization.DataResult.success(ops.emptyMap())
                            : CODEC.encode(stack, ops, prefix);
                }
            },
            new com.mojang.serialization.Codec.Decoder<ItemStack>() {
                @Override
                public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(
                        com.mojang.serialization.DynamicOps<T> ops, T input) {
                    boolean empty = ops.getMap(input).result().map(java.util.Map::isEmpty).orElse(false);
                    return empty ? com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(EMPTY, ops.empty()))
                            : CODEC.decode(ops, input);
                }
            });

    /** A stack on the wire: its NBT (written with the buffer's registries); empty as an empty tag. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack>
            OPTIONAL_STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
                    (buf, stack) -> net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG.encode(buf,
                            stack.isEmpty() ? new net.minecraft.nbt.CompoundTag()
                                    : (net.minecraft.nbt.CompoundTag) CODEC.encodeStart(
                                            buf.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), stack)
                                            .result().orElseGet(net.minecraft.nbt.CompoundTag::new)),
                    buf -> {
                        // Minecraft sends a count, an item id and a component patch on the wire;
                        // this stub sends a whole NBT compound instead, and a tag that fails to
                        // parse becomes EMPTY rather than an error.
                        net.minecraft.nbt.CompoundTag tag = net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG.decode(buf);
                        return tag.isEmpty() ? EMPTY : CODEC.parse(
                                buf.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag)
                                .result().orElse(EMPTY);
                    });

    /** As OPTIONAL_STREAM_CODEC, but the stack may not be empty. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack>
            STREAM_CODEC = OPTIONAL_STREAM_CODEC.map(stack -> {
                // Minecraft throws a DecoderException or EncoderException here; this stub throws
                // IllegalStateException both ways.
                if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
                return stack;
            }, stack -> {
                if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
                return stack;
            });

    @SuppressWarnings("unchecked")
    private static <T, V> java.util.Optional<T> encodeComponent(DataComponentType<V> type, Object value,
            com.mojang.serialization.DynamicOps<T> ops) {
        return type.codec() == null ? java.util.Optional.empty() : type.codec().encodeStart(ops, (V) value).result();
    }

    private static <T, V> java.util.Optional<V> decodeComponent(DataComponentType<V> type, T value,
            com.mojang.serialization.DynamicOps<T> ops) {
        return type.codec() == null ? java.util.Optional.empty() : type.codec().parse(ops, value).result();
    }

    @Nullable
    private final Item item;
    private int count;
    /** Components set on this stack; a null value marks a default removed. */
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new HashMap<>());
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public Holder<Item> typeHolder() {
        return getItemHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int by) {
        setCount(count + by);
    }

    public void shrink(int by) {
        grow(-by);
    }

    /** Shrinks the stack unless the entity has infinite materials. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    /** Takes {@code amount} off as a new stack; a creative player keeps the original whole. */
    public ItemStack consumeAndReturn(int amount, @Nullable LivingEntity entity) {
        ItemStack taken = copyWithCount(amount);
        consume(amount, entity);
        return taken;
    }

    /** Takes up to {@code amount} off this stack as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(patch));
    }

    /** A copy of this stack, leaving this one empty. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(ItemLike other) {
        return getItem() == other.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && getItemHolder().is(tag);
    }

    public boolean is(Predicate<Holder<Item>> test) {
        return test.test(getItemHolder());
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        if (patch.containsKey(type)) return (T) patch.get(type);
        return item.defaultComponent(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the component on this stack; returns the value it had before. */
    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        // Unlike Minecraft, which drops a patch entry whose value equals the item's default, this
        // stub stores it, so isSameItemSameComponents then treats the stack as differing from a
        // fresh one.
        T before = get(type);
        if (value == null) remove(type);
        else if (this != EMPTY) patch.put(type, value);
        return before;
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    /** Removes the component; a default of the item is marked removed. Returns the old value. */
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T before = get(type);
        if (this == EMPTY) return before;
        if (item != null && item.defaultComponent(type) != null) patch.put(type, null);
        else patch.remove(type);
        return before;
    }

    /** The components set on this stack, apart from the item's defaults. */
    public Map<DataComponentType<?>, Object> componentPatch() {
        return java.util.Collections.unmodifiableMap(patch);
    }

    public boolean isComponentsPatchEmpty() {
        return patch.isEmpty();
    }

    /** The components in force: the item's defaults with this stack's changes on top. */
    @SuppressWarnings("unchecked")
    public net.minecraft.core.component.DataComponentMap getComponents() {
        if (isEmpty()) return net.minecraft.core.component.DataComponentMap.EMPTY;
        Map<DataComponentType<?>, Object> all = new java.util.LinkedHashMap<>(item.defaultComponents());
        patch.forEach((type, value) -> {
            if (value == null) all.remove(type);
            else all.put(type, value);
        });
        net.minecraft.core.component.DataComponentMap.Builder builder = net.minecraft.core.component.DataComponentMap.builder();
        all.forEach((type, value) -> builder.set((DataComponentType<Object>) type, value));
        return builder.build();
    }

    /** What this stack changes on top of its item's defaults. */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        return new net.minecraft.core.component.DataComponentPatch(java.util.Collections.unmodifiableMap(patch));
    }

    // ---- stack size and damage ----

    public int getMaxStackSize() {
        // Size and durability come from the item's fields, not from max_stack_size or max_damage
        // components as in Minecraft, so setting those components on a stack changes nothing here.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // Minecraft lets an undamaged damageable item count as stackable; this stub never does.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int value) {
        int damage = Math.max(0, Math.min(value, getMaxDamage()));
        if (damage == 0) remove(net.minecraft.core.component.DataComponents.DAMAGE);
        else set(net.minecraft.core.component.DataComponents.DAMAGE, damage);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    /** Wears the item by {@code amount}; it breaks (the stack shrinks) at its full damage. */
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, @Nullable EquipmentSlot slot) {
        // Unlike Minecraft, this stub wears the item whether or not the entity is in a server
        // level, ignores the slot, applies no Unbreaking reduction and runs no break callback; a
        // null entity is accepted.
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) return;
        int now = getDamageValue() + amount;
        if (now >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(now);
        }
    }

    /** The attribute modifiers the stack gives: its own, else its item's. */
    public net.minecraft.world.item.component.ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
    }

    /** Whether the stack can do the action (shear, cast a line, strip a log ...). */
    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) {
        return !isEmpty() && getItem().canPerformAction(this, ability);
    }

    public boolean isEnchanted() {
        return !getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).isEmpty();
    }

    public net.minecraft.world.item.enchantment.ItemEnchantments getEnchantments() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
    }

    public int getEnchantmentLevel(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) {
        return getEnchantments().getLevel(enchantment);
    }

    /** Puts the enchantment on at the level, keeping a higher level already there. */
    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        var now = getEnchantments();
        set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                now.with(enchantment, Math.max(level, now.getLevel(enchantment))));
    }

    public Rarity getRarity() {
        return getItem().getRarity();
    }

    /** What is left behind when this is used up in crafting, or null. */
    @Nullable
    public ItemStackTemplate getCraftingRemainder() {
        Item rest = getItem().getCraftingRemainder();
        return rest == null ? null : new ItemStackTemplate(rest, 1);
    }

    /** The stack's own name if it has one, else its item's. */
    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        // An item_name component is not read here, unlike Minecraft, where the item's name comes
        // from that component.
        return custom != null ? custom : getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId();
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean isValidRepairItem(ItemStack repairWith) {
        return getItem().isValidRepairItem(this, repairWith);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    // ---- comparing ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.patch, b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
