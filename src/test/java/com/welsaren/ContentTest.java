/*
 * Runs one shared game through the mod's content handling: JSON definitions in the world's content
 * folder, content requested and saved over payloads, skins uploaded from the NPC editor, and
 * sounds, particle textures, models and animations dropped on the library screen. Each check acts
 * through console lines via run, which executes a line and returns the text collected since the
 * last read. It then looks at files on disk, the client cache and generated pack, client-side
 * lists and the verdicts a Library screen records. The game, the content folder and every file
 * written stay shared across the whole class.
 */
package com.welsaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.client.ClientContent;
import com.welsaren.client.ClientCustom;
import com.welsaren.client.ClientSkins;
import com.welsaren.client.CustomModels;
import com.welsaren.client.CustomParticle;
import com.welsaren.client.LibraryScreen;
import com.welsaren.client.NpcEditorScreen;
import com.welsaren.content.NpcContent;
import com.welsaren.custom.CustomContent;
import com.welsaren.custom.NpcParticles;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.NpcNetworking;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Game;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.fml.loading.NeoForgeHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content folder, content editing, the skin library and the custom library, each as the game
 * joins it. On NeoForge, whose pack-finder event is the join that lets the generated pack be read.
 */
class ContentTest {
    /**
     * Started once for the class and used by every test, so content written by one test stays on
     * disk for the others.
     */
    private static Game game;
    /**
     * The mod's content folder inside the world save, where NPC, quest and faction JSON, skins and
     * custom files are written and read back.
     */
    private static Path content;

    @BeforeAll
    static void start() throws Exception {
        game = GameTestSupport.game(new NeoForgeHost(), true);
        content = GameTestSupport.world().resolve("welsaren");
        // Reads and drops the startup output, so the first run call returns only what it caused.
        GameTestSupport.output();
    }

    /**
     * Executes one console line with runNow and returns GameTestSupport's output afterwards;
     * checks search it for chat lines and for payload traces such as "Dev -> server:
     * welsaren:...".
     */
    private static String run(String line) {
        game.runNow(line);
        return GameTestSupport.output();
    }

    /**
     * Builds a PNG in memory with only pixel (0,0) set, to w*31+h, so different sizes give
     * different bytes: 64x64 sets 1984+64 = 2048 and 64x32 sets 2016; every other pixel stays zero
     * in the ARGB image.
     */
    static byte[] png(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w * 31 + h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Writes the bytes under a "drop" folder in the game directory, creating it first, and returns
     * the path so it can be handed to onFilesDrop as a dragged-in file; Files.write with no
     * options replaces an existing file of the same name.
     */
    private static Path file(String name, byte[] data) throws Exception {
        Path file = game.gameDir.resolve("drop").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /** A library screen that keeps the server's verdicts it is shown. */
    static final class Library extends LibraryScreen {
        /**
         * Every message passed to showResult, in arrival order and whatever the ok flag, so checks
         * can index the first, second or last verdict.
         */
        final List<String> results = new ArrayList<>();

        Library() {
            super(null);
        }

        @Override
        public void showResult(boolean ok, String message) {
            results.add(message);
            // The real handling still runs, so the screen behaves as it would without the
            // recording.
            super.showResult(ok, message);
        }
    }

    /**
     * Makes a fresh Library the current screen and returns it; verdicts only land here while it
     * stays open, so opening another screen means calling this again.
     */
    private static Library library() {
        Library screen = new Library();
        game.minecraft.gui.setScreen(screen);
        return screen;
    }

    @Test
    void contentFolderLoadsAtStartAndOnReloadSkippingBadFiles() throws Exception {
        assertTrue(GameTestSupport.startOutput().contains("Loaded 1 quest definition(s)"));
        // The bundled guard file must be pretty-printed: a newline and two spaces before the first
        // key.
        assertTrue(Files.readString(content.resolve("npcs/example_guard.json")).startsWith("{\n  \"name\": "));
        // Three reload cases: truncated JSON, a file name with capitals, and a valid guard-based
        // NPC that sets only health.
        Files.writeString(content.resolve("npcs/broken.json"), "{ \"name\": ");
        Files.writeString(content.resolve("npcs/Shouty.json"), "{\"name\": \"Shouty\"}");
        Files.writeString(content.resolve("npcs/gate_guard.json"),
                "{\"name\": \"Gate Guard\", \"ai_template\": \"guard\", \"stats\": {\"health\": 50}}");
        String out = run("/welsaren reload");
        assertTrue(out.contains("Could not read npc 'broken.json'"), out);
        assertTrue(out.contains("Skipping npc 'Shouty.json'"), out);
        assertTrue(out.contains("[chat] Reloaded"), out);
        // Health 50 comes from the file; armor is absent there and still reads 6.
        var guard = NpcContent.NPCS.get("gate_guard").orElseThrow();
        assertEquals(50.0, guard.stats().health());
        assertEquals(6.0, guard.stats().armor()); // from the guard preset
        // A skipped file registers nothing, not even under the lowercase id.
        assertFalse(NpcContent.NPCS.exists("shouty"));
    }

    @Test
    void contentIsRequestedAndSavedByPayload() throws Exception {
        Library screen = library();
        // A one-element array lets the callback store the reply, since a lambda can only capture
        // effectively final locals.
        String[] raw = new String[1];
        ClientContent.request(ContentPayloads.FACTION, "undead", json -> raw[0] = json);
        // The JSON arrives asynchronously, so it is read only after waiting.
        run("wait 2");
        JsonObject undead = JsonParser.parseString(raw[0]).getAsJsonObject();
        undead.addProperty("color", "#123456");
        // A quest whose title is a number is refused with a "Not saved: " verdict and the file on
        // disk keeps its old text; the faction save carries the edited colour. With the last
        // argument false the verdict reads "Saved", with true below it reads "Created".
        NpcNetworking.sendToServer(new ContentPayloads.Save("quest", "restless_dead", "{\"title\": 5}", false));
        NpcNetworking.sendToServer(new ContentPayloads.Save("faction", "undead", undead.toString(), false));
        String out = run("wait 3");
        assertTrue(out.contains("server -> Dev: welsaren:faction_standings"), out);
        assertTrue(screen.results.get(0).startsWith("Not saved: "), screen.results.toString());
        assertTrue(Files.readString(content.resolve("quests/restless_dead.json")).contains("Restless"));
        assertEquals("Saved faction 'undead'.", screen.results.get(1));
        assertTrue(Files.readString(content.resolve("factions/undead.json")).contains("\n  \"color\": \"#123456\""));
        // The client's faction list is refreshed too, with the colour in extra.
        assertTrue(ClientContent.factions().stream().anyMatch(e -> e.id().equals("undead") && e.extra().equals("#123456")));

        screen = library(); // the standings opened the factions screen
        // The id "The Ash Wardens" becomes the file id the_ash_wardens: lower case with spaces
        // turned to underscores.
        NpcNetworking.sendToServer(new ContentPayloads.Save("faction", "The Ash Wardens", "{\"name\": \"Ash Wardens\"}", true));
        run("wait 3");
        assertEquals(List.of("Created faction 'the_ash_wardens'."), screen.results);
        assertTrue(Files.exists(content.resolve("factions/the_ash_wardens.json")));
    }

    @Test
    void skinsAreUploadedStoredStreamedAndAskedForByName() throws Exception {
        run("/welsaren spawn example_guard ~ ~ ~-3");
        // Sneak-using the nearest NPC opens the NpcEditorScreen checked below.
        run("use sneak @n[type=welsaren:npc]");
        run("wait 2");
        NpcEditorScreen editor = assertInstanceOf(NpcEditorScreen.class, game.minecraft.gui.screen());
        byte[] hero = png(64, 64);
        // "Hero Skin.png" is stored as hero_skin.png with its bytes unchanged, then the library
        // list is sent back and the client registers the texture under npc_skins/hero_skin.
        editor.onFilesDrop(List.of(file("Hero Skin.png", hero)));
        String out = run("wait 3");
        assertTrue(out.contains("Dev -> server: welsaren:upload_skin"), out);
        assertTrue(out.contains("server -> Dev: welsaren:skin_library"), out);
        assertArrayEquals(hero, Files.readAllBytes(content.resolve("skins/hero_skin.png")));
        assertTrue(ClientSkins.library().contains("hero_skin"));
        assertNotNull(game.minecraft.getTextureManager().getTexture(Constants.id("npc_skins/hero_skin")));

        // A skin written straight to the folder is unknown to the client: the first get returns
        // null and sends request_skin, and after the reply get returns it.
        Files.write(content.resolve("skins/villain.png"), png(64, 32));
        assertNull(ClientSkins.get("villain", PlayerModelType.WIDE));
        assertTrue(run("wait 2").contains("Dev -> server: welsaren:request_skin"));
        assertNotNull(ClientSkins.get("villain", PlayerModelType.WIDE));
    }

    @Test
    void theLibraryUploadsChecksStoresSyncsPacksAndDeletes() throws Exception {
        Library screen = library();
        // 70,000 bytes starting with the Ogg magic "OggS" and zero after; the size is what splits
        // this upload into three parts.
        byte[] ogg = new byte[70_000];
        System.arraycopy("OggS".getBytes(StandardCharsets.US_ASCII), 0, ogg, 0, 4);
        screen.onFilesDrop(List.of(file("Chime.ogg", ogg), file("ember.png", png(16, 64)), file("boss.png", png(64, 64)),
                file("boss.geo.json", "{\"minecraft:geometry\": [{\"bones\": []}]}".getBytes()),
                file("wave.animation.json", "{\"animations\": {\"wave\": {\"animation_length\": 1}}}".getBytes()),
                file("fake.ogg", "RIFF....".getBytes()), file("notes.txt", new byte[1])));
        String out = run("wait 5");
        // Splitting on the trace gives one more piece than there are matches, so length minus one
        // counts the upload packets.
        assertEquals(8, out.split("Dev -> server: welsaren:custom_upload").length - 1, out); // the sound in 3 parts
        assertTrue(out.contains("Dev -> server: welsaren:custom_request"), out);
        assertTrue(screen.results.contains("notes.txt: NPC Maker takes .ogg, .png, .geo.json and .animation.json files."));
        assertTrue(screen.results.contains("fake.ogg: That isn't an Ogg Vorbis sound (.ogg)."), screen.results.toString());
        for (String path : List.of("sounds/chime.ogg", "particles/ember.png", "models/boss.geo.json", "models/boss.png",
                "animations/wave.animation.json")) {
            assertTrue(Files.exists(content.resolve("custom").resolve(path)), path);
        }
        Path cache = game.gameDir.resolve("welsaren_cache");
        // The client caches each received file under the SHA-1 of its bytes.
        assertArrayEquals(ogg, Files.readAllBytes(cache.resolve("files").resolve(CustomContent.sha1(ogg))));
        // The generated pack uses the welsaren_custom namespace; each custom kind lands in its own
        // asset folder there.
        Path pack = cache.resolve("pack/assets/welsaren_custom");
        assertTrue(Files.readString(pack.resolve("sounds.json")).contains("\"welsaren_custom:chime\""));
        for (String path : List.of("sounds/chime.ogg", "textures/particle/ember_3.png", "geo/boss.geo.json",
                "textures/entity/boss.png", "animations/wave.animation.json")) {
            assertTrue(Files.exists(pack.resolve(path)), path);
        }
        // Only boss has geometry, so it is the only model name.
        assertEquals(List.of("boss"), CustomModels.modelNames());

        run("click 535 65"); // the sound row's ✖, twice
        run("click 535 65");
        run("wait 5");
        assertFalse(Files.exists(content.resolve("custom/sounds/chime.ogg")));
        assertTrue(ClientCustom.names("sound").isEmpty());
        // With its only sound deleted, the pack no longer has a sounds.json.
        assertFalse(Files.exists(pack.resolve("sounds.json")));
        assertEquals("Deleted sound 'chime'.", screen.results.getLast());
    }

    @Test
    void particleSlotsNameTheTypeSentAndEveryTypeHasItsProvider() throws Exception {
        // The server records in slots.json which numbered particle slot each texture got.
        library().onFilesDrop(List.of(file("spark.png", png(8, 16))));
        run("wait 5");
        JsonObject slots = JsonParser.parseString(Files.readString(content.resolve("custom/particles/slots.json"))).getAsJsonObject();
        int slot = slots.get("spark").getAsInt();
        // Each custom particle type must draw frame 0 of the texture in its slot, or
        // welsaren:blank when no texture holds that slot.
        for (int i = 0; i < NpcParticles.CUSTOM.size(); i++) {
            // An effectively final copy of i for the filter lambda.
            int at = i;
            String expected = slots.entrySet().stream().filter(e -> e.getValue().getAsInt() == at)
                    .map(e -> "welsaren_custom:" + e.getKey() + "_0").findFirst().orElse("welsaren:blank");
            Particle particle = game.minecraft.particleEngine.createParticle(NpcParticles.CUSTOM.get(i), game.minecraft.level, 0, 64, 0, 0, 0, 0);
            assertEquals(expected, assertInstanceOf(CustomParticle.class, particle).sprite().name().toString());
        }
        // An aura naming welsaren_custom:spark must reach the client as the slot's type
        // welsaren:custom_<slot>, recorded with x6.
        Files.writeString(content.resolve("npcs/sparky.json"), "{\"name\": \"Sparky\", \"effects\": {\"aura\": \"welsaren_custom:spark\"}}");
        run("/welsaren reload");
        run("/welsaren spawn sparky ~ ~ ~4");
        run("wait 30");
        assertTrue(game.player.received.contains("particle welsaren:custom_" + slot + " x6"), game.player.received.toString());
    }

    @Test
    void aCustomClipIsTimedByItsLength() throws Exception {
        // hop has no animation_length and its last keyframe is at 0.8 s; spin loops with a length
        // of 1.
        library().onFilesDrop(List.of(file("moves.animation.json", ("{\"animations\": {"
                + "\"hop\": {\"bones\": {\"body\": {\"position\": {\"0\": [0, 0, 0], \"0.8\": [0, 2, 0]}}}},"
                + "\"spin\": {\"loop\": true, \"animation_length\": 1}}}").getBytes())));
        run("wait 3");
        run("/welsaren spawn example_guard ~ ~ ~-8");
        // The guard just spawned at z -8 is the one below -7.
        NpcEntity npc = game.server.overworld().getEntities(NpcEntityTypes.npc(), n -> n.getZ() < -7).getFirst();
        npc.playAnimation("custom:hop");
        // 0.8 s at 20 ticks a second is 16 ticks: hop still plays after 16 and is gone one later,
        // so its length comes from its last keyframe.
        run("wait 16");
        assertEquals("custom:hop", npc.currentAnimation());
        run("wait 1");
        assertNull(npc.currentAnimation());
        npc.playAnimation("custom:spin");
        // The looping spin still plays after 100 waits and stops one later, so a loop is not cut
        // at its one-second length.
        run("wait 100");
        assertEquals("custom:spin", npc.currentAnimation());
        run("wait 1");
        assertNull(npc.currentAnimation());
    }
}
