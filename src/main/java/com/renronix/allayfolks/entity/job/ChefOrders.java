package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.compat.CookbookChefBook;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.menu.ChefMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Cooking orders placed with chef allays over the network. The client keeps a
 * single copy of the last status the server sent.
 */
public final class ChefOrders {
	// Caps on listed entries; the codecs size their lists from these.
	private static final int MAX_LISTED = 1024;
	// Most orders sent in one list.
	private static final int MAX_ORDERS = 64;

	// Last status received from the server; NONE until one arrives.
	private static Status known = Status.NONE;
	/**
	 * Counts Status payloads received on the client. It grows even when a new status equals the
	 * old one.
	 */
	private static int answers;

	private ChefOrders() {}

	/**
	 * The last status the server sent.
	 */
	public static Status known() {
		return known;
	}

	/**
	 * How many statuses have arrived so far.
	 */
	public static int answers() {
		return answers;
	}

	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// Client and server must register the same version string. Any change to a codec below
		// needs a new one.
		PayloadRegistrar registrar = event.registrar("1");
		// Handlers run queued on the main thread because they touch entities and jobs. Senders
		// that are not server players are ignored.
		registrar.playToServer(Cook.TYPE, Cook.CODEC, (payload, context) -> context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer sp) {
				cook(sp, payload.chef(), payload.orders());
			}
		}));
		registrar.playToServer(Stop.TYPE, Stop.CODEC, (payload, context) -> context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer sp) {
				stop(sp, payload.chef());
			}
		}));
		registrar.playToServer(Query.TYPE, Query.CODEC, (payload, context) -> context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer sp) {
				// The reply goes only to the asking player, and is NONE when the id is not a chef
				// they may manage.
				PacketDistributor.sendToPlayer(sp, status(sp, payload.chef()));
			}
		}));
		registrar.playToClient(Status.TYPE, Status.CODEC, (payload, context) -> context.enqueueWork(() -> {
			// The whole status is replaced, never merged with the previous one.
			known = payload;
			answers++;
		}));
		registrar.playToClient(OpenBook.TYPE, OpenBook.CODEC, (payload, context) -> context.enqueueWork(() -> {
			// The packet is ignored when ChefJob is not available.
			if (ChefJob.available()) {
				CookbookChefBook.open(payload.chef());
			}
		}));
	}

	/**
	 * The id comes from the client and may name any entity. Every handler passes through this
	 * check before calling getJob(ChefJob.class).
	 */
	private static @Nullable AbstractModAllay chef(ServerPlayer player, int id) {
		return player.level().getEntity(id) instanceof AbstractModAllay allay
				&& allay.isAlive() && allay.isTame() && allay.mayManage(player)
				&& allay.currentJob() instanceof ChefJob
				? allay : null;
	}

	/**
	 * Builds the status of the given chef for the player, or NONE if it is not
	 * a chef the player may manage.
	 */
	public static Status status(ServerPlayer player, int id) {
		AbstractModAllay allay = chef(player, id);
		if (allay == null) {
			return Status.NONE;
		}
		ServerLevel level = player.level();
		ChefJob job = allay.getJob(ChefJob.class);
		Map<Item, Integer> stock = new HashMap<>();
		// The cut keeps the map within the codec's cap of MAX_LISTED entries, which it would
		// otherwise fail to encode.
		for (var entry : job.stock(level).entrySet().stream().limit(MAX_LISTED).toList()) {
			stock.put(entry.getKey(), entry.getValue());
		}
		List<ChefMenu.Offer> offers = job.offers(level);
		// dishes, recipes and most are parallel lists, so index i of each describes the same
		// entry. Offers are cut at MAX_LISTED so that, with up to MAX_ORDERS orders appended, they
		// fit the codec's cap: 1024 + 64 = 1088.
		List<Item> dishes = new ArrayList<>(
				offers.stream().map(offer -> offer.result().getItem()).limit(MAX_LISTED).toList());
		List<Identifier> recipes = new ArrayList<>(
				offers.stream().map(ChefMenu.Offer::cook).limit(MAX_LISTED).toList());
		List<Integer> most = new ArrayList<>(
				offers.stream().map(ChefMenu.Offer::max).limit(MAX_LISTED).toList());
		// Current orders are listed after the offers, with a max of 0.
		List<Order> orders = job.orders().stream().limit(MAX_ORDERS).toList();
		// Because Status.most uses the first match, a recipe that is both offered and ordered
		// reports the offer's max, not 0.
		for (Order order : orders) {
			dishes.add(job.resultOf(level, order.recipe()).getItem());
			recipes.add(order.recipe());
			most.add(0);
		}
		Map<Identifier, Component> why = new HashMap<>();
		for (var entry : job.refusals(level).entrySet().stream().limit(MAX_LISTED).toList()) {
			why.put(entry.getKey(), entry.getValue());
		}
		// cookingLines gives at most one line per order, so it stays within the MAX_ORDERS cap of
		// its list.
		return new Status(orders, stock, dishes, recipes, most, why,
				Status.cookingLines(orders, level));
	}

	/**
	 * The codec limits the list to MAX_ORDERS. Every order is tried even after a refusal.
	 */
	public static void cook(ServerPlayer player, int id, List<Order> orders) {
		AbstractModAllay allay = chef(player, id);
		if (allay == null) {
			ActionBar.show(player, Component.translatable("message.allayfolks.chef_none"));
			return;
		}
		Component none = null;
		for (Order order : orders) {
			if (order.left() <= 0) {
				continue;
			}
			Component why = take(player.level(), allay, order.recipe(), order.left());
			// Only the first refusal is kept and spoken.
			none = none == null ? why : none;
		}
		// An empty list with no refusal says nothing.
		if (none != null || !orders.isEmpty()) {
			ActionBar.say(player, allay,
					none != null ? none : Component.translatable("speech.allayfolks.chef_on_it"));
		}
	}

	/**
	 * Stops all of the chef's orders, if it is cooking.
	 */
	public static void stop(ServerPlayer player, int id) {
		AbstractModAllay allay = chef(player, id);
		// Stopping a chef with no active order is silent.
		if (allay != null && allay.getJob(ChefJob.class).orderCook() != null) {
			allay.getJob(ChefJob.class).stopAll();
			ActionBar.say(player, allay, Component.translatable("speech.allayfolks.chef_stopped"));
		}
	}

	/**
	 * Adds portions of a recipe; a negative change takes them off the order
	 * being cooked instead.
	 */
	public static void ask(ServerPlayer player, int id, Identifier recipe, int add) {
		AbstractModAllay allay = chef(player, id);
		if (allay == null) {
			ActionBar.show(player, Component.translatable("message.allayfolks.chef_none"));
			return;
		}
		ChefJob job = allay.getJob(ChefJob.class);
		// A negative change only affects the order being cooked and never reaches take. For any
		// other recipe it does nothing.
		if (add < 0) {
			if (recipe.equals(job.orderCook())) {
				job.addToOrder(add);
				// Removing the rest of the order leaves orderCook null, which is reported as
				// stopped.
				if (job.orderCook() == null) {
					ActionBar.say(player, allay, Component.translatable("speech.allayfolks.chef_stopped"));
				}
			}
			return;
		}
		// This is read before take, which may start an order. The chef says it is on it only when
		// it was idle; adding to running work stays quiet unless refused.
		boolean idle = job.orderCook() == null;
		Component none = take(player.level(), allay, recipe, add);
		if (none != null || idle) {
			ActionBar.say(player, allay,
					none != null ? none : Component.translatable("speech.allayfolks.chef_on_it"));
		}
	}

	/**
	 * Checks whether the chef can take the order and places it. Returns the
	 * refusal, or null when the order was taken.
	 */
	private static @Nullable Component take(ServerLevel level, AbstractModAllay allay, Identifier recipe, int portions) {
		ChefJob job = allay.getJob(ChefJob.class);
		// The checks below run in a fixed order, and the first failing one picks the message.
		boolean cooking = recipe.equals(job.orderCook());
		BlockPos work = job.workCenter();
		if (work == null || allay.getHomePos() == null) {
			return Component.translatable("speech.allayfolks.needs_home");
		}
		if (!allay.isOrderedToStay()) {
			return Component.translatable("speech.allayfolks.chef_send_home");
		}
		if (!job.canWork()) {
			return Component.translatable("speech.allayfolks.chef_needs_book");
		}
		if (ChefRecipes.find(level, ChefRecipes.KITCHEN, recipe) == null) {
			return Component.translatable("speech.allayfolks.chef_cannot");
		}
		if (!job.canCook(level, recipe, portions)) {
			return Component.translatable(cooking ? "speech.allayfolks.chef_no_more"
					: "speech.allayfolks.chef_missing");
		}
		if (!job.hasChestWithRoom(level)) {
			return Component.translatable("speech.allayfolks.inventory_full");
		}
		if (cooking) {
			// Add to the order already being cooked, up to the cap.
			job.addToOrder(Math.min(portions, MAX_PORTIONS - job.orderLeft()));
		} else if (job.orderCook() != null) {
			// Busy with another recipe: queue this one.
			job.queueOrder(recipe, Math.min(portions, MAX_PORTIONS));
		} else {
			job.setOrder(recipe, Math.min(portions, MAX_PORTIONS));
		}
		return null;
	}

	/**
	 * Most portions a single order may hold.
	 */
	public static final int MAX_PORTIONS = 999;

	/**
	 * A recipe and how many portions of it are left to cook.
	 */
	public record Order(Identifier recipe, int left) {
		/**
		 * left is sent as a VAR_INT.
		 */
		private static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC = StreamCodec.composite(
				Identifier.STREAM_CODEC, Order::recipe, ByteBufCodecs.VAR_INT, Order::left, Order::new);
	}

	/** Client asks the chef to cook these orders. */
	public record Cook(int chef, List<Order> orders) implements CustomPacketPayload {
		public static final Type<Cook> TYPE = new Type<>(AllayFolks.id("chef_cook"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Cook> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Cook::chef,
				Order.CODEC.apply(ByteBufCodecs.list(MAX_ORDERS)), Cook::orders,
				Cook::new);

		@Override
		public Type<Cook> type() {
			return TYPE;
		}
	}

	/** Client asks the chef to stop all orders. */
	public record Stop(int chef) implements CustomPacketPayload {
		public static final Type<Stop> TYPE = new Type<>(AllayFolks.id("chef_stop"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Stop::chef, Stop::new);

		@Override
		public Type<Stop> type() {
			return TYPE;
		}
	}

	/** Client asks for the chef's status. */
	public record Query(int chef) implements CustomPacketPayload {
		public static final Type<Query> TYPE = new Type<>(AllayFolks.id("chef_query"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Query> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Query::chef, Query::new);

		@Override
		public Type<Query> type() {
			return TYPE;
		}
	}

	/** Server tells the client to open the chef's book. */
	public record OpenBook(int chef) implements CustomPacketPayload {
		public static final Type<OpenBook> TYPE = new Type<>(AllayFolks.id("chef_open_book"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenBook> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, OpenBook::chef, OpenBook::new);

		@Override
		public Type<OpenBook> type() {
			return TYPE;
		}
	}

	/**
	 * What the book shows for a chef.
	 *
	 * @param most    how many portions of each listed recipe can be made; 0 for
	 *                current orders
	 * @param why     refusal reasons by recipe
	 * @param cooking lines of the portions being cooked, summed by result item
	 */
	public record Status(List<Order> orders, Map<Item, Integer> stock, List<Item> dishes, List<Identifier> recipes, List<Integer> most, Map<Identifier, net.minecraft.network.chat.Component> why, List<net.minecraft.network.chat.Component> cooking) implements CustomPacketPayload {
		public static final Type<Status> TYPE = new Type<>(AllayFolks.id("chef_status"));
		/**
		 * The list and map caps must cover what status() builds. The order of fields here is the
		 * order on the wire.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC = StreamCodec.composite(
				Order.CODEC.apply(ByteBufCodecs.list(MAX_ORDERS)), Status::orders,
				ByteBufCodecs.map(HashMap::new, ByteBufCodecs.registry(Registries.ITEM), ByteBufCodecs.VAR_INT, MAX_LISTED), Status::stock,
				ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX_LISTED + MAX_ORDERS)), Status::dishes,
				Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LISTED + MAX_ORDERS)), Status::recipes,
				ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_LISTED + MAX_ORDERS)), Status::most,
				ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC, MAX_LISTED), Status::why,
				net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ORDERS)), Status::cooking,
				Status::new);

		/**
		 * An empty status. It is the client's value before any reply and the reply for an id that
		 * is not a manageable chef.
		 */
		public static final Status NONE = new Status(List.of(), Map.of(), List.of(), List.of(), List.of(), Map.of(), List.of());

		/**
		 * Sums the portions of the orders by result item, one line per dish.
		 * Orders whose recipe is unknown or has no result are skipped.
		 */
		public static List<net.minecraft.network.chat.Component> cookingLines(List<Order> orders, ServerLevel level) {
			// Insertion order keeps the lines in the order each dish first appears among the
			// orders.
			Map<Item, Integer> portions = new LinkedHashMap<>();
			Map<Item, ItemStack> results = new HashMap<>();
			for (Order order : orders) {
				level.recipeAccess().byKey(net.minecraft.resources.ResourceKey.create(Registries.RECIPE, order.recipe()))
						.map(holder -> ChefRecipes.resultOf(holder.value(), level))
						.filter(result -> !result.isEmpty())
						.ifPresent(result -> {
							// Portions times result count: 3 left of a recipe making 2 gives 6,
							// added to any other order with the same result item.
							portions.merge(result.getItem(), order.left() * result.getCount(), Integer::sum);
							// The last stack seen for an item supplies the displayed name.
							results.put(result.getItem(), result);
						});
			}
			List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
			portions.forEach((item, count) -> lines.add(net.minecraft.network.chat.Component
					.translatable("screen.allayfolks.chef.book_stop.line", count, results.get(item).getHoverName())));
			return lines;
		}

		public int most(Identifier recipe) {
			// This uses the first match. A recipe not in the list gives 0.
			int index = recipes.indexOf(recipe);
			return index < 0 ? 0 : most.get(index);
		}

		@Override
		public Type<Status> type() {
			return TYPE;
		}
	}
}
