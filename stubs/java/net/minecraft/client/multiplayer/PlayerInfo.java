// Stand-in for Minecraft's PlayerInfo: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    private final int latency;

    public PlayerInfo(int latency) {
        this.latency = latency;
    }

    public int getLatency() {
        return latency;
    }
}
