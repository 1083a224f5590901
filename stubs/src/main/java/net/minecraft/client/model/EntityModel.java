// Stand-in (plain host) for the game's model of an entity: a part tree posed from a render state.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;
    private final List<ModelPart> allParts;

    protected EntityModel(ModelPart root) {
        this.root = root;
        this.allParts = root.getAllParts();
    }

    public ModelPart root() {
        return root;
    }

    /** Puts every part back in its baked pose before this frame's pose is set. */
    public void setupAnim(S state) {
        resetPose();
    }

    public void resetPose() {
        allParts.forEach(ModelPart::resetPose);
    }
}
