// Stand-in for Fabric API's FabricClientCommandSource: a plain replacement with only the members ElbeLia calls, not the real library.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);

    Minecraft getClient();
}
