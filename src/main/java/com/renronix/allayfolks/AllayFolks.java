/*
 * Entry point of the mod: the loader constructs this class once, passing the mod event bus and
 * container, and the constructor wires up the deferred registries, legacy id aliases, network
 * payload registrations, item capabilities, config and gameplay handlers. Registration-time work
 * such as payloads, attributes, capabilities and creative tabs goes on modBus, while gameplay
 * handlers go on NeoForge.EVENT_BUS, mostly as instances whose @SubscribeEvent methods are scanned
 * on registration. Two private methods, added as mod-bus listeners, give the allay entity types
 * their attributes and place the mod's items in vanilla creative tabs. The static id helper builds
 * resource identifiers under the mod's namespace.
 */
package com.renronix.allayfolks;

import com.mojang.logging.LogUtils;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.colony.AllayRepairs;
import com.renronix.allayfolks.colony.LegacyWorldData;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.dev.AnimationLine;
import com.renronix.allayfolks.dev.EndlessGhost;
import com.renronix.allayfolks.dev.FluteGround;
import com.renronix.allayfolks.dev.HomeStats;
import com.renronix.allayfolks.dev.JobPlayground;
import com.renronix.allayfolks.dev.LookUnlocksCommand;
import com.renronix.allayfolks.dev.NewStuffPlayground;
import com.renronix.allayfolks.dev.NoCostumes;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.dev.ScreenPreviewClient;
import com.renronix.allayfolks.entity.AllayJukeboxParty;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.ArmMoves;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.PetScenes;
import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.job.Anvils;
import com.renronix.allayfolks.entity.job.BuilderMoves;
import com.renronix.allayfolks.entity.job.CartographerPayloads;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.allayfolks.entity.job.CropDetection;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.FlyingCrops;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.JobSettings;
import com.renronix.allayfolks.entity.job.LivestockDetection;
import com.renronix.allayfolks.entity.job.MinerVeinMarks;
import com.renronix.allayfolks.entity.job.Ores;
import com.renronix.allayfolks.entity.job.Ovens;
import com.renronix.allayfolks.entity.job.PlacedBlocks;
import com.renronix.allayfolks.entity.job.ShearDetection;
import com.renronix.allayfolks.entity.job.SmelterJob;
import com.renronix.allayfolks.entity.job.Storages;
import com.renronix.allayfolks.entity.job.TrialRun;
import com.renronix.allayfolks.entity.job.WorkChests;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayCalls;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.event.AllaySpawnReplacer;
import com.renronix.allayfolks.event.AllayTips;
import com.renronix.allayfolks.event.AllayTraderSpawner;
import com.renronix.allayfolks.event.AncientCityAllayHomes;
import com.renronix.allayfolks.event.CompanionRescue;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.event.DeathGuide;
import com.renronix.allayfolks.event.HomePicking;
import com.renronix.allayfolks.event.JarCritters;
import com.renronix.allayfolks.event.LegacyAttachments;
import com.renronix.allayfolks.event.PerchDetachHandler;
import com.renronix.allayfolks.event.SkillToggle;
import com.renronix.allayfolks.event.SleepVisits;
import com.renronix.allayfolks.event.ThankYouGreeting;
import com.renronix.allayfolks.event.VillageAllayHomes;
import com.renronix.allayfolks.gametest.ModGameTests;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.AllayCompasses;
import com.renronix.allayfolks.item.BackpackOpeners;
import com.renronix.allayfolks.item.PanFluteSongbook;
import com.renronix.allayfolks.item.PanFluteSongs;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.photo.PhotoBook;
import com.renronix.allayfolks.photo.PhotoPayloads;
import com.renronix.allayfolks.registry.LegacyNames;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModCreativeTabs;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModEffects;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModLootConditions;
import com.renronix.allayfolks.registry.ModMenus;
import com.renronix.allayfolks.registry.ModParticles;
import com.renronix.allayfolks.registry.ModSounds;
import com.renronix.allayfolks.registry.ModStructures;
import com.renronix.allayfolks.registry.ModTickets;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.slf4j.Logger;

/**
 * The annotation value ties this class to the mod id declared in the mod metadata; the loader only
 * constructs the class whose value matches.
 */
@Mod(AllayFolks.MODID)
public class AllayFolks {
    public static final String MODID = "allayfolks";
    /**
     * LogUtils.getLogger() names the logger after the calling class, so log lines from anywhere in
     * the mod that use this field show AllayFolks as their source.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Builds a namespaced identifier: for example id("allay_chest") yields allayfolks:allay_chest.
     * Identifier rejects paths containing characters outside its allowed set, so callers should
     * pass lowercase path strings.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

    /**
     * The deferred registers must be attached to modBus here, during construction, because their
     * entries are filled in by registry events that fire after the constructor returns and before
     * the registries freeze.
     */
    public AllayFolks(IEventBus modBus, ModContainer modContainer) {
        ModEntityTypes.ENTITY_TYPES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntityTypes.BLOCK_ENTITY_TYPES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModDataComponents.DATA_COMPONENTS.register(modBus);
        ModEffects.MOB_EFFECTS.register(modBus);
        ModParticles.PARTICLE_TYPES.register(modBus);
        PlacedBlocks.ATTACHMENT_TYPES.register(modBus);
        AllayCompasses.ATTACHMENT_TYPES.register(modBus);
        ThankYouGreeting.ATTACHMENT_TYPES.register(modBus);
        SpiritSightings.ATTACHMENT_TYPES.register(modBus);
        AllayMilestones.ATTACHMENT_TYPES.register(modBus);
        PanFluteSongbook.ATTACHMENT_TYPES.register(modBus);
        // Advancement triggers.
        AllayMilestones.TRIGGERS.register(modBus);
        // AllayTips goes on the game bus in the middle of the mod-bus registrations; its place in
        // this sequence has no effect, since game-bus events only start firing after loading.
        NeoForge.EVENT_BUS.register(new AllayTips());
        ModStructures.STRUCTURE_TYPES.register(modBus);
        ModStructures.STRUCTURE_PIECES.register(modBus);
        ModTickets.TICKET_TYPES.register(modBus);
        ModLootConditions.CONDITIONS.register(modBus);

        // Legacy id aliases for the entries of these registries.
        for (DeferredRegister<?> r : List.of(
                ModEntityTypes.ENTITY_TYPES, ModBlocks.BLOCKS, ModBlockEntityTypes.BLOCK_ENTITY_TYPES,
                ModItems.ITEMS, ModDataComponents.DATA_COMPONENTS, PlacedBlocks.ATTACHMENT_TYPES,
                AllayCompasses.ATTACHMENT_TYPES, ModStructures.STRUCTURE_TYPES, ModStructures.STRUCTURE_PIECES)) {
            // The aliasing runs per deferred register, and only the nine registers in this list
            // get aliases from it; menus, sounds, tabs, effects, particles, ticket types, loot
            // conditions and the other attachment registers are left out of the loop.
            LegacyNames.aliasAll(r);
        }

        // Both listeners take their event type from the method parameter, so the mod bus only
        // calls them for EntityAttributeCreationEvent and BuildCreativeModeTabContentsEvent.
        modBus.addListener(this::registerAttributes);
        modBus.addListener(this::addCreative);

        ModGameTests.register(modBus);

        // Item handler capabilities for the chest, the builder crate and the toolbox.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntityTypes.ALLAY_CHEST.get(),
                        (be, side) -> VanillaContainerWrapper.of(be)));
        // The provider relies on BUILDER_CRATE creating BuilderCrateBlockEntity instances. Any other
        // class there makes each capability lookup throw ClassCastException. Unlike the chest and
        // toolbox, the crate supplies its own handler rather than a vanilla container wrapper.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntityTypes.BUILDER_CRATE.get(),
                        (be, side) -> be.itemHandler()));
        // Like the chest, the toolbox's handler is a VanillaContainerWrapper view over the block
        // entity itself, so the BUILDER_TOOLBOX block entity class has to implement Container for
        // this lambda to compile.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntityTypes.BUILDER_TOOLBOX.get(),
                        (be, side) -> VanillaContainerWrapper.of(be)));

        // The interaction wheel.
        modBus.addListener(AllayInteractKey::registerPayloads);
        // The static registerPayloads goes on the mod bus because payload registration is a
        // mod-bus event, while this instance registration subscribes the object's non-static
        // game-bus handlers; both are needed for the wheel to work.
        NeoForge.EVENT_BUS.register(new AllayInteractKey());

        // The behaviour-toggle wheel.
        SkillToggle.ATTACHMENT_TYPES.register(modBus);
        // Same split as the interaction wheel: attachment types and payloads are registered at
        // load time, and the instance handles game events.
        modBus.addListener(SkillToggle::registerPayloads);
        NeoForge.EVENT_BUS.register(new SkillToggle());

        modBus.addListener(DeathGuide::registerPayloads);

        modBus.addListener(AllayBackpacks::registerPayloads);
        modBus.addListener(BackpackOpeners::register);
        // Registering an instance only subscribes that object's own methods, so each nested
        // handler class of AllayBackpacks needs its own registration.
        NeoForge.EVENT_BUS.register(new AllayBackpacks.Events());
        NeoForge.EVENT_BUS.register(new AllayBackpacks.Scares());
        NeoForge.EVENT_BUS.register(new AllayBackpacks.OthersBags());

        modBus.addListener(ActionBar::registerPayloads);

        modBus.addListener(RosterPayloads::register);

        modBus.addListener(AllayMenu::registerPayloads);

        // RosterPayloads has a static payload registrar on the mod bus and a separate instance
        // here for its game-bus handlers.
        NeoForge.EVENT_BUS.register(new RosterPayloads());

        NeoForge.EVENT_BUS.register(new AllayRepairs.Events());

        modBus.addListener(MinerVeinMarks::registerPayloads);
        modBus.addListener(JobSettings::registerPayloads);
        modBus.addListener(CartographerPayloads::registerPayloads);
        modBus.addListener(BuilderPayloads::registerPayloads);

        modBus.addListener(PhotoPayloads::registerPayloads);
        modBus.addListener(SpiritSightings::registerPayloads);
        modBus.addListener(PhotoBook::registerPayloads);

        modBus.addListener(ChefOrders::registerPayloads);
        modBus.addListener(ArmMoves::registerPayloads);
        modBus.addListener(GhostForm::registerPayloads);
        modBus.addListener(FlyingCrops::registerPayloads);
        modBus.addListener(FarmScenes::registerPayloads);
        modBus.addListener(BuilderMoves::registerPayloads);
        modBus.addListener(PetScenes::registerPayloads);
        modBus.addListener(PanFluteSongs::registerPayloads);
        // DeathGuide's game-bus handlers are registered here; its payloads were already added to
        // the mod bus above.
        NeoForge.EVENT_BUS.register(new DeathGuide());

        NeoForge.EVENT_BUS.register(new AllaySpawnReplacer());
        NeoForge.EVENT_BUS.register(new PerchDetachHandler());
        NeoForge.EVENT_BUS.register(new PlacedBlocks.Events());
        NeoForge.EVENT_BUS.register(new WorkChests());
        NeoForge.EVENT_BUS.register(new HomePicking());
        NeoForge.EVENT_BUS.register(new ActionBar());
        NeoForge.EVENT_BUS.register(new AncientCityAllayHomes());
        NeoForge.EVENT_BUS.register(new VillageAllayHomes());
        NeoForge.EVENT_BUS.register(new AllayCompasses.Events());
        // Legacy data migration: world data at server start, player and chunk
        // attachments as they load.
        NeoForge.EVENT_BUS.addListener(LegacyWorldData::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(LegacyAttachments::onPlayerLoad);
        NeoForge.EVENT_BUS.addListener(LegacyAttachments::onChunkLoad);
        ScreenPreview.registerIfPreviewing();
        // Drop cached tag-based lookups whenever tags reload.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> {
            // TagsUpdatedEvent fires both when the server loads data and when a client receives
            // synced tags, so these caches are cleared on each side; any new cache built from tags
            // needs a forget call here, or it keeps stale results after a reload.
            Ores.forgetKinds();
            CropDetection.forget();
            GardenerJob.forget();
            SmelterJob.forgetOutputs();
            Ovens.forget();
            Anvils.forget();
            Storages.forget();
            ShearDetection.forget();
            LivestockDetection.forget();
        });
        // Runs ahead of the other join handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TrialRun::onJoin);
        // ScreenPreviewClient is referenced only inside this branch, which keeps client-only
        // classes from being loaded when running as a dedicated server.
        if (FMLEnvironment.getDist().isClient()) {
            ScreenPreviewClient.register();
        }
        NeoForge.EVENT_BUS.register(new CompanionTeleports());
        NeoForge.EVENT_BUS.register(new CompanionRescue());
        NeoForge.EVENT_BUS.register(new AllayCalls());
        NeoForge.EVENT_BUS.register(new PanFluteSongs());
        NeoForge.EVENT_BUS.register(new ThankYouGreeting());
        NeoForge.EVENT_BUS.register(new HomeStats());
        NeoForge.EVENT_BUS.register(new SleepVisits());
        NeoForge.EVENT_BUS.register(new LookUnlocksCommand());
        NeoForge.EVENT_BUS.register(new JobPlayground());
        NeoForge.EVENT_BUS.register(new NewStuffPlayground());
        NeoForge.EVENT_BUS.register(new FluteGround());
        NeoForge.EVENT_BUS.register(new AnimationLine.Commands());
        NoCostumes.register();
        EndlessGhost.register();
        NeoForge.EVENT_BUS.register(new AllayTraderSpawner());
        NeoForge.EVENT_BUS.register(new JarCritters());
        NeoForge.EVENT_BUS.register(new AllayJukeboxParty.Events());
        NeoForge.EVENT_BUS.register(new AllayPowers());

        // Registered after the listeners; the third argument fixes the file name instead of
        // letting the loader derive one from the mod id and config type.
        modContainer.registerConfig(ModConfig.Type.LOCAL, Config.SPEC, "allayfolks-common.toml");
    }

    /**
     * Each of the eleven allay variant types gets its own freshly built copy of the vanilla Allay
     * attribute set, so they all share the same base health, speed and other values. Adding a new
     * living entity type to ModEntityTypes means adding a put here as well, or that type has no
     * default attributes.
     */
    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.ALLAY_AXOLOTL.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_BASIC.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_MUSHROOM.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_SCULK.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_SLIME.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_UNDEAD.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_BEE.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_ENDER.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_BLAZE.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_GOLEM.get(), Allay.createAttributes().build());
        event.put(ModEntityTypes.ALLAY_SPIRIT.get(), Allay.createAttributes().build());
    }

    /**
     * Runs once for each creative tab being built. Tab keys are interned ResourceKey instances, so
     * comparing them with == is enough, and tabs not listed here fall through with nothing added.
     * Items are accepted in call order, which fixes their order within each tab.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // The spawn eggs are listed in the same order as the entity types in registerAttributes,
        // one egg for each of the eleven variants.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(ModItems.ALLAY_AXOLOTL_SPAWN_EGG);
            event.accept(ModItems.ALLAY_BASIC_SPAWN_EGG);
            event.accept(ModItems.ALLAY_MUSHROOM_SPAWN_EGG);
            event.accept(ModItems.ALLAY_SCULK_SPAWN_EGG);
            event.accept(ModItems.ALLAY_SLIME_SPAWN_EGG);
            event.accept(ModItems.ALLAY_UNDEAD_SPAWN_EGG);
            event.accept(ModItems.ALLAY_BEE_SPAWN_EGG);
            event.accept(ModItems.ALLAY_ENDER_SPAWN_EGG);
            event.accept(ModItems.ALLAY_BLAZE_SPAWN_EGG);
            event.accept(ModItems.ALLAY_GOLEM_SPAWN_EGG);
            event.accept(ModItems.ALLAY_SPIRIT_SPAWN_EGG);
        } else if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModItems.ALLAY_DOOR);
            event.accept(ModItems.ALLAY_CHEST);
            event.accept(ModItems.ALLAY_LANTERN);
            event.accept(ModItems.BRAIDED_VINE);
        } else if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            // The jar, compass, camera, photo book and backpack are placed in the vanilla tools
            // tab.
            event.accept(ModItems.ALLAY_JAR);
            event.accept(ModItems.ALLAY_COMPASS);
            event.accept(ModItems.CAMERA);
            event.accept(ModItems.PHOTO_BOOK);
            event.accept(ModItems.ALLAY_BACKPACK);
        }
    }
}
