// The example host: a stand-in for Fabric Loader and the game loop, not part of the mod.
// It reads fabric.mod.json, creates the client entrypoint, calls onInitializeClient(), fires the
// command registration, runs client ticks, and takes typed lines from standard input.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.scores.Scoreboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ExampleHost {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            System.out.println("[feedback] " + message.getString());
        }

        @Override
        public void sendError(Component message) {
            System.out.println("[error] " + message.getString());
        }

        @Override
        public Minecraft getClient() {
            return CLIENT;
        }
    };
    private static int containerIds;

    private ExampleHost() {}

    /** Arguments: the player file (name, uuid, server, dimension, scoreboard lines, inventory). */
    public static void main(String[] args) throws Exception {
        join(Path.of(args.length > 0 ? args[0] : "stubs/host/player.json"));
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        // The game loop: 20 ticks a second; typed lines run on this thread, like the game's input.
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !handle(line.strip())) break;
            tick();
        }
        System.out.println("[host] bye");
        System.exit(0);
    }

    static void join(Path playerFile) throws Exception {
        JsonObject player = JsonParser.parseString(Files.readString(playerFile)).getAsJsonObject();
        List<String> scoreboard = new ArrayList<>();
        player.getAsJsonArray("scoreboard").forEach(line -> scoreboard.add(line.getAsString()));
        UUID id = UUID.fromString(player.get("uuid").getAsString());
        String[] dimension = player.get("dimension").getAsString().split(":", 2);
        CLIENT.join(new User(player.get("name").getAsString(), id), new ServerData(player.get("server").getAsString()),
                new LocalPlayer(id), new ClientLevel(Identifier.fromNamespaceAndPath(dimension[0], dimension[1]), new Scoreboard(scoreboard)));
        // Slots 0-8 are the hotbar, 9-35 the main inventory; null is an empty slot.
        JsonArray inventory = player.has("inventory") ? player.getAsJsonArray("inventory") : new JsonArray();
        for (int slot = 0; slot < inventory.size(); slot++) CLIENT.player.getInventory().setItem(slot, item(inventory.get(slot)));
    }

    /** Fabric's part: the entrypoint named in fabric.mod.json, then the command registration. */
    static void start() throws Exception {
        JsonObject metadata;
        try (var stream = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            metadata = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement entry : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            // Only plain class names work here; Fabric also accepts objects with an adapter and
            // value, and method or field references.
            ClientModInitializer initializer = (ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance();
            initializer.onInitializeClient();
        }
        // Fired once, at start; Fabric fires it each time the server sends its command tree.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new net.minecraft.commands.CommandBuildContext() {});
        System.out.println("[host] " + metadata.get("id").getAsString() + " " + metadata.get("version").getAsString() + " loaded; type /elbelia, key, chat, screen, click, mouse, press, container, close, tick, quit");
    }

    static void tick() {
        CLIENT.runTasks();
        // Only END_CLIENT_TICK fires here; START_CLIENT_TICK never does.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
        if (CLIENT.screen != null) ScreenEvents.afterTick(CLIENT.screen).invoker().afterTick(CLIENT.screen);
    }

    /** One typed line; false ends the host. */
    static boolean handle(String line) throws Exception {
        if (line.isEmpty()) return true;
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1].strip() : "";
        switch (parts[0]) {
            case "quit" -> {
                return false;
            }
            case "key" -> {
                KeyMapping mapping = KeyMappingHelper.registered().stream().filter(key -> key.getName().equals(rest)).findFirst().orElse(null);
                if (mapping == null) System.out.println("[host] no key mapping " + rest);
                else mapping.press();
            }
            case "chat" -> {
                Component message = chatLine(rest);
                System.out.println("[game] " + message.getString());
                // Only GAME fires; ALLOW_GAME and MODIFY_GAME are not consulted here, unlike
                // Fabric.
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
            }
            case "screen" -> printScreen();
            case "click" -> click(rest);
            case "mouse" -> {
                String[] point = rest.split("\\s+");
                if (CLIENT.screen != null)
                    CLIENT.screen.mouseClicked(new MouseButtonEvent(Double.parseDouble(point[0]), Double.parseDouble(point[1]), new MouseButtonInfo(0, 0)), false);
            }
            case "press" -> {
                if (CLIENT.screen != null) CLIENT.screen.keyPressed(new KeyEvent(key(rest), 0, 0));
            }
            case "close" -> {
                if (CLIENT.screen != null) CLIENT.screen.onClose();
            }
            case "container" -> {
                int split = rest.lastIndexOf(' ');
                openContainer(rest.substring(0, split).strip(), Path.of(rest.substring(split + 1)));
            }
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick();
            }
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("[host] unknown line: " + line);
                    break;
                }
                try {
                    DISPATCHER.execute(line.substring(1), SOURCE);
                } catch (CommandSyntaxException unknown) {
                    System.out.println("[error] " + unknown.getMessage());
                }
            }
        }
        return true;
    }

    static void printScreen() {
        if (CLIENT.screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        CLIENT.screen.extractRenderState(graphics, -1, -1, 0.0F);
        System.out.println("[screen] " + CLIENT.screen.getClass().getSimpleName() + " \"" + CLIENT.screen.getTitle().getString() + "\"");
        for (String drawn : graphics.drawn()) {
            if (drawn.startsWith("text ")) System.out.println("  " + drawn);
        }
    }

    static void click(String label) {
        Button button = CLIENT.screen == null ? null : CLIENT.screen.buttons().stream()
                .filter(candidate -> candidate.getMessage().getString().equalsIgnoreCase(label)).findFirst()
                .orElse(CLIENT.screen.buttons().stream()
                        .filter(candidate -> candidate.getMessage().getString().toLowerCase().startsWith(label.toLowerCase())).findFirst().orElse(null));
        if (button == null) System.out.println("[host] no button " + label);
        else button.onPress();
    }

    /** A game message: a JSON component when the whole line parses as one, else plain text. */
    static Component chatLine(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.STRICT);
            JsonElement json = JsonParser.parseReader(reader);
            if ((json.isJsonObject() || json.isJsonArray()) && reader.peek() == JsonToken.END_DOCUMENT) return component(json);
        } catch (JsonParseException | IOException plain) {
        }
        return Component.literal(text);
    }

    /** GLFW's code for a letter or digit (its ASCII code), or for a named key. */
    static int key(String name) {
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        Map<String, Integer> named = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259, "space", 32);
        return named.getOrDefault(name.toLowerCase(Locale.ROOT), -1);
    }

    /** A chat component in the game's JSON form: text, extra, and click_event (or clickEvent). */
    static Component component(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent all = Component.literal("");
            json.getAsJsonArray().forEach(part -> all.append(component(part)));
            return all;
        }
        JsonObject object = json.getAsJsonObject();
        MutableComponent text = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
        JsonObject click = object.has("click_event") ? object.getAsJsonObject("click_event") : object.getAsJsonObject("clickEvent");
        if (click != null) {
            String command = (click.has("command") ? click.get("command") : click.get("value")).getAsString();
            // Every action but suggest_command becomes RunCommand, including open_url and
            // copy_to_clipboard, which the game keeps distinct.
            ClickEvent event = "suggest_command".equals(click.get("action").getAsString())
                    ? new ClickEvent.SuggestCommand(command) : new ClickEvent.RunCommand(command);
            text.withStyle(Style.EMPTY.withClickEvent(event));
        }
        if (object.has("extra")) object.getAsJsonArray("extra").forEach(part -> text.append(component(part)));
        return text;
    }

    /** A chest screen, as a server opens one: items with name, lore, count, id and custom data. */
    static void openContainer(String title, Path itemsFile) throws Exception {
        List<ItemStack> items = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(itemsFile)).getAsJsonArray()) items.add(item(element));
        CLIENT.setScreen(new ContainerScreen(new ChestMenu(++containerIds, items, CLIENT.player.getInventory()), Component.literal(title)));
        System.out.println("[host] opened container \"" + title + "\" with " + items.size() + " slots");
    }

    /** One item in the container files' form; null is an empty slot. */
    static ItemStack item(JsonElement element) {
        if (element.isJsonNull()) return ItemStack.EMPTY;
        JsonObject item = element.getAsJsonObject();
        String[] id = (item.has("id") ? item.get("id").getAsString() : "minecraft:paper").split(":", 2);
        ItemStack stack = new ItemStack(new Item(Identifier.fromNamespaceAndPath(id[0], id[1])),
                Component.literal(item.get("name").getAsString()), item.has("count") ? item.get("count").getAsInt() : 1);
        List<Component> lore = new ArrayList<>();
        if (item.has("lore")) item.getAsJsonArray("lore").forEach(line -> lore.add(Component.literal(line.getAsString())));
        stack.set(DataComponents.LORE, new ItemLore(lore, lore));
        if (item.has("custom_data")) stack.set(DataComponents.CUSTOM_DATA, new CustomData((CompoundTag) tag(item.get("custom_data"))));
        return stack;
    }

    static Tag tag(JsonElement json) {
        if (json.isJsonObject()) {
            CompoundTag compound = new CompoundTag();
            json.getAsJsonObject().entrySet().forEach(entry -> compound.put(entry.getKey(), tag(entry.getValue())));
            return compound;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            ((JsonArray) json).forEach(entry -> list.add(tag(entry)));
            return list;
        }
        // Numbers and booleans become strings too; the game's conversion gives numeric tags.
        return new StringTag(json.getAsString());
    }
}
