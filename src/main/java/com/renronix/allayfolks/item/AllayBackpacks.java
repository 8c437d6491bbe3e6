package com.renronix.allayfolks.item;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.block.BackpackBlockEntity;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.compat.AllayCompassSlots;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBackpackHide;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.AllayOutfit;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.menu.AllayBackpackMenu;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Backpack state kept on the item stack (look, skin, lock, name, tag colour), opening its
 * menu, and the events and payload that go with it.
 */
public final class AllayBackpacks {
    public static final int SLOTS = 18;

    /** Looks a bag can show. */
    public static final Set<String> LOOKS = Set.of(
        "basic", "bee", "mushroom", "sculk", "slime", "axolotl",
        "ender", "blaze", "golem", "undead", "spirit", "plain",
        "onesie_cat", "onesie_wolf", "onesie_fox", "onesie_rabbit", "onesie_sheep", "onesie_pig");
    /** The default look. */
    public static final String PLAIN = "plain";
    /** No fixed skin: follow the companion Allay's look. */
    public static final String AUTO = "auto";

    /** Skins a player may pick, auto and plain first. */
    public static final List<String> SKINS = List.of(
        AUTO, PLAIN,
        "basic", "bee", "mushroom", "sculk", "slime", "axolotl",
        "ender", "blaze", "golem", "undead", "spirit",
        "onesie_cat", "onesie_wolf", "onesie_fox", "onesie_rabbit", "onesie_sheep", "onesie_pig");

    /**
     * rename cuts longer names to this many characters.
     */
    public static final int MAX_NAME = 50;

    private AllayBackpacks() {
    }

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof AllayBackpackItem;
    }

    /** The bag worn in the chest slot or the back slot, or empty. */
    public static ItemStack worn(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (is(chest)) {
            return chest;
        }
        return AllayCompassSlots.worn(player, ModItems.ALLAY_BACKPACK.get());
    }

    public static String look(ItemStack stack) {
        String look = stack.get(ModDataComponents.BACKPACK_LOOK.get());
        // Null or anything outside LOOKS reads as plain, so callers only ever get a member of
        // LOOKS.
        return (look == null || !LOOKS.contains(look)) ? PLAIN : look;
    }

    public static boolean rides(ItemStack stack) {
        // Non-bags never ride, and only a stored true counts; an absent component reads as false.
        return is(stack) && Boolean.TRUE.equals(stack.get(ModDataComponents.BACKPACK_RIDE.get()));
    }

    public static void setRides(ItemStack stack, boolean ride) {
        if (ride) {
            stack.set(ModDataComponents.BACKPACK_RIDE.get(), true);
        } else {
            // False removes the component instead of storing false, so the default leaves no trace
            // on the stack.
            stack.remove(ModDataComponents.BACKPACK_RIDE.get());
        }
    }

    /** Who locked it, or null when unlocked. */
    @Nullable
    public static UUID lockedBy(ItemStack stack) {
        // Non-bags always count as unlocked.
        return is(stack) ? stack.get(ModDataComponents.BACKPACK_LOCK.get()) : null;
    }

    /** Unlocked, or locked by this player. */
    public static boolean mayOpen(Player player, ItemStack stack) {
        UUID lock = lockedBy(stack);
        return lock == null || lock.equals(player.getUUID());
    }

    /** Only a bag you may open, and not one on someone else's back. */
    public static boolean mayLock(Player player, ItemStack stack, boolean onSomeoneElse) {
        return !onSomeoneElse && mayOpen(player, stack);
    }

    public static void setLock(ItemStack stack, @Nullable UUID by) {
        if (by == null) {
            stack.remove(ModDataComponents.BACKPACK_LOCK.get());
        } else {
            stack.set(ModDataComponents.BACKPACK_LOCK.get(), by);
        }
    }

    /** Blank is no name at all: the translated default comes back all by itself. */
    public static void rename(ItemStack stack, String name) {
        // Strip, cut to MAX_NAME, then strip again so the cut leaves no trailing spaces: 60
        // characters with a space at 50 keep 49. A name of only spaces removes the custom name.
        String trimmed = name.strip();
        if (trimmed.length() > MAX_NAME) {
            trimmed = trimmed.substring(0, MAX_NAME).strip();
        }
        if (trimmed.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(trimmed));
        }
    }

    /** The tag colour, or empty when unset or unknown. */
    public static String tagColour(ItemStack stack) {
        String colour = stack.get(ModDataComponents.BACKPACK_TAG.get());
        // Callers get the empty string both when no colour is stored and when the stored one is no
        // longer in TAG_COLOURS.
        return (colour == null || !AbstractModAllay.TAG_COLOURS.contains(colour)) ? "" : colour;
    }

    public static boolean setTagColour(ItemStack stack, String colour) {
        // Colours outside TAG_COLOURS are refused and the stack is left as it was.
        if (!AbstractModAllay.TAG_COLOURS.contains(colour)) {
            return false;
        }
        if (colour.isEmpty()) {
            stack.remove(ModDataComponents.BACKPACK_TAG.get());
        } else {
            stack.set(ModDataComponents.BACKPACK_TAG.get(), colour);
        }
        return true;
    }

    /** The custom name, or the default title. */
    public static Component title(ItemStack stack) {
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : Component.translatable("container.allayfolks.allay_backpack");
    }

    /** Opens the bag another player wears and tells them who looked in. */
    public static boolean openOthers(ServerPlayer player, Player wearer) {
        ItemStack bag = othersBag(player, wearer);
        // Null means not ours, so the caller lets the interaction go on. Empty means locked, and
        // the locked message was already shown, so it still counts as handled.
        if (bag == null) {
            return false;
        } else if (bag.isEmpty()) {
            return true;  // locked: handled, but nothing to open
        }
        openWorn(player, bag, wearer);
        // The wearer sees who opened their bag.
        ActionBar.show(wearer, Component.translatable("message.allayfolks.backpack.looked_in",
            player.getDisplayName()), player);
        return true;
    }

    /**
     * The bag another player wears:
     * null when it isn't ours to handle,
     * empty when handled but locked.
     */
    @Nullable
    public static ItemStack othersBag(ServerPlayer player, Player wearer) {
        ItemStack bag = worn(wearer);
        // Own bag, a dead or spectating wearer, or the config switch off: not handled here at all.
        if (bag.isEmpty() || wearer == player || !wearer.isAlive() || wearer.isSpectator()
                || !Config.openOthersBackpacks()) {
            return null;
        } else if (!mayOpen(player, bag)) {
            ActionBar.show(player,
                Component.translatable("message.allayfolks.backpack.locked", wearer.getDisplayName()), wearer);
            // EMPTY, unlike null, marks the locked case for openOthers.
            return ItemStack.EMPTY;
        } else {
            return bag;
        }
    }

    private static void openWorn(ServerPlayer player, ItemStack bag, Player wearer) {
        player.level().playSound(null, wearer.getX(), wearer.getY(), wearer.getZ(),
            SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6F, 1.3F);
        // The menu gets the wearer, and the buffer callback writes the bag for the client side of
        // the menu.
        player.openMenu(new SimpleMenuProvider(
            (id, inventory, p) -> new AllayBackpackMenu(id, inventory, bag, null, wearer),
            title(bag)
        ), buffer -> AllayBackpackMenu.write(buffer, player, bag));
    }

    /** The chosen skin, auto when unset or unknown. */
    public static String skin(ItemStack stack) {
        String skin = stack.get(ModDataComponents.BACKPACK_SKIN.get());
        // An unset or unknown skin reads as auto.
        return (skin == null || !SKINS.contains(skin)) ? AUTO : skin;
    }

    /** The unlock goal behind a onesie skin, or null for other skins. */
    @Nullable
    public static AllayUnlocks.Goal goalOf(String skin) {
        // Only skins starting with "onesie_" have an unlock goal.
        return skin.startsWith("onesie_") ? AllayUnlocks.goal(skin) : null;
    }

    /** Auto and plain are always allowed; onesies need their unlock, the rest a tamed Allay of that kind. */
    public static boolean mayWear(ServerPlayer player, String skin) {
        if (AUTO.equals(skin) || PLAIN.equals(skin)) {
            return true;
        } else if (!SKINS.contains(skin)) {
            return false;
        }
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        AllayUnlocks.Goal goal = goalOf(skin);
        // Onesies check the bag unlock; other skins check for a tamed Allay with the skin's name.
        return goal != null ? unlocks.isBagUnlocked(player.getUUID(), goal) : unlocks.hasTamed(player.getUUID(), skin);
    }

    public static boolean setSkin(ServerPlayer player, ItemStack bag, String skin) {
        if (!is(bag) || !mayWear(player, skin)) {
            return false;
        }
        // Auto removes the component, since skin() reads its absence as auto.
        if (AUTO.equals(skin)) {
            bag.remove(ModDataComponents.BACKPACK_SKIN.get());
        } else {
            bag.set(ModDataComponents.BACKPACK_SKIN.get(), skin);
        }
        // Update the shown look right away
        String look = lookFor(player, bag);
        // A null look keeps the stored one, for example while the companion can't be found.
        if (look != null) {
            bag.set(ModDataComponents.BACKPACK_LOOK.get(), look);
        }
        return true;
    }

    /** Opens a bag that isn't set down as a block. */
    public static void open(ServerPlayer player, ItemStack stack) {
        open(player, stack, null);
    }

    /**
     * Open it: from the player, or from the block it's been set down as.
     */
    public static void open(ServerPlayer player, ItemStack stack, @Nullable BackpackBlockEntity placed) {
        if (!is(stack)) {
            return;
        } else if (!mayOpen(player, stack)) {
            ActionBar.show(player, Component.translatable("message.allayfolks.backpack.locked_here"));
            return;
        }
        // The wearing sound plays only when opened from the player, not from a set-down block.
        if (placed == null) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6F, 1.3F);
        }
        // The menu works on this same stack instance, with placed possibly null.
        player.openMenu(new SimpleMenuProvider(
            (id, inventory, p) -> new AllayBackpackMenu(id, inventory, stack, placed),
            title(stack)
        ), buffer -> AllayBackpackMenu.write(buffer, player, stack));
    }

    /**
     * The look to show: the chosen skin, or with auto, that of the hidden or companion Allay.
     * {@code null} is "leave it as it is".
     */
    @Nullable
    public static String lookFor(ServerPlayer player, ItemStack bag) {
        String skin = skin(bag);
        if (!AUTO.equals(skin)) {
            return skin;
        }

        // An Allay hidden in the bag wins over the companion.
        AbstractModAllay allay = AllayBackpackHide.hiddenIn(player);
        if (allay == null) {
            UUID id = AllayCompanions.get(player);
            if (id == null) {
                return PLAIN;
            }
            Entity entity = player.level().getEntity(id);
            if (!(entity instanceof AbstractModAllay modAllay)) {
                // The companion is known but not found as a mod Allay in this level: keep the
                // current look.
                return null;
            } else if (modAllay.isOrderedToStay()) {
                return PLAIN;  // the companion was told to stay
            }
            allay = modAllay;
        }

        AllayOutfit.Look worn = AllayOutfit.look(allay.getLook());
        // An outfit whose goal names a known look wins, then the variant if it is a look, else
        // plain.
        if (worn != null && worn.goal() != null && LOOKS.contains(worn.goal().id())) {
            return worn.goal().id();
        }
        String variant = allay.getVariantId();
        return LOOKS.contains(variant) ? variant : PLAIN;
    }

    /** Using an empty main hand on a player who wears a bag opens it. */
    public static final class OthersBags {
        @SubscribeEvent
        public void onInteract(PlayerInteractEvent.EntityInteract event) {
            // Only the main hand, with nothing in it, used on a player who wears a bag.
            if (event.getHand() != InteractionHand.MAIN_HAND
                    || !(event.getTarget() instanceof Player wearer)
                    || !(event.getEntity().getMainHandItem().isEmpty() && !AllayBackpacks.worn(wearer).isEmpty())) {
                return;
            }
            // The client cancels whenever the checks above pass. The server leaves the event alone
            // when openOthers did not handle it.
            if (!event.getLevel().isClientSide() && event.getEntity() instanceof ServerPlayer player
                    && !AllayBackpacks.openOthers(player, wearer)) {
                return;
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Explosions and damage to the player scare hidden Allays. */
    public static final class Scares {
        @SubscribeEvent
        public void onBlast(ExplosionEvent.Detonate event) {
            if (event.getLevel() instanceof ServerLevel level) {
                AllayBackpackHide.scareNear(level, event.getExplosion().center());
            }
        }

        @SubscribeEvent
        public void onHurt(LivingDamageEvent.Post event) {
            // Hits fully soaked up before health, with zero health damage, scare nothing.
            if (event.getEntity() instanceof ServerPlayer player && event.getHealthDamage() > 0.0F) {
                AllayBackpackHide.onPlayerHurt(player);
            }
        }
    }

    /** Every 10 ticks, keeps the look of worn and held bags up to date. */
    public static final class Events {
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post event) {
            // At 20 ticks a second this runs twice a second.
            if (event.getServer().getTickCount() % 10 != 0) {
                return;
            }
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                update(player);
            }
        }

        private static void update(ServerPlayer player) {
            ItemStack worn = AllayBackpacks.worn(player);
            // A bag in either hand counts too
            ItemStack held = AllayBackpacks.is(player.getMainHandItem()) ? player.getMainHandItem()
                                                                         : player.getOffhandItem();
            if (worn.isEmpty() && !AllayBackpacks.is(held)) {
                return;
            }
            // A stack that isn't a bag gets no look. The look is written only when it differs, so
            // unchanged stacks are not touched.
            for (ItemStack stack : new ItemStack[] {worn, held}) {
                String look = AllayBackpacks.is(stack) ? AllayBackpacks.lookFor(player, stack) : null;
                if (look != null && !look.equals(stack.get(ModDataComponents.BACKPACK_LOOK.get()))) {
                    stack.set(ModDataComponents.BACKPACK_LOOK.get(), look);
                }
            }
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "1" must match on client and server for the payload to be accepted.
        event.registrar("1").playToServer(OpenPayload.TYPE, OpenPayload.CODEC,
            (OpenPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                Player contextPlayer = context.player();
                // Ignored while any container other than the player's own inventory is open.
                if (!(contextPlayer instanceof ServerPlayer player) || player.containerMenu != player.inventoryMenu) {
                    return;
                }
                // Only the worn bag opens this way
                open(player, AllayBackpacks.worn(player));
            })
        );
    }

    public record OpenPayload() implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(AllayFolks.id("open_backpack"));

        /**
         * A unit codec writes no bytes and always decodes to this one instance.
         */
        public static final StreamCodec<ByteBuf, OpenPayload> CODEC = StreamCodec.unit(new OpenPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
