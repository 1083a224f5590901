// Stand-in (plain host) for the sound manager: plays nothing, only records what was played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played so far, in order. */
    public List<SimpleSoundInstance> played() {
        return played;
    }

    /** The sounds loaded from resource packs: none here. */
    public Collection<Identifier> getAvailableSounds() {
        return List.of();
    }
}
