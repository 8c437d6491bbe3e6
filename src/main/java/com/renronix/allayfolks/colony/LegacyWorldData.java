package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.AllayFolks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Moves this mod's data files from a 1.21.1 world's {@code data} folder into
 * the current per-dimension data folder when the server is about to start.
 * A file that already exists at the new path is left alone.
 */
public final class LegacyWorldData {

	/** The new data folder, relative to the world save root. */
	private static final String NEW_FOLDER = "dimensions/minecraft/overworld/data/allayfolks";

	/** The name start of this mod's legacy data files. */
	private static final String OLD_PREFIX = "allayfolks_";

	private LegacyWorldData() {}

	public static void onServerAboutToStart(ServerAboutToStartEvent event) {
		Path world = event.getServer().getWorldPath(LevelResource.ROOT);
		Path oldFolder = world.resolve("data");
		// With no old data folder there is nothing to move.
		if (!Files.isDirectory(oldFolder)) return;
		// The stream from Files.list holds an open directory handle, so try-with-resources closes
		// it.
		try (Stream<Path> files = Files.list(oldFolder)) {
			for (Path old : files
					.filter(p -> p.getFileName().toString().startsWith(OLD_PREFIX)
							&& p.getFileName().toString().endsWith(".dat"))
					.toList()) {
				Path moved = world.resolve(NEW_FOLDER).resolve(old.getFileName());
				if (Files.exists(moved)) continue; // already moved, or a new file grew there itself
				// Files.move fails when the target folder doesn't exist yet.
				Files.createDirectories(moved.getParent());
				Files.move(old, moved);
				AllayFolks.LOGGER.info("Allay Folks: moved {} from the 1.21.1 world to {}", old.getFileName(), NEW_FOLDER);
			}
		} catch (IOException e) {
			// The catch sits outside the loop, so one failed move stops the rest. Those files stay
			// in the old folder and are tried again on the next start.
			AllayFolks.LOGGER.error("Allay Folks: couldn't move the 1.21.1 world data", e);
		}
	}
}
