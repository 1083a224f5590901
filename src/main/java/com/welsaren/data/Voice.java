package com.welsaren.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/** The voice an NPC speaks with: sound, pitch, volume, and whether it is enabled. */
public record Voice(Identifier sound, float pitch, float volume, boolean enabled) {

    /**
     * Fallback for omitted fields and for the bare-string form.
     */
    public static final Voice DEFAULT = new Voice(Identifier.withDefaultNamespace("block.note_block.bit"), 1.0F, 0.18F, true);

    /**
     * Tried first when decoding and always used when encoding, so a saved voice is written as an
     * object, never as a bare string.
     */
    private static final Codec<Voice> FULL_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("sound", DEFAULT.sound).forGetter(Voice::sound),
            Codec.floatRange(0.5F, 2.0F).optionalFieldOf("pitch", DEFAULT.pitch).forGetter(Voice::pitch),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("volume", DEFAULT.volume).forGetter(Voice::volume),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Voice::enabled)
    ).apply(i, Voice::new));

    /** A bare string means "pick this sound with default pitch/volume". */
    public static final Codec<Voice> CODEC = Codec.withAlternative(FULL_CODEC,
            Identifier.CODEC.xmap(id -> new Voice(id, DEFAULT.pitch, DEFAULT.volume, true), Voice::sound));
}
