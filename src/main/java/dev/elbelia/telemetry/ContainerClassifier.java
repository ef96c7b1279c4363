/*
 * Turns a screen title and its visible slot count into a container kind plus a grid shape. The
 * title is sanitized and lower-cased, then tested against phrases in a fixed priority order, and
 * the first match wins. A screen that is not a container screen is NONE with a 0×0 grid.
 */
package dev.elbelia.telemetry;

import java.util.Locale;

public final class ContainerClassifier {
    private ContainerClassifier() {
    }

    public enum Kind {
        NONE, INVENTORY, CONTAINER, LOADING, AUCTION, CONFIRMATION, SOLD, UNAVAILABLE, OTHER
    }

    public record Description(Kind kind, int rows, int columns) {
    }

    public static Description classify(String title, int visibleSlotCount,
            boolean containerScreen) {
        if (!containerScreen) {
            return new Description(Kind.NONE, 0, 0);
        }
        int bounded = Math.max(0, visibleSlotCount);
        // Columns are capped at 9, and fewer than 9 slots form one row. Examples: 54 slots give
        // 9×6, 40 give 9 columns and ceil(40/9)=5 rows, and 5 give 5×1.
        int columns = bounded == 0 ? 0 : bounded >= 9 ? 9 : bounded;
        int rows = columns == 0 ? 0 : (int) Math.ceil((double) bounded / columns);
        String normalized = TelemetrySanitizer.title(title).toLowerCase(Locale.ROOT);
        Kind kind;
        // Order decides overlaps: a title with both "confirm purchase" and "loading" is
        // CONFIRMATION. "auction view" must be the whole title, while "bin auction view" may
        // appear anywhere.
        if (normalized.contains("confirm purchase")) {
            kind = Kind.CONFIRMATION;
        } else if (normalized.contains("bin auction view")
                || normalized.equals("auction view")) {
            kind = Kind.AUCTION;
        } else if (normalized.contains("auction sold")
                || normalized.contains("collect auction")) {
            kind = Kind.SOLD;
        } else if (normalized.contains("loading")) {
            kind = Kind.LOADING;
        } else if (normalized.contains("unavailable") || normalized.contains("expired")) {
            kind = Kind.UNAVAILABLE;
        } else if (normalized.equals("inventory") || normalized.endsWith(" inventory")) {
            kind = Kind.INVENTORY;
        } else if (bounded > 0) {
            kind = Kind.CONTAINER;
        } else {
            kind = Kind.OTHER;
        }
        return new Description(kind, rows, columns);
    }
}
