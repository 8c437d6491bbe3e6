/*
 * Registers client-side item-model properties that let compass, backpack and fishing-rod models
 * pick a variant from stack data. The needle property reads a target position from one of two data
 * components and turns it into a fraction of a turn in [0, 1). For the local player it eases
 * toward the target through a wobbler, and with no usable target it drifts randomly. The explorer
 * variant also adds a spin taken from the mod allay holding it. The other range properties expose
 * the explorer target's realm, its crumble progress and the backpack look as numbers, and the
 * conditional property reports whether the holder's rod is cast.
 */
package com.renronix.allayfolks.client;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.registry.ModDataComponents;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.NeedleDirectionHelper;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class CompassProperties {
	private CompassProperties() {
	}

	@SubscribeEvent
	static void registerRanges(RegisterRangeSelectItemModelPropertyEvent event) {
		// These ids are the names model files use to select each property; every codec is a unit
		// codec, so a model gives no extra fields.
		event.register(AllayFolks.id("allay_compass"), Needle.ALLAY_CODEC);
		event.register(AllayFolks.id("explorer_compass"), Needle.EXPLORER_CODEC);
		event.register(AllayFolks.id("realm"), Realm.CODEC);
		event.register(AllayFolks.id("crumble"), Crumble.CODEC);
		event.register(AllayFolks.id("backpack_look"), BagLook.CODEC);
	}

	@SubscribeEvent
	static void registerConditions(RegisterConditionalItemModelPropertyEvent event) {
		event.register(AllayFolks.id("cast"), Cast.CODEC);
	}

	public static final class Needle extends NeedleDirectionHelper implements RangeSelectItemModelProperty {
		/**
		 * Two codecs share one class, and type() picks between them by allayCompass, so each
		 * needle reports the id it was built from.
		 */
		static final MapCodec<Needle> ALLAY_CODEC  = MapCodec.unit(() -> new Needle(true));
		static final MapCodec<Needle> EXPLORER_CODEC = MapCodec.unit(() -> new Needle(false));

		private final boolean allayCompass;
		/**
		 * Separate wobblers keep the eased rotation toward a target and the random idle drift from
		 * disturbing each other when a target appears or vanishes.
		 */
		private final Wobbler wobbler;
		private final Wobbler noTargetWobbler;
		private final RandomSource random;
		private final Function<ItemStack, @Nullable GlobalPos> target;
		private Needle(boolean allayCompass) {
			super(true);
			this.wobbler = this.newWobbler(0.8F);
			this.noTargetWobbler = this.newWobbler(0.8F);
			this.random = RandomSource.create();
			this.allayCompass = allayCompass;
			// The allay compass stores a GlobalPos directly, while the explorer compass stores a
			// Target record whose pos() is used; either way a missing component yields null.
			this.target = allayCompass
					? stack -> stack.get(ModDataComponents.ALLAY_COMPASS_TARGET.get())
					: stack -> {
				ExplorerCompassItem.Target place = stack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get());
				return place == null ? null : place.pos();
			};
		}

		@Override
		protected float calculate(ItemStack stack, ClientLevel level, int seed, ItemOwner owner) {
			float angle = needle(stack, level, seed, owner);
			// Only the explorer needle is spun, and only when a mod allay holds it. The spin is in
			// degrees, so dividing by 360 converts it to turns: angle 0.9 plus a 72° spin gives
			// 1.1, which wraps to 0.1.
			if (!allayCompass && owner.asLivingEntity() instanceof AbstractModAllay allay) {
				float spin = allay.needleSpin(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
				if (spin != 0.0F) angle = Mth.positiveModulo(angle + spin / 360.0F, 1.0F);
			}
			return angle;
		}

		private float needle(ItemStack stack, ClientLevel level, int seed, ItemOwner owner) {
			GlobalPos at = this.target.apply(stack);
			long gameTime = level.getGameTime();
			// This falls through to the idle needle when there is no target, when the target is in
			// another dimension, or when the owner is almost exactly on the block centre (squared
			// distance below 1e-5), where no direction exists.
			if (at != null && at.dimension() == owner.level().dimension() && !(at.pos().distToCenterSqr(owner.position()) < 1.0E-5F)) {
				Vec3 to = Vec3.atCenterOf(at.pos());
				Vec3 from = owner.position();
				// atan2 returns radians in (-π, π], and dividing by 2π maps that to (-0.5, 0.5]
				// turns.
				float angle = (float)(Math.atan2(to.z() - from.z(), to.x() - from.x()) / (Math.PI * 2));
				// Yaw in degrees becomes turns wrapped into [0, 1); for example, -90° gives -0.25,
				// which wraps to 0.75.
				float facing = Mth.positiveModulo(owner.getVisualRotationYInDegrees() / 360.0F, 1.0F);
				float rotation;
				// Only the local player's view is smoothed, and only while ticks run normally,
				// since the wobbler is keyed on game time. Other owners get the direct value:
				// facing 0.25 with angle 0 gives 0.5 - (0.25 - 0.25 - 0) = 0.5.
				if (owner.asLivingEntity() instanceof Player player && player.isLocalPlayer() && player.level().tickRateManager().runsNormally()) {
					if (this.wobbler.shouldUpdate(gameTime)) this.wobbler.update(gameTime, 0.5F - (facing - 0.25F));
					rotation = angle + this.wobbler.rotation();
				} else {
					rotation = 0.5F - (facing - 0.25F - angle);
				}
				return Mth.positiveModulo(rotation, 1.0F);
			}
			// With no usable target, the wobbler chases fresh random values, and the seed-based
			// offset keeps separate needles from lining up.
			if (this.noTargetWobbler.shouldUpdate(gameTime)) this.noTargetWobbler.update(gameTime, this.random.nextFloat());
			return Mth.positiveModulo(this.noTargetWobbler.rotation() + (float)(seed * 1327217883) / Integer.MAX_VALUE, 1.0F);
		}

		@Override
		public MapCodec<Needle> type() {
			return allayCompass ? ALLAY_CODEC : EXPLORER_CODEC;
		}
	}

	public record Realm() implements RangeSelectItemModelProperty {
		static final MapCodec<Realm> CODEC = MapCodec.unit(new Realm());

		@Override
		public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
			ExplorerCompassItem.Target target = stack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get());
			// A compass without a target reads as realm 0.
			return target == null ? 0 : target.realm();
		}

		@Override
		public MapCodec<Realm> type() {
			return CODEC;
		}
	}

	public record BagLook() implements RangeSelectItemModelProperty {
		static final MapCodec<BagLook> CODEC = MapCodec.unit(new BagLook());

		@Override
		public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
			// List.indexOf returns -1 when the look is not in ICON_ORDER, so models see -1 for an
			// unknown look.
			return BackpackLayer.ICON_ORDER.indexOf(AllayBackpacks.look(stack));
		}

		@Override
		public MapCodec<BagLook> type() {
			return CODEC;
		}
	}

	public record Crumble() implements RangeSelectItemModelProperty {
		static final MapCodec<Crumble> CODEC = MapCodec.unit(new Crumble());

		@Override
		public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
			// Without a level argument, the client's current level supplies the game time; with
			// neither, crumble reads 0.
			ClientLevel world = level != null ? level : Minecraft.getInstance().level;
			return world == null ? 0 : ExplorerCompassItem.crumbled(stack, world.getGameTime());
		}

		@Override
		public MapCodec<Crumble> type() {
			return CODEC;
		}
	}

	public record Cast() implements ConditionalItemModelProperty {
		static final MapCodec<Cast> CODEC = MapCodec.unit(new Cast());

		@Override
		public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed, ItemDisplayContext displayContext) {
			// Stacks are compared by identity, so an allay counts as casting only with this exact
			// stack in its main hand and a bobber present.
			if (owner instanceof AbstractModAllay allay)
				return allay.getMainHandItem() == stack && allay.getBobber().isPresent();
			if (owner == null) return false;
			boolean mainHand = owner.getMainHandItem() == stack;
			// An off-hand rod counts only when the main hand holds no fishing rod, so with a rod
			// in each hand only the main-hand one shows as cast; beyond that, only a player with
			// an active hook qualifies.
			boolean offHand  = owner.getOffhandItem() == stack && !(owner.getMainHandItem().getItem() instanceof FishingRodItem);
			return (mainHand || offHand) && owner instanceof Player player && player.fishing != null;
		}

		@Override
		public MapCodec<Cast> type() {
			return CODEC;
		}
	}
}
