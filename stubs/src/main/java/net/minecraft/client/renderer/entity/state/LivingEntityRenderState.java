// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.state;

/** What a living entity's renderer took for one frame: body and head angles, walk, scale. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float deathTime;
    public boolean isBaby;
    public boolean isInvisibleToPlayer;
}
