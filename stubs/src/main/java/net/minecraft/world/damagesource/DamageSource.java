// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * A hit: its damage type key, the entity that caused it and the one that dealt it directly. Its tags are
 * those the world's data gives its damage type (none when the type isn't in the data).
 */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable
    private final Holder<DamageType> holder;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;

    DamageSource(ResourceKey<DamageType> type, @Nullable Holder<DamageType> holder, @Nullable Entity directEntity,
            @Nullable Entity causingEntity) {
        this.type = type;
        this.holder = holder;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return holder != null && holder.is(tag);
    }

    /** The death message for the one killed by this. */
    public net.minecraft.network.chat.Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        return causingEntity != null
                ? net.minecraft.network.chat.Component.translatable(key, killed.getDisplayName(), causingEntity.getDisplayName())
                : net.minecraft.network.chat.Component.translatable(key, killed.getDisplayName());
    }

    public String getMsgId() {
        return holder != null ? holder.value().msgId() : type.identifier().getPath();
    }
}
