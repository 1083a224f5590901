// Stand-in (plain host) for NeoForge's environment: always a development run here.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static boolean isProduction() {
        return false;
    }
}
