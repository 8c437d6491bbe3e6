// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's server-side connection. Nothing goes over a wire: a client joined in this process
 * (client) gets what is sent, and the payloads it sends are handled on the server's next tick.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** The client at the other end, when one joined in this process. */
    public net.minecraft.client.multiplayer.ClientPacketListener client;
    private final java.util.Queue<Runnable> received = new java.util.ArrayDeque<>();
    private final java.util.List<String> problems = new java.util.ArrayList<>();
    private final net.minecraft.network.Connection connection =
            new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);

    /** Set when the player joined through the login, which negotiates the payload channels. */
    public boolean loggedIn;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void send(Packet<?> packet) {
    }

    /** Where the player connects from; the stand-in's connections are in memory. */
    public java.net.SocketAddress getRemoteAddress() {
        return new io.netty.channel.local.LocalAddress("local:" + player.getGameProfile().name());
    }

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    /**
     * Whether the client can receive this payload type: a player who logged in (joined through the
     * game's login) has every registered payload; a player made in code and placed (a game test's
     * mock player) never negotiated any.
     */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return loggedIn && net.neoforged.neoforge.network.registration.PayloadRegistrar.registered().stream()
                .anyMatch(r -> r.type().equals(type));
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }

    /** A payload from the client, handled on the next tick through its codec by its server handler. */
    public void receive(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        received.add(() -> handle(payload));
    }

    /** The client pressed a button of the open menu. */
    public void receiveMenuButton(int containerId, int buttonId) {
        received.add(() -> {
            net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;
            if (menu.containerId == containerId && menu.stillValid(player) && menu.clickMenuButton(player, buttonId)) {
                menu.broadcastChanges();
            }
        });
    }

    /** The client clicked a slot of the open menu. */
    public void receiveContainerClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ContainerInput input) {
        received.add(() -> {
            net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;
            if (menu.containerId == containerId && menu.stillValid(player)) {
                menu.clicked(slotId, button, input, player);
                menu.broadcastChanges();
            }
        });
    }

    /** The client picked an offer on the trading screen: its price moves into the payment slots. */
    public void receiveSelectTrade(int item) {
        received.add(() -> {
            if (player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu menu && menu.stillValid(player)) {
                menu.setSelectionHint(item);
                menu.tryMoveItems(item);
                menu.broadcastChanges();
            }
        });
    }

    /** The client's player right-clicked an entity with the item in that hand. */
    public void receiveInteract(int entityId, net.minecraft.world.InteractionHand hand) {
        received.add(() -> {
            net.minecraft.world.entity.Entity target = player.level().getEntity(entityId);
            if (target != null) player.interactOn(target, hand);
        });
    }

    /** The client's player hit an entity with the attack key. */
    public void receiveAttack(int entityId) {
        received.add(() -> {
            net.minecraft.world.entity.Entity target = player.level().getEntity(entityId);
            if (target != null) player.attack(target);
        });
    }

    /** The client's player started breaking the block, at that face, with the attack key. */
    public void receiveStartDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        received.add(() -> player.gameMode.handleBlockBreakAction(pos, face));
    }

    /** The client asked to respawn: a dead player comes back as a new player object, which the client then plays. */
    public void receiveRespawn() {
        received.add(() -> {
            if (!player.isAlive()) {
                player.getServer().getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
            }
        });
    }

    /** The client's player used the item in that hand on a block. */
    public void receiveUseItemOn(net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        received.add(() -> player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit));
    }

    /** The client's player used the item in that hand (a right click in the air). */
    public void receiveUseItem(net.minecraft.world.InteractionHand hand) {
        received.add(() -> player.getItemInHand(hand).use(player.level(), player, hand));
    }

    /** The client's player let go of the item in use (the release use item action). */
    public void receiveReleaseUsingItem() {
        received.add(player::releaseUsingItem);
    }

    /** The client's movement keys: the player sneaks while the client holds shift. */
    public void receivePlayerInput(net.minecraft.world.entity.player.Input input) {
        received.add(() -> player.setShiftKeyDown(input.shift()));
    }

    /** The client closed the open menu. */
    public void receiveContainerClose(int containerId) {
        received.add(() -> {
            if (player.containerMenu.containerId == containerId) player.closeContainer();
        });
    }

    /**
     * The client sent a command: on the next tick it runs as the player typed it, with operator
     * rights (a development world with cheats on); its feedback and errors go to their chat.
     */
    public void receiveCommand(String command) {
        received.add(() -> {
            net.minecraft.server.level.ServerLevel level = player.level();
            net.minecraft.commands.CommandSourceStack source = new net.minecraft.commands.CommandSourceStack(
                    net.minecraft.commands.CommandSource.printing(player::sendSystemMessage), player.position(),
                    new net.minecraft.world.phys.Vec2(player.getXRot(), player.getYRot()), level, 4,
                    player.getGameProfile().name(), player.getDisplayName(), level.getServer(), player);
            try {
                level.getServer().getCommandDispatcher().execute(command, source);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(e.getMessage())
                        .withStyle(net.minecraft.ChatFormatting.RED));
            }
        });
    }

    private <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void handle(T payload) {
        @SuppressWarnings("unchecked")
        var type = (net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T>) payload.type();
        var registration = net.neoforged.neoforge.network.registration.PayloadRegistrar.find(type).orElse(null);
        if (registration == null) {
            problems.add("no handler for " + type.id());
            return;
        }
        T copy = net.neoforged.neoforge.network.registration.PayloadRegistrar.copy(registration, payload,
                player.level().registryAccess());
        registration.handle(copy, new net.neoforged.neoforge.network.handling.IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return player;
            }
        });
    }

    /** Handles what the client sent since the last tick. */
    public void tick() {
        for (Runnable task; (task = received.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                problems.add(e.toString());
            }
        }
    }

    /** What went wrong handling what the client sent, oldest first. */
    public java.util.List<String> problems() {
        return java.util.List.copyOf(problems);
    }
}
