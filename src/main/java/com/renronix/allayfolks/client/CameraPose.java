package com.renronix.allayfolks.client;

import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.block.CameraUsers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Poses a player using a camera: the head follows its own pitch (clamped) and bows a little, and both arms
 * raise in front, turned a little in, following the head's pitch and turn, as when holding a camera.
 */
public final class CameraPose {
    /** How far both arms raise forward. */
    private static final float ARM_FORWARD = -1.32f;
    private static final float ARM_IN = 0.42f; // toward the center, lining both arms up
    private static final float HEAD_BOW = 0.22f; // extra head tilt down

    private CameraPose() {}

    /** Sets the camera posture onto the model if {@code state} is one of our users, touches nothing otherwise. */
    public static void pose(PlayerModel model, AvatarRenderState state) {
        Minecraft minecraft = Minecraft.getInstance();
        // The render state carries only the entity id, so the player is looked up in the client
        // level.
        if (minecraft.level == null || !(minecraft.level.getEntity(state.id) instanceof Player player)) return;
        BlockPos pos = CameraUsers.cameraOf(player.getId());
        if (pos == null || !(player.level().getBlockEntity(pos) instanceof CameraBlockEntity camera)
                || camera.userId() != player.getId() || camera.isTiming()) return;
        // Radians. The arm example: pitch 0.6 gives an arm of -1.32 + 0.48 = -0.84, and pitch -0.6
        // gives -1.80.
        float pitch = Mth.clamp(model.head.xRot, -0.6f, 0.6f);
        float yaw = Mth.clamp(model.head.yRot, -0.7f, 0.7f);
        float arm = ARM_FORWARD + pitch * 0.8f;
        model.head.xRot = pitch + HEAD_BOW;
        model.rightArm.xRot = arm;
        // Both arms turn with the head's yaw, each offset toward the middle.
        model.rightArm.yRot = -ARM_IN + yaw;
        // Zeroing the roll drops the model's own arm swing.
        model.rightArm.zRot = 0;
        model.leftArm.xRot = arm;
        model.leftArm.yRot = ARM_IN + yaw;
        model.leftArm.zRot = 0;
    }
}
