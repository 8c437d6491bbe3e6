// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The structure templates a world knows, by id. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new TreeMap<>();

    public Stream<Identifier> listTemplates() { return templates.keySet().stream(); }
    public Optional<StructureTemplate> get(Identifier id) { return Optional.ofNullable(templates.get(id)); }
    public StructureTemplate getOrCreate(Identifier id) { return templates.computeIfAbsent(id, k -> new StructureTemplate()); }
}
