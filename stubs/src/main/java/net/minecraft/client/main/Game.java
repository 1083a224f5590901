// Stand-in (plain host) for single player: the server and the client in one process with one
// logged-in player, ticked by the caller, and the typed lines of what that player does.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

public class Game {
    public final Path gameDir;
    public final LoaderHost loader;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    private int waiting;
    private boolean stopped;

    /** The loader whose mods are loaded: once per process, as the game loads mods once per launch. */
    private static LoaderHost loaded;

    /**
     * Starts a world in {@code gameDir}. The first world of the process loads the mods and the
     * client; a later one (after {@link #stop()}) reopens a world in the same running game.
     */
    public Game(Path gameDir, LoaderHost loader, boolean operator) throws IOException {
        this.gameDir = gameDir;
        boolean first = loaded == null;
        this.loader = first ? loader : loaded;
        Bootstrap.bootStrap();
        FabricLoader.getInstance().setGameDir(gameDir);
        FMLPaths.setGameDir(gameDir);
        minecraft = first ? new Minecraft(gameDir.toFile()) : Minecraft.getInstance();
        if (first) {
            loaded = loader;
            loader.loadMods();
        }
        server = new MinecraftServer(gameDir.resolve("saves/world"));
        this.loader.registerCommands(server.getCommands().getDispatcher());
        this.loader.serverStarting(server);
        server.loadEntities();
        System.out.println("Server started");
        if (first) {
            loader.loadClient(minecraft);
            System.out.println("Client started");
        }
        player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        // A returning player comes back as saved; a new one at the spawn, in survival.
        if (!server.getPlayerList().load(player)) {
            player.snapTo(0.5, Level.GROUND_Y, 0.5, 0, 0);
            player.setGameMode(GameType.SURVIVAL);
        }
        player.setPermissions(operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS);
        server.getPlayerList().getPlayers().add(player);
        server.overworld().addFreshEntity(player);
        LocalPlayer local = new LocalPlayer(server.overworld(), player);
        minecraft.level = new ClientLevel(server.overworld(), local);
        local.setLevel(minecraft.level);
        minecraft.player = local;
        System.out.println("Dev joined the game");
        this.loader.playerJoined(player);
    }

    public boolean isStopped() { return stopped; }
    public boolean isWaiting() { return waiting > 0; }

    /** One game tick: the server, then the client, each with its loader's listeners; then a frame. */
    public void tick() {
        server.tickServer();
        loader.serverTickEnded(server);
        minecraft.tick();
        loader.clientTickEnded(minecraft);
        minecraft.renderFrame();
        if (waiting > 0) waiting--;
    }

    /** Runs the line, then ticks through any wait it asked for. */
    public void runNow(String line) {
        run(line);
        while (waiting > 0) tick();
    }

    /** One typed line, as the logged-in player. */
    public void run(String line) {
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "wait" -> waiting = Integer.parseInt(rest);
                case "use" -> use(rest);
                case "attack" -> attack(rest);
                case "key" -> {
                    KeyMapping mapping = KeyMapping.byName(rest);
                    if (mapping == null) System.out.println("Unknown key mapping: " + rest);
                    // With a screen open the key goes to that screen, as the game's keyboard does.
                    else if (minecraft.gui.screen() != null) minecraft.gui.press(mapping.keyCode(), 0);
                    else mapping.click();
                }
                case "press" -> minecraft.gui.press(Integer.parseInt(rest), 0);
                case "type" -> minecraft.gui.type(line.substring(line.indexOf("type") + 5));
                case "click", "scroll", "drag" -> {
                    // A trailing "shift" holds Shift meanwhile.
                    boolean shift = rest.endsWith(" shift");
                    String[] a = (shift ? rest.substring(0, rest.length() - 6) : rest).strip().split(" ");
                    double[] n = java.util.Arrays.stream(a).mapToDouble(Double::parseDouble).toArray();
                    Minecraft.setShiftDown(shift);
                    try {
                        switch (words[0]) {
                            case "click" -> minecraft.gui.click(n[0], n[1], n.length > 2 ? (int) n[2] : 0);
                            case "scroll" -> minecraft.gui.scroll(n[0], n[1], n[2]);
                            default -> minecraft.gui.drag(n[0], n[1], n[2], n[3], n.length > 4 ? (int) n[4] : 0);
                        }
                    } finally {
                        Minecraft.setShiftDown(false);
                    }
                }
                case "drop" -> minecraft.gui.drop(List.of(Path.of(rest)));
                case "complete" -> complete(line.substring(line.indexOf("complete") + 9));
                case "shot" -> shot(Path.of(rest));
                default -> {
                    if (line.startsWith("/")) command(line.substring(1).strip());
                    else System.out.println("Unknown input: " + line);
                }
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            System.out.println("[failure] " + e.getMessage());
        }
    }

    private CommandSourceStack playerSource() {
        return server.createCommandSourceStack().withEntity(player).withLevel(player.level())
                .withPosition(player.position()).withRotation(player.getRotationVector()).withPermission(player.permissions());
    }

    /** Server commands first, then the client's own. */
    private void command(String command) {
        String root = command.split(" ", 2)[0];
        if (server.getCommands().getDispatcher().getRoot().getChild(root) != null || !loader.runClientCommand(command)) {
            server.getCommands().performPrefixedCommand(playerSource(), command);
        }
    }

    /** The suggestions the command tree gives for the partial command, as the chat's Tab shows them. */
    private void complete(String partial) {
        String command = partial.startsWith("/") ? partial.substring(1) : partial;
        var dispatcher = server.getCommands().getDispatcher();
        var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(command, playerSource())).join();
        System.out.println("[suggestions] " + String.join(" ", suggestions.getList().stream().map(com.mojang.brigadier.suggestion.Suggestion::getText).toList()));
    }

    /** Saves the frame just drawn as a PNG. */
    private void shot(Path file) {
        try {
            if (file.getParent() != null) java.nio.file.Files.createDirectories(file.getParent());
            javax.imageio.ImageIO.write(minecraft.renderFrame(), "png", file.toFile());
            System.out.println("[shot] " + file);
            // The name tags the frame's entity renderers submitted: the world itself is not drawn.
            minecraft.getEntityRenderDispatcher().lastSubmits().nameTags().forEach(t -> System.out.println("[nametag] " + t.getString()));
        } catch (IOException e) {
            System.out.println("Could not save " + file + ": " + e);
        }
    }

    private List<Entity> select(String selector) throws CommandSyntaxException {
        List<Entity> found = EntitySelector.parse(new StringReader(selector)).findEntities(playerSource());
        if (found.isEmpty()) throw new IllegalArgumentException("No entity was found");
        return found;
    }

    /** A right-click with the held item: on an entity, else on a block. */
    private void use(String target) throws CommandSyntaxException {
        boolean sneak = target.startsWith("sneak ");
        if (sneak) target = target.substring(6).strip();
        player.setShiftKeyDown(sneak);
        try {
            ItemStack held = player.getMainHandItem();
            String[] parts = target.split(" ");
            if (parts.length == 3 && !target.startsWith("@")) {
                Vec3 at = net.minecraft.commands.arguments.coordinates.Vec3Argument.vec3().parse(new StringReader(target)).getPosition(playerSource());
                BlockPos pos = BlockPos.containing(at);
                InteractionResult result = held.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, held, pos, Direction.UP));
                if (!result.consumesAction()) held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
                return;
            }
            Entity entity = select(target).get(0);
            InteractionResult result = entity.interact(player, InteractionHand.MAIN_HAND);
            if (!result.consumesAction() && !held.isEmpty() && entity instanceof LivingEntity living) {
                held.getItem().interactLivingEntity(held, player, living, InteractionHand.MAIN_HAND);
            }
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    /** A hit with the held item: 1 damage plus the weapon's. */
    private void attack(String target) throws CommandSyntaxException {
        Entity entity = select(target).get(0);
        entity.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 1.0f + player.getMainHandItem().getAttackDamageBonus());
    }

    /** The stopping event, then the world saved. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        minecraft.gui.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        loader.serverStopping(server);
        try {
            server.saveEntities();
        } catch (IOException e) {
            System.out.println("Could not save the world: " + e);
        }
        System.out.println("Stopped the server");
    }
}
