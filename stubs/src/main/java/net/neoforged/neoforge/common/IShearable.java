// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

/** An entity (or block) that shears can harvest. */
public interface IShearable {
    /** Whether it can be sheared now: a shearable animal when its wool has grown. */
    default boolean isShearable(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player,
                                net.minecraft.world.item.ItemStack item, net.minecraft.world.level.Level level,
                                net.minecraft.core.BlockPos pos) {
        return !(this instanceof net.minecraft.world.entity.Shearable shearable) || shearable.readyForShearing();
    }

    /** Shears it and gives what came off; a shearable animal drops its wool into the world. */
    default java.util.List<net.minecraft.world.item.ItemStack> onSheared(
            @javax.annotation.Nullable net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack item,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (this instanceof net.minecraft.world.entity.Shearable shearable
                && level instanceof net.minecraft.server.level.ServerLevel server) {
            shearable.shear(server, player == null ? net.minecraft.sounds.SoundSource.BLOCKS
                    : net.minecraft.sounds.SoundSource.PLAYERS, item);
        }
        return java.util.List.of();
    }
}
