/*
 * Checks the rules under content handling: which ids are valid, how names are cleaned for new
 * quests and skins, size and format checks on uploads, lowest-free particle slots, preset merging,
 * Molang evaluation and animation clip sampling. Uploads go in through CustomContent.receivePart
 * as single-part files, and the verdicts are read from a library screen that records them. Every
 * test works in one shared game and world folder.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.content.ContentFolder;
import com.welsaren.content.NpcContent;
import com.welsaren.content.NpcPresets;
import com.welsaren.content.SkinLibrary;
import com.welsaren.custom.AnimationClip;
import com.welsaren.custom.CustomContent;
import com.welsaren.custom.Molang;
import com.welsaren.editor.ContentEditing;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.CustomPayloads;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under the content jobs: ids and names, size and format checks, presets, Molang and clips. */
class ContentRulesTest {
    private static Game game;
    /**
     * The world's welsaren folder, which holds the quests, skins and custom files being checked.
     */
    private static Path content;

    @BeforeAll
    static void start() throws Exception {
        game = GameTestSupport.game();
        content = GameTestSupport.world().resolve("welsaren");
    }

    /** Each file handed to the server as a whole upload; the verdicts the library screen is shown. */
    private static List<String> upload(Map<String, byte[]> files) {
        // The screen is opened first so the verdict messages sent back have somewhere to be
        // recorded.
        ContentTest.Library screen = new ContentTest.Library();
        game.minecraft.gui.setScreen(screen);
        // Each file goes in as part 0 of 1, so receivePart gets the whole upload in a single call.
        files.forEach((name, data) -> CustomContent.receivePart(game.player, new CustomPayloads.UploadPart(name, 0, 1, data)));
        // Waiting three ticks lets the verdicts reach the screen before they are read.
        game.runNow("wait 3");
        return screen.results;
    }

    @Test
    void idsAndNewContentNamesAreCleaned() throws Exception {
        for (String id : List.of("guard", "old_miller-2")) assertTrue(ContentFolder.isValidId(id), id);
        for (String id : List.of("Guard", "a b", "../x", "", "é")) assertFalse(ContentFolder.isValidId(id), id);
        // A save id that climbs out of the folder throws an IOException instead of writing.
        assertThrows(IOException.class, () -> NpcContent.QUESTS.save("../escape", NpcContent.QUESTS.all().values().iterator().next()));

        ContentTest.Library screen = new ContentTest.Library();
        game.minecraft.gui.setScreen(screen);
        String quest = "{\"title\": \"T\", \"stages\": [{\"objectives\": [{\"type\": \"custom\", \"id\": \"x\"}]}]}";
        // "  Ash--Wardens! " is cleaned to ash_wardens; "Ash Wardens" then gets ash_wardens_2
        // rather than overwriting it, and "!!!" keeps no characters and falls back to "new".
        for (String title : List.of("  Ash--Wardens! ", "Ash Wardens", "!!!")) {
            ContentEditing.save(game.player, new ContentPayloads.Save("quest", title, quest, true));
        }
        // With the create flag false, the title names an existing quest to update, and a missing
        // one is not saved.
        ContentEditing.save(game.player, new ContentPayloads.Save("quest", "ghost", quest, false));
        // Cut-off JSON is refused with a read error rather than saved.
        ContentEditing.save(game.player, new ContentPayloads.Save("quest", "ash_wardens", "{\"title\": ", false));
        game.runNow("wait 2");
        assertEquals(List.of("Created quest 'ash_wardens'.", "Created quest 'ash_wardens_2'.", "Created quest 'new'.",
                "Not saved: no quest 'ghost'."), screen.results.subList(0, 4));
        assertTrue(screen.results.get(4).startsWith("Couldn't read the editor's data"), screen.results.get(4));
        assertTrue(Files.exists(content.resolve("quests/ash_wardens_2.json")));
    }

    @Test
    void skinsAreCheckedAndNamedWithoutOverwriting() throws Exception {
        byte[] skin = ContentTest.png(64, 64);
        byte[] old = ContentTest.png(64, 32);
        // The name is lower-cased, spaces become underscores, the trailing "!" and the extension
        // are dropped.
        assertEquals("my_cool_skin", SkinLibrary.save("My Cool Skin!.PNG", skin));
        // The same bytes under a name that cleans to the same id return the existing name.
        assertEquals("my_cool_skin", SkinLibrary.save("my cool skin.png", skin));
        assertEquals("my_cool_skin_2", SkinLibrary.save("My Cool Skin.png", old));
        assertArrayEquals(skin, Files.readAllBytes(content.resolve("skins/my_cool_skin.png")));
        // A name with no usable characters falls back to "skin", and a 40-character name is cut to
        // 32.
        assertEquals("skin", SkinLibrary.save("!!!.png", skin));
        assertEquals("a".repeat(32), SkinLibrary.save("a".repeat(40) + ".png", skin));
        assertEquals("Skins must be 64×64 (or old-style 64×32) pixels; this one is 32×32.",
                assertThrows(IOException.class, () -> SkinLibrary.save("tiny.png", ContentTest.png(32, 32))).getMessage());
        // 30 001 bytes already gets the size message, so the size check comes before the image is
        // read.
        assertEquals("Skin files must be PNGs under 30 KB.",
                assertThrows(IOException.class, () -> SkinLibrary.save("big.png", new byte[30_001])).getMessage());
        assertEquals("That file isn't a PNG image.",
                assertThrows(IOException.class, () -> SkinLibrary.save("text.png", "hello".getBytes())).getMessage());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        assertEquals("That file isn't a PNG image.",
                assertThrows(IOException.class, () -> SkinLibrary.save("photo.png", photo.toByteArray())).getMessage());
        assertFalse(Files.exists(content.resolve("skins/photo.png")));
    }

    @Test
    void customFilesAreCheckedByKindAndSize() throws Exception {
        // Ogg streams begin with the "OggS" capture pattern, which is what makes these few bytes
        // count as a sound.
        byte[] ogg = "OggS-sound".getBytes(StandardCharsets.US_ASCII);
        // Map.of has no fixed order, so the verdicts are checked with containsAll rather than as a
        // list. The .OGG name is cleaned to my_fire_ball.ogg under custom/sounds, and the .wav
        // file gets the general message without a file-name prefix.
        List<String> results = upload(Map.of("My Fire-Ball!.OGG", ogg,
                "flat.geo.json", "{\"format_version\": \"1.12.0\"}".getBytes(),
                "broken.geo.json", "{".getBytes(),
                "still.animation.json", "{\"animations\": {}}".getBytes(),
                "fake.png", "not a picture".getBytes(),
                "huge.png", new byte[1024 * 1024 + 1],
                "tune.wav", new byte[4]));
        assertTrue(Files.exists(content.resolve("custom/sounds/my_fire_ball.ogg")));
        assertTrue(results.containsAll(List.of(
                "flat.geo.json: That isn't a Bedrock entity model. In Blockbench use File → Export → Export Bedrock Geometry.",
                "still.animation.json: No animations found. In Blockbench use Animation → Export Animations (Bedrock).",
                "fake.png: That isn't a PNG picture.",
                "huge.png: Pictures can be up to 1 MB.",
                "NPC Maker takes .ogg sounds, .png pictures, .geo.json models and .animation.json animations.")), results.toString());
        // Only the start is matched, because the parser's own message follows it.
        assertTrue(results.stream().anyMatch(r -> r.startsWith("broken.geo.json: The model file isn't valid JSON")), results.toString());
    }

    @Test
    void identicalFilesStayServedWhenOneIsDeletedOrReplaced() {
        // The three names share one SHA-1, so the stored content has to stay available while any
        // name still points at it.
        byte[] ogg = "OggS-twin".getBytes(StandardCharsets.US_ASCII);
        String sha = CustomContent.sha1(ogg);
        upload(Map.of("twin_a.ogg", ogg, "twin_b.ogg", ogg, "twin_c.ogg", ogg));
        CustomContent.delete(game.player, "sounds/twin_c.ogg");
        // After one copy is deleted and another is overwritten with other bytes, twin_a still
        // refers to the original content.
        upload(Map.of("twin_b.ogg", "OggS-other".getBytes(StandardCharsets.US_ASCII)));
        GameTestSupport.output();
        // Asking for the original hash must still produce a custom_file packet.
        CustomContent.sendFiles(game.player, List.of(sha));
        game.runNow("wait 1");
        assertTrue(GameTestSupport.output().contains("server -> Dev: welsaren:custom_file"));
    }

    @Test
    void particlesTakeTheLowestFreeOfThirtyTwoSlots() throws Exception {
        byte[] picture = ContentTest.png(8, 8);
        // Filling p00 to p31 uses all 32 slots, so the next picture is refused with the slot
        // message as its only verdict.
        for (int i = 0; i < 32; i++) upload(Map.of(String.format("p%02d.png", i), picture));
        assertEquals(List.of("p32.png: All 32 custom particle slots are used. Delete one first."), upload(Map.of("p32.png", picture)));
        CustomContent.delete(game.player, "particles/p05.png");
        upload(Map.of("p32.png", picture));
        JsonObject slots = JsonParser.parseString(Files.readString(content.resolve("custom/particles/slots.json"))).getAsJsonObject();
        assertEquals(32, slots.size());
        assertEquals(5, slots.get("p32").getAsInt());
        assertFalse(slots.has("p05"));
        // The particle type id carries the slot number, here custom_31 for p31.
        assertEquals("welsaren:custom_31", CustomContent.particleType("p31").toString());
    }

    @Test
    void presetsMergeUnderTheFileFieldByField() {
        JsonObject file = JsonParser.parseString("{\"name\": \"G\", \"ai_template\": \"guard\", \"stats\": {\"health\": 50},"
                + " \"equipment\": {\"head\": {\"id\": \"minecraft:golden_helmet\"}}}").getAsJsonObject();
        // The file wins field by field: its health of 50 stays, the preset fills the missing armor
        // of 6, head comes from the file while main_hand comes from the preset, and the behavior
        // combat stance comes from the preset.
        JsonObject merged = NpcPresets.applyTemplate(file).getAsJsonObject();
        assertEquals(50, merged.getAsJsonObject("stats").get("health").getAsInt());
        assertEquals(6, merged.getAsJsonObject("stats").get("armor").getAsInt());
        assertEquals("minecraft:golden_helmet", merged.getAsJsonObject("equipment").getAsJsonObject("head").get("id").getAsString());
        assertEquals("minecraft:iron_sword", merged.getAsJsonObject("equipment").getAsJsonObject("main_hand").get("id").getAsString());
        assertEquals("guard", merged.getAsJsonObject("behavior").get("combat").getAsString());
        assertEquals("G", merged.get("name").getAsString());
        JsonObject unknown = JsonParser.parseString("{\"name\": \"U\", \"ai_template\": \"pirate\"}").getAsJsonObject();
        // An unknown preset returns the very same object, unmerged.
        assertSame(unknown, NpcPresets.applyTemplate(unknown));
    }

    @Test
    void molangExpressionsEvaluate() {
        // The context gives q.anim_time 1.5, q.life_time 10 and q.ground_speed 0.25, as the cases
        // that read them show.
        Molang.Context ctx = new Molang.Context(1.5, 10, 0.25);
        // Names are case-insensitive with q and m as short forms; sin takes degrees; division or
        // mod by zero, the square root of a negative, a ternary with no else, unknown names and
        // malformed numbers all give 0; comparisons give 1 or 0; and "return" ends a statement
        // list.
        Map<String, Double> cases = Map.ofEntries(
                Map.entry("1 + 2 * 3", 7.0), Map.entry("(1 + 2) * 3", 9.0), Map.entry("-2 * 3 - -1", -5.0),
                Map.entry("10 / 0", 0.0), Map.entry("math.mod(7, 0)", 0.0), Map.entry("Q.Anim_Time * 2", 3.0),
                Map.entry("query.life_time + q.ground_speed", 10.25), Map.entry("q.modified_distance_moved", 2.5),
                Map.entry("math.sin(90) + m.cos(0)", 2.0), Map.entry("math.clamp(5, 0, 3)", 3.0),
                Map.entry("math.lerp(2, 10, 0.25)", 4.0), Map.entry("math.sqrt(-4)", 0.0),
                Map.entry("q.anim_time > 1 ? 10 : 20", 10.0), Map.entry("q.anim_time <= 1 ? 10", 0.0),
                Map.entry("!0 + (2 == 2) + (2 != 2)", 2.0), Map.entry("v.x = 1; return 4 * 0.5f;", 2.0),
                Map.entry("unknown.thing + 2", 2.0), Map.entry("1.2.3", 0.0), Map.entry("math.pi", Math.PI));
        cases.forEach((source, value) -> assertEquals(value, Molang.parse(source).eval(ctx), 1e-9, source));
    }

    @Test
    void clipsReadLoopModesAndSampleTheirKeys() {
        // Clip a loops with length 3 taken from its last key; b holds on its last frame with the
        // set length of 0.5; c plays once with length 2; the entry "skipped" is not an object and
        // is left out.
        List<AnimationClip> clips = AnimationClip.readFile(JsonParser.parseString("""
                {"animations": {
                  "a": {"loop": true, "bones": {"Right_Arm": {"rotation": {"0": [0, 0, 0], "1": [10, "q.anim_time * 20", 0],
                        "2": {"pre": [20, 0, 0], "post": [40, 0, 0]}, "3": [40, 0, 0]}}}},
                  "b": {"loop": "hold_on_last_frame", "animation_length": 0.5, "bones": {"body": {"scale": 2}}},
                  "c": {"loop": false, "bones": {"head": {"position": {"0": {"post": [0, 0, 0], "lerp_mode": "catmullrom"},
                        "1": {"post": [0, 4, 0], "lerp_mode": "catmullrom"}, "2": [0, 0, 0]}}}},
                  "skipped": 3}}""").getAsJsonObject());
        assertEquals(List.of("a", "b", "c"), clips.stream().map(AnimationClip::name).toList());
        AnimationClip a = clips.get(0), b = clips.get(1), c = clips.get(2);
        assertEquals(List.of(AnimationClip.Loop.LOOP, AnimationClip.Loop.HOLD, AnimationClip.Loop.ONCE), List.of(a.loop(), b.loop(), c.loop()));
        assertEquals(List.of(3.0, 0.5, 2.0), List.of(a.length(), b.length(), c.length()));
        // Looping wraps 4.5 to 1.5, hold clamps 2 to 0.5, and once clamps 5 to 2.
        assertEquals(List.of(1.5, 0.5, 2.0), List.of(a.timeAt(4.5), b.timeAt(2), c.timeAt(5)));

        Molang.Context ctx = new Molang.Context(0.5, 0, 0);
        // The lookup "right.arm" finds the bone written Right_Arm.
        AnimationClip.Channel arm = a.bone("right.arm").rotation();
        // A time before the first key returns the first key's values.
        assertArrayEquals(new double[] {0, 0, 0}, arm.sample(-1, ctx));
        // At 0.5, halfway between [0, 0, 0] and [10, 0.5 × 20, 0], the sample is [5, 5, 0], with
        // the Molang entry evaluated against the context.
        assertArrayEquals(new double[] {5, 5, 0}, arm.sample(0.5, ctx), 1e-9);
        // Just before the key at 2, the sample runs toward that key's pre value of 20: 10 + 0.99 ×
        // 10 = 19.9.
        assertEquals(19.9, arm.sample(1.99, ctx)[0], 1e-9);
        // From the key at 2 on, its post value of 40 applies, and past the last key the value
        // stays at 40.
        assertEquals(40, arm.sample(2, ctx)[0]);
        assertEquals(40, arm.sample(9, ctx)[0]);
        // A single number for scale is spread over all three axes.
        assertArrayEquals(new double[] {2, 2, 2}, b.bone("body").scale().sample(0.3, ctx));
        AnimationClip.Channel head = c.bone("head").position();
        assertEquals(4, head.sample(1, ctx)[1], 1e-9);
        assertEquals(2.25, head.sample(0.5, ctx)[1], 1e-9); // eased, where linear gives 2
        // A file with no animations object yields no clips.
        assertTrue(AnimationClip.readFile(new JsonObject()).isEmpty());
    }
}
