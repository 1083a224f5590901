// Stand-in (plain host) for a source of packs: hands each pack it offers to the consumer.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
