// Stand-in for Minecraft: the players' files of a world, in the plainest form.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Each player's saved values (position, health, inventory, attachments, ...) in the world's
 * playerdata folder, as {@code <uuid>.dat}: written by the player's own save, read back by its load.
 */
public class PlayerDataStorage {
    private final Path folder;

    public PlayerDataStorage(Path folder) {
        this.folder = folder;
    }

    /** Writes the player's file. */
    public void save(Player player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(output);
        try {
            LevelFiles.write(NbtUtils.addCurrentDataVersion(output.buildResult()), folder.resolve(player.getUUID().toString() + ".dat"));
        } catch (IOException e) {
            System.out.println("[server] couldn't save the data of " + player.getName().getString() + ": " + e);
        }
    }

    /**
     * Loads the player's file into the player, if there is one, then tells the listeners
     * (PlayerEvent.LoadFromFile) as NeoForge does; gives back what was read.
     */
    public Optional<ValueInput> load(Player player) {
        Path file = folder.resolve(player.getUUID().toString() + ".dat");
        Optional<ValueInput> loaded = Optional.empty();
        if (Files.isRegularFile(file)) {
            try {
                CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag);
                player.load(input);
                loaded = Optional.of(input);
            } catch (IOException e) {
                System.out.println("[server] couldn't read the data of " + player.getName().getString() + ": " + e);
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player, folder.toFile(), player.getUUID().toString()));
        return loaded;
    }
}
