package com.renronix.allayfolks.client.renderer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renders the Allay jar item as a {@link SpecialModelRenderer} named {@code allayfolks:jar}: the
 * stored Allay, turned toward the viewer, followed by the jar block itself.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public class JarItemRenderer implements SpecialModelRenderer<JarItemRenderer.Inside> {

    /**
     * Restored allays keyed by the stack's CUSTOM_DATA object, weakly, so unused entries can be
     * collected. Cleared when the level changes, since the entities are created against it. Values
     * are Optional so an empty jar is also a cache hit.
     */
    private static final Cache<CustomData, Optional<Inside>> INSIDES = CacheBuilder.newBuilder()
            .weakKeys().maximumSize(128).build();
    /**
     * The level whose entities currently fill INSIDES.
     */
    @Nullable
    private static Level insidesLevel;

    @SubscribeEvent
    static void register(RegisterSpecialModelRendererEvent event) {
        event.register(AllayFolks.id("jar"), Unbaked.MAP_CODEC);
    }

    /** The restored inside allay for a jar item stack, or null when the jar is empty or there is no level. */
    @Nullable
    private static Inside inside(ItemStack stack, @Nullable Level level) {
        // weakKeys makes the cache compare keys by identity. An equal but distinct CustomData
        // object is a miss and adds a new entry.
        CustomData key = stack.get(DataComponents.CUSTOM_DATA);
        if (key == null || level == null) {
            return null;
        }
        // A new level object drops every cached entity, because those entities were created
        // against the old one.
        if (level != insidesLevel) {
            INSIDES.invalidateAll();
            insidesLevel = level;
        }
        Optional<Inside> inside = INSIDES.getIfPresent(key);
        // getIfPresent returns null only on a miss. A cached Optional.empty means a known empty
        // jar.
        if (inside == null) {
            CompoundTag data = AllayJarItem.storedAllay(stack);
            // A blank "id" means nothing is stored, so no entity is created.
            LivingEntity made = data.getStringOr("id", "").isEmpty() ? null : AllayJarRenderer.createInside(data, level);
            inside = Optional.ofNullable(made == null ? null : new Inside(made));
            INSIDES.put(key, inside);
        }
        return inside.orElse(null);
    }

    @Override
    @Nullable
    public Inside extractArgument(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        return inside(stack, mc.level);
    }

    @Override
    public void submit(@Nullable Inside inside, PoseStack pose, SubmitNodeCollector nodes, int lightCoords,
                       int overlayCoords, boolean hasFoil, int outlineColor) {
        Minecraft mc = Minecraft.getInstance();
        if (inside != null && mc.level != null) {
            LivingEntity entity = inside.entity;
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // This rotates the cached entity itself, so every stack sharing this key sees the
            // latest facing.
            faceViewer(entity, pose);
            AllayJarRenderer.submitInside(AllayJarRenderer.inside(
                    entity, mc.level.getGameTime() + (double) partial, partial, lightCoords), pose, nodes,
                    mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState);
        }
        // the jar block itself
        AllayDraw draw = new AllayDraw(nodes);
        draw.block(ModBlocks.ALLAY_JAR.get().defaultBlockState(), pose, lightCoords);
    }

    // bounds of the model: the unit cube
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(0, 0, 0));
        output.accept(new Vector3f(1, 1, 1));
    }

    /**
     * Turns the entity toward the viewer: the view's +Z is mapped back into the pose's local space
     * and converted to a yaw.
     */
    private static void faceViewer(LivingEntity entity, PoseStack pose) {
        // Inverse of the pose's linear part. With no rotation, +Z stays (0,0,1) and the yaw is 0;
        // if it maps to (1,0,0), the yaw is -90.
        Matrix3f rotation = new Matrix3f(pose.last().pose()).invert();
        Vector3f toViewer = rotation.transform(new Vector3f(0, 0, 1));
        float yaw = (float) (Mth.atan2(-toViewer.x(), toViewer.z()) * (180f / (float) Math.PI));
        entity.yBodyRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yHeadRotO = yaw;
        entity.yHeadRot = yaw;
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        // Pitch is zeroed so only the yaw follows the viewer.
        entity.setXRot(0);
        entity.xRotO = 0;
    }

    /** The restored allay shown inside the jar. */
    public static final class Inside {
        private final LivingEntity entity;

        private Inside(LivingEntity entity) {
            this.entity = entity;
        }

    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Inside> {
        /**
         * A unit codec: the renderer takes no configuration.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public JarItemRenderer bake(BakingContext context) {
            // All cached state is static, so a fresh instance per bake shares it.
            return new JarItemRenderer();
        }
    }
}
