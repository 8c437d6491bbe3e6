/*
 * Mixed into every minecart, it keeps the game tick of the most recent allay push and sends the
 * cart's maximum speed through AllayCartPush.speedLimit along with that tick. allayfolks$push
 * stores a tick and reports whether it differed from the stored one. allayfolks$maxSpeed calls the
 * protected getMaxSpeed, whose return value is itself rewritten below.
 */
package com.renronix.allayfolks.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renronix.allayfolks.entity.AllayCartPush;
import com.renronix.allayfolks.entity.PushedCart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// The cart remembers the game tick of its last allay push; AllayCartPush uses
// it to adjust the cart's speed limit.
@Mixin(AbstractMinecart.class)
public abstract class AbstractMinecartMixin implements PushedCart {
    @Shadow protected abstract double getMaxSpeed(ServerLevel level);

    /**
     * Starts far below any real game time, so the first push of a cart reports fresh.
     */
    @Unique private long allayfolks$pushedAt = Long.MIN_VALUE / 2;

    @Override
    public boolean allayfolks$push(long gameTime) {
        // Called twice with tick 100, the first call returns true and the second false, and the
        // stored tick stays 100.
        boolean fresh = allayfolks$pushedAt != gameTime;
        allayfolks$pushedAt = gameTime;
        return fresh;
    }

    @Override
    public double allayfolks$maxSpeed(ServerLevel level) {
        // Goes through the shadowed getMaxSpeed, so the value returned already includes the allay
        // limit applied by allayfolks$pushedLimit.
        return getMaxSpeed(level);
    }

    @ModifyReturnValue(method = "getMaxSpeed", at = @At("RETURN"))
    private double allayfolks$pushedLimit(double speed) {
        return AllayCartPush.speedLimit((AbstractMinecart) (Object) this, speed, allayfolks$pushedAt);
    }
}
