// Stand-in for Fabric API's KeyMappingHelper: a plain replacement with only the members ElbeLia calls, not the real library.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Adds repeats; Fabric API throws on a duplicate.
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Stand-in only: the mappings registered so far, so the host can press one by its name. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
