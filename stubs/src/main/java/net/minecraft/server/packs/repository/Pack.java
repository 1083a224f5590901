// Stand-in (plain host) for a resource pack offered to the game: its identity, contents, metadata
// and selection.
package net.minecraft.server.packs.repository;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.flag.FeatureFlagSet;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    public String getId() { return location.id(); }
    public Metadata metadata() { return metadata; }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }

    public PathPackResources open() {
        // Opens only the primary contents; the game's pack also layers the metadata's overlays on
        // top.
        return resources.openPrimary(location);
    }

    public interface ResourcesSupplier {
        PathPackResources openPrimary(PackLocationInfo location);
    }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures, List<String> overlays) {
    }

    /**
     * Only TOP exists here; the game also has BOTTOM.
     */
    public enum Position { TOP }
}
