package com.renronix.allayfolks.client.renderer;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.renronix.allayfolks.block.AllayLanternBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** GeckoLib model for the allay lantern: geometry chosen by mounting face, animation by whether it
 * hangs, texture by theme and light state. */
public class AllayLanternModel extends GeoModel<AllayLanternBlockEntity> {
	public Identifier getModelResource(GeoRenderState state) {
		// Any other state falls back to the floor geometry.
		return geo(state instanceof AllayLanternRenderer.State lantern ? lantern.face : AttachFace.FLOOR);
	}

	static Identifier geo(AttachFace face) {
		// One geometry file per mounting face, for example block/allay_lantern_ceiling.
		return id("block/allay_lantern_" + face.getSerializedName());
	}

	@Override
	public Identifier getAnimationResource(AllayLanternBlockEntity lantern) {
		// There are only two animation files. Any lantern that is not hanging uses the floor one.
		return id("block/allay_lantern_" + (lantern.isHanging() ? "hanging" : "floor"));
	}

	/** Uses the texture captured in the render state. */
	public Identifier getTextureResource(GeoRenderState state) {
		return state instanceof AllayLanternRenderer.State lantern
				? lantern.texture : texture("empty", "dark");
	}

	/** Unlit: "candle" when kindled, otherwise "dark". Lit: "sleepy" at night, otherwise "lit". */
	static Identifier textureOf(AllayLanternBlockEntity lantern) {
		if (!lantern.isLit()) {
			return texture(lantern.getTheme(), lantern.isKindled() ? "candle" : "dark");
		}
		return texture(lantern.getTheme(), lantern.getLevel() != null
				&& AbstractModAllay.isNightTime(lantern.getLevel()) ? "sleepy" : "lit");
	}

	/** The empty theme has only a dark and a lit texture. */
	static Identifier texture(String theme, String state) {
		// For the empty theme every state other than "dark" maps to empty_lit, including "candle"
		// and "sleepy". Other themes use <theme>_<state>.png.
		return "empty".equals(theme)
				? id("textures/block/allay_lantern/empty_" + ("dark".equals(state) ? "dark" : "lit") + ".png")
				: id("textures/block/allay_lantern/" + theme + "_" + state + ".png");
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("allayfolks", path);
	}
}
