package dev.elbelia.ui;

/**
 * enabled: the quick-buy overlay clicks the validated buy and confirm controls of a BIN view that
 * shows an accepted flip. autoBuyEnabled: Java Auto Buy opens accepted flips by itself.
 */
public record QuickBuySettings(int version, boolean enabled, boolean autoBuyEnabled) {
    public static final int CURRENT_VERSION = 1;

    public static QuickBuySettings defaults() {
        return new QuickBuySettings(CURRENT_VERSION, false, false);
    }

    public QuickBuySettings validated() {
        // The loaded version is replaced by CURRENT_VERSION; both switches are kept as they are.
        return new QuickBuySettings(CURRENT_VERSION, enabled, autoBuyEnabled);
    }
}
