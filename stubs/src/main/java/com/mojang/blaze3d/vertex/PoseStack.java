// Stand-in (plain host) for the game's stack of transforms. Only translation and scale are kept,
// since nothing is drawn; rotations are accepted and not tracked.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public class PoseStack {
    /** x, y, z translation then x, y, z scale. */
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[] {0, 0, 0, 1, 1, 1});
    }

    public void pushPose() { poses.push(poses.peek().clone()); }

    public void popPose() { poses.pop(); }

    public void translate(double x, double y, double z) {
        double[] p = poses.peek();
        p[0] += x * p[3];
        p[1] += y * p[4];
        p[2] += z * p[5];
    }

    public void scale(float x, float y, float z) {
        double[] p = poses.peek();
        p[3] *= x;
        p[4] *= y;
        p[5] *= z;
    }

    public void rotate(Quaternionf rotation) {}
}
