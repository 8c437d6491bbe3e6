// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * A server's world: a {@link Level} with its server, players, saved data and rules, whose ticks
 * advance time, run due block ticks and tick its entities.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    public net.minecraft.world.clock.ServerClockManager clockManager() {
        return new net.minecraft.world.clock.ServerClockManager(this);
    }

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final SavedDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    private final net.minecraft.world.level.StructureManager structures = new net.minecraft.world.level.StructureManager();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private final long seed;
    private int clearWeatherTime;
    private int rainTime;

    private record ScheduledTick(BlockPos pos, Block block, long at) {
    }

    /** A world of the server, of this dimension, 384 blocks high from y -64. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess, long seed) {
        super(dimension, registryAccess, false, -64, 384);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new SavedDataStorage(dataFolder(server, dimension), this);
        // The biome everywhere is the registry's plains (nether wastes in the Nether), when the data gives
        // one (so its tags hold).
        registryAccess.lookup(net.minecraft.core.registries.Registries.BIOME)
                .flatMap(biomes -> biomes.get(dimension.equals(NETHER) ? net.minecraft.world.level.biome.Biomes.NETHER_WASTES
                        : net.minecraft.world.level.biome.Biomes.PLAINS))
                .ifPresent(this::setBiome);
    }

    /**
     * Where a level keeps its saved data: world/data/ for the overworld, world/dimensions/<ns>/<path>/data/
     * for the others.
     */
    private static java.nio.file.Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        java.nio.file.Path data = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.DATA_DIR);
        if (dimension.equals(Level.OVERWORLD)) return data;
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("dimensions")
                .resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath()).resolve("data");
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /** The nearest structure of the tag within radius chunks; the stand-in world generates none, so null. */
    @javax.annotation.Nullable
    public BlockPos findNearestMapStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos from, int radius, boolean skipKnown) {
        return null;
    }

    /** The nearest spot whose biome passes the test; the stand-in level has one biome everywhere. */
    @javax.annotation.Nullable
    public com.mojang.datafixers.util.Pair<BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> findClosestBiome3d(
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> test, BlockPos from,
            int radius, int horizontalStep, int verticalStep) {
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = getBiome(from);
        return test.test(biome) ? com.mojang.datafixers.util.Pair.of(from, biome) : null;
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return structures;
    }

    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        return templates;
    }

    /** The look-up of one of the world's registries. */
    public <T> net.minecraft.core.HolderLookup.RegistryLookup<T> holderLookup(
            ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The players in this world. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> players = players();
        return players.isEmpty() ? null : players.get(random.nextInt(players.size()));
    }

    public List<Entity> getAllEntities() {
        return allEntities();
    }

    /** The entities of that type that pass the filter. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(net.minecraft.world.entity.EntityType<T> type,
            Predicate<? super T> filter) {
        return allEntities().stream().filter(e -> e.getType() == type).map(e -> (T) e).filter(filter).toList();
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean areEntitiesLoaded(long chunk) {
        return hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        return chunkSource.setForced(chunkX, chunkZ, forced);
    }

    /** Clear weather for clearTime ticks, or rain (and thunder) for rainTime ticks. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        setRaining(raining);
        setThundering(thundering);
    }

    public int getTickCount() {
        return (int) getGameTime();
    }

    // ---- particles: nothing to show here; the count of players sent to -----------------

    /**
     * Adds an entity, as the game does: listeners hear of it joining first, and may turn it away.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Level.addFreshEntity posts EntityJoinLevelEvent once, as the game does.
        return !allEntities().contains(entity) && super.addFreshEntity(entity);
    }

    /**
     * A plain explosion: the blocks in its sphere that don't resist it and the entities within
     * twice its radius. Listeners hear of it (Detonate) and may take things off the lists; then
     * the blocks break with their drops and the entities are hurt, less the farther they are.
     */
    @Override
    public void explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(x, y, z);
        net.minecraft.world.level.Explosion explosion = new net.minecraft.world.level.Explosion() {
            @Override
            public net.minecraft.world.phys.Vec3 center() {
                return center;
            }

            @Override
            public Entity getDirectSourceEntity() {
                return source;
            }
        };
        List<BlockPos> blocks = new ArrayList<>();
        if (interaction != ExplosionInteraction.NONE && interaction != ExplosionInteraction.TRIGGER) {
            int r = (int) Math.ceil(radius);
            BlockPos middle = BlockPos.containing(center);
            for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-r, -r, -r), middle.offset(r, r, r))) {
                BlockState state = getBlockState(pos);
                if (state.isAir() || pos.getCenter().distanceTo(center) > radius) continue;
                // Obsidian, bedrock and the like hold.
                if (state.getBlock().getExplosionResistance() >= radius * 4.0F) continue;
                blocks.add(pos.immutable());
            }
        }
        double reach = radius * 2.0;
        List<Entity> hit = new ArrayList<>(getEntities(source, new net.minecraft.world.phys.AABB(
                x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.isAlive() && e.position().distanceTo(center) <= reach));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, hit, blocks));
        for (BlockPos pos : blocks) {
            destroyBlock(pos, true, source);
        }
        for (Entity entity : hit) {
            double impact = 1.0 - entity.position().distanceTo(center) / reach;
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.hurtServer(this, damageSources().source(net.minecraft.world.damagesource.DamageTypes.EXPLOSION, source), damage);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    // ---- ticking ------------------------------------------------------------------------

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // As in the game, a tick for a block already waiting at that position is not scheduled again.
        if (scheduled.stream().noneMatch(tick -> tick.pos().equals(pos) && tick.block() == block))
            scheduled.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    /** The block ticks waiting in this level. */
    public net.minecraft.world.ticks.LevelTicks<Block> getBlockTicks() {
        return new net.minecraft.world.ticks.LevelTicks<>(box -> scheduled.removeIf(tick -> box.isInside(tick.pos())));
    }

    /**
     * One server tick: time moves on, weather counts down, due block ticks run on blocks still
     * there, and every entity ticks between its EntityTickEvent.Pre and Post.
     */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        dayTime++;
        if (clearWeatherTime > 0 && --clearWeatherTime == 0) setRaining(false);
        if (rainTime > 0 && --rainTime == 0) {
            setRaining(false);
            setThundering(false);
        }
        List<ScheduledTick> due = new ArrayList<>();
        scheduled.removeIf(tick -> {
            if (tick.at() > getGameTime()) return false;
            due.add(tick);
            return true;
        });
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), random);
        }
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : blockEntities()) {
            if (!blockEntity.isRemoved()) tickBlockEntity(blockEntity);
        }
        // NeoForge posts EntityTickEvent.Pre (a cancel skips the tick) and Post around each entity's tick.
        for (Entity entity : allEntities()) {
            // NeoForge posts a tick event before (a cancel skips the tick) and after each entity's tick.
            if (entity.isRemoved() || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
        // When every player has slept through the first 100 ticks of sleep, the night is over and they get up.
        if (!players().isEmpty() && players().stream().allMatch(p -> p.getSleepTimer() >= 100)) {
            dayTime += 24000L - Math.floorMod(dayTime, 24000L);
            players().forEach(ServerPlayer::stopSleeping);
        }
    }

    /** Runs a block entity's ticker, if its block gives one. */
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        @SuppressWarnings("unchecked")
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = state.getTicker(this,
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }

    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();

    /** The world's points of interest (bells, job blocks). */
    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() {
        return poiManager;
    }
}
