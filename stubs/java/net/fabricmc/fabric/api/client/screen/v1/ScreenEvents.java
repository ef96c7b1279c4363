// Stand-in for Fabric API's ScreenEvents: a plain replacement with only the members ElbeLia calls, not the real library.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });
    private static final Map<Screen, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

    private ScreenEvents() {}

    /** Each screen has its own tick event, as in Fabric API. */
    public static synchronized Event<AfterTick> afterTick(Screen screen) {
        // Fabric API renews this event on each init; here listeners accumulate.
        return AFTER_TICK.computeIfAbsent(screen, ignored -> new Event<>(listeners -> current -> {
            for (AfterTick listener : listeners) listener.afterTick(current);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }
}
