package com.renronix.allayfolks.colony;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * A coarse top-down surface of the world, sampled as chunks load and unload.
 *
 * <p>Each chunk keeps one map colour per 4x4-block cell, read down from the
 * world surface. Dimensions with a ceiling are not sampled.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class MapSurface extends SavedData {
	/**
	 * One store, kept in the overworld's data storage, holds every sampled dimension.
	 */
	private static final String NAME = "allayfolks_surface";

	/// Samples per chunk side; each covers 4 blocks.
	public static final int GRID = 4;

	/**
	 * Each chunk takes 16 bytes, the fixed length of every stored sample array.
	 */
	private static final int SAMPLES = GRID * GRID;

	/// How many blocks down from the surface a sample looks.
	private static final int LOOK_DOWN = 8;

	/// dimension -> chunk position, packed -> one sample per grid cell
	private final Map<String, Map<Long, byte[]>> chunks = new ConcurrentHashMap<>();

	/**
	 * This is set when the server starts and cleared when it stops. note reads it once, so the
	 * check and the use see the same instance.
	 */
	@Nullable
	private static volatile MapSurface current;

	public static @Nullable MapSurface current() { return current; }

	// LOADING

	@SubscribeEvent
	static void onServerStarted(ServerStartedEvent event) {
		current = event.getServer().overworld().getDataStorage()
			.computeIfAbsent(SavedTags.type(NAME, MapSurface::new, MapSurface::load, MapSurface::save));
	}

	@SubscribeEvent
	static void onServerStopped(ServerStoppedEvent event) {
		current = null;
	}

	// RECORDING

	@SubscribeEvent
	static void onChunkLoad(ChunkEvent.Load event) { note(event); }

	@SubscribeEvent
	static void onChunkUnload(ChunkEvent.Unload event) {
		// Sampling again on unload keeps changes made while the chunk was loaded.
		note(event);
	}

	private static void note(ChunkEvent event) {
		final var surface = current;

		// Dimensions with a ceiling are never stored, so colourAt gives 0 there.
		if (surface != null
			&& event.getLevel() instanceof ServerLevel level
			&& event.getChunk() instanceof LevelChunk chunk
			&& !level.dimensionType().hasCeiling())
			surface.note(level.dimension().identifier().toString(), chunk);
	}

	/// Samples a chunk's surface colours, one per grid cell.
	public void note(String dimension, LevelChunk chunk) {
		final var colors = new byte[SAMPLES];
		final var at = new BlockPos.MutableBlockPos();
		final var floor = chunk.getMinY();

		for (int gz = 0; gz < GRID; ++gz)
			for (int gx = 0; gx < GRID; ++gx) {
				// Each sample is taken at the centre of its 4-block cell: gx 0 gives x 2, gx 3
				// gives x 14.
				final int x = gx * (16 / GRID) + (16 / GRID / 2);
				final int z = gz * (16 / GRID) + (16 / GRID / 2);
				int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
				var color = MapColor.NONE;

				// The loop looks at most LOOK_DOWN blocks and stops at the chunk floor. Finding
				// nothing leaves MapColor.NONE.
				for (int i = 0; i < LOOK_DOWN && y >= floor;
					++i, --y) {
					final var state = chunk.getBlockState(
						at.set(chunk.getPos().getMinBlockX() + x, y,
							chunk.getPos().getMinBlockZ() + z));
					color = state.getMapColor(chunk, at);

					// Dry replaceable blocks other than snow are skipped:
					// carry on down
					if (color != MapColor.NONE && !(state.canBeReplaced()
						&& state.getFluidState().isEmpty()
						&& color != MapColor.SNOW))
						break;
					// This reset makes a loop that runs out keep NONE rather than the last skipped
					// colour.
					color = MapColor.NONE;
				}

				// Samples are stored row by row along z: cell gx 1, gz 2 is index 9.
				colors[gz * GRID + gx] = (byte) color.id;
			}

		// put returns the old samples, and the store is marked dirty only when they differ.
		final var before = chunks.computeIfAbsent(
			dimension, __ -> new ConcurrentHashMap<>())
			.put(chunk.getPos().pack(), colors);

		if (before == null || !Arrays.equals(before, colors))
			setDirty();
	}

	/// The sampled map colour id at a block, or 0 if none has been taken.
	public int colourAt(String dimension, int blockX, int blockZ) {
		final var ofChunk = chunks.get(dimension);
		final var colors = ofChunk == null
			? null : ofChunk.get(ChunkPos.pack(blockX >> 4, blockZ >> 4));
		// The shift and mask round down for negative coordinates: block -3 lies in chunk -1 at
		// offset 13, which is cell 3. The & 0xff turns the signed byte into an id from 0 to 255.
		return colors == null ? 0
			: colors[((blockZ & 15) / GRID) * GRID + ((blockX & 15) / GRID)] & 0xff;
	}

	// SAVING: chunk keys as a long array, samples as one byte array

	private static MapSurface load(CompoundTag tag, HolderLookup.Provider registries) {
		final var surface = new MapSurface();

		for (final var dimension : tag.keySet()) {
			final var dim = tag.getCompoundOrEmpty(dimension);
			final var keys = dim.getLongArray("Chunks").orElse(new long[0]);
			final var colors = dim.getByteArray("Colours").orElse(new byte[0]);
			final var chunks = new ConcurrentHashMap<Long, byte[]>();

			// A missing array reads as empty. Keys beyond the last whole 16-byte run of colours
			// are dropped.
			for (int i = 0; i < keys.length && (i + 1) * SAMPLES <= colors.length; ++i)
				chunks.put(keys[i], Arrays.copyOfRange(colors, i * SAMPLES, (i + 1) * SAMPLES));

			surface.chunks.put(dimension, chunks);
		}
		return surface;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		chunks.forEach((dimension, ofChunk) -> {
			final var keys = new long[ofChunk.size()];
			final var colors = new byte[ofChunk.size() * SAMPLES];
			int i = 0;
			for (final var entry : ofChunk.entrySet()) {
				// The map may grow while it is being iterated. The guard stops at the size read
				// above, and the copies trim to the entries actually written.
				if (i >= keys.length) break;
				keys[i] = entry.getKey();
				System.arraycopy(entry.getValue(), 0, colors, i * SAMPLES, SAMPLES);
				++i;
			}

			final var dim = new CompoundTag();
			dim.put("Chunks", new LongArrayTag(Arrays.copyOf(keys, i)));
			dim.put("Colours", new ByteArrayTag(Arrays.copyOf(colors, i * SAMPLES)));
			tag.put(dimension, dim);
		});
		return tag;
	}
}
