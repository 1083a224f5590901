// Stand-in (plain host) for the game's collector of what a frame draws. Nothing is drawn: what is
// submitted is kept (a model's texture, a name tag's text, a text), so a frame can be read back.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.EntityModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

public class SubmitNodeCollector {
    private final List<Object> submitted = new ArrayList<>();

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        submitted.add(text);
    }

    public void submitNameTag(PoseStack poseStack, Vec3 attachment, Component text) {
        submitted.add(text);
    }

    public void submitModel(EntityModel<?> model, PoseStack poseStack, Identifier texture) {
        submitted.add(texture);
    }

    public List<Object> submitted() {
        return submitted;
    }

    /** The name tags in the order they were submitted (a name tag, then its score line). */
    public List<Component> nameTags() {
        return submitted.stream().filter(Component.class::isInstance).map(Component.class::cast).toList();
    }
}
