package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.renderer.BagGeo;
import com.renronix.allayfolks.item.AllayBackpacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.joml.Vector2f;

/**
 * The worn backpack: drawn on every wearer's back with the animations {@link BackpackClient} picks and the allay
 * riding in it, pictured in screens, and opened with its own key.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BackpackLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** The looks in the order the bag item's icons are listed; the item model picks its icon by this index. */
    public static final List<String> ICON_ORDER = AllayBackpacks.SKINS.subList(1, AllayBackpacks.SKINS.size());

    /** Opens the worn backpack. */
    public static final KeyMapping KEY = new KeyMapping("key.allayfolks.backpack", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYBOARD, 5, AllayInteractKeyClient.CATEGORY);

    BackpackLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    @SubscribeEvent
    static void registerPictures(RegisterPictureInPictureRenderersEvent event) {
        // Without this registration, submitted pictures have no renderer to draw them.
        event.register(Picture.class, Pictures::new);
    }

    /** Every player renderer (default and slim skin) gets the bag layer. */
    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                renderer.addLayer(new BackpackLayer(renderer));
            }
        }
    }

    /**
     * Each press opens the worn bag; presses while no bag is worn are dropped, so they don't open one put on
     * later.
     */
    public static void tickKey(Minecraft minecraft) {
        while (KEY.consumeClick()) {
            if (minecraft.player != null && !AllayBackpacks.worn(minecraft.player).isEmpty()) {
                ClientPacketDistributor.sendToServer(new AllayBackpacks.OpenPayload());
            }
        }
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            AvatarRenderState state, float yRot, float xRot) {
        Minecraft minecraft = Minecraft.getInstance();
        if (state.isInvisible || minecraft.level == null
                || !(minecraft.level.getEntity(state.id) instanceof Player player)) {
            return;
        }
        BagGeo.Bag bag = BackpackClient.bag(player);
        // No picker yet (the first tick after putting it on): nothing to draw.
        if (bag == null) return;
        pose.pushPose();
        // The bag follows the body, as on the mannequins of the bag line.
        getParentModel().body.translateAndRotate(pose);
        BagGeo.draw(bag, pose, collector, light, state.partialTick);
        pose.popPose();
        BackpackClient.drawRider(player, bag, collector, light, state.partialTick);
    }

    /** One bag per look for the pictures in screens. */
    private static final Map<String, BagGeo.Bag> PICTURED = new HashMap<>();

    /** A lid lifted further than this plays the open clip. */
    private static final float LID_OPEN = 22.5F;

    /**
     * Pictures a bag of this look in a screen.
     *
     * @param x centre, in GUI coordinates
     * @param y centre, in GUI coordinates
     * @param size the height the bag fills, in GUI pixels
     * @param yaw turn about the vertical, in degrees
     * @param lid how far the lid is lifted, in degrees
     */
    public static void drawInGui(GuiGraphicsExtractor graphics, String look, float x, float y, float size,
            float yaw, float lid) {
        BagGeo.Bag bag = PICTURED.computeIfAbsent(look, l -> {
            BagGeo.Bag made = new BagGeo.Bag(4);
            made.look = l;
            made.placed = true;
            return made;
        });
        bag.show(lid > LID_OPEN ? "floor_open" : "floor_idle");
        Vector2f origin = graphics.pose().transformPosition(x, y, new Vector2f());
        int half = Math.round(size / 2F) + 1;
        int x0 = Math.round(origin.x) - half;
        int y0 = Math.round(origin.y) - half;
        int x1 = x0 + 2 * half;
        int y1 = y0 + 2 * half;
        ScreenRectangle scissorArea = graphics.peekScissorStack();
        graphics.submitPictureInPictureRenderState(new Picture(bag, size, yaw, x0, y0, x1, y1, scissorArea,
                PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea)));
    }

    /** One frame's bag picture. */
    public record Picture(BagGeo.Bag bag, float size, float yaw, int x0, int y0, int x1, int y1,
            @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
            implements PictureInPictureRenderState {
        public float scale() {
            return size;
        }
    }

    /** Draws the bag pictures into their textures. */
    static final class Pictures extends PictureInPictureRenderer<Picture> {
        Pictures(MultiBufferSource.BufferSource buffers) {
            super(buffers);
        }

        public Class<Picture> getRenderStateClass() {
            return Picture.class;
        }

        protected float getTranslateY(int height, int guiScale) {
            return height / 2F;
        }

        @Override
        protected void renderToTexture(Picture picture, PoseStack pose, SubmitNodeCollector subs) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            // The scale is the size, so one block is the height asked for; the bag is about one block high.
            // Its bottom goes half a block down, so it turns about its middle.
            pose.translate(0F, -0.5F, 0F);
            pose.rotateDegrees(Axis.YP, picture.yaw());
            // From here on as the placed block draws it.
            pose.translate(0F, 0.7375F, 0.359375F);
            pose.rotateDegrees(Axis.XP, 180F);
            BagGeo.draw(picture.bag(), pose, subs, LightTexture.FULL_BRIGHT,
                    minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        }

        protected String getTextureLabel() {
            return "allayfolks backpack";
        }
    }
}
