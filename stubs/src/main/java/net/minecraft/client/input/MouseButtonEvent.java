// Stand-in (plain host) for a mouse button event at a GUI position (button 0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
