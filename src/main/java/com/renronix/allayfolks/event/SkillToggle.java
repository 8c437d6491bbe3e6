package com.renronix.allayfolks.event;

import com.mojang.serialization.Codec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllaySkill;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class SkillToggle {
    
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");
    
    /**
     * Defaults to true, so skills start on. The value is saved with the player and carried over a
     * respawn by copyOnDeath.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> ON =
            ATTACHMENT_TYPES.register("skills_on",
                    () -> AttachmentType.builder(() -> true)
                            .serialize(Codec.BOOL.fieldOf("value")).copyOnDeath().build());
    
    public static final float LOW_HEALTH = 6.0f;
    
    /** How many distinct lines the companion can say on toggle. */
    static final int SPEECH_LINES = 3;
    
    /** How hard the player is slowed, as a fraction of movement speed lost. */
    public static final double SLOW = 0.4;
    
    /**
     * One fixed id lets slow() add the modifier only once and lets onPlayerTick find and remove
     * it.
     */
    private static final Identifier SLOW_ID = AllayFolks.id("skill_slow");
    
    /**
     * Ticks after a "your skills are OFF" reminder during which further attempts to use a
     * skill raise no fresh hint.
     */
    static final int HINT_EVERY = 1200;
    
    /** When each player was last given the hint. */
    private static final Map<UUID, Long> HINTED = new ConcurrentHashMap<>();
    
    /**
     * The tick a player's walk-speed slow was last refreshed. Once this is more than a tick
     * old, the slow is removed.
     */
    private static final Map<UUID, Long> SLOWED = new ConcurrentHashMap<>();
    
    /** The toggle's state on the client, updated by {@link StatePayload}. */
    public static volatile boolean clientOn = true;
    
    public static boolean isOn(Player player) {
        // The client reads the mirror that StatePayload keeps updated, and the server reads the
        // attachment. Both start at true, so they agree before any packet arrives.
        return player.level().isClientSide() ? clientOn : player.getData(ON);
    }
    
    /**
     * Sets the toggle outright and, when the player's connection carries the channel, sends
     * the new state to the client.
     */
    public static void set(Player player, boolean on) {
        player.setData(ON, on);
        // A client whose connection lacks the channel gets no packet, and its clientOn stays at
        // whatever it last held.
        if (player instanceof ServerPlayer server
                && server.connection != null
                && server.connection.hasChannel(StatePayload.TYPE)) {
            PacketDistributor.sendToPlayer(server, new StatePayload(on));
        }
    }
    
    /**
     * Flips the toggle.
     * <p>
     * With a companion nearby, the feedback goes out as its line and a sound beside it;
     * otherwise a plain message is shown.
     */
    public static void toggle(Player player) {
        // Reads the current state before writing, so each call inverts it on whichever side runs
        // it.
        boolean on = !isOn(player);
        set(player, on);
        
        AbstractModAllay allay = companionOf(player);
        if (allay != null && allay.getSkill() != null) {
            // nextInt(SPEECH_LINES) gives 0 to 2, so the key ends in .1, .2 or .3.
            ActionBar.say(player, allay, Component.translatable(
                    (on ? "speech.allayfolks.skills_on." : "speech.allayfolks.skills_off.")
                            + (1 + player.getRandom().nextInt(SPEECH_LINES))));
            // A high pitch (1.6) sounds for on and a low pitch (0.7) for off.
            allay.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
                    0.8f, on ? 1.6f : 0.7f);
        } else {
            ActionBar.show(player, Component.translatable(
                    on ? "message.allayfolks.skills_on" : "message.allayfolks.skills_off"));
        }
        // Forgetting the last hint makes the next blocked use after a toggle remind the player
        // straight away.
        HINTED.remove(player.getUUID());
    }
    
    /**
     * Uses the companion's double-tap skill. While skills are off, the companion gives the
     * hint instead.
     */
    public static void doubleTap(Player player) {
        AbstractModAllay allay = companionOf(player);
        // Companions without a double-tap skill ignore the key entirely and give no hint.
        if (allay == null || allay.getSkill() == null
                || allay.getSkill().trigger() != AllaySkill.Trigger.DOUBLE_TAP) {
            return;
        }
        if (isOn(player)) {
            allay.useSkillKey(player);
        } else {
            locked(player, allay);
        }
    }
    
    /**
     * The companion declines to use a skill while skills are off. The reminder goes out as
     * the Allay's own line and is rate-limited per player, so holding the key down does
     * not spam.
     */
    public static void locked(Player player, AbstractModAllay allay) {
        long now = player.level().getGameTime();
        Long last = HINTED.get(player.getUUID());
        // The hint is held back only within HINT_EVERY ticks after the last one. With last=1000,
        // now=1500 stays silent and now=2200 speaks. If game time is earlier than the stored tick,
        // the hint is given again.
        if (last != null && now - last < HINT_EVERY && now >= last) {
            return;
        }
        HINTED.put(player.getUUID(), now);
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.skills_off_hint",
                Component.keybind("key.allayfolks.skills")));
    }
    
    /** True if the companion already said the lock hint recently (server bookkeeping). */
    public static boolean wasReminded(Player player) {
        Long last = HINTED.get(player.getUUID());
        return last != null && player.level().getGameTime() - last < HINT_EVERY;
    }
    
    /** Applies (and refreshes) the walk-speed slow on the player. */
    public static void slow(Player player) {
        // The timestamp is refreshed on every call, but the modifier is added only when absent.
        SLOWED.put(player.getUUID(), player.level().getGameTime());
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null && !attribute.hasModifier(SLOW_ID)) {
            // ADD_MULTIPLIED_TOTAL with -0.4 scales the final speed by 0.6, so 0.1 becomes 0.06.
            attribute.addTransientModifier(new AttributeModifier(SLOW_ID, -SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
    
    public static boolean isSlowed(Player player) {
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        return attribute != null && attribute.hasModifier(SLOW_ID);
    }
    
    /** Strips the slow once it has not been refreshed for more than a tick. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        Long asked = SLOWED.get(player.getUUID());
        // slow() must be called again within one tick to keep the slow. Refreshed at 100, it
        // survives tick 101 and is dropped at 102.
        if (asked != null && player.level().getGameTime() - asked > 1) {
            SLOWED.remove(player.getUUID());
            asked = null;
        }
        // This also strips a modifier that has no timestamp at all, such as one whose entry was
        // cleared on logout.
        if (asked == null && isSlowed(player)) {
            player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SLOW_ID);
        }
    }
    
    /** The first Allay within 16 blocks bound to this player, if any. */
    @Nullable
    private static AbstractModAllay companionOf(Player player) {
        // Ownership is an identity check against this exact Player object. The search area is a
        // box grown 16 blocks on each axis. Matches are not sorted by distance.
        return player.level()
                .getEntitiesOfClass(AbstractModAllay.class, player.getBoundingBox().inflate(16.0),
                        allay -> allay.getPowerPlayer() == player)
                .stream().findFirst().orElse(null);
    }
    
    // ------------------------------------------------------------------ payloads
    
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Handlers run on the network thread, so enqueueWork moves the state changes onto the main
        // thread.
        event.registrar("1")
                .playToServer(TogglePayload.TYPE, TogglePayload.CODEC,
                        (payload, context) -> context.enqueueWork(() -> toggle(context.player())))
                .playToServer(DoubleTapPayload.TYPE, DoubleTapPayload.CODEC,
                        (payload, context) -> context.enqueueWork(() -> doubleTap(context.player())))
                .playToClient(StatePayload.TYPE, StatePayload.CODEC,
                        (payload, context) -> context.enqueueWork(() -> clientOn = payload.on()));
    }
    
    /** Sends the stored state on login when the connection carries the channel. */
    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Brings the client mirror in line with the saved state, which may be false from an
        // earlier session.
        if (event.getEntity() instanceof ServerPlayer player && player.connection.hasChannel(StatePayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new StatePayload(player.getData(ON)));
        }
    }
    
    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops per-player bookkeeping so both maps hold only online players.
        HINTED.remove(event.getEntity().getUUID());
        SLOWED.remove(event.getEntity().getUUID());
    }
    
    /** Client to server: the toggle key was pressed. */
    public record TogglePayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TogglePayload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("skills_toggle"));
        /**
         * A unit codec writes no bytes, because the packet's arrival is its whole message.
         */
        public static final StreamCodec<ByteBuf, TogglePayload> CODEC = StreamCodec.unit(new TogglePayload());
        
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
    
    /** Client to server: the double-tap landed. */
    public record DoubleTapPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DoubleTapPayload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("skill_double_tap"));
        public static final StreamCodec<ByteBuf, DoubleTapPayload> CODEC = StreamCodec.unit(new DoubleTapPayload());
        
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
    
    /** Server to client: the authoritative state of the toggle. */
    public record StatePayload(boolean on) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("skills_on"));
        public static final StreamCodec<ByteBuf, StatePayload> CODEC =
                ByteBufCodecs.BOOL.map(StatePayload::new, StatePayload::on);
        
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
