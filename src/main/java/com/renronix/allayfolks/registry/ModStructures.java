/*
 * Registers the mod's worldgen structure types and structure piece types in two deferred registers
 * under the "allayfolks" namespace. Each structure type is backed only by its structure's codec,
 * which decodes structures of that type. Each piece type wraps a constructor that rebuilds the
 * piece from saved data. The holders give values only after their register has run registration.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.worldgen.AllayHutPiece;
import com.renronix.allayfolks.worldgen.AllayHutStructure;
import com.renronix.allayfolks.worldgen.AncientCityHomeMarker;
import com.renronix.allayfolks.worldgen.AncientCityHomeStructure;
import com.renronix.allayfolks.worldgen.VillageHomeStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registry for Allay homes: the worldgen structure types and the structure pieces they place.
public class ModStructures {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "allayfolks");
    /**
     * The hut piece shares the id "allay_hut" with the hut structure type without clashing,
     * because the two live in different registries.
     */
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "allayfolks");

    /**
     * The outer lambda is the register's supplier. The inner lambda implements StructureType's
     * single codec() method.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<AllayHutStructure>> ALLAY_HUT =
            STRUCTURE_TYPES.register("allay_hut", () -> () -> AllayHutStructure.CODEC);

    /**
     * The cast makes the constructor reference bind as a template-based piece type, which is
     * loaded with the structure template manager as well as its saved tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ALLAY_HUT_PIECE =
            STRUCTURE_PIECES.register("allay_hut",
                    () -> (StructurePieceType.StructureTemplateType) AllayHutPiece::new);

    // The ancient-city variant of the Allay home.
    public static final DeferredHolder<StructureType<?>, StructureType<AncientCityHomeStructure>> ANCIENT_CITY_HOME =
            STRUCTURE_TYPES.register("ancient_city_home", () -> () -> AncientCityHomeStructure.CODEC);

    // Allay homes placed around villages.
    public static final DeferredHolder<StructureType<?>, StructureType<VillageHomeStructure>> VILLAGE_HOME =
            STRUCTURE_TYPES.register("village_home", () -> () -> VillageHomeStructure.CODEC);

    // Contextless marker piece for the ancient-city home.
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ANCIENT_CITY_HOME_MARKER =
            STRUCTURE_PIECES.register("ancient_city_home_marker",
                    () -> (StructurePieceType.ContextlessType) AncientCityHomeMarker::new);
}
