// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.item.properties.numeric;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

/** A compass-like needle: the angle (in turns) an item points, optionally eased by wobblers. */
public abstract class NeedleDirectionHelper {
    private final boolean wobble;

    protected NeedleDirectionHelper(boolean wobble) {
        this.wobble = wobble;
    }

    /** The needle's angle for the owner; 0 with nobody holding it or no level to read. */
    public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        if (owner == null) return 0.0F;
        if (level == null && owner.level() instanceof ClientLevel ownLevel) level = ownLevel;
        return level == null ? 0.0F : calculate(stack, level, seed, owner);
    }

    protected abstract float calculate(ItemStack stack, ClientLevel level, int seed, ItemOwner owner);

    protected Wobbler newWobbler(float deceleration) {
        return wobble ? new Wobbler(deceleration) : new Wobbler(0.0F) {
            @Override
            public void update(long gameTime, float target) {
                rotation = target;
            }
        };
    }

    /** Eases the needle towards its target, once per game tick, overshooting a little as it settles. */
    public static class Wobbler {
        protected float rotation;
        private float deltaRotation;
        private long lastUpdateTick;
        private final float deceleration;

        protected Wobbler(float deceleration) {
            this.deceleration = deceleration;
        }

        public boolean shouldUpdate(long gameTime) {
            return lastUpdateTick != gameTime;
        }

        public void update(long gameTime, float target) {
            lastUpdateTick = gameTime;
            float delta = Mth.positiveModulo(target - rotation + 0.5F, 1.0F) - 0.5F;
            deltaRotation += delta * 0.1F;
            deltaRotation *= deceleration;
            rotation = Mth.positiveModulo(rotation + deltaRotation, 1.0F);
        }

        public float rotation() {
            return rotation;
        }
    }
}
