package com.renronix.allayfolks.dev;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.client.renderer.AllayLanternRenderer;
import com.renronix.allayfolks.colony.AllayFriends;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.entity.job.CartographerPayloads;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.MinerSettings;
import com.renronix.allayfolks.entity.variant.BasicAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.gametest.BuilderGameTests;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.PanFluteSongbook;
import com.renronix.allayfolks.item.PanFluteSongs;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sets up a named preview page around one player. Some pages start scenes whose positions and
 * counters are kept in these fields.
 */
public final class ScreenPreview {
    @Nullable
    private ServerPlayer player;
    /**
     * walker to walkAllay are set only by the cloudwalk page.
     */
    @Nullable
    private ServerPlayer walker;
    @Nullable
    private Vec3 walkFrom;
    @Nullable
    private Direction walkWay;
    private int walkTicks;
    @Nullable
    private BasicAllay walkAllay;
    /**
     * knockDoor, knockChest and knockTicks are set by the knock and lantern pages.
     */
    @Nullable
    private BlockPos knockDoor;
    @Nullable
    private BlockPos knockChest;
    private int knockTicks;
    /**
     * The inside fields are set by lantern_inside and lantern_peek. Both lists are cleared before
     * they are refilled.
     */
    private final List<Vec3> insideSpots = new ArrayList<>();
    @Nullable
    private ServerPlayer insideViewer;
    @Nullable
    private Direction insideWay;
    private int insideTicks;
    private boolean insideKnocks;
    private final List<BlockPos> insideLanterns = new ArrayList<>();

    private final List<Object[]> blockAnims = new ArrayList<>();
    private int blockAnimTicks;

    private void open(ServerPlayer who) {
        // These pages are handled entirely elsewhere. Nothing here runs for them, not even the
        // cleanup.
        if (CameraLanCheck.isPage(page())) return;
        if ("cropcheck".equals(page())) {
            who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
            JobPlayground.startCropCheck(who);
            return;
        }
        if ("playground_crops".equals(page())) {
            // the playground is only built once per player
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
                JobPlayground.buildAtModCrops(who);
            }
            return;
        }
        if ("fluteground".equals(page())) {
            // All four playground pages share the one AllayfolksPlayground flag, so whichever of
            // them runs first for a player blocks the others for that player. Unlike the others,
            // this page and newstuff leave the difficulty alone.
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                FluteGround.build(who);
            }
            return;
        }
        if ("newstuff".equals(page())) {
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                NewStuffPlayground.build(who);
            }
            return;
        }
        if ("playground".equals(page())) {
            if (!who.getPersistentData().getBooleanOr("AllayfolksPlayground", false)) {
                who.getPersistentData().putBoolean("AllayfolksPlayground", true);
                who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
                JobPlayground.build(who);
            }
            return;
        }
        // This page does not return. It falls through to the general setup with the possibly
        // respawned player. The respawn returns a new player object, and only that object is used
        // from here on.
        if ("jobsettings_check".equals(page())) {
            who.level().getServer().setDifficulty(Difficulty.PEACEFUL, true);
            if (who.isDeadOrDying())
                who = who.level().getServer().getPlayerList().respawn(who, false,
                        Entity.RemovalReason.KILLED);
        }
        ServerLevel level = who.level();
        AllayTime.setDayTime(level, 6_000L);
        // clear out whatever an earlier preview left behind
        List<Entity> old = new ArrayList<>();
        // Tagged entities are collected first and discarded afterwards, so nothing is removed
        // while getAllEntities is still being walked.
        for (Entity entity : level.getAllEntities()) {
            if (entity.entityTags().contains("allayfolks_preview")) old.add(entity);
        }
        for (Entity entity : old) {
            // Preview allays are also taken out of the roster, so it keeps no entries for entities
            // that no longer exist.
            if (entity instanceof AbstractModAllay oldAllay) AllayRoster.get(level.getServer()).remove(oldAllay);
            entity.discard();
        }
        // The lost tour runs after the cleanup but before the default allay and chest are placed.
        if ("losttour".equals(page()) || "lostback".equals(page())) {
            LostTour.start(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Flattened to a horizontal unit vector. Looking straight up or down leaves x and z at 0,
        // Vec3.normalize gives the zero vector, and the chest and allay land at the player's own
        // spot.
        Vec3 look = who.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 at = who.position().add(look.scale(2.5)).add(0, 1, 0);
        BlockPos chest = BlockPos.containing(who.position().add(look.scale(1.5)).add(look.z, 0, -look.x));
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        // create can return null. The method then stops with the chest already placed.
        AbstractModAllay allay = ModEntityTypes.ALLAY_BASIC.get()
                .create(level, null, BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
        if (allay == null) return;
        allay.snapTo(at.x, at.y, at.z, who.getYRot() + 180, 0);
        allay.addTag("allayfolks_preview");
        allay.skipSpawnAnimation();
        level.addFreshEntity(allay);
        // Owner and stay order are set by saving the allay's own tag, editing it and loading it
        // back. Every other saved field keeps its value.
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, who.getUUID());
        tag.putBoolean("OrderedToStay", true);
        EntityNbt.load(allay, tag);
        if ("chefbook".equals(page())) {
            PacketDistributor.sendToPlayer(who, new ChefOrders.OpenBook(allay.getId()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagwindow".equals(page()) || "bagicons".equals(page()) || "baghand".equals(page())
                || "baglooks".equals(page()) || "baglocked".equals(page())
                || "bagnamed".equals(page()) || "bagnamehover".equals(page())
                || "bagtagpick".equals(page())) {
            // respawn hands back a new player object. The field is updated too, so later code does
            // not hold the dead one. This is the only branch that writes the field.
            if (who.isDeadOrDying()) {
                who = who.level().getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED);
                player = who;
            }
            who.setHealth(who.getMaxHealth());
            who.getAbilities().mayfly = true;
            who.getAbilities().flying = true;
            who.getAbilities().invulnerable = true;
            who.onUpdateAbilities();
            who.resetFallDistance();
            AllayUnlocks unlocks = AllayUnlocks.get(who.level().getServer());
            unlocks.clearForTests(who.getUUID());
            unlocks.tamed(who.getUUID(), "basic");
            AllayUnlocks.count(allay, AllayUnlocks.petted("cat"), 20);
            AllayUnlocks.count(allay, AllayUnlocks.petted("fox"), 7);
            who.getInventory().clearContent();
            ItemStack bag = new ItemStack(ModItems.ALLAY_BACKPACK.get());
            who.setItemSlot(EquipmentSlot.CHEST, bag);
            // EMPTY entries keep gaps, so each item stays at its own index in the bag.
            bag.set(DataComponents.CONTAINER,
                    ItemContainerContents.fromItems(List.of(new ItemStack(Items.BREAD, 12),
                            new ItemStack(Items.TORCH, 48), new ItemStack(Items.IRON_PICKAXE), ItemStack.EMPTY,
                            new ItemStack(Items.AMETHYST_SHARD, 5), ItemStack.EMPTY, ItemStack.EMPTY,
                            new ItemStack(Items.MAP), ItemStack.EMPTY, ItemStack.EMPTY,
                            new ItemStack(Items.OAK_LOG, 32), ItemStack.EMPTY, new ItemStack(Items.COOKIE, 9))));
            who.getInventory().add(new ItemStack(Items.DIAMOND_SWORD));
            who.getInventory().add(new ItemStack(Items.COBBLESTONE, 64));
            who.getInventory().add(new ItemStack(Items.APPLE, 6));
            who.getInventory().setItem(12, new ItemStack(Items.COMPASS));
            who.getInventory().setItem(20, new ItemStack(Items.SWEET_BERRIES, 20));
            if ("bagicons".equals(page()) || "baghand".equals(page())) {
                String[] looks = { "plain", "basic", "bee", "mushroom", "sculk", "slime", "blaze", "spirit",
                        "onesie_cat", "onesie_fox", "onesie_sheep", "undead" };
                for (int i = 0; i < looks.length; i++) {
                    ItemStack icon = new ItemStack(ModItems.ALLAY_BACKPACK.get());
                    icon.set(ModDataComponents.BACKPACK_LOOK.get(), looks[i]);
                    // the first six go on the hotbar, the rest into the lower inventory rows
                    who.getInventory().setItem(i < 6 ? 3 + i : 21 + i, icon);
                }
            }
            if ("baghand".equals(page())) {
                // Slot 4 holds icon 1, the "basic" look. The packet makes the client select the
                // same slot.
                who.getInventory().setSelectedSlot(4);
                who.connection.send(new ClientboundSetHeldSlotPacket(4));
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
            // Only baglocked locks the bag, to the viewer. Every other bag page passes null.
            AllayBackpacks.setLock(bag, "baglocked".equals(page()) ? who.getUUID() : null);
            if ("bagnamed".equals(page()) || "bagnamehover".equals(page()) || "bagtagpick".equals(page())) {
                AllayBackpacks.rename(bag, "Picnic Bag");
            }
            AllayBackpacks.setTagColour(bag, "bagnamehover".equals(page()) ? "bee" : "");
            AllayBackpacks.open(who, bag);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // String.valueOf turns a null page into "null", so this test does not throw.
        if (String.valueOf(page()).startsWith("skills")) {
            // Every page that builds its own scene drops the default allay and chest first.
            allay.discard();
            level.removeBlock(chest, false);
            SkillTour.start(who, "skills_honey".equals(page()) ? 10 : -1);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("animfilm".equals(page()) || "lifefilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            AnimationLine.film(who, "lifefilm".equals(page()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("animline".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            AnimationLine.start(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("scenes")) {
            allay.discard();
            level.removeBlock(chest, false);
            SceneTour.start(who, page());
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("recipe_icons".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            return;
        }
        if ("bagdown".equals(page()) || "bagnametag".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            bagsDown(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("traders".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            traders(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("jobclothes")) {
            allay.discard();
            level.removeBlock(chest, false);
            jobClothes(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("outfits")) {
            allay.discard();
            level.removeBlock(chest, false);
            outfits(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("undeads")) {
            allay.discard();
            level.removeBlock(chest, false);
            undeads(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("armmoves".equals(page()) || "armloop".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            armMoves(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("minefilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            mineFilm(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("chopfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            chopFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("fishfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            fishFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("ranchfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ranchFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("smeltfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            smeltFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (sceneFilm()) {
            allay.discard();
            level.removeBlock(chest, false);
            farmScenes(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("farmfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            farmFilm(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagline".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.line(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("bagtry".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BagFilm.tryOut(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("petting".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            PettingFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("toretoise".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            toretoises(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("builderfilm".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            BuilderFilm.start(level, who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("building_")) {
            allay.discard();
            level.removeBlock(chest, false);
            // The text after the prefix is passed on: "building_cottage" gives "cottage".
            building(level, who, look, page().substring("building_".length()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("tag_colours".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            tagColours(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("helmets")) {
            allay.discard();
            level.removeBlock(chest, false);
            helmets(level, who, look);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // miner covers "miner" and every "miner_..." page. Of those, only miner_ores also changes
        // the ore settings.
        boolean miner = "miner".equals(page()) || page().startsWith("miner_");
        if ("miner_ores".equals(page())) {
            MinerSettings ores = allay.getJob(MinerJob.class).settings();
            ores.set("c:ores/coal", 1);
            ores.set("c:ores/quartz", 1);
            ores.set("c:ores/diamond", 2);
            ores.set("c:ores/gold", 2);
        }
        // the cookbook is looked up by id, so the page works without that mod's classes
        allay.setItemInHand(InteractionHand.MAIN_HAND,
                "chefheld".equals(page())
                        ? new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("jordyscookbook:cookbook")))
                        : new ItemStack(miner ? Items.IRON_PICKAXE : Items.IRON_AXE));

        // chefheld stops before a work chest is set. With AI off the allay stays as placed.
        if ("chefheld".equals(page())) {
            allay.setNoAi(true);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }

        // From here on the default chest is the allay's work chest. Every later page that keeps
        // the allay uses it.
        allay.setWorkChest(chest);
        if (page().startsWith("builder_")) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            who.setGameMode(GameType.SURVIVAL);
            who.getAbilities().mayfly = true;
            who.getAbilities().invulnerable = true;
            // A duration of -1 keeps the effect until it is removed.
            who.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, -1, 0, false, false));
            who.setHealth(who.getMaxHealth());
            who.onUpdateAbilities();
            if ("builder_file".equals(page())) {
                // The sample schematic goes to schematics/preview_tower.litematic under the server
                // directory. A write failure is only logged, and the page carries on.
                try {
                    Path folder = who.level().getServer().getServerDirectory()
                            .resolve("schematics");
                    Files.createDirectories(folder);
                    NbtIo.writeCompressed(BuilderGameTests.litematic(),
                            folder.resolve("preview_tower.litematic"));
                } catch (IOException e) {
                    AllayFolks.LOGGER.warn("allayfolks preview: can't write the sample schematic: {}",
                            e.getMessage());
                }
            }
            who.getInventory().add(new ItemStack(Items.CHERRY_PLANKS, 40));
            who.getInventory().add(new ItemStack(Items.COBBLESTONE, 64));
            allay.chooseJob("builder", who);
            BuilderJob builder = allay.getJob(BuilderJob.class);
            builder.pick(level, "t:allayfolks:bellflower_cherry");
            List<BuilderJob.Need> needs = builder.needs(level);
            // every other need goes into the work chest, some of them only half
            if (level.getBlockEntity(chest) instanceof Container container) {
                // Only even-indexed needs go in, packed into chest slots i / 2. When i % 4 is 0 (i
                // = 0, 4, 8...) the full amount goes in; otherwise half, rounded down but at least
                // 1. All are capped at the item's default stack size: a need of 100 at i 0 gives
                // 64, 40 at i 2 gives 20, and 1 at i 2 gives 1.
                for (int i = 0; i < needs.size() && i < container.getContainerSize(); i += 2) {
                    BuilderJob.Need n = needs.get(i);
                    container.setItem(i / 2, new ItemStack(n.item(), Math.min(n.item().getDefaultMaxStackSize(),
                            i % 4 == 0 ? n.need() : Math.max(1, n.need() / 2))));
                }
            }
            boolean stores = "builder_stores".equals(page());
            if ("builder_track".equals(page()) || "builder_list_track".equals(page()) || stores) {
                Vec3 flat = who.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 ahead = who.position().add(flat.scale(12));
                builder.place(level, new Placement(BlockPos.containing(ahead).below(), Rotation.NONE, Mirror.NONE,
                        level.dimension()));
                allay.setNoAi(true);
                // The build is placed 12 blocks ahead, so the player ends up 18 blocks from it, or
                // 56 on the stores page.
                double lane = stores ? 44 : 6;
                Vec3 back = who.position().subtract(flat.scale(lane));
                double y = who.getY() + 3;
                if (stores) {
                    for (int slot = 9; slot < 36; slot++)
                        who.getInventory().setItem(slot, ItemStack.EMPTY);
                    // the needs the work chest didn't get are spread over three chests on the way
                    List<Item> missing = new ArrayList<>();
                    // The odd-indexed needs, exactly the ones the work chest loop skipped.
                    for (int i = 1; i < needs.size(); i += 2)
                        missing.add(needs.get(i).item());
                    // (-flat.z, 0, flat.x) is the look turned sideways. The chests stand 3 ahead
                    // and 2 to one side, 4 ahead and 2 to the other side, and 9 ahead on the line
                    // itself, all measured from the back position.
                    BlockPos[] spots = {
                            BlockPos.containing(back.add(flat.scale(3)).add(new Vec3(-flat.z, 0, flat.x).scale(-2))),
                            BlockPos.containing(back.add(flat.scale(4)).add(new Vec3(-flat.z, 0, flat.x).scale(2))),
                            BlockPos.containing(back.add(flat.scale(9)))
                    };
                    for (int s = 0; s < spots.length; s++) {
                        BlockPos spot = level.getHeightmapPos(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spots[s]);
                        // take away the chests an earlier run stacked here
                        while (level.getBlockState(spot.below()).is(Blocks.CHEST)) {
                            // The heightmap spot sits on top of any chests a previous run stacked
                            // here, so the loop walks down through them. Each one is emptied
                            // before it is removed, so nothing from that run is left behind.
                            spot = spot.below();
                            if (level.getBlockEntity(spot) instanceof Container lastRun)
                                lastRun.clearContent();
                            level.removeBlock(spot, false);
                        }
                        level.setBlockAndUpdate(spot, Blocks.CHEST.defaultBlockState()
                                .setValue(ChestBlock.FACING, Direction.getApproximateNearest(-flat.x, 0, -flat.z)));
                        if (level.getBlockEntity(spot) instanceof Container crate) {
                            // The first chest gets missing items 0 and 1, the second 2 and 3, and
                            // the third starts at index 2 and runs to the end.
                            int from = s == 2 ? 2 : s * 2;
                            int to = s == 2 ? missing.size() : from + 2;
                            for (int i = from, slot = 0; i < to && i < missing.size()
                                    && slot < crate.getContainerSize(); i++, slot++)
                                crate.setItem(slot, new ItemStack(missing.get(i)));
                            // The last slot always gets ten cobblestone, written after the loop.
                            crate.setItem(crate.getContainerSize() - 1, new ItemStack(Items.COBBLESTONE, 10));
                        }
                        // After the first chest, y only goes up. The player ends two blocks above
                        // the highest of the three chest spots.
                        y = s == 0 ? spot.getY() + 2 : Math.max(y, spot.getY() + 2);
                    }
                    Vec3 by = back.add(new Vec3(-flat.z, 0, flat.x).scale(3)).add(flat.scale(2));
                    allay.snapTo(by.x, y, by.z, allay.getYRot(), 0);
                }
                who.connection.teleport(back.x, y, back.z,
                        who.getYRot(), -22 + (stores ? 40 : 0));
                who.getAbilities().flying = true;
                who.onUpdateAbilities();
            }
            if (page().startsWith("builder_crate_")) {
                Vec3 flat = who.getLookAngle().multiply(1, 0, 1).normalize();
                builder.place(level, new Placement(BlockPos.containing(who.position().add(flat.scale(12))).below(),
                        Rotation.NONE, Mirror.NONE, level.dimension()));
                allay.setNoAi(true);
                BuilderCrateBlockEntity crate = builder.crateIn(level);
                CompoundTag mainSave = EntityNbt.saveWithoutId(allay);
                String[] names = { "Bramble", "Pip", "Maple", "Sorrel" };
                List<EntityType<? extends AbstractModAllay>> types = List.of(
                        ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_AXOLOTL.get());
                for (int i = 0; i < names.length; i++) {
                    // Helpers stand 4 blocks behind the player, 1.5 apart along world x rather
                    // than sideways to the look, and one block up.
                    Vec3 spot = who.position().add(flat.scale(-4)).add(i * 1.5, 1, 0);
                    AbstractModAllay other = types.get(i).create(level, null,
                            BlockPos.containing(spot), EntitySpawnReason.COMMAND, false, false);
                    if (other == null) continue;
                    other.snapTo(spot.x, spot.y, spot.z, 0, 0);
                    other.addTag("allayfolks_preview");
                    other.skipSpawnAnimation();
                    other.setNoAi(true);
                    level.addFreshEntity(other);
                    CompoundTag saved = EntityNbt.saveWithoutId(other);
                    saved.store("Owner", UUIDUtil.CODEC, who.getUUID());
                    saved.putBoolean("OrderedToStay", true);
                    // the helpers share the main allay's home
                    for (String key : new String[] { "HomePos", "HomeDimension", "HomeKind" })
                        if (mainSave.contains(key))
                            saved.put(key, mainSave.get(key).copy());
                    EntityNbt.load(other, saved);
                    other.setCustomName(Component.literal(names[i]));
                    other.setWorkChest(chest);
                    other.chooseJob("builder", who);
                    BuilderJob job = other.getJob(BuilderJob.class);
                    // Bramble (i 0) is a plain builder. Pip builds its own cottage 14 blocks
                    // behind. Maple helps the main allay unless the page ends in _take. Sorrel is
                    // kept to radius 2.
                    if (i == 1) {
                        job.pick(level, "t:allayfolks:bellflower_cherry");
                        Placement.Check own = job.place(level,
                                new Placement(BlockPos.containing(who.position().add(flat.scale(-14))).below(),
                                        Rotation.NONE, Mirror.NONE, level.dimension()));
                        AllayFolks.LOGGER.info("allayfolks preview: Pip's own cottage {}", own);
                    } else if (i == 2 && !page().endsWith("_take")) {
                        AllayFolks.LOGGER.info("allayfolks preview: Maple helps {}",
                                job.helpWith(level, allay));
                    } else if (i == 3) {
                        job.keepToRadiusForTests(2);
                    }
                }
                // The crate header comes from the blueprint, read before unplace() runs.
                if (crate != null && page().endsWith("_take")) {
                    crate.insert(new ItemStack(Items.CHERRY_PLANKS, 12));
                    Blueprint loaded = builder.blueprint(level);
                    crate.setHeader(loaded == null ? "" : loaded.name(), allay.getVariantId());
                    builder.unplace();
                }
                if (crate != null) {
                    // The player lands 2.5 blocks from the crate on the side they stood. Standing
                    // straight above it makes the horizontal vector zero, and the player lands on
                    // the crate's centre.
                    Vec3 crateAt = Vec3.atBottomCenterOf(crate.getBlockPos());
                    Vec3 crateBy = crateAt
                            .add(who.position().subtract(crateAt).multiply(1, 0, 1).normalize().scale(2.5));
                    who.connection.teleport(crateBy.x, crateAt.y, crateBy.z, who.getYRot(), who.getXRot());
                    who.openMenu(crate);
                }
                // When no crate is found, no menu opens and the log shows false.
                AllayFolks.LOGGER.info("allayfolks preview: screen open {}", crate != null);
                return;
            }
            if ("builder_place".equals(page())) {
                who.connection.teleport(who.getX(), who.getY() + 6, who.getZ(), who.getYRot(), 35);
                who.getAbilities().flying = true;
                who.onUpdateAbilities();
            }
        }
        if (page().startsWith("settings_")) {
            // Suffixes are stripped wherever they occur: "settings_farmer_tab",
            // "settings_farmer_area" and "settings_farmer_copy" all give "farmer".
            String job = page().substring("settings_".length()).replace("_tab", "")
                    .replace("_area", "").replace("_copy", "");
            if (page().endsWith("_copy")) {
                String[] names = { "Bramble", "Pip", "Maple", "Sorrel" };
                List<EntityType<? extends AbstractModAllay>> types = List.of(
                        ModEntityTypes.ALLAY_MUSHROOM.get(), ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_UNDEAD.get(), ModEntityTypes.ALLAY_AXOLOTL.get());
                for (int i = 0; i < names.length; i++) {
                    // The full look, vertical part included, is used here: looking straight down
                    // puts the helpers 6 blocks below eye height, plus one.
                    Vec3 spot = who.position().add(who.getLookAngle().scale(-6)).add(i * 1.5, 1, 0);
                    AbstractModAllay other = types.get(i).create(level, null,
                            BlockPos.containing(spot), EntitySpawnReason.COMMAND, false, false);
                    if (other == null) continue;
                    other.snapTo(spot.x, spot.y, spot.z, 0, 0);
                    other.addTag("allayfolks_preview");
                    other.skipSpawnAnimation();
                    other.setNoAi(true);
                    level.addFreshEntity(other);
                    CompoundTag saved = EntityNbt.saveWithoutId(other);
                    saved.store("Owner", UUIDUtil.CODEC, who.getUUID());
                    saved.putBoolean("OrderedToStay", true);
                    EntityNbt.load(other, saved);
                    other.setCustomName(Component.literal(names[i]));
                    other.chooseJob(job, who);
                    // each helper turns off one more entry than the one before it
                    JobSettings mine = JobSettings.ofChosen(other);
                    if (mine != null) {
                        // Helper i turns off i + 1 entries, picked at index r * 2 modulo the entry
                        // count. With 5 entries, Sorrel (i 3) turns off 0, 2, 4 and 1. With 2
                        // entries every pick is index 0, so only one entry is ever turned off.
                        // With no entries the loop never runs.
                        for (int r = 0; r < i + 1 && r < mine.entries().size(); r++)
                            mine.set(mine.entries().get(r * 2 % Math.max(1, mine.entries().size())).key(),
                                    mine.offValue());
                    }
                    // The last helper has its job cleared after its settings were changed, so it
                    // goes into the roster with no job.
                    if (i == names.length - 1) other.chooseJob(null, who);
                    AllayRoster.get(level.getServer()).update(other, "world");
                }
            }
            allay.chooseJob(job, who);
            // Items.AIR gives an empty stack, so the collector has no work tool.
            allay.setWorkTool(new ItemStack(switch (job) {
                case "farmer" -> Items.IRON_HOE;
                case "shepherd" -> Items.SHEARS;
                case "rancher" -> Items.LEAD;
                case "fisher" -> Items.FISHING_ROD;
                case "smelter" -> Items.FLINT_AND_STEEL;
                case "beekeeper" -> Items.GLASS_BOTTLE;
                case "gardener" -> Items.BUCKET;
                case "collector" -> Items.AIR;
                default -> Items.IRON_AXE;
            }));
            JobSettings settings = JobSettings.ofChosen(allay);
            if (settings != null) {
                // rows are "key=value"
                List<String> rows = switch (job) {
                    case "farmer" -> List.of("minecraft:carrots=1", "#keep_seeds=1");
                    case "shepherd" -> List.of("black=1", "red=1");
                    case "rancher" -> List.of("minecraft:pig=0", "minecraft:cow=16", "#cull=1");
                    case "fisher" -> List.of("junk=1");
                    case "smelter" -> List.of("minecraft:raw_gold=1", "minecraft:potato=1");
                    case "beekeeper" -> List.of("comb=1");
                    case "gardener" -> List.of("flowers=1", "mushrooms=1");
                    case "collector" -> List.of("minecraft:dirt=1", "minecraft:cobblestone=1");
                    default -> List.of("minecraft:birch=1", "#replant=1");
                };
                // Each row must hold an '=' followed by an integer. The key is everything before
                // the first '=' and may start with '#'.
                for (String row : rows)
                    settings.set(row.substring(0, row.indexOf('=')),
                            Integer.parseInt(row.substring(row.indexOf('=') + 1)));
            }
        }
        if ("carrier".equals(page())) {
            allay.chooseJob("carrier", who);
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
            allay.menuStartCarrying(who);
        }
        if ("porter".equals(page())) {
            allay.chooseJob("porter", who);
            allay.setWorkTool(new ItemStack(Items.CHEST));
        }
        if ("cartographer".equals(page()) || page().startsWith("explore")) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            allay.chooseJob("cartographer", who);
            // Cartographer and explore pages give the player experience level 4. Explore pages
            // stop once the destinations are sent.
            who.setExperienceLevels(4);
            if (page().startsWith("explore")) {
                CartographerPayloads.sendDestinations(who, allay);
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
        }
        // Every page that gets this far gives the allay's backpack these three stacks.
        allay.getBackpack().addItem(new ItemStack(Items.IRON_PICKAXE));
        allay.getBackpack().addItem(new ItemStack(Items.BREAD, 12));
        allay.getBackpack().addItem(new ItemStack(Items.TORCH, 32));
        if ("puff".equals(page())) {
            CompoundTag puff = EntityNbt.saveWithoutId(allay);
            puff.putBoolean("OrderedToStay", false);
            puff.putInt("CloudPuff", 14);
            EntityNbt.load(allay, puff);
            AllayCompanions.claim(who, allay);
            // A 3 by 3 cloud pad three blocks up. Only empty blocks are filled, with flag 2, which
            // sends the change to clients without neighbour updates. The player is put on top at
            // pad y + 1.
            BlockPos pad = who.blockPosition().above(3);
            for (BlockPos c : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1)))
                if (level.isEmptyBlock(c)) level.setBlock(c, CloudBlock.joined(level, c,
                        ModBlocks.CLOUD.get().defaultBlockState()), 2);
            who.connection.teleport(who.getX(), pad.getY() + 1, who.getZ(), who.getYRot(), 20);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("lantern_inside".equals(page()) || "lantern_peek".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ServerPlayer viewer = who.isDeadOrDying()
                    ? level.getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED) : who;
            viewer.stopRiding();
            ServerLevel kept = viewer.level();
            BlockPos ground = kept.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, viewer.blockPosition());
            Direction toward = viewer.getDirection();
            Direction step = toward.getClockWise();
            BlockPos gate = ground.relative(toward, 2);
            // The cleared box runs from 2 behind and 2 to the near side out to one block past the
            // gate, 23 along the wall and 5 up. The floor below it is paved.
            for (BlockPos clearing : BlockPos.betweenClosed(
                    ground.relative(step, -2).relative(toward, -2),
                    gate.relative(toward).relative(step, 23).above(5)))
                kept.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (BlockPos floor : BlockPos.betweenClosed(
                    ground.relative(step, -2).relative(toward, -2).below(),
                    gate.relative(toward).relative(step, 23).below()))
                kept.setBlockAndUpdate(floor, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            // Mod allays within 30 blocks are removed after the blocks are rebuilt, so variants
            // from an earlier run don't linger.
            for (Entity clutter : kept.getEntitiesOfClass(Entity.class,
                    new AABB(ground).inflate(30), e -> e instanceof AbstractModAllay))
                clutter.discard();
            for (BlockPos wall : BlockPos.betweenClosed(gate.relative(toward).relative(step, -2),
                    gate.relative(toward).relative(step, 23).above(3)))
                kept.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            BlockState lantern = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite());
            List<EntityType<? extends AbstractModAllay>> types = List.of(
                    ModEntityTypes.ALLAY_BASIC.get(),
                    ModEntityTypes.ALLAY_AXOLOTL.get(),
                    ModEntityTypes.ALLAY_BEE.get(),
                    ModEntityTypes.ALLAY_BLAZE.get(),
                    ModEntityTypes.ALLAY_ENDER.get(),
                    ModEntityTypes.ALLAY_GOLEM.get(),
                    ModEntityTypes.ALLAY_MUSHROOM.get(),
                    ModEntityTypes.ALLAY_SCULK.get(),
                    ModEntityTypes.ALLAY_SLIME.get(),
                    ModEntityTypes.ALLAY_UNDEAD.get());
            insideSpots.clear();
            insideLanterns.clear();
            // one lantern per variant along the wall, plus a last, empty one
            for (int i = 0; i <= types.size(); i++) {
                BlockPos gap = gate.relative(step, 2 * i).above();
                kept.setBlockAndUpdate(gap.below(), Blocks.SPRUCE_PLANKS.defaultBlockState());
                if (i < types.size()) knockHome(kept, viewer, gap, lantern, types.get(i));
                else kept.setBlockAndUpdate(gap, lantern);
                insideLanterns.add(gap.immutable());
                boolean peek = "lantern_peek".equals(page());
                // The viewing spot is 1.4 blocks in front of each lantern. In peek mode it is 1.1
                // in front and 1 to the side. Its height is set to ground level.
                Vec3 eye = Vec3.atBottomCenterOf(gap).relative(toward.getOpposite(), peek ? 1.1 : 1.4)
                        .relative(step, peek ? 1.0 : 0.0);
                insideSpots.add(new Vec3(eye.x, ground.getY(), eye.z));
            }
            insideViewer = viewer;
            insideWay = toward;
            insideTicks = -200;
            insideKnocks = "lantern_peek".equals(page());
            AllayLanternRenderer.doorsHeldOpen = !insideKnocks;
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("lantern".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            ServerPlayer viewer = who.isDeadOrDying()
                    ? level.getServer().getPlayerList().respawn(who, false, Entity.RemovalReason.KILLED) : who;
            viewer.stopRiding();
            ServerLevel kept = viewer.level();
            BlockPos terrainGround = kept.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, viewer.blockPosition());
            // The viewer is moved onto the surface first, so the scene built from their position
            // sits at ground level.
            viewer.connection.teleport(terrainGround.getX() + 0.5, terrainGround.getY(),
                    terrainGround.getZ() + 0.5, viewer.getYRot(), 0);
            viewer.resetFallDistance();
            Direction toward = viewer.getDirection();
            Direction step = toward.getClockWise();
            BlockPos gate = viewer.blockPosition().relative(toward, 3);
            for (BlockPos clearing : BlockPos.betweenClosed(
                    viewer.blockPosition().relative(step, -4),
                    gate.relative(toward).relative(step, 4).above(5)))
                kept.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (Entity clutter : kept.getEntitiesOfClass(Entity.class,
                    new AABB(viewer.blockPosition()).inflate(12), e -> e instanceof AbstractModAllay))
                clutter.discard();
            for (BlockPos wall : BlockPos.betweenClosed(gate.relative(toward).relative(step, -3),
                    gate.relative(toward).relative(step, 3).above(3)))
                kept.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            for (BlockPos roof : BlockPos.betweenClosed(gate.relative(step, 1).above(3),
                    gate.relative(step, 3).above(3)))
                kept.setBlockAndUpdate(roof, Blocks.SPRUCE_PLANKS.defaultBlockState());
            BlockState lanterns = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite())
                    .setValue(AllayLanternBlock.KINDLED, true);
            EnumProperty<AttachFace> face = AllayLanternBlock.FACE;
            // one lantern of each attachment: wall, floor and hanging from a vine
            knockHome(kept, viewer, gate.relative(step, -2).above(1),
                    lanterns.setValue(face, AttachFace.WALL), ModEntityTypes.ALLAY_BASIC.get());
            knockHome(kept, viewer, gate.relative(step, -1).relative(toward.getOpposite()),
                    lanterns.setValue(face, AttachFace.FLOOR), ModEntityTypes.ALLAY_BEE.get());
            // The vine goes in before the hanging lantern, directly above it, so that lantern has
            // a block to hang from.
            kept.setBlockAndUpdate(gate.relative(step, 2).above(2),
                    ModBlocks.BRAIDED_VINE.get().defaultBlockState());
            knockHome(kept, viewer, gate.relative(step, 2).above(1),
                    lanterns.setValue(face, AttachFace.CEILING), ModEntityTypes.ALLAY_SLIME.get());
            // A fourth, floor lantern with no allay.
            kept.setBlockAndUpdate(gate.relative(step, 1).relative(toward.getOpposite()),
                    lanterns.setValue(face, AttachFace.FLOOR));
            // Here knockDoor holds the bee's floor lantern and knockChest the slime's hanging
            // lantern.
            knockDoor = gate.relative(step, -1).relative(toward.getOpposite());
            knockChest = gate.relative(step, 2).above(1);
            knockTicks = 0;
            viewer.connection.teleport(viewer.getX(), viewer.getY(), viewer.getZ(), toward.toYRot(), 12);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (String.valueOf(page()).startsWith("block_anims")) {
            allay.discard();
            level.removeBlock(chest, false);
            for (BlockPos clearing : BlockPos.betweenClosed(who.blockPosition().offset(-8, 0, -8),
                    who.blockPosition().offset(8, 4, 8)))
                level.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            level.getEntitiesOfClass(AbstractModAllay.class, who.getBoundingBox().inflate(32))
                    .forEach(Entity::discard);
            Direction toward = who.getDirection();
            Direction step = toward.getClockWise();
            // The wall is one block past this point, 11 wide and 4 high. Along it sit the door at
            // -3, chest at -1, floor lantern at +1 and hanging lantern at +3.
            BlockPos wingPocket = who.blockPosition().relative(toward, 4);
            for (BlockPos wall : BlockPos.betweenClosed(wingPocket.relative(toward).relative(step, -5),
                    wingPocket.relative(toward).relative(step, 5).above(3)))
                level.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            for (BlockPos ledge : BlockPos.betweenClosed(wingPocket.relative(step, 2).above(3),
                    wingPocket.relative(step, 4).above(3)))
                level.setBlockAndUpdate(ledge, Blocks.SPRUCE_PLANKS.defaultBlockState());
            BlockPos door = wingPocket.relative(step, -3).above();
            knockHome(level, who, door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                    .setValue(AllayDoorBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_BASIC.get());
            BlockPos box = wingPocket.relative(step, -1);
            knockHome(level, who, box, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                    .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_MUSHROOM.get());
            BlockState lanterns = ModBlocks.ALLAY_LANTERN.get().defaultBlockState()
                    .setValue(AllayLanternBlock.FACING, toward.getOpposite());
            EnumProperty<AttachFace> face = AllayLanternBlock.FACE;
            BlockPos standing = wingPocket.relative(step, 1);
            knockHome(level, who, standing, lanterns.setValue(face, AttachFace.FLOOR),
                    ModEntityTypes.ALLAY_BEE.get());
            // Vine first, so the ceiling lantern below has something above it.
            level.setBlockAndUpdate(wingPocket.relative(step, 3).above(2),
                    ModBlocks.BRAIDED_VINE.get().defaultBlockState());
            BlockPos hanging = wingPocket.relative(step, 3).above();
            knockHome(level, who, hanging, lanterns.setValue(face, AttachFace.CEILING),
                    ModEntityTypes.ALLAY_SLIME.get());
            // Animations from a previous run are dropped before new ones are added.
            blockAnims.clear();
            blockAnimTicks = 0;
            // The chest page adds a second, open chest 2 blocks nearer the player. Only lid
            // animations run, and the other blocks get none.
            if ("block_anims_chest".equals(page())) {
                BlockPos open = wingPocket.relative(toward.getOpposite(), 2).relative(step, -3);
                knockHome(level, who, open, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                        .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_SLIME.get());
                addBlockAnims(box, "lid", "wall", "lid_open", "lid_close", "peek", "curious",
                        "pop_out", "slip_in");
                addBlockAnims(open, "lid", "open", "lid_open", "lid_close", "peek", "curious",
                        "pop_out", "slip_in");
                who.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wingPocket.relative(step, -2)));
                AllayFolks.LOGGER.info("allayfolks preview: screen open");
                return;
            }
            addBlockAnims(door, "door", "door", "enter", "knock", "peek", "curious");
            addBlockAnims(box, "lid", "chest", "slip_in", "shuffle", "peek", "curious",
                    "peek_capped", "curious_capped", "pop_out", "lid_open", "lid_close");
            addBlockAnims(standing, "act", "floor", "enter", "leave", "knock", "knock_empty",
                    "hop", "bump", "peek", "spin", "settle", "draft", "thunder", "shiver",
                    "morning");
            addBlockAnims(hanging, "act", "hanging", "enter", "leave", "knock", "knock_empty",
                    "bob", "bump", "peek", "twirl", "settle", "gust", "thunder", "shiver",
                    "morning");
            who.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wingPocket.above()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("knock".equals(page()) || "knock_film".equals(page())) {
            allay.discard();
            level.removeBlock(chest, false);
            for (BlockPos clearing : BlockPos.betweenClosed(who.blockPosition().offset(-8, 0, -8),
                    who.blockPosition().offset(8, 4, 8)))
                level.setBlockAndUpdate(clearing, Blocks.AIR.defaultBlockState());
            for (Entity clutter : level.getEntitiesOfClass(AbstractModAllay.class,
                    who.getBoundingBox().inflate(32)))
                clutter.discard();
            Direction toward = who.getDirection();
            Direction step = toward.getClockWise();
            // The door is one block up and one to the side. The 3 by 3 wall behind it starts a
            // block lower, and the chest is at ground level on the other side.
            BlockPos door = who.blockPosition().relative(toward, 3).relative(step, -1).above();
            for (BlockPos wall : BlockPos.betweenClosed(door.relative(toward).relative(step, -1).below(),
                    door.relative(toward).relative(step, 1).above()))
                level.setBlockAndUpdate(wall, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            knockHome(level, who, door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                    .setValue(AllayDoorBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_BASIC.get());
            BlockPos chest2 = who.blockPosition().relative(toward, 3).relative(step, 1);
            knockHome(level, who, chest2, ModBlocks.ALLAY_CHEST.get().defaultBlockState()
                    .setValue(AllayChestBlock.FACING, toward.getOpposite()), ModEntityTypes.ALLAY_MUSHROOM.get());
            knockDoor = door;
            knockChest = chest2;
            knockTicks = 0;
            who.connection.teleport(who.getX(), who.getY(), who.getZ(), toward.toYRot(), 10);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("cloudwalk".equals(page())) {
            CompoundTag out = EntityNbt.saveWithoutId(allay);
            out.putBoolean("OrderedToStay", false);
            EntityNbt.load(allay, out);
            AllayCompanions.claim(who, allay);
            level.removeBlock(chest, false);
            Direction facing = who.getDirection();
            BlockPos pad = who.blockPosition().above(6);
            for (BlockPos c : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 1)))
                if (level.isEmptyBlock(c)) level.setBlock(c, CloudBlock.joined(level, c,
                        ModBlocks.CLOUD.get().defaultBlockState()), 2);
            walker = who;
            // The walk starts centred on the block above the pad, which is six above the player.
            walkFrom = Vec3.atBottomCenterOf(pad.above());
            walkWay = facing;
            walkTicks = 0;
            // walkAllay stays null when the created allay is not a BasicAllay.
            walkAllay = allay instanceof BasicAllay basic ? basic : null;
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("cloud".equals(page())) {
            Direction facing = who.getDirection();
            Direction side = facing.getClockWise();
            BlockPos feet = who.blockPosition().above(4);
            // clouds from an earlier run go first
            BlockPos.betweenClosed(feet.offset(-14, -7, -14), feet.offset(14, 8, 14)).forEach(c -> {
                if (level.getBlockState(c).is(ModBlocks.CLOUD.get()))
                    level.setBlock(c, Blocks.AIR.defaultBlockState(), 2);
            });
            level.removeBlock(chest, false);
            who.getAbilities().flying = true;
            who.onUpdateAbilities();
            who.connection.teleport(who.getX(), who.getY() + 8, who.getZ(), facing.toYRot(), 35);
            BlockState cloud = ModBlocks.CLOUD.get().defaultBlockState();
            for (int ahead = 3; ahead <= 7; ahead++) {
                // The platform is 3 wide for rows 3 and 4 ahead and 6 wide (-1 to 4) for rows 5 to
                // 7.
                for (int i = -1; i <= (ahead >= 5 ? 4 : 1); i++) {
                    BlockPos spot = feet.relative(facing, ahead).relative(side, i);
                    if (level.isEmptyBlock(spot))
                        level.setBlock(spot, CloudBlock.joined(level, spot, cloud), 2);
                }
            }
            // a stair of half-height clouds, climbing half a block per step
            for (int k = 0; k < 6; k++) {
                int top = 2 * (feet.getY() + 1) + k;
                // floorMod and floorDiv keep the upper/lower choice and the block row right below
                // y 0, where % and / would round toward zero.
                boolean upper = Math.floorMod(top, 2) == 0;
                for (int i = -4; i <= -3; i++) {
                    BlockPos spot = feet.relative(facing, 3 + k).relative(side, i)
                            .atY(upper ? top / 2 - 1 : Math.floorDiv(top, 2));
                    if (level.isEmptyBlock(spot))
                        level.setBlock(spot, CloudBlock.joined(level, spot,
                                cloud.setValue(CloudBlock.UPPER, upper)), 2);
                }
            }
            for (int age = 0; age < 4; age++) {
                // One cloud for each AGE from 0 to 3, at side offsets -3, -1, 1 and 3, ten ahead.
                BlockPos spot = feet.relative(facing, 10).relative(side, age * 2 - 3);
                if (level.isEmptyBlock(spot))
                    level.setBlock(spot, CloudBlock.joined(level, spot,
                            cloud.setValue(CloudBlock.AGE, age)), 2);
            }
            Vec3 by = Vec3.atBottomCenterOf(feet.relative(facing, 5).relative(side, 3).above());
            allay.snapTo(by.x, by.y, by.z, who.getYRot() + 180, 0);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("wallmap".equals(page())) {
            allay.discard();
            Direction facing = who.getDirection();
            BlockPos wall = who.blockPosition().relative(facing, 3).above();
            level.setBlockAndUpdate(wall, Blocks.SPRUCE_PLANKS.defaultBlockState());
            ItemFrame frame = new ItemFrame(level, wall.relative(facing.getOpposite()), facing.getOpposite());
            frame.setItem(new ItemStack(ModItems.POCKET_MAP.get()));
            level.addFreshEntity(frame);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("fluteplayer".equals(page())) {
            allay.discard();
            // The scene is rebuilt at y 200: a grass layer at 199 with air up to 203, 17 by 17
            // across.
            BlockPos sky = new BlockPos(who.getBlockX(), 200, who.getBlockZ());
            for (BlockPos pos : BlockPos.betweenClosed(sky.offset(-8, -1, -8), sky.offset(8, 4, 8)))
                level.setBlockAndUpdate(pos, pos.getY() == sky.getY() - 1
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
            if (GhostForm.isGhosting(who)) GhostForm.end(who);
            who.removeAllEffects();
            who.teleportTo(level, sky.getX() + 0.5, sky.getY(), sky.getZ() + 0.5, Set.of(),
                    who.getYRot(), 0, true);
            // Everything but players within 48 blocks of the spot is removed. getEntities with who
            // as the first argument leaves the viewer out.
            for (Entity other : level.getEntities(who, new AABB(sky).inflate(48)))
                if (!(other instanceof Player)) other.discard();
            AllayTime.setDayTime(level, 6_000L);
            level.getServer().setWeatherParameters(6000, 0, false, false);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("camera".equals(page()) || "camerapose".equals(page())
                || "spiritsight".equals(page()) || "oncamera".equals(page())) {
            allay.discard();
            BlockPos sky = new BlockPos(who.getBlockX(), 200, who.getBlockZ());
            // spiritsight gets a 41 by 41 pad, the others 17 by 17.
            int across = "spiritsight".equals(page()) ? 20 : 8;
            for (BlockPos pos : BlockPos.betweenClosed(sky.offset(-across, -1, -across),
                    sky.offset(across, 4, across)))
                level.setBlockAndUpdate(pos, pos.getY() == sky.getY() - 1
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
            who.teleportTo(level, sky.getX() + 0.5, sky.getY(), sky.getZ() + 0.5, Set.of(),
                    who.getYRot(), 0, true);
            AllayTime.setDayTime(level, 6_000L);
            level.getServer().setWeatherParameters(6000, 0, false, false);
            Direction facing = who.getDirection();
            BlockPos stand = sky.relative(facing, 3);
            level.setBlockAndUpdate(stand, ModBlocks.CAMERA.get().defaultBlockState()
                    .setValue(CameraBlock.FACING, facing));
            level.setBlockAndUpdate(stand.above(), ModBlocks.CAMERA.get().defaultBlockState()
                    .setValue(CameraBlock.FACING, facing).setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER));
            BlockPos wall = sky.relative(facing, 4).relative(facing.getClockWise(), 2).above();
            level.setBlockAndUpdate(wall, Blocks.SPRUCE_PLANKS.defaultBlockState());
            ItemFrame frame = new ItemFrame(level, wall.relative(facing.getOpposite()), facing.getOpposite());
            level.addFreshEntity(frame);
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CAMERA.get()));
            who.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PHOTO_BOOK.get()));
            if ("spiritsight".equals(page())) {
                for (AbstractModAllay leftover : level.getEntitiesOfClass(AbstractModAllay.class,
                        new AABB(sky).inflate(64)))
                    leftover.discard();
                // This later call overrides the day time of 6000 set above for spiritsight.
                AllayTime.setDayTime(level, 18_000L);
                who.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                SpiritSightings.resetForTests(who);
            }
            if ("camerapose".equals(page())) {
                for (AbstractModAllay leftover : level.getEntitiesOfClass(AbstractModAllay.class,
                        new AABB(sky).inflate(64)))
                    leftover.discard();
                // Cleared first, so the map holds only this run's four allays and their spawn
                // positions.
                CameraPoseTour.SPOTS.clear();
                BlockPos[] spots = {
                        stand.relative(facing, 6),
                        stand.relative(facing, 8).relative(facing.getClockWise(), 2),
                        stand.relative(facing, 8).relative(facing.getCounterClockWise(), 2),
                        stand.relative(facing, 2).relative(facing.getCounterClockWise(), 7)
                };
                EntityType<?>[] kinds = {
                        ModEntityTypes.ALLAY_BASIC.get(),
                        ModEntityTypes.ALLAY_SLIME.get(),
                        ModEntityTypes.ALLAY_MUSHROOM.get(),
                        ModEntityTypes.ALLAY_AXOLOTL.get()
                };
                for (int i = 0; i < spots.length; i++) {
                    if (kinds[i].create(level, EntitySpawnReason.COMMAND) instanceof AbstractModAllay one) {
                        one.skipSpawnAnimation();
                        one.setPersistenceRequired();
                        one.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CORNFLOWER));
                        one.snapTo(spots[i].getX() + 0.5, spots[i].getY() + 0.5, spots[i].getZ() + 0.5,
                                facing.getOpposite().toYRot(), 0);
                        level.addFreshEntity(one);
                        CameraPoseTour.SPOTS.put(one.getUUID(), one.position());
                    }
                }
                who.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute_book".equals(page())) {
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            allay.setSong(new int[] { 0, 2, 4, 3, 1 });
            allay.updateRoster(level, "world");
            Component why = PanFluteSongbook.link(who, allay);
            AllayFolks.LOGGER.info("allayfolks preview: songbook {}", why == null ? "linked" : why.getString());
            PanFluteSongs.open(who, null);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute_ask".equals(page())) {
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            int[] song = { 0, 2, 4, 2, 0 };
            allay.setSong(song);
            allay.updateRoster(level, "world");
            PanFluteSongs.open(who, null);
            PanFluteSongs.Result asked = PanFluteSongs.ask(who, song);
            if (asked.ask() != null) {
                PanFluteSongs.Ask ask = asked.ask();
                PacketDistributor.sendToPlayer(who, new PanFluteSongs.Ask(ask.notes(), ask.id(), ask.name(),
                        ask.entity(), ask.look(),
                        ask.leaving().getString().isEmpty() ? Component.literal("Biscuit") : ask.leaving()));
            } else {
                AllayFolks.LOGGER.info("allayfolks preview: no ask - {}", asked.text().getString());
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("panflute".equals(page()) || "panflute_teach".equals(page())) {
            who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
            PanFluteSongs.open(who, "panflute_teach".equals(page()) ? allay : null);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if (page().startsWith("pocketmap")) {
            who.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.POCKET_MAP.get()));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("invbutton".equals(page())) {
            allay.updateRoster(level, "world");
            return;
        }
        if ("friends".equals(page())) {
            AllayFriends friends = AllayFriends.get(who.level().getServer());
            // Fixed bytes give the same name-based UUID on every run.
            friends.add(who.getUUID(), UUID.nameUUIDFromBytes(new byte[] { 1 }), "Alex");
            friends.add(who.getUUID(), UUID.nameUUIDFromBytes(new byte[] { 2 }), "Notch_the_Long_N");
            allay.updateRoster(level, "world");
            AllayRoster.open(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("roster".equals(page()) || "roster_filter".equals(page())
                || "find".equals(page()) || "lost".equals(page())) {
            allay.report(Component.translatable("message.allayfolks.allay_tamed", allay.getDisplayName()));
            allay.report(Component.translatable("message.allayfolks.inventory_full", allay.getDisplayName()));
            AbstractModAllay other = ModEntityTypes.ALLAY_SLIME.get().create(level, null,
                    BlockPos.containing(at), EntitySpawnReason.COMMAND, false, false);
            if (other != null) {
                other.snapTo(at.x + 1.5, at.y, at.z, who.getYRot() + 180, 0);
                other.addTag("allayfolks_preview");
                other.skipSpawnAnimation();
                level.addFreshEntity(other);
                CompoundTag otherTag = EntityNbt.saveWithoutId(other);
                otherTag.store("Owner", UUIDUtil.CODEC, who.getUUID());
                otherTag.putBoolean("OrderedToStay", true);
                EntityNbt.load(other, otherTag);
                other.setCustomName(Component.literal("Pip"));
                other.report(Component.translatable("message.allayfolks.allay_tamed", other.getDisplayName()));
                other.updateRoster(level, "world");
                AllayRoster.get(level.getServer()).setFavourite(who.getUUID(), other.getUUID(), true);
                if ("lost".equals(page())) {
                    // recorded far away and long unseen, then taken out of the world
                    other.snapTo(at.x + 300, at.y, at.z);
                    other.updateRoster(level, "world");
                    AllayRoster.get(level.getServer()).infoOf(other.getUUID()).putLong("Seen", 0L);
                    other.discard();
                }
            }
            extra(level, who, ModEntityTypes.ALLAY_UNDEAD.get(), at.add(-1.5, 0, 0), "WitherHeads");
            // On find the costumed allay stands 24 ahead, 14 to the side and 3 up. Otherwise it
            // stands 1.5 blocks along z.
            Vec3 costumed = "find".equals(page())
                    ? at.add(look.scale(24)).add(look.z * 14, 3, -look.x * 14)
                    : at.add(0, 0, 1.5);
            extra(level, who, ModEntityTypes.ALLAY_BASIC.get(), costumed, "CostumePumpkin");
            allay.updateRoster(level, "world");
            AllayRoster.open(who);
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("notice".equals(page()) || "notice_system".equals(page()) || "notice_edge".equals(page())) {
            if ("notice_edge".equals(page())) {
                // (-z, x) of the look is sideways, so the allay is placed 20 blocks to the side of
                // the player.
                Vec3 side = who.getLookAngle();
                allay.snapTo(who.getX() - side.z * 20, who.getY() + 1, who.getZ() + side.x * 20);
            }
            if (!"notice_system".equals(page())) {
                ActionBar.say(who, allay, Component.translatable("speech.allayfolks.following"));
            } else {
                ActionBar.show(who, Component.translatable("message.allayfolks.allay_not_yours"), allay);
            }
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        if ("halloween".equals(page())) {
            ThankYouGreeting.setThanked(who, true);
            ThankYouGreeting.setWished(who, true);
            ActionBar.say(who, allay, Component.translatable("speech.allayfolks.happy_halloween"));
            AllayFolks.LOGGER.info("allayfolks preview: screen open");
            return;
        }
        // Every page not handled above ends here, including those that fall through after setup:
        // builder pages other than builder_crate_, settings_ pages, carrier, porter and plain
        // cartographer.
        allay.openAllayMenu(who);
        AllayFolks.LOGGER.info("allayfolks preview: screen open");
    }
}
