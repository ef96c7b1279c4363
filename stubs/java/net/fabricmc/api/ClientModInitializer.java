// Stand-in for Fabric Loader's ClientModInitializer: a plain replacement with only the members ElbeLia calls, not the real library.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
