// Stand-in for Minecraft's ClientPacketListener: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;

import java.util.UUID;

public class ClientPacketListener {
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) {
        this.player = player;
    }

    /** Prints the command, as the game would send it to the server (without the slash). */
    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
    }

    /** The stand-in server only lists the local player, with a fixed latency. */
    public PlayerInfo getPlayerInfo(UUID id) {
        return player != null && player.getUUID().equals(id) ? new PlayerInfo(42) : null;
    }
}
