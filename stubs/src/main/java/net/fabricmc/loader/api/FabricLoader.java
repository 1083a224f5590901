// Stand-in (plain host) for Fabric's loader: the running game's folders and mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");
    private final Set<String> mods = new HashSet<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    /** Called by the stand-in loader for each mod it finds. */
    public void addMod(String id) { mods.add(id); }
    public boolean isModLoaded(String id) { return mods.contains(id); }
    public boolean isDevelopmentEnvironment() { return true; }
}
