/*
 * Checks how NPCs look on the client by rendering frames and reading the render states the
 * dispatcher kept, what the submit step produced, and the player model's parts afterwards. content
 * writes templates, a quest, a blank skin and a Bedrock geometry with animation clips, then stops
 * the game and starts a new one on the same directory so that content loads. Helpers spawn an NPC,
 * render a frame for it, build a custom-model state via CustomModels.extract, and run the
 * renderer's submit step plus the quest marker, turning each submitted object into text. The tests
 * cover skin source, speech and marker distance, emote and clip poses, and the custom model's
 * bones and clips.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.welsaren.client.BedrockModel;
import com.welsaren.client.CustomModelState;
import com.welsaren.client.CustomModels;
import com.welsaren.client.NpcRenderer;
import com.welsaren.client.QuestMarkerRenderer;
import com.welsaren.data.Emote;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Game;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How NPCs look, read from the render states and model parts of the stand-in client's frames. */
class LooksTest {
    /**
     * Replaced in content, so afterwards this field holds a Game other than the one
     * GameTestSupport.game() still returns.
     */
    private static Game game;

    /** Templates, quests, a library skin and an uploaded model with its clips; the world is reopened to load them. */
    @BeforeAll
    static void content() throws Exception {
        game = GameTestSupport.game();
        Path root = GameTestSupport.world().resolve("welsaren");
        // Eight entries, within Map.of's limit; appearance fragments are spliced into the template
        // through the template helper.
        Map<String, String> files = Map.of(
                "npcs/look_file.json", template("\"skin_file\": \"looks\", \"arms\": \"slim\""),
                "npcs/look_profile.json", template("\"skin_username\": \"Notch\", \"arms\": \"slim\""),
                "npcs/look_plain.json", template(""), "npcs/look_giver.json", template(""),
                "npcs/look_custom.json", template("\"model\": \"welsaren_custom:crate\""),
                "quests/look_giver.json", quest("look_giver"),
                "custom/models/crate.geo.json", """
                        {"minecraft:geometry": [{"description": {"texture_width": 32, "texture_height": 32}, "bones": [
                          {"name": "body", "pivot": [0, 0, 0], "cubes": [{"origin": [-4, 0, -4], "size": [8, 8, 8], "uv": [0, 0]}]},
                          {"name": "lid", "parent": "body", "pivot": [0, 8, 0],
                           "cubes": [{"origin": [-1, 8, -1], "size": [2, 2, 2], "uv": [0, 16], "rotation": [0, 45, 0]}]}]}]}""",
                "custom/animations/crate.animation.json", """
                        {"animations": {
                          "crate.idle": {"loop": true, "animation_length": 2, "bones": {"body": {"rotation": [0, 0, "10 + math.sin(query.anim_time * 180) * 5"]}}},
                          "crate.walk": {"loop": true, "bones": {"body": {"rotation": [20, 0, 0]}}},
                          "arms_up": {"loop": true, "animation_length": 1, "bones": {"right_arm": {"rotation": [-150, 0, 0]}}}}}""");
        // Map.of has no fixed order, so each file creates its own parent folders before writing.
        for (var file : files.entrySet()) {
            Files.createDirectories(root.resolve(file.getKey()).getParent());
            Files.writeString(root.resolve(file.getKey()), file.getValue());
        }
        // A blank transparent 64 by 64 ARGB image becomes skins/looks.png; createDirectories
        // returns the folder, so the file path chains from it.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", Files.createDirectories(root.resolve("skins")).resolve("looks.png").toFile());
        // The same image serves as the crate texture; the copy relies on the loop above having
        // already created custom/models.
        Files.copy(root.resolve("skins/looks.png"), root.resolve("custom/models/crate.png"));
        game.stop();
        // Keeps the directory and loader of the stopped game, with the player as operator, so the
        // new world reads the files written above.
        game = new Game(game.gameDir, game.loader, true);
        game.runNow("wait 2");
    }

    /**
     * An empty fragment gives an empty appearance object, as the plain and giver templates use.
     */
    private static String template(String appearance) {
        return "{\"name\": \"Looker\", \"appearance\": {" + appearance + "}}";
    }

    private static String quest(String giver) {
        // The template id is both the quest giver and the NPC of its single talk objective.
        return "{\"title\": \"Q\", \"giver\": \"" + giver + "\", \"stages\": [{\"objectives\": [{\"type\": \"talk\", \"npc\": \"" + giver + "\"}]}]}";
    }

    private static NpcEntity spawn(String template, double x, double z) {
        game.runNow("/welsaren spawn " + template + " " + x + " 64 " + z);
        // The newest NPC of the template is taken to be the last in the list.
        return game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.templateId().equals(template)).getLast();
    }

    private static EntityRenderDispatcher dispatcher() {
        return game.minecraft.getEntityRenderDispatcher();
    }

    /** The NPC's state in the last frame that the stand-in client drew. */
    private static EntityRenderState frame(NpcEntity npc) {
        game.minecraft.renderFrame();
        // lastFrame maps each drawn entity to its state, so an NPC that was not drawn gives null.
        return dispatcher().lastFrame().get(npc);
    }

    /** A custom model's extraction, as EntityRenderDispatcherMixin makes the dispatcher do it (the stand-in host weaves no mixin). */
    private static EntityRenderState woven(NpcEntity npc) {
        // The partial tick is fixed at 1.
        return CustomModels.extract(npc, 1f);
    }

    /** The submit step with the mixin's renderer of a custom-model state and quest marker; what it submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> submit(EntityRenderState state) {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        CameraRenderState camera = new CameraRenderState();
        // A custom-model state carries its own renderer; any other state goes to the renderer the
        // dispatcher picks for it.
        EntityRenderer renderer = state instanceof CustomModelState custom ? custom.renderer : dispatcher().getRenderer(state);
        renderer.submit(state, new PoseStack(), collector, camera);
        // The quest marker is submitted after the entity, at the origin, into the same collector.
        QuestMarkerRenderer.submit(state, camera, 0, 0, 0, new PoseStack(), collector);
        // Components and formatted sequences become plain text, so tests can match names, speech
        // and marker symbols as strings.
        return collector.submitted().stream().map(o -> o instanceof Component c ? c.getString()
                : o instanceof FormattedCharSequence text ? text(text) : o.toString()).toList();
    }

    private static String text(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        // appendCodePoint returns the builder, never null, so the visitor always returns true and
        // reads every code point.
        sequence.accept((i, style, codePoint) -> out.appendCodePoint(codePoint) != null);
        return out.toString();
    }

    @Test
    void skinComesFromTheLibraryFileElseTheProfileElseTheTemplateIdAndArmsForceTheModel() {
        // All three stand in a row at z -20 so one rendered frame draws them all.
        NpcEntity file = spawn("look_file", 3, -20), profile = spawn("look_profile", 5, -20), plain = spawn("look_plain", 7, -20);
        game.runNow("wait 3"); // the library skin travels to the client first
        AvatarRenderState fileState = (AvatarRenderState) frame(file);
        // A library skin file gives a texture under welsaren:npc_skins named after the file.
        assertEquals("welsaren:npc_skins/looks", fileState.skin.body().texturePath().toString());
        assertEquals(PlayerModelType.SLIM, fileState.skin.model());
        // profile's state comes from the same frame; its body texture is the wide default, yet the
        // arms setting still forces the slim model.
        AvatarRenderState profileState = (AvatarRenderState) dispatcher().lastFrame().get(profile);
        assertEquals("minecraft:textures/entity/player/wide/steve.png", profileState.skin.body().texturePath().toString());
        assertEquals(PlayerModelType.SLIM, profileState.skin.model());
        // The template id "look_plain" seeds the other default skin than the profile "Notch" does.
        AvatarRenderState plainState = (AvatarRenderState) dispatcher().lastFrame().get(plain);
        assertEquals("minecraft:textures/entity/player/slim/alex.png", plainState.skin.body().texturePath().toString());
    }

    @Test
    void speechReplacesTheNameWithin16BlocksAndTheQuestMarkerShowsWithin32() {
        // near is about 12 blocks from the world origin and far about 21.9, on either side of the
        // 16-block limit.
        NpcEntity near = spawn("look_file", 8.5, 8.5), far = spawn("look_file", 15.5, 15.5);
        near.say(Component.literal("Well met"), 200);
        far.say(Component.literal("Too far"), 200);
        EntityRenderState nearState = frame(near);
        assertEquals("Well met", nearState.nameTag.getString());
        // With speech shown, the speech takes the name tag and the name moves to the score line.
        assertEquals("Looker", nearState.scoreText.getString());
        assertTrue(dispatcher().lastSubmits().submitted().contains(near.speech()));
        // far, drawn in the same frame, keeps its name as the tag.
        assertEquals("Looker", dispatcher().lastFrame().get(far).nameTag.getString());
        game.runNow("/npcbubbles off");
        assertEquals("Looker", frame(near).nameTag.getString());
        // Bubbles are switched back on so later tests see speech again.
        game.runNow("/npcbubbles on");

        // giver is about 25.5 blocks from the origin and distant about 40.3, on either side of the
        // 32-block limit.
        NpcEntity giver = spawn("look_giver", -18, 18), distant = spawn("look_giver", -28.5, 28.5);
        game.runNow("wait 21"); // the server sends quest markers once a second
        // Entries 1 and 2 of what was submitted are the name and the marker.
        assertEquals(List.of("Looker", "!"), submit(frame(giver)).subList(1, 3));
        assertNull(((NpcRenderer.NpcAvatarState) dispatcher().lastFrame().get(distant)).questMarker);
    }

    @Test
    void emotesIdlePosesAndCustomClipsMoveThePlayerModel() {
        NpcEntity npc = spawn("look_giver", -5, -40);
        game.runNow("wait 2");
        // The baseline pose is taken before any emote or preview.
        String still = pose(npc);
        for (Emote emote : Emote.poses()) {
            npc.previewIdlePose(emote.id());
            moved(npc, emote, still);
        }
        // An empty id clears the idle pose preview before emotes are played.
        npc.previewIdlePose("");
        for (Emote emote : Emote.values()) {
            npc.playEmote(emote);
            // Ten ticks let each emote move the model before its pose is compared.
            game.runNow("wait 10");
            moved(npc, emote, still);
        }
        npc.playAnimation("custom:arms_up");
        game.runNow("wait 10");
        // pose is called only to submit a frame so the model holds the clip's angles.
        pose(npc);
        // The clip's -150 degrees on right_arm are expected in radians on the model.
        assertEquals(Math.toRadians(-150), model(npc).rightArm.xRot, 1e-4);
    }

    /** Sleeping lays the whole model down; every other emote and pose moves its parts. */
    private static void moved(NpcEntity npc, Emote emote, String still) {
        // Sleeping is checked through the render state's pose because it moves the whole model.
        if (emote == Emote.SLEEP) assertEquals(Pose.SLEEPING, ((LivingEntityRenderState) frame(npc)).pose);
        else assertNotEquals(still, pose(npc), emote.id());
    }

    /** Body, arms, legs and root of the player model after the NPC's frame is submitted (the head follows the player). */
    private static String pose(NpcEntity npc) {
        // The renderer shares one model, so its parts reflect whichever state was submitted last;
        // submitting first makes them this NPC's.
        submit(frame(npc));
        PlayerModel m = model(npc);
        StringBuilder out = new StringBuilder();
        // The head is left out; the six parts' positions and rotations go into one string that can
        // be compared with another.
        for (ModelPart p : List.of(m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg, m.root())) {
            out.append(List.of(p.x, p.y, p.z, p.xRot, p.yRot, p.zRot));
        }
        return out.toString();
    }

    private static PlayerModel model(NpcEntity npc) {
        return ((NpcRenderer) dispatcher().getRenderer(npc)).getModel();
    }

    @Test
    void customModelIsBuiltFromItsGeometryAndPlaysIdleAndWalkClips() {
        NpcEntity npc = spawn("look_custom", -10, 40);
        game.runNow("wait 2");
        CustomModelState state = assertInstanceOf(CustomModelState.class, woven(npc));
        // The texture from custom/models/crate.png is expected under
        // welsaren_custom:textures/entity.
        assertTrue(submit(state).contains("welsaren_custom:textures/entity/crate.png"));
        BedrockModel model = state.renderer.getModel();
        ModelPart body = model.root().getChild("body"), lid = body.getChild("lid");
        // The expected values convert the Bedrock layout: body pivot 0 gives y 24, its 8-high cube
        // keeps height 8, and the lid pivot 8 above the body gives -8.
        assertEquals(List.of(24f, 8f, -8f), List.of(body.y, body.cubes().getFirst().height(), lid.y));
        // The cube's 45-degree rotation sits on a generated child, lid_r0, not on the lid itself.
        assertEquals(Math.toRadians(45), lid.getChild("lid_r0").yRot, 1e-4);
        // Idle: the Molang expression swings the body between 5 and 15 degrees.
        assertTrue(body.zRot > Math.toRadians(4.9) && body.zRot < Math.toRadians(15.1), "idle " + body.zRot);
        // A walking speed switches from the idle clip to the walk clip, which sets x to 20 degrees
        // and leaves z at 0.
        npc.walkAnimation.setSpeed(0.6f);
        submit(woven(npc));
        assertEquals(List.of((float) Math.toRadians(20), 0f), List.of(body.xRot, body.zRot));
        // Speed is reset so this NPC does not keep walking.
        npc.walkAnimation.setSpeed(0);
    }
}
