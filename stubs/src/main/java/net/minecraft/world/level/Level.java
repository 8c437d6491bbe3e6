// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A world kept in maps: block states by position (air where none is set), block entities by
 * position, and a list of entities. Time and weather are plain fields; sound and particles do
 * nothing.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.Identifier.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** The blocks giving light, with how much. */
    private final Map<BlockPos, Integer> lights = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    public final RandomSource random = RandomSource.create();
    private final int minY;
    private final int height;
    private Holder<Biome> biome = new Holder.Reference<>(net.minecraft.world.level.biome.Biomes.PLAINS,
            new Biome(Biome.Precipitation.RAIN, 0.8F));
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    private net.minecraft.world.level.storage.LevelData.RespawnData respawn;
    private final net.minecraft.world.level.dimension.DimensionType dimensionType;
    private final net.minecraft.world.attribute.EnvironmentAttributeSystem environment = new net.minecraft.world.attribute.EnvironmentAttributeSystem();
    private final net.minecraft.world.damagesource.DamageSources damageSources;
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private int skyDarken;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess);
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
        this.respawn = new net.minecraft.world.level.storage.LevelData.RespawnData(dimension, new BlockPos(0, 64, 0), 0.0F, 0.0F);
        // The End gets the overworld-like type here, though the game gives it its own type, with
        // fixed time and no sky light.
        this.dimensionType = dimension.equals(NETHER) ? net.minecraft.world.level.dimension.DimensionType.NETHER_LIKE
                : net.minecraft.world.level.dimension.DimensionType.OVERWORLD_LIKE;
        if (dimension.equals(NETHER)) {
            environment.with(net.minecraft.world.attribute.EnvironmentAttributes.WATER_EVAPORATES, true);
        }
    }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimensionType; }

    /** The environment of this world: water boils away in the Nether. */
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        return environment;
    }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() { return respawn; }

    public BlockPos getSharedSpawnPos() { return respawn.pos(); }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return clientSide; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public int getMinY() { return minY; }

    @Override
    public int getHeight() { return height; }

    /**
     * Fixed at 63 in every dimension, where the game takes the sea level from the dimension's
     * generator, lower in the Nether.
     */
    @Override
    public int getSeaLevel() { return 63; }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE;
    }

    // ---- blocks -------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Sets a block. A block entity comes with a block that keeps one, and goes with the block
     * that kept it. Returns false when nothing changed or the place is outside the world.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Places beyond the 30,000,000 limit on x or z are refused as well as those outside build
        // height; the game's setBlock checks build height only.
        if (!isInWorldBounds(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        int light = state.getLightEmission();
        if (light > 0) lights.put(key, light);
        else lights.remove(key);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity gone = blockEntities.get(key);
            // The block entity's side effects (drops, releases) run before it goes.
            if (gone != null && !clientSide) gone.preRemoveSideEffects(key, old);
            gone = blockEntities.remove(key);
            if (gone != null) gone.setRemoved();
            if (state.getBlock() instanceof EntityBlock holder) {
                BlockEntity made = holder.newBlockEntity(key, state);
                if (made != null) setBlockEntity(made);
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        // onPlace always gets false for movedByPiston here, even when flag 64 is set, while the
        // game passes that flag on. Flag 1 is never read, so neighbours get only shape updates,
        // not the neighborChanged calls the game makes.
        if (!clientSide) state.onPlace(this, key, old, false);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(key, state, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
        }
        return true;
    }

    /**
     * Each neighbour's shape answers the change at {@code pos}: a neighbour whose state changes is
     * set anew, one that turns to air is broken and drops its loot.
     */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState was = getBlockState(neighbor);
            BlockState now = was.updateShape(this, this, neighbor, direction.getOpposite(), pos, state, getRandom());
            if (now == was) continue;
            if (now.isAir()) destroyBlock(neighbor, true, null, recursionLeft);
            else setBlock(neighbor, now, flags, recursionLeft);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        // A fluid that is not a source is cleared to air here, while the game's removeBlock leaves
        // whatever fluid was there.
        return setBlock(pos, air.getFluidState().isSource() ? air : Blocks.AIR.defaultBlockState(), 3 | (movedByPiston ? 64 : 0));
    }

    /** Breaks a block, dropping its loot as item entities when asked. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Drops come only from getDrops and popResource; the game also runs the broken state's
        // spawnAfterBreak, which gives experience for some blocks.
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.item.ItemStack drop : Block.getDrops(state, server, pos, getBlockEntity(pos), breaker,
                    net.minecraft.world.item.ItemStack.EMPTY)) {
                Block.popResource(this, pos, drop);
            }
        }
        // No BLOCK_DESTROY game event follows the break, where the game sends one.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos().immutable();
        entity.setLevel(this);
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
    }

    /** The block entities standing in the world, in the order they were set. */
    public List<BlockEntity> blockEntities() {
        return blockEntities.values().stream().filter(entity -> !entity.isRemoved()).toList();
    }

    /** Puts a saved block back as it was, with none of setBlock's side effects (a chunk read from disk). */
    public void restoreBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) return;
        BlockPos key = pos.immutable();
        blocks.put(key, state);
        if (state.getLightEmission() > 0) lights.put(key, state.getLightEmission());
    }

    /** Every position holding a block other than air. */
    public Map<BlockPos, BlockState> blocksSet() {
        return java.util.Collections.unmodifiableMap(blocks);
    }

    /**
     * Only the world bounds are checked, so every chunk counts as loaded; the game also asks
     * whether the chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /**
     * Every chunk inside the world limit counts as present, while the game answers true only for
     * loaded chunks.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX) < MAX_LEVEL_SIZE >> 4 && Math.abs(chunkZ) < MAX_LEVEL_SIZE >> 4;
    }

    /** The level's chunks, all of them loaded. */
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return new net.minecraft.world.level.chunk.ChunkSource() {
            @Override
            public LevelChunk getChunkNow(int chunkX, int chunkZ) {
                return getChunk(chunkX, chunkZ);
            }
        };
    }

    /** The chunk at these chunk coordinates: one view of this level per chunk, kept. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos);
    }

    /** One above the highest block with a collision (or fluid) in the column; the bottom when none. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState state = blocks.get(at.set(x, y, z));
            if (state == null) continue;
            // OCEAN_FLOOR and MOTION_BLOCKING_NO_LEAVES take the same test as MOTION_BLOCKING
            // here, so fluids and leaves count for them, unlike in the game.
            boolean surface = type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                    ? !state.isAir() : state.blocksMotion() || !state.getFluidState().isEmpty();
            if (state != null && surface) return y + 1;
        }
        return getMinY();
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Runs the block event on the block there (the stand-in has one side, so no packet goes out). */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, type, data);
    }

    /**
     * The tick is dropped, so no scheduled block tick ever runs; the game queues it to run after
     * delay ticks.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    // ---- light --------------------------------------------------------------------------

    /**
     * Sky light is 15 with nothing solid above, else 0; block light is the brightest light
     * source within 15 blocks, less one for each block away.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is all or nothing here and is 15 in the Nether too; the game gives the Nether
        // none, spreads sky light sideways under overhangs and weakens it through blocks such as
        // water or leaves.
        if (layer == LightLayer.SKY) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
                BlockState state = blocks.get(at.set(pos.getX(), y, pos.getZ()));
                if (state != null && state.canOcclude() && state.blocksMotion()) return 0;
            }
            return 15;
        }
        int best = 0;
        for (Map.Entry<BlockPos, Integer> entry : lights.entrySet()) {
            int emitted = entry.getValue();
            if (emitted <= best) continue;
            BlockPos at = entry.getKey();
            // Distance is counted along the axes with walls ignored, so a torch (14) two blocks
            // away behind stone still gives 12 here, where the game's light spreads only around
            // blocks that stop it.
            int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
            best = Math.max(best, emitted - distance);
        }
        return Math.max(0, best);
    }

    // ---- biomes, time, weather ----------------------------------------------------------

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    /** Sets the biome every place of this world has. */
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    @Override
    public long getGameTime() { return gameTime; }

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }

    @Override
    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    public void setGameTime(long time) { this.gameTime = time; }

    /** Night runs from 13000 to 23000 of each 24000-tick day; a thunderstorm darkens the day as much. */
    public boolean isNight() {
        long time = Math.floorMod(dayTime, 24000L);
        return isThundering() || time >= 13000L && time < 23000L;
    }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    public void setRaining(boolean raining) { this.raining = raining; }

    public void setThundering(boolean thundering) { this.thundering = thundering; }

    /** Rain above 0.2 counts as raining. */
    public void setRainLevel(float level) { this.raining = level > 0.2F; }

    /** Thunder above 0.9 counts as thundering. */
    public void setThunderLevel(float level) { this.thundering = level > 0.9F; }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // ---- entities -----------------------------------------------------------------------

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        // NeoForge: a listener may keep the entity out of the level.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Adds an entity read from disk, as its chunk loads: listeners hear it join, loaded from disk. */
    public boolean addLoadedEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, true)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** The entities in the world that are not removed. */
    public List<Entity> allEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : allEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity entity : allEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) out.add(entity);
        }
        return out;
    }

    /**
     * Spectators are included here, while the game's two-argument getEntities leaves them out.
     */
    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    /**
     * Spectators are included here too, while the game's two-argument form leaves them out.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** The one of that class inside box, nearest to (x, y, z), that the conditions let through; or null. */
    @Nullable
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(Class<? extends T> type,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            @Nullable net.minecraft.world.entity.LivingEntity looker, double x, double y, double z, AABB box) {
        T nearest = null;
        double best = Double.MAX_VALUE;
        for (T entity : getEntitiesOfClass(type, box)) {
            double distance = entity.distanceToSqr(x, y, z);
            if (distance < best && conditions.test(looker, entity)) {
                best = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof Player player) out.add(player);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean noCreative) {
        // Spectators never count; creative players count unless noCreative.
        return getNearestPlayer(x, y, z, distance, entity -> entity instanceof Player player && !player.isSpectator()
                && !(noCreative && player.isCreative()));
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestDistance) {
                best = player;
                bestDistance = d;
            }
        }
        return best;
    }

    /** The nearest player the conditions accept as seen from the entity, or null. */
    @Nullable
    public Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.LivingEntity from) {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : players()) {
            double d = player.distanceToSqr(from);
            if (conditions.test(from, player) && d < bestDistance) {
                best = player;
                bestDistance = d;
            }
        }
        return best;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    /** A capability of the block at a place (NeoForge's look-up on a level). */
    @Nullable
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
                                  @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
                                  @Nullable BlockState state, @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player player : players()) {
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return damageSources;
    }

    public net.minecraft.world.Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * Built from the difficulty alone, while the game's also weighs the day count, the chunk's
     * inhabited time and the moon phase.
     */
    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(difficulty);
    }

    /** The overworld's time of day, read from any world of the server. */
    public long getOverworldClockTime() {
        if (dimension.equals(OVERWORLD) || getServer() == null || getServer().overworld() == null) return dayTime;
        return getServer().overworld().getDayTime();
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---- sounds, particles, events: nothing to play here ---------------------------------

    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, Entity at, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(@Nullable Entity cause, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(cause));
    }

    /**
     * A game event at pos: on the server NeoForge's VanillaGameEvent is posted and, unless it is
     * cancelled, the allays within the event's radius hear a jukebox start or stop playing.
     */
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        if (clientSide) return;
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.VanillaGameEvent(this, event, at, context)).isCanceled()) return;
        boolean play = event.is(GameEvent.JUKEBOX_PLAY.key());
        // Every other event stops here, so sculk sensors, wardens and other game-event listeners
        // in the game hear nothing of it.
        if (!play && !event.is(GameEvent.JUKEBOX_STOP_PLAY.key())) return;
        double radius = event.value().notificationRadius();
        for (net.minecraft.world.entity.animal.allay.Allay allay : getEntitiesOfClass(
                net.minecraft.world.entity.animal.allay.Allay.class, new AABB(pos).inflate(radius),
                allay -> allay.position().distanceToSqr(at) <= radius * radius)) {
            allay.setJukeboxPlaying(pos.immutable(), play);
        }
    }

    /** Whether blocks at the spot get their ticks: wherever the level is loaded. */
    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    /**
     * Sets off an explosion. The plain level does nothing; a server level breaks and hurts what
     * is in reach.
     */
    public void explode(@javax.annotation.Nullable net.minecraft.world.entity.Entity source, double x, double y, double z,
            float radius, ExplosionInteraction interaction) {
    }

    /** What explosions break. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
