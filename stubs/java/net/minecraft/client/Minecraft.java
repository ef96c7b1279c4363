// Stand-in for Minecraft's Minecraft client: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** One client; tasks handed to execute run on the host's thread at the next tick. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private User user = new User("Player", java.util.UUID.nameUUIDFromBytes(new byte[0]));
    private int width = 640;
    private int height = 480;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public User getUser() {
        return user;
    }

    public void setScreen(Screen next) {
        // The game also calls removed() on the old screen and, for null with no level, opens the
        // title screen.
        screen = next;
        if (next != null) {
            next.init(width, height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, width, height);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in only: runs the queued tasks, as the game's loop does each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Stand-in only: the host joins a world with this account and server. */
    public void join(User user, ServerData server, LocalPlayer player, ClientLevel level) {
        this.user = user;
        this.currentServer = server;
        this.player = player;
        this.level = level;
        this.connection = new ClientPacketListener(player);
        this.gameMode = new MultiPlayerGameMode();
    }
}
