// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.allay;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Allay extends PathfinderMob {
    /** Ticks after duplicating before an allay can duplicate again: five minutes. */
    private static final int DUPLICATION_COOLDOWN_TICKS = 6000;

    private final SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;
    @Nullable
    private BlockPos jukeboxPos;
    private int duplicationCooldown;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        setCanPickUpLoot(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.FLYING_SPEED, 0.1)
                .add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean hasItemInHand() {
        return !getMainHandItem().isEmpty();
    }

    /**
     * A right click: a dancing allay given an amethyst shard duplicates (once each cooldown); else an
     * empty-handed allay takes one of the player's item into its hand, and one holding something
     * gives it back to an empty-handed player.
     */
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack offered = player.getItemInHand(hand);
        net.minecraft.world.item.ItemStack held = getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (dancing && offered.is(net.minecraft.world.item.Items.AMETHYST_SHARD) && duplicationCooldown == 0) {
            if (level() instanceof net.minecraft.server.level.ServerLevel) duplicate();
            if (!player.hasInfiniteMaterials()) offered.shrink(1);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        if (held.isEmpty() && !offered.isEmpty()) {
            setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, offered.copyWithCount(1));
            if (!player.hasInfiniteMaterials()) offered.shrink(1);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        if (!held.isEmpty() && hand == net.minecraft.world.InteractionHand.MAIN_HAND && offered.isEmpty()) {
            setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, held);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /** A new allay joins the level where this one is, as a mob spawned by breeding; both wait out the cooldown. */
    private void duplicate() {
        Allay copy = net.minecraft.world.entity.EntityTypes.ALLAY.create(level(), net.minecraft.world.entity.EntitySpawnReason.BREEDING);
        if (copy == null) return;
        copy.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        copy.setPersistenceRequired();
        copy.duplicationCooldown = DUPLICATION_COOLDOWN_TICKS;
        duplicationCooldown = DUPLICATION_COOLDOWN_TICKS;
        level().addFreshEntity(copy);
    }

    /**
     * The duplication cooldown runs down; on the server, a dancer whose jukebox is gone or out of
     * hearing stops dancing.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (duplicationCooldown > 0) duplicationCooldown--;
        if (dancing && jukeboxPos != null && !level().isClientSide() && tickCount % 20 == 0
                && (!level().getBlockState(jukeboxPos).is(net.minecraft.world.level.block.Blocks.JUKEBOX)
                        || jukeboxPos.distToCenterSqr(position()) > Math.pow(
                                net.minecraft.world.level.gameevent.GameEvent.JUKEBOX_PLAY.value().notificationRadius(), 2))) {
            setJukeboxPlaying(jukeboxPos, false);
        }
    }

    /** Whether its wings beat: always, unless it stands on the ground still. */
    public boolean isFlapping() {
        return !onGround() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!inventory.getItem(0).isEmpty()) output.store("Inventory", net.minecraft.world.item.ItemStack.CODEC, inventory.getItem(0));
        output.putInt("DuplicationCooldown", duplicationCooldown);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.setItem(0, input.read("Inventory", net.minecraft.world.item.ItemStack.CODEC).orElse(net.minecraft.world.item.ItemStack.EMPTY));
        duplicationCooldown = input.getIntOr("DuplicationCooldown", 0);
    }

    /** Allays fly: they do not fall. */
    @Override
    protected double getGravity() {
        return 0.0;
    }

    public boolean isDancing() {
        return dancing;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }

    /** Told by its level that the jukebox at pos started or stopped playing within its hearing. */
    public void setJukeboxPlaying(BlockPos pos, boolean playing) {
        if (playing) {
            if (!dancing) {
                jukeboxPos = pos;
                setDancing(true);
            }
        } else if (pos.equals(jukeboxPos) || jukeboxPos == null) {
            jukeboxPos = null;
            setDancing(false);
        }
    }
}
