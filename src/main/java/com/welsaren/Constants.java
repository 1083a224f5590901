package com.welsaren;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {

    public static final String MOD_ID = "welsaren";
    public static final String MOD_NAME = "NPC Maker";

    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Constants() {}

    /**
     * Builds an identifier in this mod's namespace, so id("wand") gives welsaren:wand.
     */
    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
