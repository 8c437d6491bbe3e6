// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Posted around damage applied to a living entity. */
public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(Object entity) {
        super(entity);
    }

    /** After the damage was applied: how much health it took. */
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float healthDamage) {
            super(entity);
            this.source = source;
            this.healthDamage = healthDamage;
        }

        public LivingEntity getEntity() {
            return (LivingEntity) entity();
        }

        public DamageSource getSource() {
            return source;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
