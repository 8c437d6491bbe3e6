package com.renronix.allayfolks.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.ChefRecipes;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.SmelterJob;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * PrefixGameTestTemplate(false) keeps template names unprefixed, so "platform" is looked up as is
 * in the allayfolks namespace and not under a name built from this class.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(
    false)
public final class AllayGameTests
{

    @GameTest(
        template = "platform", timeoutTicks = 1500)
    public static void chefMakesTheMissingPartFirst(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay allay = chefWithLarder(helper, player);
        allay.getWorkChest();
        helper.m_177245_(new BlockPos(11, 1, 5), Blocks.f_50091_);
        final ChefJob job = allay.getJob(ChefJob.class);

        fill(
            helper,
            helper.m_177449_(new BlockPos(3, 1, 2)),
            new ItemStack(Items.f_42046_),
            new ItemStack(Items.f_42521_),
            new ItemStack(Items.f_41909_));

        // The pie has to be offered before the order is placed, so the order can't pass on its
        // own.
        helper.m_246336_(
            job.offers(helper.m_177100_()).stream().anyMatch(o -> o.result().m_150930_(Items.f_42687_)),
            "pumpkin pie isn't on the menu");

        // withDefaultNamespace puts the id under minecraft, matching the vanilla item.
        job.setOrder(ResourceLocation.withDefaultNamespace("pumpkin_pie"), 1);

        helper.m_177361_(() ->
        {
            helper.m_246336_(inventoryHas(allay, Items.f_42687_), "no pumpkin pie in its inventory yet");
            // The sugar has to have gone into the pie rather than stay in its inventory.
            helper.m_277053_(inventoryHas(allay, Items.f_42501_), "the sugar was put away instead of going into the pie");
        });
    }

    @GameTest(
        template = "platform", timeoutTicks = 40)
    public static void chefMenuListsWhatItCanMake(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay allay = chefWithLarder(helper, player);
        helper.m_177245_(new BlockPos(11, 1, 5), Blocks.f_50091_);

        fill(
            helper,
            helper.m_177449_(new BlockPos(3, 1, 2)),
            new ItemStack(Items.f_42579_, 2),
            new ItemStack(Items.f_42410_),
            new ItemStack(Items.f_42417_, 8),
            new ItemStack(Items.f_42405_, 3));

        final List< ChefJob.Offer > offers = allay.getJob(ChefJob.class).offers(helper.m_177100_());
        final Optional< ChefJob.Offer > steak =
            offers.stream().filter(o -> o.result().m_150930_(Items.f_42580_)).findFirst();
        // The offer must cap at exactly two portions, not merely appear.
        helper.m_246336_(steak.isPresent() && steak.get().max() == 2, "steak isn't on the menu for two portions");
        helper.m_246336_(offers.stream().anyMatch(o -> o.result().m_150930_(Items.f_42406_)), "bread isn't on the menu");
        helper.m_246336_(
            offers.stream().noneMatch(o -> o.result().m_150930_(Items.f_42436_)),
            "a golden apple is on the menu");
        helper.m_177412_();
    }

    @GameTest(
        template = "platform", timeoutTicks = 40)
    public static void chefCakeNeedsEveryIngredient(final GameTestHelper helper)
    {
        final ChefRecipes.Station station = ChefRecipes.KITCHEN;
        final SimpleContainer withMilk = new SimpleContainer(27);
        for (final ItemStack stack : new ItemStack[] {
            new ItemStack(Items.f_42521_), new ItemStack(Items.f_42405_, 3),
            new ItemStack(Items.f_42501_, 2),
            new ItemStack(Items.f_42455_), new ItemStack(Items.f_42455_), new ItemStack(Items.f_42455_) })
        {
            withMilk.m_19173_(stack);
        }

        final Optional< ChefRecipes.Entry > cake = ChefRecipes
            .craftable(helper.m_177100_(), List.of(station), withMilk, cook -> true)
            .stream().filter(e -> e.cook().result().m_150930_(Items.f_42502_)).findFirst();
        helper.m_246336_(cake.isPresent(), "no cake from egg, wheat, sugar and milk");
        // The three milk buckets have to come back as empty buckets.
        final ChefRecipes.Batch batch = ChefRecipes.plan(cake.get().cook(), 1, withMilk);
        helper.m_246336_(
            batch != null
                && batch.products().stream().anyMatch(p -> p.m_150930_(Items.f_42446_) && p.m_41613_() == 3),
            "the empty buckets don't come back");

        // The same contents as withMilk, minus the last three stacks.
        final SimpleContainer noMilk = new SimpleContainer(27);
        noMilk.m_19173_(new ItemStack(Items.f_42521_));
        noMilk.m_19173_(new ItemStack(Items.f_42405_, 3));
        noMilk.m_19173_(new ItemStack(Items.f_42501_, 2));
        helper.m_246336_(
            ChefRecipes.craftable(helper.m_177100_(), List.of(station), noMilk, cook -> true).stream()
                .noneMatch(e -> e.cook().result().m_150930_(Items.f_42502_)),
            "a cake without milk");
        helper.m_177412_();
    }

    static BlockPos placeWorkChest(
        final GameTestHelper helper, final AbstractModAllay allay, final BlockPos relative)
    {
        helper.m_177245_(relative, Blocks.f_50087_);
        final BlockPos chest = helper.m_177449_(relative);
        
        // The allay learns its work chest only through its saved data, under the WorkChest key.
        edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest)));
        
        return chest;
    }

    static boolean inventoryHas(final AbstractModAllay allay, final Item item)
    {
        return allay.getBackpack().m_216874_(stack -> stack.m_150930_(item));
    }

    private static boolean chestHas(final GameTestHelper helper, final BlockPos chest, final Item item)
    {
        return helper.m_177100_().m_7702_(chest) instanceof Container container
            && container.m_216874_(stack -> stack.m_150930_(item));
    }

    private static void rightClickBlock(final GameTestHelper helper, final ServerPlayer player, final BlockPos relative)
    {
        final BlockPos pos = helper.m_177449_(relative);
        
        hold(player, ItemStack.f_41583_);
        
        // The empty stack is both held and passed in, so the click uses the block and no item.
        player.f_8941_.m_7179_(
            player,
            helper.m_177100_(),
            ItemStack.f_41583_,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @GameTest(
        template = "platform", timeoutTicks = 100)
    public static void companionFollowsTeleport(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay allay = pet(helper, player, false);
        helper.m_177423_(player::m_9240_);
        // Eighty blocks along x from the centre of the platform. The pet then has to end up within
        // 8 blocks of the player.
        final Vec3 far = helper.m_177227_(new Vec3(8.5, 1.0, 8.5)).m_82520_(80, 0, 0);

        giveServerTime(helper);

        helper.m_177425_().m_177546_(3, () ->
        {
            player.m_6021_(far.f_82479_, far.f_82480_, far.f_82481_);
            player.m_284548_().m_7726_().m_8385_(player);
        }).m_177552_(() ->
        {
            helper.m_246336_(allay.m_20270_(player) < 8, "it was left " + (int) allay.m_20270_(player) + " blocks behind");
        }).m_177543_();
    }

    @GameTest(
        template = "platform", timeoutTicks = 200)
    public static void companionFollowsBackToBackTeleports(final GameTestHelper helper)
    {
        setDay(helper);

        final ServerPlayer player = player(helper);
        final Vec3 start = helper.m_177227_(new Vec3(8.5, 1.0, 8.5));
        final UUID petId = pet(helper, player, false).m_20148_();
        helper.m_177423_(player::m_9240_);
        giveServerTime(helper);

        // Looked up again each time, since the pet may be unloaded on the way.
        final Supplier< Entity > pet =
            () -> player.m_284548_().m_8791_(petId);

        // The player hops 200 and then 400 blocks along x, then 200 along z, then back to the
        // start. The pet must still be loaded and within 8 blocks at the end.
        helper.m_177425_()
            .m_177546_(3, () -> player.m_6021_(start.f_82479_ + 200, start.f_82480_, start.f_82481_))
            .m_177546_(1, () -> player.m_6021_(start.f_82479_ + 400, start.f_82480_, start.f_82481_))
            .m_177546_(12, () -> player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_ + 200))
            .m_177546_(1, () -> player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_))
            .m_177552_(() -> helper.m_246336_(
                pet.get() != null && pet.get().m_20270_(player) < 8,
                "it was left behind on the way" + (pet.get() == null ? " (unloaded)" : ""))
            ).m_177543_();
    }

    @GameTest(
        template = "platform")
    public static void petIsOwnableEntity(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay pet = pet(helper, player, false);
        final AbstractModAllay wild =
            (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_SLIME.get(), new BlockPos(4, 2, 10));

        helper.m_246336_(player.m_20148_().equals(pet.m_21805_()), "the pet doesn't report its owner");
        // A spawned allay that nobody has claimed must report no owner at all.
        helper.m_246336_(wild.m_21805_() == null, "a wild allay reports an owner");
        helper.m_177412_();
    }

    @GameTest(
        template = "platform")
    public static void oneCompanionAtATime(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay first = pet(helper, player, false);
        final AbstractModAllay second =
            (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_SLIME.get(), new BlockPos(4, 2, 10));
        
        // The second allay gets the player as its Owner in its saved data before it is claimed.
        // After the claim, only the second may count as with the player.
        edit(second, tag -> tag.m_128362_("Owner", player.m_20148_()));
        AllayCompanions.claim(player, second);
        
        helper.m_246336_(
            !first.isWithPlayer(player), "the first pet is still with its owner");
        helper.m_246336_(second.isWithPlayer(player), "the new companion isn't with its owner");
        helper.m_177412_();
    }

    /** The names of the animations in the variant's animation file, or none if it can't be read. */
    private static Set< String > animationNames(final String name)
    {
        try
        {
            // A missing file makes getResourceAsStream return null. The read then throws a
            // RuntimeException, which is caught and gives the empty set, the same as a parse
            // failure.
            try (final InputStream in = AbstractModAllay.class
                .getResourceAsStream("/assets/allayfolks/animations/allay/" + name + ".animation.json"))
            {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations").keySet();
            }
        }
        catch (final IOException | RuntimeException e)
        {
            return Set.of();
        }
    }

    @GameTest(
        template = "platform")
    public static void everyHeadTakesAHelmet(final GameTestHelper helper)
    {
        // The registry scan below only adds allay_ entity types that have a geo file of the same
        // name, so these three model names are listed by hand.
        final List< String > skins = new ArrayList<>(List.of("undead_wither1", "undead_wither2", "undead_wither3"));
        for (final ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys())
        {
            // The skin name is the registry path without its "allay_" prefix, so allay_spirit
            // becomes spirit. Types with no geo file are skipped rather than failed.
            if (id.m_135827_().equals("allayfolks") && id.m_135815_().startsWith("allay_") && AbstractModAllay.class
                .getResource("/assets/allayfolks/geo/allay/" + id.m_135815_().substring("allay_".length())
                    + ".geo.json") != null)
            {
                skins.add(id.m_135815_().substring("allay_".length()));
            }
        }
        // Thirteen includes the three hand-listed skins, so at least ten have to come from the
        // registry.
        helper.m_246336_(skins.size() >= 13, "only " + skins.size() + " allay models found");

        for (final String skin : skins)
        {
            boolean found = false;
            try (final InputStream in = AbstractModAllay.class
                .getResourceAsStream("/assets/allayfolks/geo/allay/" + skin + ".geo.json"))
            {
                final JsonObject geo = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
                for (final JsonElement boneElement : geo.getAsJsonArray("bones"))
                {
                    final JsonObject bone = boneElement.getAsJsonObject();
                    if ("h_head".equals(bone.get("name").getAsString()) && bone.has("cubes"))
                    {
                        for (final JsonElement cube : bone.getAsJsonArray("cubes"))
                        {
                            final JsonArray size = cube.getAsJsonObject().getAsJsonArray("size");
                            // An unrotated cube of 8x8x8 is where a helmet sits.
                            found |= !cube.getAsJsonObject().has("rotation") && Math.round(size.get(0).getAsFloat()) == 8
                                && Math.round(size.get(1).getAsFloat()) == 8
                                && Math.round(size.get(2).getAsFloat()) == 8;
                        }
                    }
                }
            }
            catch (final IOException | RuntimeException e)
            {
                // After a read error found stays false, so the check below also fails for this
                // skin.
                helper.m_177284_(skin + ": its model can't be read (" + e + ")");
            }
            helper.m_246336_(found, skin + ": its h_head has no plain 8x8x8 box for a helmet to sit on");
        }
        helper.m_177412_();
    }

    @GameTest(
        template = "platform")
    public static void everyBlockMoveIsExported(final GameTestHelper helper)
    {
        final List< String > wanted = new ArrayList<>(List.of(new String[] {
            "hv_chest", "bee_start", "bee_smoke", "chef_recipe",
            "chef_prep", "chef_taste", "chef_rat", "chef_burnt", "chef_hot", "smelt_peek", "smelt_feed",
            "smelt_take", "smelt_sneeze" }));
        // The chest finishes and the furnace lights need exported moves too, and they go through
        // the same frame checks.
        wanted.addAll(List.of(AllayJob.CHEST_FINISHES));
        wanted.addAll(List.of(SmelterJob.LIGHTS));

        try (final InputStream in = AllayGameTests.class.getResourceAsStream("/assets/allayfolks/block_moves.json"))
        {
            helper.m_246336_(in != null, "no block_moves.json");
            final JsonObject all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final String anim : wanted)
            {
                helper.m_246336_(all.has(anim), "no block move for " + anim);
                final JsonObject move = all.getAsJsonObject(anim);
                final int frames = move.getAsJsonArray("frames").size();
                final double length = move.get("length").getAsDouble();
                // One frame per step of the frame rate, plus the first one.
                helper.m_246336_(
                    Math.abs(frames - 1 - length * move.get("fps").getAsInt()) < 1.01,
                    anim + ": " + frames + " frames for " + length + " s");
                // Only moves whose names start with hv_chest need a lid array. All other moves
                // pass this check.
                helper.m_246336_(!anim.startsWith("hv_chest") || move.has("lid"), anim + " has no lid");
                if (anim.startsWith("smelt_"))
                {
                    // Smelter moves need exactly one fx entry per frame.
                    helper.m_246336_(
                        move.has("fx") && move.getAsJsonArray("fx").size() == frames,
                        anim + " has no fire frames");
                }
            }

            for (final String light : SmelterJob.LIGHTS)
            {
                final JsonObject move = all.getAsJsonObject(light);
                boolean flames = false;
                for (final JsonElement frame : move.getAsJsonArray("fx"))
                {
                    // At least one fx frame must be non-empty for the light to show any fire.
                    flames |= !frame.getAsJsonArray().isEmpty();
                }
                final JsonArray lit = move.getAsJsonArray("lit");
                helper.m_246336_(flames, light + " shows no fire");
                // The float comparisons are exact, so the first lit value must be written as 0 and
                // the last as 1.
                helper.m_246336_(
                    lit != null && lit.get(0).getAsFloat() == 0.0F
                        && lit.get(lit.size() - 1).getAsFloat() == 1.0F,
                    light + ": the furnace should go from dark to lit");
            }
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
        helper.m_177412_();
    }

    @GameTest(
        template = "platform", batch = "hv_deposit", timeoutTicks = 1000)
    public static void depositMovesItsChest(final GameTestHelper helper)
    {
        final ServerPlayer player = player(helper);
        final AbstractModAllay allay = depositor(helper, player);
        final BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        final List< String > moved = new ArrayList<>();

        // Records the moves sent for this allay's work chest.
        FarmScenes.sentForTests = payload ->
        {
            if (payload.allay() == allay.m_19879_() && payload.pos().equals(chest))
            {
                moved.add(payload.anim());
            }
        };

        helper.m_177361_(() ->
        {
            // Order matters: the first recorded move must be hv_chest and the second one of the
            // chest finishes.
            helper.m_246336_(
                moved.size() >= 2 && moved.get(0).equals("hv_chest")
                    && List.of(AllayJob.CHEST_FINISHES).contains(moved.get(1)),
                "the chest wasn't told to move with it: " + moved);
            // Replaced with a hook that does nothing once the check passes, so later tests don't
            // keep adding to this list.
            FarmScenes.sentForTests = payload -> {};
        });
    }

    @GameTest(
        template = "platform")
    public static void everyModelHasTheChefsBones(final GameTestHelper helper)
    {
        // Every bone that one of the chef's animations moves.
        final Set< String > keyed = new TreeSet<>();
        try (final InputStream in = AbstractModAllay.class
            .getResourceAsStream("/assets/allayfolks/animations/allay/basic.animation.json"))
        {
            final JsonObject anims = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("animations");
            for (final String name : anims.keySet())
            {
                // Only animations whose names start with chef_ and that have a bones object
                // contribute. The TreeSet keeps the bones sorted in failure messages.
                if (name.startsWith("chef_") && anims.getAsJsonObject(name).has("bones"))
                {
                    keyed.addAll(anims.getAsJsonObject(name).getAsJsonObject("bones").keySet());
                }
            }
        }
        catch (final IOException | RuntimeException e)
        {
            helper.m_177284_("basic's animations can't be read (" + e + ")");
        }
        // If the animation file can't be read, keyed stays empty, so this check fails as well.
        helper.m_246336_(keyed.contains("p_toque"), "chef_rat no longer moves p_toque (bones: " + keyed + ")");

        final List< String > skins = new ArrayList<>(List.of("undead_wither1", "undead_wither2", "undead_wither3"));
        for (final ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys())
        {
            if (id.m_135827_().equals("allayfolks") && id.m_135815_().startsWith("allay_") && AbstractModAllay.class
                .getResource("/assets/allayfolks/geo/allay/" + id.m_135815_().substring("allay_".length())
                    + ".geo.json") != null)
            {
                skins.add(id.m_135815_().substring("allay_".length()));
            }
        }

        for (final String skin : skins)
        {
            // Each bone of the model, with the name of its parent ("" for none).
            final Map< String, String > parents = new HashMap<>();
            try (final InputStream in = AbstractModAllay.class
                .getResourceAsStream("/assets/allayfolks/geo/allay/" + skin + ".geo.json"))
            {
                final JsonObject geo = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
                for (final JsonElement boneElement : geo.getAsJsonArray("bones"))
                {
                    final JsonObject bone = boneElement.getAsJsonObject();
                    // A repeated bone name keeps the parent of its last occurrence.
                    parents.put(
                        bone.get("name").getAsString(),
                        bone.has("parent") ? bone.get("parent").getAsString() : "");
                }
            }
            catch (final IOException | RuntimeException e)
            {
                helper.m_177284_(skin + ": its model can't be read (" + e + ")");
            }
            for (final String bone : keyed)
            {
                helper.m_246336_(parents.containsKey(bone), skin + ": no bone " + bone + " for the chef's animations");
            }
            // The parent must be exactly h_head. A model without p_toque gives null here and
            // fails.
            helper.m_246336_(
                "h_head".equals(parents.get("p_toque")),
                skin + ": p_toque isn't under h_head (the toque sits on the head)");
        }
        helper.m_177412_();
    }

    @GameTest(
        template = "platform")
    public static void explorerNeedleSettlesBeforeItsHandedOver(final GameTestHelper helper)
    {
        // The needle must be exactly still at 0.3 s, not just close to it.
        helper.m_246336_(AbstractModAllay.needleAngle(0.3) == 0.0, "the needle moves before the allay looks at it");

        double most = 0.0;
        // Samples from 0 up to about 1.85 s in 0.05 s steps. At least one sample has to pass
        // beyond a full turn in either direction.
        for (double t = 0.0; t < 1.9; t += 0.05)
        {
            most = Math.max(most, Math.abs(AbstractModAllay.needleAngle(t)));
        }
        helper.m_246336_(most > 360.0, "the needle never spins a full turn (" + most + ")");

        // From here on the needle has to rest on a whole number of turns.
        for (final double t : new double[] { 1.9, 2.4, 2.85 })
        {
            // Java's % keeps the sign of the dividend, so -720.004 gives -0.004, and the abs
            // covers turns in either direction. A resting angle of 359.999 gives 359.999 and
            // fails, so the needle must land within 0.01 degrees of a whole turn.
            final double off = AbstractModAllay.needleAngle(t) % 360.0;
            helper.m_246336_(Math.abs(off) < 0.01, "the needle is " + off + " degrees off its mark at " + t + " s");
        }
        helper.m_177412_();
    }

    @GameTest(
        template = "platform")
    public static void everyVariantHasItsOwnHomeLook(final GameTestHelper helper)
    {
        // Axolotl skips the texture files but still counts towards the total and still has its
        // home theme checked.
        int checked = 0;
        for (final ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys())
        {
            if (id.m_135827_().equals("allayfolks") && id.m_135815_().startsWith("allay_"))
            {
                final String variant = id.m_135815_().substring("allay_".length());
                // The theme must equal the variant name, so allay_spirit must give "spirit".
                final String theme = AllayHomeBlockEntity.themeOf((EntityType) ForgeRegistries.ENTITY_TYPES.getValue(id));
                helper.m_246336_(theme.equals(variant), variant + ": its home has the " + theme + " look, not its own");
                if (!variant.equals("axolotl"))
                {
                    for (final String path : new String[] {
                        "assets/allayfolks/textures/block/allay_chest_" + variant + ".png",
                        "assets/allayfolks/textures/block/allay_chest_" + variant + "_lights.png",
                        "assets/allayfolks/textures/block/allay_door_model_" + variant + ".png",
                        "assets/allayfolks/textures/block/allay_door_model_" + variant + "_lights.png",
                        "assets/allayfolks/textures/block/allay_lantern/" + variant + "_candle.png" })
                    {
                        helper.m_246336_(
                            AbstractModAllay.class.getResource("/" + path) != null,
                            variant + ": " + path + " is missing");
                    }
                }
                checked++;
            }
        }
        // At least eleven allay entity types must be registered.
        helper.m_246336_(checked >= 11, "only " + checked + " variants found");
        helper.m_177412_();
    }

    @GameTest(
        template = "platform")
    public static void spiritAllayChestHasTheSpiritLook(final GameTestHelper helper)
    {
        setDay(helper);
        final ServerPlayer player = player(helper);
        final AbstractModAllay allay = variantPet(helper, (EntityType) ModEntityTypes.ALLAY_SPIRIT.get(), player);
        final AllayChestBlockEntity chest = placeAllayChest(helper);

        // The allay has to move in first, since the chest's theme is checked only afterwards.
        helper.m_246336_(chest.tryAddOccupant(allay), "it didn't move in");
        helper.m_246336_("spirit".equals(chest.getTheme()), "not its look: " + chest.getTheme());
        helper.m_177412_();
    }

}
