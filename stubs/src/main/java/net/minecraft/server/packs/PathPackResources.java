// Stand-in (plain host) for a pack read from a folder: files are looked up under its root.
package net.minecraft.server.packs;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

import org.jspecify.annotations.Nullable;

public class PathPackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    public PackLocationInfo location() { return location; }

    /** The file at this path inside the pack (for example "assets/ns/sounds.json"), or null. */
    public @Nullable Path getResource(String path) {
        Path file = root.resolve(path).normalize();
        return file.startsWith(root.normalize()) && Files.isRegularFile(file) ? file : null;
    }

    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override
        public PathPackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }
    }
}
