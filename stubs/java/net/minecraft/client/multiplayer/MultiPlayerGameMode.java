// Stand-in for Minecraft's MultiPlayerGameMode: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** Prints each slot click, as the game would send it to the server. */
public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        System.out.println("[server] click slot " + slotId + " of container " + containerId + " (" + clickType + ")");
    }
}
