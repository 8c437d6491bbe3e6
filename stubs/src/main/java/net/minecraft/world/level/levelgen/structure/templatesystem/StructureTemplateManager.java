// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The structure templates a world knows, by id: those made here, then those shipped as data on the class path. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new TreeMap<>();

    public Stream<Identifier> listTemplates() { return templates.keySet().stream(); }

    public Optional<StructureTemplate> get(Identifier id) {
        StructureTemplate known = templates.get(id);
        if (known != null) return Optional.of(known);
        Optional<StructureTemplate> loaded = load(id);
        loaded.ifPresent(template -> templates.put(id, template));
        return loaded;
    }

    public StructureTemplate getOrCreate(Identifier id) {
        return get(id).orElseGet(() -> {
            StructureTemplate made = new StructureTemplate();
            templates.put(id, made);
            return made;
        });
    }

    /** The template in data/<namespace>/structure/<path>.nbt on the class path, if there is one that reads. */
    private static Optional<StructureTemplate> load(Identifier id) {
        String file = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
