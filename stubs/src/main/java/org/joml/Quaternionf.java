// Stand-in (plain host) for JOML's quaternion, which the game's camera state and pose stack use
// (JOML is not served here); only the identity is needed.
package org.joml;

public class Quaternionf {
    public float x, y, z, w = 1.0f;
}
