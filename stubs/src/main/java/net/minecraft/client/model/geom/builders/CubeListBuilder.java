// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** The boxes of one model part, each with the texture offset current when it was added. */
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU, texV;
    private boolean mirror;

    private record Box(int texU, int texV, float x, float y, float z, float w, float h, float d, boolean mirror) {
    }

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        mirror = true;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        boxes.add(new Box(texU, texV, x, y, z, w, h, d, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (Box box : boxes) {
            // Growth is always zero and all six faces are shown, because this stub lacks vanilla's
            // addBox overloads that take a CubeDeformation or a set of visible faces.
            cubes.add(new ModelPart.Cube(box.texU, box.texV, box.x, box.y, box.z, box.w, box.h, box.d, 0, 0, 0,
                    box.mirror, texWidth, texHeight, EnumSet.allOf(Direction.class)));
        }
        return cubes;
    }
}
