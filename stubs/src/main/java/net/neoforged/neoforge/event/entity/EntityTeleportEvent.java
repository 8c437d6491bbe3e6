// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before an entity teleports; cancelling stops the teleport. */
public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private double targetX;
    private double targetY;
    private double targetZ;

    protected EntityTeleportEvent(Object entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    /** A player hit by their own thrown ender pearl. */
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;
        private float attackDamage;

        public EnderPearl(ServerPlayer player, double targetX, double targetY, double targetZ, float attackDamage) {
            super(player, targetX, targetY, targetZ);
            this.player = player;
            this.attackDamage = attackDamage;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public void setAttackDamage(float attackDamage) {
            this.attackDamage = attackDamage;
        }
    }
}
