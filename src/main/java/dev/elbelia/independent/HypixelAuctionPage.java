/*
 * One parsed auction page with its paging totals and snapshot time; a null auction list becomes
 * empty, and any other list is copied unmodifiable.
 */
package dev.elbelia.independent;

import java.util.List;

public record HypixelAuctionPage(int page, int totalPages, long totalAuctions,
                                 long lastUpdated, List<HypixelAuction> auctions) {
    public HypixelAuctionPage {
        auctions = auctions == null ? List.of() : List.copyOf(auctions);
    }
}
