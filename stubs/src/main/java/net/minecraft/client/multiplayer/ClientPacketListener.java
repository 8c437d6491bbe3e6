// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The client's connection: the players listed on the server and the payload channels it accepts.
 * Joined to a server player in this process, it carries payloads both ways through their
 * registered codecs, and mirrors the server's level into the client's as the game's packets do:
 * the time and weather, entities with their synced data and equipment, blocks and block entity
 * update tags, the player's inventory and the open menu.
 */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final java.util.Set<CustomPacketPayload.Type<?>> channels = new java.util.HashSet<>();
    private final boolean memory;
    private final Queue<Runnable> received = new ArrayDeque<>();
    private final Map<BlockPos, CompoundTag> blockEntityTags = new HashMap<>();
    private final List<String> problems = new ArrayList<>();
    private ServerPlayer server;
    private net.minecraft.world.phys.Vec3 movedTo;

    public ClientPacketListener(boolean memory) {
        this.memory = memory;
    }

    /** A connection to a server player in this process; the server's side keeps it too. */
    public ClientPacketListener(ServerPlayer server) {
        this(true);
        this.server = server;
        server.connection.client = this;
        for (PayloadRegistrar.Registration<?> r : PayloadRegistrar.registered()) {
            channels.add(r.type());
        }
    }

    /** The connection ends: the server's side no longer sends here. */
    public void close() {
        if (server != null && server.connection.client == this) {
            server.connection.client = null;
        }
        received.clear();
    }

    /**
     * The server respawned the player as a new player object: the connection now joins that one, and
     * on the client's next tick a new local player with its id takes over from the dead one.
     */
    public void respawned(ServerPlayer player) {
        if (server != null && server.connection.client == this) {
            server.connection.client = null;
        }
        server = player;
        player.connection.client = this;
        received.add(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer dead = minecraft.player;
            if (dead == null || minecraft.level == null) {
                return;
            }
            LocalPlayer local = new LocalPlayer(minecraft.level, player.getGameProfile(), this);
            local.input = dead.input;
            local.setId(player.getId());
            local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            minecraft.level.removeEntity(dead.getId(), Entity.RemovalReason.DISCARDED);
            minecraft.level.addEntity(local);
            minecraft.player = local;
            minecraft.gui.setScreen(null);
            movedTo = null;
        });
    }

    /** The server player at the other end, or null when there is no server behind the connection. */
    public ServerPlayer serverPlayer() {
        return server;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Lists a player, as the server's player list packet does. */
    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    /** Takes a player who left off the list. */
    public void removePlayer(UUID id) {
        players.remove(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    /** Whether the server runs in this process (single player). */
    public boolean isMemoryConnection() {
        return memory;
    }

    /** Sends a packet to the server; the stand-in's packets carry nothing. */
    public void send(Packet<?> packet) {
    }

    /** A command the player sent (without its slash): the client's own tree first, as NeoForge does, else the server. */
    public void sendCommand(String command) {
        if (net.neoforged.neoforge.client.ClientCommandHandler.runCommand(command)) {
            return;
        }
        if (server != null) {
            server.connection.receiveCommand(command);
        }
    }

    /** What went wrong handling what the server sent, oldest first. */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    // ---------------------------------------------------------------- payloads

    /** A payload from the client: through its codec to its server handler, on the server's next tick. */
    public void sendToServer(CustomPacketPayload payload) {
        if (server != null) {
            server.connection.receive(payload);
        }
    }

    /** A payload from the server: through its codec to its client handler, on the client's next tick. */
    public void receive(CustomPacketPayload payload) {
        received.add(() -> handle(payload));
    }

    private <T extends CustomPacketPayload> void handle(T payload) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.find(type).orElse(null);
        if (registration == null) {
            problems.add("no handler for " + type.id());
            return;
        }
        T copy = PayloadRegistrar.copy(registration, payload, registryAccess());
        LocalPlayer player = Minecraft.getInstance().player;
        registration.handle(copy, new IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return player;
            }
        });
    }

    private net.minecraft.core.RegistryAccess registryAccess() {
        return server != null ? server.level().registryAccess() : net.minecraft.core.RegistryAccess.EMPTY;
    }

    // ---------------------------------------------------------------- menus

    /**
     * The server opened a menu: the client makes its own from the same extra data, then the screen
     * registered for the menu's type.
     */
    public void openMenu(AbstractContainerMenu served, Component title, Consumer<RegistryFriendlyByteBuf> extraData) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        received.add(() -> openScreen(served.containerId, served.getType(), title, buf));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf buf) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        MenuScreens.ScreenConstructor constructor = MenuScreens.get(type);
        if (player == null) {
            return;
        }
        if (constructor == null) {
            // The client's menu is made without a screen where the stand-in has none for its type (the game's chests).
            player.containerMenu = type.create(containerId, player.getInventory(), buf);
            return;
        }
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), buf);
        player.containerMenu = menu;
        minecraft.gui.setScreen((Screen) constructor.create(menu, player.getInventory(), title));
    }

    /** The offers of the merchant menu the server opened, sent after it: the client's menu trades with a copy. */
    public void merchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers) {
        net.minecraft.nbt.Tag sent = net.minecraft.world.item.trading.MerchantOffers.CODEC.encodeStart(
                registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), offers).getOrThrow();
        received.add(() -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && player.containerMenu.containerId == containerId
                    && player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu menu) {
                menu.setOffers(net.minecraft.world.item.trading.MerchantOffers.CODEC.parse(
                        registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), sent).getOrThrow());
            }
        });
    }

    // ---------------------------------------------------------------- the client's tick

    /** Handles what the server sent since the last tick, then brings the client's level up to the server's. */
    public void tick() {
        for (Runnable task; (task = received.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                problems.add(e.toString());
            }
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (server == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        try {
            // The time and weather, as the server's time and game event packets carry them.
            minecraft.level.setGameTime(server.level().getGameTime());
            minecraft.level.setDayTime(server.level().getDayTime());
            minecraft.level.setRaining(server.level().isRaining());
            minecraft.level.setThundering(server.level().isThundering());
            mirrorBlocks(server.level(), minecraft.level);
            mirrorEntities(server.level(), minecraft.level, minecraft.player);
            mirrorPlayer(minecraft);
        } catch (RuntimeException | LinkageError e) {
            problems.add(e.toString());
        }
    }

    private void mirrorBlocks(Level from, ClientLevel to) {
        Map<BlockPos, BlockState> blocks = from.blocksSet();
        for (BlockPos pos : List.copyOf(to.blocksSet().keySet())) {
            if (!blocks.containsKey(pos)) {
                to.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        }
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (to.getBlockState(e.getKey()) != e.getValue()) {
                to.setBlock(e.getKey(), e.getValue(), 3);
            }
        }
        blockEntityTags.keySet().removeIf(pos -> from.getBlockEntity(pos) == null);
        for (BlockEntity served : from.blockEntities()) {
            BlockEntity mine = to.getBlockEntity(served.getBlockPos());
            if (mine == null) {
                continue;
            }
            CompoundTag tag = served.getUpdateTag(from.registryAccess());
            if (!tag.equals(blockEntityTags.get(served.getBlockPos()))) {
                blockEntityTags.put(served.getBlockPos(), tag);
                mine.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, to.registryAccess(), tag));
            }
        }
    }

    private void mirrorEntities(Level from, ClientLevel to, LocalPlayer self) {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (Entity served : from.allEntities()) {
            seen.add(served.getId());
            Entity mine = served.getId() == self.getId() ? self : to.getEntity(served.getId());
            if (mine == null) {
                mine = served.getType().create(to, EntitySpawnReason.LOAD);
                if (mine == null) {
                    continue;
                }
                mine.setId(served.getId());
                mine.setUUID(served.getUUID());
                mine.snapTo(served.getX(), served.getY(), served.getZ(), served.getYRot(), served.getXRot());
                to.addEntity(mine);
            } else if (mine != self) {
                mine.setOldPosAndRot();
                mine.snapTo(served.getX(), served.getY(), served.getZ(), served.getYRot(), served.getXRot());
            }
            if (mine != self) {
                mine.setDeltaMovement(served.getDeltaMovement());
                mine.tickCount = served.tickCount;
            }
            mine.getEntityData().assignValues(served.getEntityData());
            if (mine instanceof LivingEntity living && served instanceof LivingEntity source) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!net.minecraft.world.item.ItemStack.matches(living.getItemBySlot(slot), source.getItemBySlot(slot))) {
                        living.setItemSlot(slot, source.getItemBySlot(slot).copy());
                    }
                }
            }
        }
        for (Entity mine : to.allEntities()) {
            if (mine != self && !seen.contains(mine.getId())) {
                to.removeEntity(mine.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /**
     * The player's inventory and open menu, as the server's container packets carry them; its mob effects, as the
     * effect packets do; what it wears in its curio slots, as Curios' own sync does.
     */
    private void mirrorPlayer(Minecraft minecraft) {
        LocalPlayer self = minecraft.player;
        // The client's own moves go to the server; a move the server made (a teleport) comes back, at rest and no fall.
        if (movedTo != null && !self.position().equals(movedTo)) {
            // Moved by hand since the client's last tick: the client counts the fall of it here.
            self.checkFallDamage(self.getY() - movedTo.y, standsOnABlock(minecraft.level, self));
            sendMove();
        } else if (!self.position().equals(server.position())) {
            self.snapTo(server.getX(), server.getY(), server.getZ(), self.getYRot(), self.getXRot());
            self.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            self.resetFallDistance();
            server.resetFallDistance();
        }
        movedTo = self.position();
        // Whether it stands on the ground is found where the client moves it, and goes to the server with the move.
        boolean onGround = standsOnABlock(minecraft.level, self);
        self.setOnGround(onGround);
        server.setOnGround(onGround);
        syncVelocity(self);
        self.setHealth(server.getHealth());
        for (int slot = 0; slot < server.getInventory().getContainerSize(); slot++) {
            if (!net.minecraft.world.item.ItemStack.matches(self.getInventory().getItem(slot), server.getInventory().getItem(slot))) {
                self.getInventory().setItem(slot, server.getInventory().getItem(slot).copy());
            }
        }
        for (net.minecraft.world.effect.MobEffectInstance effect : server.getActiveEffects()) {
            net.minecraft.world.effect.MobEffectInstance mine = self.getEffect(effect.getEffect());
            if (mine == null || mine.getAmplifier() != effect.getAmplifier() || mine.getDuration() != effect.getDuration()) {
                self.removeEffect(effect.getEffect());
                self.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
            }
        }
        for (net.minecraft.world.effect.MobEffectInstance mine : List.copyOf(self.getActiveEffects())) {
            if (!server.hasEffect(mine.getEffect())) {
                self.removeEffect(mine.getEffect());
            }
        }
        top.theillusivec4.curios.api.CuriosApi.sync(server, self);
        AbstractContainerMenu open = server.containerMenu;
        AbstractContainerMenu mine = self.containerMenu;
        if (mine != self.inventoryMenu && (open == server.inventoryMenu || open.containerId != mine.containerId)) {
            // The server closed the menu: so does the client, with its screen.
            self.containerMenu = self.inventoryMenu;
            if (minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        if (mine != self.inventoryMenu) {
            for (int i = 0; i < Math.min(open.slots.size(), mine.slots.size()); i++) {
                if (!net.minecraft.world.item.ItemStack.matches(mine.getSlot(i).getItem(), open.getSlot(i).getItem())) {
                    mine.getSlot(i).set(open.getSlot(i).getItem().copy());
                }
            }
            mine.copyDataFrom(open);
            mine.setCarried(open.getCarried().copy());
        }
    }

    /**
     * The client's player moved (by its own speed in its tick, or by hand): the move goes to the server, as the game's
     * move packet, with whether it now stands on a block's top. As the game's move handling does, the server's player
     * jumps when it left the ground going up, takes the place, and counts the fall (a landing runs the fall check).
     */
    public void sendMove() {
        LocalPlayer self = Minecraft.getInstance().player;
        if (server == null || self == null || self.position().equals(movedTo)) {
            return;
        }
        boolean onGround = standsOnABlock(self.level(), self);
        double dy = self.getY() - server.getY();
        if (server.onGround() && !onGround && dy > 0) {
            server.jumpFromGround();
        }
        server.snapTo(self.getX(), self.getY(), self.getZ(), server.getYRot(), server.getXRot());
        server.checkFallDamage(dy, onGround);
        server.setOnGround(onGround);
        movedTo = self.position();
        syncVelocity(self);
    }

    /** A speed the server gave its player (a spring, say) reaches the client's, which moves by it. */
    private void syncVelocity(LocalPlayer self) {
        if (server.syncVelocity) {
            server.syncVelocity = false;
            self.setDeltaMovement(server.getDeltaMovement());
        }
    }

    /**
     * Whether the entity stands on a block's top: under its feet, within its width, a block whose collision shape
     * ends where its feet are (a block's shape may reach above its own block, as a fence's does).
     */
    private static boolean standsOnABlock(Level level, Entity entity) {
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        int row = net.minecraft.util.Mth.floor(box.minY - 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, row - 1, box.minZ),
                BlockPos.containing(box.maxX, row, box.maxZ))) {
            for (net.minecraft.world.phys.AABB part : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                net.minecraft.world.phys.AABB at = part.move(pos);
                if (at.minX < box.maxX && at.maxX > box.minX && at.minZ < box.maxZ && at.maxZ > box.minZ
                        && Math.abs(at.maxY - box.minY) < 1.0E-6) {
                    return true;
                }
            }
        }
        return false;
    }
}
