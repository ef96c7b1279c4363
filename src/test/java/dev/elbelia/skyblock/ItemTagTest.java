/*
 * Checks that ItemTag.normalize trims, strips colour codes, uppercases and replaces spaces with
 * underscores, keeps colon suffixes, and returns empty for null or symbol-only input.
 */
package dev.elbelia.skyblock;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemTagTest {
    @Test
    void normalizesLikeHypixelItemIds() {
        assertEquals(Optional.of("JUJU_SHORTBOW"), ItemTag.normalize(" §6juju shortbow "));
        assertEquals(Optional.of("INK_SACK:3"), ItemTag.normalize("ink_sack:3"));
        assertEquals(Optional.empty(), ItemTag.normalize("§c!!"));
        assertEquals(Optional.empty(), ItemTag.normalize(null));
    }
}
