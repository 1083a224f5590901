// Stand-in (plain host) for the client's pack repository: the sources it asks for packs on every
// reload (the game's and the mods' own resources are the class path, beneath them all).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PackRepository {
    private final Set<RepositorySource> sources;

    public PackRepository(RepositorySource... sources) {
        this.sources = new LinkedHashSet<>(List.of(sources));
    }

    /** A source a loader adds (NeoForge's pack-finder event). */
    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** The packs the sources offer now, in the order offered. */
    public List<Pack> reload() {
        List<Pack> packs = new ArrayList<>();
        sources.forEach(source -> source.loadPacks(packs::add));
        return packs;
    }
}
