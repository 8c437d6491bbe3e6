package com.renronix.allayfolks.worldgen;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.event.AncientCityAllayHomes;
import com.renronix.allayfolks.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Marks an ancient city picked as an Allay home.
 *
 * <p>It adds no building of its own: in chunks picked for a home, it finds the vanilla ancient
 * city's generation point and places a single-block {@link AncientCityHomeMarker} there.
 */
public class AncientCityHomeStructure extends Structure {

    public static final MapCodec<AncientCityHomeStructure> CODEC = simpleCodec(AncientCityHomeStructure::new);

    public AncientCityHomeStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * The marker takes the ancient city's own generation point, so it lands where that city's
     * check puts the city for this chunk.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Only when enabled, and only in chunks picked for a home.
        if (!Config.ancientCityHomes() || !AncientCityAllayHomes.getsHome(context.seed(), context.chunkPos()))
            return Optional.empty();

        // Looked up on every call from the registries held by the context.
        Structure ancientCity = context.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.ANCIENT_CITY);
        // Empty when the structure registry has no ancient city entry.
        if (ancientCity == null) return Optional.empty();
        // Follow the ancient city's own generation point.
        return ancientCity.findValidGenerationPoint(context).map(city -> new GenerationStub(city.position(),
                builder -> builder.addPiece(new AncientCityHomeMarker(BoundingBox.fromCorners(
                        city.position(), city.position())))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.ANCIENT_CITY_HOME.get();
    }
}
