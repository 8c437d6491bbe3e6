// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.object.book;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** The enchanting table's book: two covers, a spine, two page blocks and two turning pages. */
public class BookModel extends Model<BookModel.State> {
    private final ModelPart leftLid;
    private final ModelPart rightLid;
    private final ModelPart leftPages;
    private final ModelPart rightPages;
    private final ModelPart flipPage1;
    private final ModelPart flipPage2;

    public BookModel(ModelPart root) {
        super(root, RenderTypes::entitySolid);
        this.leftLid = root.getChild("left_lid");
        this.rightLid = root.getChild("right_lid");
        this.leftPages = root.getChild("left_pages");
        this.rightPages = root.getChild("right_pages");
        this.flipPage1 = root.getChild("flip_page1");
        this.flipPage2 = root.getChild("flip_page2");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("left_lid", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-6, -5, -0.005F, 6, 10, 0.005F), PartPose.offset(0, 0, -1));
        root.addOrReplaceChild("right_lid", CubeListBuilder.create().texOffs(16, 0)
                .addBox(0, -5, -0.005F, 6, 10, 0.005F), PartPose.offset(0, 0, 1));
        root.addOrReplaceChild("seam", CubeListBuilder.create().texOffs(12, 0)
                .addBox(-1, -5, 0, 2, 10, 0.005F), PartPose.rotation(0, (float) (Math.PI / 2), 0));
        root.addOrReplaceChild("left_pages", CubeListBuilder.create().texOffs(0, 10)
                .addBox(0, -4, -0.99F, 5, 8, 1), PartPose.ZERO);
        root.addOrReplaceChild("right_pages", CubeListBuilder.create().texOffs(12, 10)
                .addBox(0, -4, -0.01F, 5, 8, 1), PartPose.ZERO);
        CubeListBuilder page = CubeListBuilder.create().texOffs(24, 10).addBox(0, -4, 0, 5, 8, 0.005F);
        root.addOrReplaceChild("flip_page1", page, PartPose.ZERO);
        root.addOrReplaceChild("flip_page2", page, PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Opens the covers by {@code open} (0 to 1) with a slow breathing, and turns the two loose pages. */
    @Override
    public void setupAnim(State state) {
        super.setupAnim(state);
        float spread = ((float) Math.sin(state.animationPos() * 0.02F) * 0.1F + 1.25F) * state.open();
        leftLid.yRot = (float) Math.PI + spread;
        rightLid.yRot = -spread;
        leftPages.yRot = spread;
        rightPages.yRot = -spread;
        flipPage1.yRot = spread - spread * 2.0F * state.pageFlip1();
        flipPage2.yRot = spread - spread * 2.0F * state.pageFlip2();
        float out = (float) Math.sin(spread);
        leftPages.x = out;
        rightPages.x = out;
        flipPage1.x = out;
        flipPage2.x = out;
    }

    /** The book's pose: time for the breathing, how far each loose page has turned, and how open it is. */
    public record State(float animationPos, float pageFlip1, float pageFlip2, float open) {
        public static State forAnimation(float animationPos, float pageFlip1, float pageFlip2, float open) {
            return new State(animationPos, pageFlip1, pageFlip2, open);
        }
    }
}
