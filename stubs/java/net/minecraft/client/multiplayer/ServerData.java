// Stand-in for Minecraft's ServerData: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
