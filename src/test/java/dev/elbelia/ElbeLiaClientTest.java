/*
 * Types two commands through HostSession and checks the printed lines: status gives feedback
 * starting with the mod name, and an unknown subcommand gives the command system's error. It then
 * checks which key mappings were registered.
 */
package dev.elbelia;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;
import standin.HostSession;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElbeLiaClientTest {
    @Test
    void fabricStartsTheModFromItsMetadataAndItRegistersKeysAndCommands() throws Exception {
        List<String> printed = HostSession.type("/elbelia status", "/elbelia nosuchcommand");
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[feedback] ElbeLia ")), printed::toString);
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[error] Unknown or incomplete command")), printed::toString);
        // Comparing with a list makes order and count matter: a third key, or the two registered
        // in the other order, fails the test.
        assertEquals(List.of("key.elbelia.dashboard", "key.elbelia.flip_alert"),
                KeyMappingHelper.registered().stream().map(KeyMapping::getName).toList());
    }
}
