// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * What an entity renderer took from its entity for one frame. It also carries GeckoLib data and
 * mods' render data by key.
 */
public class EntityRenderState implements GeoRenderState {
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 0xF000F0;
    public int outlineColor = NO_OUTLINE;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    @Nullable
    public Component nameTag;
    @Nullable
    public Vec3 nameTagAttachment;
    private final Map<DataTicket<?>, Object> geckolibData = new IdentityHashMap<>();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public boolean appearsGlowing() {
        return this.outlineColor != NO_OUTLINE;
    }

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return geckolibData;
    }

    public <T> void setRenderData(ContextKey<T> key, @Nullable T data) {
        if (data == null) {
            this.renderData.remove(key);
        } else {
            this.renderData.put(key, data);
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) this.renderData.get(key);
    }

    /** One patch of the shadow under the entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
