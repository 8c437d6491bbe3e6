package com.renronix.allayfolks.client;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.AllayDraw;
import com.renronix.allayfolks.client.renderer.AllayRenderState;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.jetbrains.annotations.Nullable;

/** Developer tool for the animation paces: {@code /afpace} lists them and sets the speed of a group or of a single animation, {@code show} puts labels above the allays, {@code this} reads or sets what the allay in view is playing, {@code gallery} steps through an allay's animations with the arrow keys, and {@code line} spawns the basic set in rows. Not registered in production. */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class PaceTool {
    private PaceTool() {
    }

    /** Whether the pace labels are shown. */
    public static volatile boolean showing = false;

    /** How long a controller stays in the labels after it stops, so an animation that ends in a blink never vanishes before it can be read. */
    private static final int HOLD_TICKS = 50;

    /** How far away an allay can be looked at. */
    private static final double LOOK_RANGE = 48;

    private record Seen(String animation, long at) {
    }

    /**
     * Weak keys let an allay's entries go once nothing else holds the allay, so allays that are
     * gone don't pile up here.
     */
    private static final Map<AbstractModAllay, Map<String, Seen>> SEEN = new WeakHashMap<>();

    @SubscribeEvent
    static void onCommands(RegisterClientCommandsEvent event) {
        // Outside production only; production gets no /afpace at all.
        if (!net.neoforged.fml.loading.FMLEnvironment.isProduction()) register(event);
    }

    private static void register(RegisterClientCommandsEvent event) {
        SuggestionProvider<CommandSourceStack> names = (ctx, b) -> SharedSuggestionProvider.suggest(allNames(), b);
        SuggestionProvider<CommandSourceStack> own = (ctx, b) -> SharedSuggestionProvider.suggest(JobPace.animations().keySet(), b);
        event.getDispatcher().register(Commands.literal("afpace")
                // The paces at a glance.
                .executes(c -> list())
                // Pace labels above the allays, on and off.
                .then(Commands.literal("show").executes(c -> {
                    showing = !showing;
                    tell(Component.literal(showing ? "Pace labels on" : "Pace labels off"));
                    return 1;
                }))
                // The animation the allay in view is playing and its pace; with a speed, sets it.
                .then(Commands.literal("this").executes(c -> lookedAt(null))
                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.05, 20)).executes(c -> lookedAt(DoubleArgumentType.getDouble(c, "speed")))))
                // Every animation of the basic set, spawned in rows in front of the player.
                .then(Commands.literal("line").executes(c -> line()))
                // Go through every animation in the model.
                .then(Commands.literal("gallery").executes(c -> gallery(null))
                        .then(Commands.argument("animation", StringArgumentType.word()).suggests(names)
                                .executes(c -> gallery(StringArgumentType.getString(c, "animation")))))
                .then(Commands.literal("reset").then(Commands.argument("animation", StringArgumentType.word()).suggests(own).executes(c -> {
                    var name = StringArgumentType.getString(c, "animation");
                    tell(Component.literal(JobPace.reset(name) ? name + " back on its group's pace" : name + " had no pace of its own"));
                    return 1;
                })))
                .then(Commands.argument("name", StringArgumentType.word()).suggests(names)
                        .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.05, 20))
                                .executes(PaceTool::set))));
    }

    /** Sets the pace of a group or of a single animation; "full" can't be set. */
    private static int set(CommandContext<CommandSourceStack> ctx) {
        var name = StringArgumentType.getString(ctx, "name");
        double factor = DoubleArgumentType.getDouble(ctx, "speed");
        // "full" is refused before the name is even looked up.
        if ("full".equals(name)) {
            tell(Component.literal("\"full\" can't change: set the animation itself").withStyle(ChatFormatting.RED));
            return 0;
        }
        // allNames also holds the groups. Checking the groups first only decides which note
        // tellBeats gives.
        boolean group = JobPace.GROUPS.containsKey(name);
        if (!group && !allNames().contains(name)) {
            tell(Component.literal("No group or animation called " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        JobPace.set(name, factor);
        tell(Component.literal(name + " at ×" + fmt(factor) + " (saved)"));
        tellBeats(name, group);
        return 1;
    }

    /** Tells the main animation of the allay in view and its pace, or, given a speed, sets that animation's own pace. */
    private static int lookedAt(@Nullable Double speed) {
        var allay = lookedAtAllay();
        if (allay == null) {
            tell(Component.literal("Look at an allay first").withStyle(ChatFormatting.RED));
            return 0;
        }
        var main = mainAnimation(allay);
        if (main == null) {
            tell(Component.literal("It isn't playing anything right now").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The pair is [controller, animation].
        var animation = main[1];
        if (speed == null) {
            var pace = AbstractModAllay.paceOn(main[0], animation);
            tell(Component.literal(animation + " ").append(paceText(animation, pace))
                    .append(Component.literal(" - on " + main[0]).withStyle(ChatFormatting.GRAY)));
            return 1;
        }
        // Setting needs a pace already on that controller, so no own pace is made for an unpaced
        // animation.
        if (AbstractModAllay.paceOn(main[0], animation) == null) {
            tell(Component.literal(animation + " isn't paced (on " + main[0] + "): no speed of its own yet").withStyle(ChatFormatting.RED));
            return 0;
        }
        JobPace.set(animation, speed);
        tell(Component.literal(animation + " at ×" + fmt(speed) + " (saved)"));
        tellBeats(animation, false);
        return 1;
    }

    /** Tells the player when a new pace takes effect; "life" needs no note. */
    private static void tellBeats(String name, boolean group) {
        if ("life".equals(name)) return;
        tell(Component.literal(group
                ? "The look changes now; the job's moments (hits, catches, hand-overs) follow when the game is relaunched."
                : "The look changes now; if it has moments on the server, they keep the old timing until it's built in.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** The group paces, then the animations with a pace of their own. */
    private static int list() {
        var text = Component.literal("Paces (1 = as designed):");
        for (var pace : JobPace.GROUPS.values())
            text.append(Component.literal("\n  " + pace.name + " ×" + fmt(pace.speed())));
        var own = JobPace.animations();
        if (!own.isEmpty()) {
            text.append(Component.literal("\nOwn paces:"));
            own.values().forEach(p -> text.append(Component.literal(
                    "\n  " + p.name + " ×" + fmt(p.speed())).withStyle(ChatFormatting.YELLOW)));
        }
        tell(text);
        return 1;
    }

    private static List<String> galleryList = List.of();
    private static int galleryAt;
    @Nullable
    private static AbstractModAllay galleryAllay;
    private static boolean leftWas, rightWas;

    /** Going through an allay's animations: Left and Right move around, the one playing shows above the allay, and "this <speed>" sets its pace. Run again on the same allay to stop. */
    private static int gallery(@Nullable String jumpTo) {
        var looked = lookedAtAllay();
        // With no name given, rerunning while a gallery runs stops it, if the player looks at
        // nothing or at the same allay. Looking at another allay moves the gallery there, and
        // naming an animation always restarts at it.
        if (jumpTo == null && galleryAllay != null && (looked == null || looked == galleryAllay)) {
            stopGallery();
            tell(Component.literal("Gallery off"));
            return 1;
        }
        // With nothing in view, a named jump stays on the current gallery allay.
        var allay = looked != null ? looked : galleryAllay;
        if (allay == null) {
            tell(Component.literal("Look at an allay first (tell it to stay, so it holds still)").withStyle(ChatFormatting.RED));
            return 0;
        }
        var list = animationsOf(allay);
        if (list.isEmpty()) {
            tell(Component.literal("No animations found for it").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The previous allay's override is cleared, or it would stay stuck on its last gallery
        // animation.
        if (galleryAllay != null && galleryAllay != allay) galleryAllay.galleryAnimation = null;
        galleryAllay = allay;
        galleryList = list;
        // indexOf gives -1 for an unknown name, which the max turns into the first animation.
        galleryAt = jumpTo == null ? 0 : Math.max(0, list.indexOf(jumpTo));
        if (jumpTo != null && !list.contains(jumpTo))
            tell(Component.literal("It has no " + jumpTo + ", starting at the first").withStyle(ChatFormatting.RED));
        showing = true; // The labels show the pace of what plays.
        tell(Component.literal("Gallery: " + list.size()
                + " animations. Left/Right arrows = previous/next, /afpace this <speed> sets the one playing, /afpace gallery again = off").withStyle(ChatFormatting.GRAY));
        playGallery();
        return 1;
    }

    private static void playGallery() {
        if (galleryAllay == null) return;
        // galleryAt is always within the list, since gallery() refuses an empty one and the arrows
        // wrap with floorMod.
        var name = galleryList.get(galleryAt);
        galleryAllay.galleryAnimation = name;
        net.minecraft.client.Minecraft.getInstance().player.sendOverlayMessage(Component.literal(
                (galleryAt + 1) + "/" + galleryList.size() + "  " + name + " ")
                .append(paceText(name, JobPace.gallery(name))));
    }

    private static void stopGallery() {
        if (galleryAllay != null) galleryAllay.galleryAnimation = null;
        galleryAllay = null;
    }

    /** The animation file the line takes its names from, and how its rows are laid out. */
    private static final Identifier LINE_ANIMATIONS = AllayFolks.id("allay/basic");
    private static final int LINE_WRAP = 20;
    private static final double LINE_SPACING = 2.2;
    private static final double ROW_DEPTH = 3.0;
    private static final double ROW_RISE = 1.2;

    private static Set<String> lineNames() {
        var baked = GeckoLibResources.getBakedAnimations().cache().get(LINE_ANIMATIONS);
        return baked == null ? Set.of() : new TreeSet<>(baked.animations().keySet());
    }

    /** Single player only: spawns every animation of the basic set as a still allay in rows in front of the player, a row per kind and at most 20 to a row, each named after its animation and holding what its kind uses. Run again to take them out. */
    private static int line() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            tell(Component.literal("Single player only").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The names are read before the hand-off, on the calling thread.
        var names = new ArrayList<>(lineNames());
        var who = mc.player.getUUID();
        // Entities are created and removed on the server thread. The player is looked up there by
        // UUID, and replies go back to the client thread through mc.execute.
        server.execute(() -> {
            var player = server.getPlayerList().getPlayer(who);
            if (player == null) return;
            var level = player.level();
            List<net.minecraft.world.entity.Entity> old = new ArrayList<>();
            level.getAllEntities().forEach(e -> {
                if (e.entityTags().contains("allayfolks_afline")) old.add(e);
            });
            // A second run only clears the allays and spawns nothing, which makes the command a
            // toggle.
            if (!old.isEmpty()) {
                old.forEach(net.minecraft.world.entity.Entity::discard);
                mc.execute(() -> tell(Component.literal("Animation line cleared (" + old.size() + ")")));
                return;
            }
            float yaw = player.getYRot();
            var forward = Vec3.directionFromRotation(0, yaw);
            // This is the horizontal forward turned a quarter turn, so it runs along the row:
            // forward (0,0,1) gives side (-1,0,0).
            var side = new Vec3(-forward.z, 0, forward.x);
            var start = player.position();
            // A row per kind; the kind names order the rows, and the everyday ones sort first.
            Map<String, List<String>> kinds = new java.util.TreeMap<>();
            names.forEach(n -> kinds.computeIfAbsent(kindOf(n), k -> new ArrayList<>()).add(n));
            // A kind that doesn't fit in what is left of a row starts a new one.
            List<String> ordered = new ArrayList<>();
            // Marks the first animation of each kind; the wrap rule below only checks whole-kind
            // fit there.
            List<Boolean> newKind = new ArrayList<>();
            kinds.values().forEach(group -> {
                for (int i = 0; i < group.size(); i++) {
                    ordered.add(group.get(i));
                    newKind.add(i == 0);
                }
            });
            int row = 0, col = 0;
            for (int i = 0; i < ordered.size(); i++) {
                var name = ordered.get(i);
                // This is the kind's full size. It only matters on a kind's first entry, where it
                // equals what is left of the kind.
                int kindLeft = kinds.get(kindOf(name)).size();
                // A new row starts when the row is full, or when a kind's first animation would
                // overflow what is left. At col 15, a kind of 8 goes to the next row because 15 +
                // 8 > 20. The col > 0 check lets a kind longer than a row start fresh and then
                // wrap on its own, so a kind of 25 gives rows of 20 and 5.
                if (col > 0 && (col >= LINE_WRAP || (newKind.get(i) && col + kindLeft > LINE_WRAP))) {
                    row++;
                    col = 0;
                }
                // Centres the row on the player: col 0 sits at -9.5 × 2.2 = -20.9 blocks to the
                // side and col 19 at +20.9.
                double across = (col - (LINE_WRAP - 1) / 2.0) * LINE_SPACING;
                // The first row is 4 blocks ahead and 0.5 up. Each further row is 3 blocks deeper
                // and 1.2 higher, so rows behind show over the ones in front.
                var at = start.add(forward.scale(4 + row * ROW_DEPTH)).add(side.scale(across)).add(0, 0.5 + row * ROW_RISE, 0);
                var allay = (AbstractModAllay) ModEntityTypes.ALLAY_BASIC.get().create(level, null, net.minecraft.core.BlockPos.containing(at),
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND, false, false);
                if (allay != null) {
                    // Turned half round from the player's yaw, so every allay faces the player.
                    allay.snapTo(at.x, at.y, at.z, yaw + 180, 0);
                    allay.setYHeadRot(yaw + 180);
                    allay.setYBodyRot(yaw + 180);
                    // The tag finds them again for clearing.
                    allay.addTag("allayfolks_afline");
                    allay.skipSpawnAnimation();
                    allay.setNoAi(true);
                    allay.setNoGravity(true);
                    allay.setSilent(true);
                    // Named after its animation, which the client tick reads back.
                    allay.setCustomName(Component.literal(name));
                    allay.setCustomNameVisible(true);
                    // With what the kind uses in hand.
                    dressForLine(allay, name);
                    level.addFreshEntity(allay);
                    // col only moves on for an allay that was created, so a failed create leaves
                    // no gap in the row.
                    col++;
                }
            }
            int rows = row + 1;
            mc.execute(() -> tell(Component.literal(names.size() + " animations in " + rows + " rows, a row per kind. /afpace line again = cleared")
                    .withStyle(ChatFormatting.GRAY)));
        });
        return 1;
    }

    /** The tool an animation's kind uses, what it holds in the other hand, what it catches, and its pouring. */
    private static void dressForLine(AbstractModAllay allay, String name) {
        net.minecraft.world.item.Item hand = null, fists = null, caught = null;
        int pouring = 0;
        switch (kindOf(name)) {
            case "mine" -> {
                hand = net.minecraft.world.item.Items.IRON_PICKAXE;
                caught = net.minecraft.world.item.Items.IRON_ORE;
            }
            case "chop" -> {
                hand = net.minecraft.world.item.Items.IRON_AXE;
                caught = name.equals("chop_plant") ? net.minecraft.world.item.Items.OAK_SAPLING : net.minecraft.world.item.Items.OAK_LOG;
            }
            case "farm" -> hand = net.minecraft.world.item.Items.IRON_HOE;
            case "fish" -> {
                hand = net.minecraft.world.item.Items.FISHING_ROD;
                caught = net.minecraft.world.item.Items.COD;
            }
            case "shear" -> {
                hand = net.minecraft.world.item.Items.SHEARS;
                fists = net.minecraft.world.item.Items.WOOL.white();
            }
            case "ranch" -> {
                hand = net.minecraft.world.item.Items.WHEAT;
                pouring = 5;
            }
            case "bee" -> {
                hand = net.minecraft.world.item.Items.GLASS_BOTTLE;
                pouring = 6;
            }
            case "smelt" -> {
                // The flint and steel lights the furnace; the raw iron is what goes in.
                hand = net.minecraft.world.item.Items.FLINT_AND_STEEL;
                fists = net.minecraft.world.item.Items.RAW_IRON;
                pouring = 7;
            }
            case "chef" -> {
                fists = net.minecraft.world.item.Items.BREAD;
                pouring = 8;
            }
            case "collect" -> {
                hand = net.minecraft.world.item.Items.HOPPER;
                fists = net.minecraft.world.item.Items.DIAMOND;
                pouring = 10;
            }
            case "carto" -> {
                // A spyglass in one hand, a compass in the other.
                hand = net.minecraft.world.item.Items.SPYGLASS;
                fists = net.minecraft.world.item.Items.COMPASS;
                pouring = 12;
            }
            case "hv", "deposit", "hand" -> {
                // Hand-overs: something to pass in the hands.
                fists = net.minecraft.world.item.Items.WHEAT;
                pouring = 13;
            }
            case "garden" -> {
                hand = net.minecraft.world.item.Items.BUCKET;
                pouring = 1;
            }
            // A name with no "_" falls to " everyday", so a bare "deposit" lands here, while
            // "deposit_…" matches the case above.
            default -> {
                // A plain "deposit" has no kind of its own but is dressed like a hand-over; anything else stays empty-handed.
                if (name.equals("deposit")) {
                    fists = net.minecraft.world.item.Items.WHEAT;
                    pouring = 13;
                }
            }
        }
        if (hand != null) allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(hand));
        if (fists != null) allay.setSmeltItem(new net.minecraft.world.item.ItemStack(fists));
        if (caught != null) allay.setCatch(new net.minecraft.world.item.ItemStack(caught));
        if (pouring != 0) allay.setPouring(pouring);
    }

    /** The work an animation belongs to, its name up to the first "_". The animations with no work are all grouped under " everyday", whose leading space sorts it first. */
    private static String kindOf(String name) {
        // For example, "chop_plant" gives "chop" and "idle" gives " everyday".
        return name.contains("_") ? name.substring(0, name.indexOf('_')) : " everyday";
    }

    /** Every ten ticks, sets each still, named allay of the line to play the animation it is named after. */
    private static void tickLine(net.minecraft.client.Minecraft mc) {
        // Runs only on game ticks divisible by 10.
        if (mc.level == null || mc.level.getGameTime() % 10 != 0) return;
        // Retried while empty, so the set fills once the basic animation file is in the baked
        // cache.
        if (lineNamesCache == null || lineNamesCache.isEmpty()) lineNamesCache = lineNames();
        for (var e : mc.level.entitiesForRendering())
            if (e instanceof AbstractModAllay allay && allay != galleryAllay && allay.isNoAi() && allay.hasCustomName()) {
                String name = allay.getCustomName().getString();
                if (lineNamesCache.contains(name)) allay.galleryAnimation = name;
            }
    }

    private static Set<String> lineNamesCache;

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Gated like the commands, so the line is only ever driven in development.
        if (!net.neoforged.fml.loading.FMLEnvironment.isProduction()) tickLine(mc);
        if (galleryAllay == null) return;
        // A removed allay or a changed level leaves the reference stale, so the gallery ends.
        if (mc.player == null || galleryAllay.isRemoved() || galleryAllay.level() != mc.level) {
            stopGallery();
            return;
        }
        // The arrow keys' raw state, read only while no screen is open.
        boolean left = mc.gui.screen() == null && com.mojang.blaze3d.platform.InputConstants.isKeyDown(80);
        boolean right = mc.gui.screen() == null && com.mojang.blaze3d.platform.InputConstants.isKeyDown(79);
        // Steps only on the press, so holding an arrow moves one animation, not one per tick.
        if (left && !leftWas) {
            // floorMod wraps both ways: from 0 with 12 animations, going left gives 11, where %
            // would give -1.
            galleryAt = Math.floorMod(galleryAt - 1, galleryList.size());
            playGallery();
        }
        if (right && !rightWas) {
            galleryAt = Math.floorMod(galleryAt + 1, galleryList.size());
            playGallery();
        }
        leftWas = left;
        rightWas = right;
    }

    /** The animations, sorted, in the animation file of the model the allay renders with. */
    private static List<String> animationsOf(AbstractModAllay allay) {
        try {
            if (net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(allay)
                    instanceof com.renronix.allayfolks.client.renderer.ModAllayRenderer renderer) {
                var geo = renderer.getGeoModel();
                var baked = com.geckolib.cache.GeckoLibResources.getBakedAnimations().cache().get(geo.getAnimationResource(allay));
                // The TreeSet sorts the names alphabetically, and the list gives the gallery its
                // index order.
                if (baked != null) return new ArrayList<>(new TreeSet<>(baked.animations().keySet()));
            }
        } catch (RuntimeException e) {
            AllayFolks.LOGGER.warn("pace gallery: no animations", e);
        }
        return List.of();
    }

    /** Labels, above the allay, each animation its controllers played in the last HOLD_TICKS ticks and the pace it runs at, the paced ones first. Only within 24 blocks of the camera. */
    public static void renderLabel(AbstractModAllay allay, RenderPassInfo<AllayRenderState> info, PoseStack poseStack, AllayDraw draw) {
        var font = net.minecraft.client.Minecraft.getInstance().font;
        // This compares squared distances, so 24 * 24 means 24 blocks.
        if (info.cameraState().pos.distanceToSqr(allay.position()) > 24 * 24) return;
        long now = allay.level().getGameTime();
        // Within one allay the entries are keyed by controller, so a controller keeps a single
        // line and a new animation replaces the old one. The LinkedHashMap keeps first-seen order,
        // which the stable sort below keeps among equally paced lines.
        var seen = SEEN.computeIfAbsent(allay, a -> new LinkedHashMap<>());
        var manager = allay.getAnimatableInstanceCache().getManagerForId(allay.getId());
        // The animation each controller is running now.
        for (var e : manager.getAnimationControllers().entrySet()) {
            var c = e.getValue();
            if (AbstractModAllay.animationRunning(c) && c.getCurrentAnimationPoint() != null)
                seen.put(e.getKey(), new Seen(c.getCurrentAnimationPoint().animation().name(), now));
        }
        // Drops a controller's entry once it is more than HOLD_TICKS old: seen at tick 100, it
        // still shows at 150 and is gone at 151.
        seen.values().removeIf(s -> now - s.at > HOLD_TICKS || now < s.at); // < : the game time went back
        List<Component> lines = new ArrayList<>();
        // With several at once, the paced ones read first.
        seen.entrySet().stream().sorted((a, b) -> Boolean.compare(!isPaced(a.getKey()), !isPaced(b.getKey())))
                .forEach(e -> {
                    var animation = e.getValue().animation;
                    // A controller refreshed on this tick or the one before counts as playing;
                    // only from two ticks back is it greyed.
                    boolean frozen = now - e.getValue().at > 1;
                    var line = Component.literal(animation + " ")
                            .append(paceText(animation, AbstractModAllay.paceOn(e.getKey(), animation)));
                    // One that stopped playing stays a while, greyed.
                    lines.add(frozen ? line.withStyle(ChatFormatting.DARK_GRAY) : line);
                });
        if (lines.isEmpty()) return;
        poseStack.pushPose();
        poseStack.translate(0, allay.getBbHeight() + 0.6, 0);
        // Turning with the camera keeps the label facing the viewer from any side.
        poseStack.rotate(info.cameraState().orientation);
        // The negative y turns text the right way up, because text coordinates grow downward. At
        // 0.02, a 10-unit line is 0.2 blocks tall.
        poseStack.scale(0.02f, -0.02f, 0.02f);
        // The background behind the text, so it doesn't get lost against the sky or the ground.
        int bg = (int) (net.minecraft.client.Minecraft.getInstance().options.getBackgroundOpacity(0.4f) * 255) << 24;
        // The lines sit 10 units apart, and starting at minus the total height puts the whole
        // stack above the anchor. Three lines start at -30, -20 and -10, and with the flipped y
        // they all rise above the allay.
        float y = -lines.size() * 10f;
        for (var line : lines) {
            float x = -font.width(line) / 2f;
            draw.tasks().submitText(poseStack, x, y, line.getVisualOrderText(), false,
                    net.minecraft.client.gui.Font.DisplayMode.SEE_THROUGH, LightTexture.FULL_BRIGHT, 0xFFFFFFFF, bg, 0);
            y += 10f;
        }
        poseStack.popPose();
    }

    /** A controller with a pace, other than the always-running ones. */
    private static boolean isPaced(String controller) {
        return AbstractModAllay.paceOn(controller, "") != null
                && !List.of("movement", "blink", "wings", "holding").contains(controller);
    }

    /** "×1.15 garden": yellow for a pace of its own, aqua for a group's. */
    private static Component paceText(String animation, @Nullable com.renronix.allayfolks.entity.job.JobPace.Pace pace) {
        if (pace == null) return Component.literal("×1 (not paced)").withStyle(ChatFormatting.GRAY);
        // "own" when the animation has a pace of its own, otherwise the group's name.
        String group = JobPace.ownPace(animation) ? "own" : pace.name;
        return Component.literal("×" + fmt(pace.speed())).withStyle(JobPace.ownPace(animation) ? ChatFormatting.YELLOW : ChatFormatting.AQUA)
                .append(Component.literal(" " + group).withStyle(ChatFormatting.GRAY));
    }

    /** The controller and animation the allay is mainly playing: a paced one if there is one, else the movement controller's, else the first running. */
    @Nullable
    private static String[] mainAnimation(AbstractModAllay allay) {
        var manager = allay.getAnimatableInstanceCache().getManagerForId(allay.getId());
        String[] basic = null;
        for (var e : manager.getAnimationControllers().entrySet()) {
            var c = e.getValue();
            if (!AbstractModAllay.animationRunning(c) || c.getCurrentAnimationPoint() == null) continue;
            var pair = new String[]{e.getKey(), c.getCurrentAnimationPoint().animation().name()};
            // The first paced controller wins at once. Otherwise "movement" replaces an earlier
            // pick, while a later non-movement one never replaces a pick already made.
            if (isPaced(e.getKey())) return pair;
            if ("movement".equals(e.getKey()) || basic == null) basic = pair;
        }
        return basic;
    }

    /** The allay the camera looks at, up to LOOK_RANGE blocks away. */
    @Nullable
    private static AbstractModAllay lookedAtAllay() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var camera = mc.getCameraEntity();
        if (camera == null) return null;
        var eye = camera.getEyePosition(1f);
        var end = eye.add(camera.getViewVector(1f).scale(LOOK_RANGE));
        var box = camera.getBoundingBox().expandTowards(camera.getViewVector(1f).scale(LOOK_RANGE)).inflate(1);
        var hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(camera, eye, end, box,
                e -> e instanceof AbstractModAllay, LOOK_RANGE * LOOK_RANGE);
        return hit != null && hit.getEntity() instanceof AbstractModAllay allay ? allay : null;
    }

    private static Set<String> allNames() {
        Set<String> names = new TreeSet<>(JobPace.GROUPS.keySet());
        try {
            GeckoLibResources.getBakedAnimations().cache().forEach((id, baked) -> {
                // Only allayfolks animation files whose path contains "allay/" give names.
                if (id.getNamespace().equals("allayfolks") && id.getPath().contains("allay/"))
                    names.addAll(baked.animations().keySet());
            });
        } catch (RuntimeException ignored) {
            // No animations to suggest then: the groups are left.
        }
        return names;
    }

    private static String fmt(double v) {
        // Rounds to two decimals and drops ".0" from whole numbers: 1.0 gives "1", 1.154 gives
        // "1.15" and 0.999 gives "1".
        double r = Math.round(v * 100.0) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private static void tell(Component message) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) mc.player.sendSystemMessage(message);
    }
}
