// Stand-in (plain host) for one typed character given to a screen.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
