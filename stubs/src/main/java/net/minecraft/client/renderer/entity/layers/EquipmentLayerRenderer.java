// Stand-in (plain host) for the game's renderer of worn equipment; nothing is drawn.
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
