package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.BuilderProps;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The builder's working moves.
 *
 * <p>The choice and the motion timing are computed on the server and broadcast to
 * the clients near the builder; the client only plays it back.</p>
 */
public final class BuilderMoves {

    /* === the actions =========================================================== */

    public static final String TAP       = "build_tap";        // mallet tap
    public static final String TAP_DOWN  = "build_tap_down";   // mallet rap down onto the top face
    public static final String TAP_UP    = "build_tap_up";     // mallet tap up into the underside
    public static final String HAND      = "build_hand";       // bare hand — a plant, or loose ground
    public static final String QUICK     = "build_tap_quick";  // a quicker tap, when many pieces are left
    public static final String WHACK     = "build_whack";      // mis-strike: a bigger whack
    public static final String BOUNCE    = "build_bounce";     // mis-strike: the piece bounces
    public static final String MISS      = "build_miss";       // mis-strike: a miss
    /** Setting down a small piece. */
    public static final String SET       = "build_set";
    /** Setting down a small, tall piece (a torch). */
    public static final String SET_TALL  = "build_set_torch";
    public static final String LAY       = "build_lay";        // laying a flat piece (a slab, a carpet)
    public static final String HEAVE     = "build_heave";      // a two-part block (door, bed)
    public static final String POUR      = "build_pour";       // a fluid
    /** Finishing cheer. */
    public static final String CHEER     = "build_cheer";
    /** An idle spin on the spot. */
    public static final String SPIN      = "build_idle_spin";
    /** Setting a glass block. */
    public static final String GLASS     = "build_glass";
    /** Setting a glass pane. */
    public static final String GLASS_PANE = "build_glass_pane";
    /** Unpacking a big piece. */
    public static final String UNPACK   = "build_unpack";
    /** Unpacking a small piece. */
    public static final String UNPACK_SMALL = "build_unpack_small";
    /** A wave. */
    public static final String WAVE       = "build_wave";
    /** A wave back. */
    public static final String WAVE_BACK  = "build_wave_back";
    /** Admiring the work. */
    public static final String ADMIRE     = "build_admire";
    /** Breaking a piece. */
    public static final String BREAK      = "build_break";
    /** Asking, the piece in hand. */
    public static final String ASK        = "build_ask";

    /** Every builder move. */
    public static final String[] ALL = {TAP, TAP_DOWN, TAP_UP, HAND, QUICK, WHACK, BOUNCE, MISS, SET, SET_TALL, LAY, HEAVE, POUR, GLASS, GLASS_PANE, CHEER, SPIN, UNPACK, UNPACK_SMALL, WAVE, WAVE_BACK, ADMIRE, BREAK, ASK};

    /** The moves that show the held item. */
    public static final Set<String> SHOWS_ITEM = Set.of(UNPACK, UNPACK_SMALL, ASK);
    /** The moves that put the mallet away. */
    public static final Set<String> NO_MALLET =
            Set.of(HAND, UNPACK, UNPACK_SMALL, ASK, BREAK, ADMIRE);

    /* === the reach ============================================================= */

    /** Reach: the contact point out from the block centre ({@code dx = sinθ·AHEAD, dz = -cosθ·AHEAD}). */
    public static final double AHEAD = 0.848;
    public static final double BELOW = -0.296;   // height offset of the contact point

    /* Reach for the other actions. */
    public static final double DOWN_AHEAD = 0.282;
    public static final double DOWN_BELOW = -0.825;
    public static final double UP_AHEAD = 0.169;
    public static final double UP_BELOW = 0.664;
    public static final double DOWN_OVERLAP = 0.17500000000000004;
    /** Reach for the open-handed set-down. */
    public static final double HAND_AHEAD = 0.634;
    public static final double HAND_BELOW = -0.784;
    public static final double HAND_OVERLAP = 0.21599999999999997;

    /** Players within this distance of the builder are sent its moves. */
    private static final double RANGE = 64.0;

    /** Server switch for the moves. */
    public static boolean enabled = true;

    /** Sent payloads, kept outside production for tests (the latest 512). */
    public static final List<Payload> sentForTests = new CopyOnWriteArrayList<>();

    private BuilderMoves() {}

    /**
     * True for the side-on strikes: plain and quick taps and the three mis-strikes. TAP_DOWN and
     * TAP_UP are not included.
     */
    public static boolean taps(String move) {
        return TAP.equals(move) || QUICK.equals(move) || WHACK.equals(move)
                || BOUNCE.equals(move) || MISS.equals(move);
    }

    /** The horizontal reach of a move. */
    public static double ahead(String move) {
        // Every move not named here uses the side-on AHEAD reach.
        return TAP_DOWN.equals(move) ? DOWN_AHEAD : TAP_UP.equals(move) ? UP_AHEAD
                : HAND.equals(move) ? HAND_AHEAD : AHEAD;
    }

    /**
     * This is the vertical offset paired with ahead(). spot() subtracts it, so a negative value
     * raises the stand point. Unlisted moves use BELOW.
     */
    public static double below(String move) {
        return TAP_DOWN.equals(move) ? DOWN_BELOW : TAP_UP.equals(move) ? UP_BELOW
                : HAND.equals(move) ? HAND_BELOW : BELOW;
    }

    /** Whether this move is a mis-strike that tosses the piece. */
    public static boolean tosses(String move) {
        // Every tossing move is also one that taps() accepts.
        return WHACK.equals(move) || BOUNCE.equals(move) || MISS.equals(move);
    }

    /** The ticks from starting a move to the blow landing; 0 for moves with no strike. */
    public static int landTicks(String move) {
        // These base counts are handed to JobPace.BUILDER.t. Each land count here is below the
        // same move's count in lengthTicks, for example WHACK 24 of 46; keep it so when tuning. An
        // unlisted move string gets the tap count of 9.
        return JobPace.BUILDER.t(switch (move) {
            case WHACK -> 24;
            case MISS -> 48;
            case BOUNCE -> 44;
            case QUICK -> 6;
            case HAND -> 8;
            case SET, SET_TALL -> 17;
            case LAY -> 28;
            case HEAVE -> 24;
            case POUR -> 33;
            case GLASS, GLASS_PANE -> 26;
            case WAVE, WAVE_BACK -> 0;
            case CHEER, SPIN -> 0;
            case ASK -> 50;
            case UNPACK -> 19;
            case UNPACK_SMALL -> 14;
            case BREAK -> 0;
            case ADMIRE -> 0;
            default -> 9;      // TAP, TAP_DOWN, TAP_UP
        });
    }

    /** The ticks a whole cycle of the move takes. */
    public static int lengthTicks(String move) {
        // An unlisted move string gets the tap length of 26. A new move needs an entry here, in
        // landTicks and in ALL.
        return JobPace.BUILDER.t(switch (move) {
            case WHACK -> 46;
            case QUICK -> 16;
            case HAND -> 17;
            case BOUNCE -> 66;
            case MISS -> 64;
            case SET, SET_TALL -> 44;
            case LAY -> 50;
            case HEAVE -> 55;
            case POUR -> 57;
            case GLASS, GLASS_PANE -> 93;
            case CHEER -> 42;
            case SPIN -> 68;
            case UNPACK -> 30;
            case UNPACK_SMALL -> 24;
            case WAVE -> 32;
            case WAVE_BACK -> 28;
            case ASK -> 60;
            case BREAK -> 140;
            case ADMIRE -> 52;
            default -> 26;   // TAP, TAP_DOWN, TAP_UP
        });
    }

    /**
     * The move for a block, by what it is: a fluid is poured, a plant is set by hand,
     * a two-part block (door, bed) is heaved, glass gets its own set, shovel ground is
     * set by hand, small or flat pieces are set or laid; everything else is tapped in,
     * now and then with a mis-strike, and quicker when many pieces are left.
     */
    public static String moveFor(ServerLevel level, BlockPos pos, BlockState state, boolean fluid, int left,
                                 RandomSource random) {
        // Order matters here. A fluid always pours. A plant with a two-half property is caught as
        // HAND before the HEAVE check. Glass is recognised before the shovel tag can send it to
        // HAND.
        if (fluid) return POUR;
        if (plant(state)) return HAND;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) return HEAVE;
        String glass = glassMove(state);
        if (glass != null) return glass;
        if (byHand(state)) return HAND;
        VoxelShape shape;
        // A shape lookup that throws counts as a full cube, which falls through to the tapping
        // roll.
        try {
            shape = state.getShape(level, pos);
        } catch (RuntimeException e) {
            shape = Shapes.block();
        }
        // connecting blocks (fences, walls, bars) are always tapped
        boolean joins = state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
                || state.getBlock() instanceof CrossCollisionBlock;
        // The size rules apply only to non-joining blocks. An empty shape has no box to measure
        // and is set down.
        if (!joins) {
            if (shape.isEmpty()) return SET;
            AABB box = shape.bounds();
            double w = box.getXsize();
            double h = box.getYsize();
            double d = box.getZsize();
            // A flat piece is at most 3/16 tall, with a little slack for rounding, and covers at
            // least three quarters of the footprint. A carpet, 1 x 0.0625 x 1, is laid.
            if (h <= 0.187501 && w * d >= 0.75) return LAY;
            // A small piece has under 0.3 of a cube's volume. It is tall if its height is at least
            // twice its wider side. For example, 0.25 x 0.625 x 0.25 has volume 0.039, and 0.625
            // >= 0.5, so it gets SET_TALL.
            if (w * h * d < 0.3) return h >= 2.0 * Math.max(w, d) ? SET_TALL : SET;
        }
        // One roll is checked against rising thresholds: MISS 1/30, BOUNCE 1/25, WHACK 1/8. That
        // makes about 19.8% mis-strikes in all, and connecting blocks land here too.
        float roll = random.nextFloat();
        if (roll < 0.033333335F) return MISS;
        if (roll < 0.07333334F) return BOUNCE;
        if (roll < 0.19833334F) return WHACK;
        // This is a second, separate roll. With more than 64 pieces left, two thirds of the
        // remaining strikes are QUICK. At exactly 64 it is always TAP.
        return left > 64 && random.nextFloat() < 0.6666667F ? QUICK : TAP;
    }

    public static boolean plant(BlockState state) {
        // && binds tighter than ||. The tree-replaceable tag counts only with an empty collision
        // shape. The other tags and VegetationBlock count whatever their shape. The shape is read
        // in an empty world at the origin, so no level is needed.
        return state.getBlock() instanceof VegetationBlock || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                    && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    public static boolean byHand(BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

    /** The glass move for a glass block or pane, or null when it isn't glass. */
    @Nullable
    public static String glassMove(BlockState state) {
        // The tags decide first. A block in the pane tag is a pane even if it is also in the glass
        // tag.
        boolean pane = state.is(Tags.BlockItems.GLASS_PANES.block());
        if (!pane && !state.is(Tags.BlockItems.GLASS_BLOCKS.block())) {
            // This is the fallback for untagged blocks. The registry path must contain "glass".
            // Then "pane" in the path, or an iron-bars block, makes it a pane.
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            if (!id.contains("glass")) return null;
            pane = id.contains("pane") || state.getBlock() instanceof IronBarsBlock;
        }
        return pane ? GLASS_PANE : GLASS;
    }

    /**
     * The stand point for the side-on tap reach.
     */
    public static Vec3 spot(BlockPos pos, float yaw) {
        return spot(pos, yaw, TAP);
    }

    /** Where the builder stands to work the block at {@code pos} with this move. */
    public static Vec3 spot(BlockPos pos, float yaw, String move) {
        // Yaw 0 puts the builder on the -Z side. For TAP at block (0,64,0) the spot is (0.5,
        // 64.296, -0.348). below() is subtracted, so TAP_UP's 0.664 gives y = 63.336, under the
        // block.
        double y = Math.toRadians(yaw);
        double ahead = ahead(move);
        return new Vec3(pos.getX() + 0.5 + Math.sin(y) * ahead, pos.getY() - below(move),
                pos.getZ() + 0.5 - Math.cos(y) * ahead);
    }

    /** Sends the move to every player in range who has the channel. */
    public static void send(ServerLevel level, AbstractModAllay allay, BlockPos pos, BlockState state, String move,
                            Vec3 spot, float yaw) {
        allay.triggerAnim("build_once", move);
        // Block.getId turns the state into a number that the client turns back with
        // Block.stateById, so both sides need the same state ids.
        Payload payload = new Payload(allay.getId(), pos, Block.getId(state), move, spot.x, spot.y, spot.z, yaw);
        // Payloads are captured only outside production. Once there are over 512, the oldest is
        // dropped, so the latest 512 stay.
        if (!FMLEnvironment.isProduction()) {
            sentForTests.add(payload);
            if (sentForTests.size() > 512) sentForTests.remove(0);
        }
        // Comparing squared distance avoids a root: within 64 blocks means at most 4096. The
        // channel check skips clients that lack the channel.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(allay) <= RANGE * RANGE && player.connection != null
                    && player.connection.hasChannel(payload.type())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // An optional channel lets clients without it still connect. That is why send() checks for
        // the channel per player.
        event.registrar("1").optional()
                .playToClient(Payload.TYPE, Payload.CODEC, BuilderMoves::handle);
    }

    private static void handle(Payload payload, IPayloadContext context) {
        // The work is queued so that BuilderProps.start runs on the main client thread, not the
        // network thread.
        context.enqueueWork(() -> BuilderProps.start(payload.allay(), payload.pos(),
                Block.stateById(payload.state()), payload.move(),
                new Vec3(payload.x(), payload.y(), payload.z()), payload.yaw()));
    }

    public record Payload(int allay, BlockPos pos, int state, String move, double x, double y, double z, float yaw)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(AllayFolks.id("build_move"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                StreamCodec.of(Payload::encode, Payload::decode);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Fields are read in exactly the order encode writes them. Change both together.
         */
        private static Payload decode(RegistryFriendlyByteBuf buf) {
            return new Payload(ByteBufCodecs.VAR_INT.decode(buf), BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
        }

        private static void encode(RegistryFriendlyByteBuf buf, Payload p) {
            ByteBufCodecs.VAR_INT.encode(buf, p.allay());
            BlockPos.STREAM_CODEC.encode(buf, p.pos());
            ByteBufCodecs.VAR_INT.encode(buf, p.state());
            ByteBufCodecs.STRING_UTF8.encode(buf, p.move());
            buf.writeDouble(p.x());
            buf.writeDouble(p.y());
            buf.writeDouble(p.z());
            buf.writeFloat(p.yaw());
        }
    }
}
