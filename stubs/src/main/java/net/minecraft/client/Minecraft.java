// Stand-in (plain host) for the game client: the player and level it sees, the GUI with its open
// screen and HUD, a fixed-width font, sounds that are only recorded, the pack repository read again
// on a resource reload, and a frame drawn into an image every tick.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;
    private static boolean shiftDown;

    public final File gameDirectory;
    public final Gui gui;
    public final Font font;
    public final ParticleEngine particleEngine;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final DeltaTracker deltaTracker = DeltaTracker.ONE;
    private @Nullable BufferedImage lastFrame;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.font = new Font();
        this.gui = new Gui(this);
        this.particleEngine = new ParticleEngine();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public static boolean hasShiftDown() { return shiftDown; }

    /** The stand-in's input sets whether shift is held. */
    public static void setShiftDown(boolean down) { shiftDown = down; }

    /** Runs the task on the client thread, at the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Reads the resources again (the particle descriptions): each from the first offered pack that has it, else the class path. */
    public CompletableFuture<Void> reloadResourcePacks() {
        List<Pack> offered = resourcePackRepository.reload();
        System.out.println("[client] reloading resource packs " + offered.stream().map(Pack::getId).toList());
        List<PathPackResources> packs = offered.stream().map(Pack::open).toList();
        particleEngine.reload(path -> {
            for (PathPackResources pack : packs) {
                Path file = pack.getResource(path);
                if (file != null) {
                    try {
                        return Files.newInputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            return Minecraft.class.getClassLoader().getResourceAsStream(path);
        });
        return CompletableFuture.completedFuture(null);
    }

    /** One client tick: queued tasks, the player follows the server's, particles age, the open screen ticks. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null) player.sync();
        particleEngine.tick();
        gui.tick();
    }

    /**
     * Renders the entities near the player (drawing nothing), then draws the HUD and the open
     * screen into a new image, which {@link #lastFrame()} keeps.
     */
    public BufferedImage renderFrame() {
        if (level != null && player != null) entityRenderDispatcher.renderAll(level, player, 1.0f);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.renderFrame(graphics, deltaTracker);
        lastFrame = graphics.image();
        return lastFrame;
    }

    public @Nullable BufferedImage lastFrame() {
        return lastFrame;
    }
}
