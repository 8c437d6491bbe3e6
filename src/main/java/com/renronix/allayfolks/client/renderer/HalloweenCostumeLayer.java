package com.renronix.allayfolks.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EquipmentSlot;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;

/**
 * Draws the costume an Allay wears (a Halloween costume, the trader's or the miner's)
 * from the costume's own geo, bone by bone. Each costume geo declares what it covers:
 *
 * <ul>
 *   <li>{@code hides} — bones this costume hides.</li>
 *   <li>{@code replaces_wings} — the wing bones are hidden too.</li>
 *   <li>{@code wing_offset} — shifts every wing bone.</li>
 *   <li>{@code head_only} — the costume is marked as head-only.</li>
 *   <li>{@code body_only} — the costume is marked as body-only.</li>
 * </ul>
 *
 * Each texture carrying an {@code _e} sibling gets those parts glowing. Head and
 * antenna pieces are skipped while a helmet is worn.
 */
public class HalloweenCostumeLayer extends AllayLayer {
    /**
     * Kept as ModAllayRenderer for drawCube, which the generic renderer type doesn't offer.
     */
    private final ModAllayRenderer allayRenderer;

    public HalloweenCostumeLayer(ModAllayRenderer renderer) {
        super(renderer);
        this.allayRenderer = renderer;
    }

    /**
     * What the costume geo declares (see the class doc for each field), parsed once per
     * costume.
     */
    record Info(java.util.Set<String> hides, boolean replacesWings, float wingOffset,
                boolean headOnly, boolean bodyOnly) {
        /**
         * Used for no costume, a missing geo or a geo that fails to parse: hides nothing and has
         * no wing offset.
         */
        static final Info NONE = new Info(java.util.Set.of(), false, 0f, false, false);
    }

    /**
     * Keyed by drawn costume ID. Nothing here removes entries, so a failed read stays NONE for the
     * rest of the session.
     */
    private static final Map<String, Info> INFO = new HashMap<>();

    /**
     * The base id is the costume id — except the trader and the miner keep their names
     * (their costume geo and texture are "trader.geo.json" and "miner.geo.json").
     */
    private static final String TRADER = "trader";
    private static final String MINER = "miner";

    /**
     * "witch" becomes "halloween_witch"; "trader" and "miner" stay as they are.
     */
    private static String file(String costume) {
        return TRADER.equals(costume) || MINER.equals(costume)
                ? costume : "halloween_" + costume;
    }

    private static Identifier geo(String costume) {
        return Identifier.fromNamespaceAndPath("allayfolks",
                "geo/costume/" + file(costume) + ".geo.json");
    }

    private static Identifier texture(String costume) {
        return Identifier.fromNamespaceAndPath("allayfolks",
                "textures/entity/costume/" + file(costume) + ".png");
    }

    /**
     * Keyed by drawnId, so an Allay in the miner outfit reads miner.geo.json. A null allay or no
     * costume gives NONE.
     */
    static Info info(AbstractModAllay allay) {
        String id = allay == null ? null : drawnId(allay);
        if (id == null) {
            return Info.NONE;
        }
        return INFO.computeIfAbsent(id, HalloweenCostumeLayer::read);
    }

    /**
     * Every Allay has a costume id even without one — their own look.
     */
    static String costumeId(AbstractModAllay allay) {
        // Trader comes before nightmare, and nightmare before the variant.
        return allay.isTrader() ? TRADER : allay.isNightmare() ? "nightmare" : allay.getVariantId();
    }

    /**
     * What is actually drawn on an Allay: the worn costume, or the miner outfit.
     */
    @Nullable
    static String drawnId(AbstractModAllay allay) {
        // A worn costume takes priority over the miner outfit.
        return allay.wearsCostume() ? costumeId(allay)
                : allay.wearsMinerOutfit() ? MINER
                : null;
    }

    /**
     * Miners may have a texture of their own per variant, falling back to the shared one.
     */
    private static final Map<String, Identifier> OWN = new HashMap<>();

    private static Identifier textureFor(String costume, AbstractModAllay allay) {
        if (!MINER.equals(costume)) {
            return texture(costume);
        }
        // For a variant "bee" this looks up "miner_bee.png" and falls back to "miner.png".
        // Whichever is found is cached per key.
        return OWN.computeIfAbsent(costume + "_" + allay.getVariantId(), name -> {
            Identifier own = Identifier.fromNamespaceAndPath("allayfolks",
                    "textures/entity/costume/" + name + ".png");
            return Minecraft.getInstance().getResourceManager().getResource(own).isPresent()
                    ? own : texture(costume);
        });
    }

    private static final Map<String, Boolean> GLOWS = new HashMap<>();

    /**
     * Whether an _e texture exists is checked once per costume ID and cached.
     */
    private static boolean glows(String costume) {
        return GLOWS.computeIfAbsent(costume, id -> Minecraft.getInstance().getResourceManager()
                .getResource(glowTexture(id)).isPresent());
    }

    private static Identifier glowTexture(String costume) {
        return Identifier.fromNamespaceAndPath("allayfolks",
                "textures/entity/costume/" + file(costume) + "_e.png");
    }

    /**
     * Reads only the description of the first geometry entry. Absent fields default to false or 0,
     * and any parse error is logged and returns NONE.
     */
    private static Info read(String variant) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(geo(variant));
        if (resource.isEmpty()) {
            return Info.NONE;
        }
        try (Reader reader = resource.get().openAsReader()) {
            // Throws if the array or object is missing. The catch below handles it.
            JsonObject description = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                    .getAsJsonObject("description");
            Set<String> hides = new HashSet<>();
            if (description.has("hides")) {
                for (JsonElement bone : description.getAsJsonArray("hides")) {
                    hides.add(bone.getAsString());
                }
            }
            return new Info(hides,
                    description.has("replaces_wings") && description.get("replaces_wings").getAsBoolean(),
                    description.has("wing_offset") ? description.get("wing_offset").getAsFloat() : 0f,
                    description.has("head_only") && description.get("head_only").getAsBoolean(),
                    description.has("body_only") && description.get("body_only").getAsBoolean());
        } catch (Exception e) {
            AllayFolks.LOGGER.error("Couldn't read the Halloween costume of {}", variant, e);
            return Info.NONE;
        }
    }

    /**
     * && binds tighter than ||: wing bones are hidden only when replaces_wings is set, while
     * listed bones are always hidden.
     */
    static boolean hidesBone(AbstractModAllay allay, GeoBone bone) {
        Info info = info(allay);
        return info.hides().contains(bone.name())
                || info.replacesWings() && BoneWingsLayer.isWing(bone);
    }

    /**
     * The costume's wing offset for wing bones, 0 for any other bone.
     */
    static float wingOffset(AbstractModAllay allay, GeoBone bone) {
        return BoneWingsLayer.isWing(bone) ? info(allay).wingOffset() : 0f;
    }

    static boolean headOnly(AbstractModAllay allay) {
        return info(allay).headOnly();
    }

    static boolean bodyOnly(AbstractModAllay allay) {
        return info(allay).bodyOnly();
    }

    /**
     * Head and antenna pieces are left out while a helmet is worn.
     */
    private static boolean underHelmet(AbstractModAllay allay, GeoBone bone) {
        String name = bone.name();
        // Only h_head and bones starting with "antenna_" count as head pieces.
        return !allay.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && ("h_head".equals(name) || name.startsWith("antenna_"));
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone,
                              RenderType renderType, AllayDraw bufferSource,
                              VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        String id = drawnId(allay);
        // Bones already hidden on the Allay get no costume piece either.
        if (id == null || Bones.hidden(bone) || underHelmet(allay, bone)) return;

        // Draw the costume geo's bone of the same name, if it has any cubes.
        BakedGeoModel model = GeckoLibResources.getBakedModels().cache().get(geo(id));
        // If GeckoLib hasn't baked this costume geo, nothing is drawn.
        if (model == null) return;
        Optional<GeoBone> piece = model.getBone(bone.name());
        if (piece.isEmpty() || Bones.cubes(piece.get()).isEmpty()) return;

        VertexConsumer costume = bufferSource.getBuffer(
                RenderTypes.entityCutoutNoCull(textureFor(id, allay)));
        for (GeoCube cube : Bones.cubes(piece.get())) {
            // One push/pop per cube keeps drawCube's transforms from carrying into the next
            // cube.
            poseStack.pushPose();
            // Opaque white leaves the texture colors as they are.
            allayRenderer.drawCube(poseStack, cube, costume, packedLight, packedOverlay, 0xFFFFFFFF);
            poseStack.popPose();
        }
        if (glows(id)) {
            // A second pass over the same cubes with the eyes render type, so the _e texture's
            // parts glow over the base costume.
            VertexConsumer glow = bufferSource.getBuffer(RenderTypes.eyes(glowTexture(id)));
            for (GeoCube cube : Bones.cubes(piece.get())) {
                poseStack.pushPose();
                allayRenderer.drawCube(poseStack, cube, glow, packedLight, packedOverlay, 0xFFFFFFFF);
                poseStack.popPose();
            }
        }
    }
}
