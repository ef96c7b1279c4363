/*
 * Tests SkyBlockDetector. A signal score alone never activates it: the host must be a Hypixel
 * host, and the hostname check does not accept look-alike names.
 */
package dev.elbelia.skyblock;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SkyBlockDetectorTest {
    private final SkyBlockDetector detector = new SkyBlockDetector();

    @Test
    void activeOnlyOnAHypixelHostWithEnoughSignals() {
        // A Hypixel host plus one SKYBLOCK scoreboard line scores 4, which is enough to be active.
        SkyBlockDetector.Detection hub = detector.evaluate("mc.hypixel.net", List.of("§e§lSKYBLOCK"), List.of(), null);
        assertTrue(hub.active());
        assertEquals(4, hub.score());

        SkyBlockDetector.Detection elsewhere = detector.evaluate("play.example.org", List.of("SKYBLOCK"), List.of("Profile: Apple"), "SkyBlock Menu");
        // The same score of 4 on another host stays inactive.
        assertEquals(4, elsewhere.score());
        assertFalse(elsewhere.active());

        // "notHypixel.net" is not treated as a Hypixel host.
        assertFalse(detector.evaluate("notHypixel.net", List.of("SKYBLOCK"), null, " ").hypixelHost());
    }
}
