// Stand-in (plain host) for the game's client/server prediction marker.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, PREDICTED
}
