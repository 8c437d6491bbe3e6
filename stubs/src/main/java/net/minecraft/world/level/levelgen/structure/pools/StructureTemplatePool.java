// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * A pool of templates a jigsaw draws from, and the pool to fall back on. Its elements are kept as
 * the template locations they name.
 */
public class StructureTemplatePool {
    private static final Codec<Identifier> ELEMENT = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("location").forGetter(id -> id)).apply(i, id -> id));
    private static final Codec<Identifier> WEIGHTED = RecordCodecBuilder.create(i -> i.group(
            ELEMENT.fieldOf("element").forGetter(id -> id)).apply(i, id -> id));

    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("fallback").forGetter(pool -> pool.fallbackId),
            WEIGHTED.listOf().fieldOf("elements").forGetter(pool -> pool.templates)
    ).apply(i, StructureTemplatePool::new));

    private final Identifier fallbackId;
    private final List<Identifier> templates;

    public StructureTemplatePool(Identifier fallbackId, List<Identifier> templates) {
        this.fallbackId = fallbackId;
        this.templates = List.copyOf(templates);
    }

    /** The pool to fall back on, by key. */
    public Holder<StructureTemplatePool> getFallback() {
        return new Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.TEMPLATE_POOL, fallbackId), this);
    }
}
