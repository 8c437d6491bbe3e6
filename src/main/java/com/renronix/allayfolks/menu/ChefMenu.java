package com.renronix.allayfolks.menu;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.registry.ModMenus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The cook's menu: a slotless list of {@link Offer}s the allay can make,
 * plus the current order. Buttons place an order or cancel it
 * ({@link #CANCEL}).
 */
public class ChefMenu extends AbstractContainerMenu {
    /** Cancels the current order. */
    public static final int CANCEL = -1;
    /** clickMenuButton ids encode offer * PER_DISH + wanted. */
    public static final int PER_DISH = 1000;
    /** Upper bound on the portions of one order. */
    public static final int MAX_PORTIONS = 999;

    /**
     * One menu row's data: the cook id, its result, the maximum portions,
     * the station name, and the ingredient and part stacks.
     */
    public record Offer(Identifier cook, ItemStack result, int max,
                        Component station, List<ItemStack> ingredients,
                        List<ItemStack> parts) {
        /**
         * The field order here is the wire order, so both sides must use this codec unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> CODEC =
                StreamCodec.composite(
                        Identifier.STREAM_CODEC, Offer::cook,
                        ItemStack.OPTIONAL_STREAM_CODEC, Offer::result,
                        ByteBufCodecs.VAR_INT, Offer::max,
                        ComponentSerialization.STREAM_CODEC, Offer::station,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()),
                        Offer::ingredients,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()),
                        Offer::parts,
                        Offer::new);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, List<Offer>> OFFERS_CODEC =
            Offer.CODEC.apply(ByteBufCodecs.list());

    private final List<Offer> offers;
    /** The order as it was when the menu opened. */
    private final ItemStack ordered;
    private final int orderLeft;
    @Nullable
    private final AbstractModAllay allay;

    /** Server side, from live data. */
    public ChefMenu(int id, Inventory inventory, AbstractModAllay allay,
                    List<Offer> offers, ItemStack ordered, int orderLeft) {
        super(ModMenus.CHEF.get(), id);
        this.allay = allay;
        this.offers = offers;
        this.ordered = ordered;
        this.orderLeft = orderLeft;
    }

    /** Client side, from the server's payload. */
    public ChefMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        super(ModMenus.CHEF.get(), id);
        // The client has no allay, so its buttons are refused and stillValid always passes.
        this.allay = null;
        // Reads must follow write(): offers, then the ordered item, then the remaining count.
        this.offers = OFFERS_CODEC.decode(buf);
        this.ordered = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        this.orderLeft = buf.readVarInt();
    }

    public static void write(RegistryFriendlyByteBuf buf, List<Offer> offers,
                             ItemStack ordered, int orderLeft) {
        OFFERS_CODEC.encode(buf, offers);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, ordered);
        buf.writeVarInt(orderLeft);
    }

    public List<Offer> offers() {
        return offers;
    }

    public ItemStack ordered() {
        return ordered;
    }

    public int orderLeft() {
        return orderLeft;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the owner of a living allay can place or cancel orders, and only on the server.
        if (allay == null || !allay.isAlive() || !allay.isOwnedBy(player)) {
            return false;
        }
        ChefJob job = allay.getJob(ChefJob.class);
        // CANCEL must be checked before decoding, because -1 / 1000 gives offer 0.
        if (id == CANCEL) {
            job.cancelOrder();
            return true;
        }
        // Example: id 2005 gives offer 2 and wanted 5. Other negative ids give a wanted of 0 or
        // less and are refused.
        int offer = id / PER_DISH;
        // wanted can be at most 999, which is why MAX_PORTIONS is 999.
        int wanted = id % PER_DISH;
        if (offer < 0 || offer >= offers.size() || wanted < 1) {
            return false;
        }
        Offer chosen = offers.get(offer);
        // Clamp to the offer's maximum and the overall portion cap
        job.setOrder(chosen.cook(), Math.min(wanted, Math.min(chosen.max(), MAX_PORTIONS)));
        return true;
    }

    // The menu has no slots, so nothing moves.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The owner is not checked here. Without an entity the menu stays valid; otherwise the
        // allay must be alive and within 8 blocks (64 squared).
        return allay == null || allay.isAlive() && allay.distanceToSqr(player) < 8.0 * 8.0;
    }
}
