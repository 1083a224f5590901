// Stand-in (plain host) for Fabric's loader: the running game's folders and mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public boolean isModLoaded(String id) { return "welsaren".equals(id) || "minecraft".equals(id) || "fabricloader".equals(id); }
    public boolean isDevelopmentEnvironment() { return true; }
}
