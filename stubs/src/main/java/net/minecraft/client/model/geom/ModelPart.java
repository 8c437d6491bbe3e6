// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A posable piece of a model: its boxes and named children, with offset (pixels), turn (radians) and scale. */
public class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** This part and every part below it. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart child : children.values()) all.addAll(child.getAllParts());
        return all;
    }

    /** Moves to the part's pivot (16 pixels to a block), then turns Z, Y, X and scales. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    /** Emits the boxes of this part and its visible children, tinted with an ARGB colour. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), buffer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** One box, in pixels, with its faces' texture areas laid out as a box unwrap. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final List<Face> faces = new ArrayList<>();

        private record Face(Direction side, Vector3f[] corners, float u0, float v0, float u1, float v1) {
        }

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float growX,
                float growY, float growZ, boolean mirror, float texWidth, float texHeight, Set<Direction> visible) {
            minX = x - growX;
            minY = y - growY;
            minZ = z - growZ;
            maxX = x + w + growX;
            maxY = y + h + growY;
            maxZ = z + d + growZ;
            // Mirroring here only swaps the x sides. Vanilla also reverses each face's corner
            // order and flips the x of its normal, so in this stub mirrored boxes keep the
            // unmirrored winding and side normals.
            float x0 = mirror ? maxX : minX, x1 = mirror ? minX : maxX;
            float u = texU, v = texV;
            face(visible, Direction.DOWN, texWidth, texHeight, u + d, v, u + d + w, v + d,
                    c(x1, minY, minZ), c(x0, minY, minZ), c(x0, minY, maxZ), c(x1, minY, maxZ));
            face(visible, Direction.UP, texWidth, texHeight, u + d + w, v + d, u + d + w + w, v,
                    c(x1, maxY, maxZ), c(x0, maxY, maxZ), c(x0, maxY, minZ), c(x1, maxY, minZ));
            face(visible, Direction.WEST, texWidth, texHeight, u, v + d, u + d, v + d + h,
                    c(x0, minY, minZ), c(x0, minY, maxZ), c(x0, maxY, maxZ), c(x0, maxY, minZ));
            face(visible, Direction.NORTH, texWidth, texHeight, u + d, v + d, u + d + w, v + d + h,
                    c(x1, minY, minZ), c(x0, minY, minZ), c(x0, maxY, minZ), c(x1, maxY, minZ));
            face(visible, Direction.EAST, texWidth, texHeight, u + d + w, v + d, u + d + w + d, v + d + h,
                    c(x1, minY, maxZ), c(x1, minY, minZ), c(x1, maxY, minZ), c(x1, maxY, maxZ));
            face(visible, Direction.SOUTH, texWidth, texHeight, u + d + w + d, v + d, u + d + w + d + w, v + d + h,
                    c(x0, minY, maxZ), c(x1, minY, maxZ), c(x1, maxY, maxZ), c(x0, maxY, maxZ));
        }

        private static Vector3f c(float x, float y, float z) {
            return new Vector3f(x, y, z);
        }

        private void face(Set<Direction> visible, Direction side, float texWidth, float texHeight, float u0, float v0,
                float u1, float v1, Vector3f... corners) {
            if (visible.contains(side)) {
                faces.add(new Face(side, corners, u0 / texWidth, v0 / texHeight, u1 / texWidth, v1 / texHeight));
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            float[] us = new float[4], vs = new float[4];
            for (Face face : faces) {
                us[0] = face.u1; vs[0] = face.v0;
                us[1] = face.u0; vs[1] = face.v0;
                us[2] = face.u0; vs[2] = face.v1;
                us[3] = face.u1; vs[3] = face.v1;
                Direction side = face.side;
                for (int i = 0; i < 4; i++) {
                    Vector3f corner = face.corners[i];
                    buffer.addVertex(pose, corner.x() / 16.0F, corner.y() / 16.0F, corner.z() / 16.0F)
                            .setColor(color)
                            .setUv(us[i], vs[i])
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
                }
            }
        }
    }
}
