/*
 * One page of ended auctions; the sales list is copied as immutable, and a null list becomes
 * empty.
 */
package dev.elbelia.independent;

import java.util.List;

public record EndedAuctionPage(long lastUpdated, List<EndedAuction> sales) {
    public EndedAuctionPage { sales = sales == null ? List.of() : List.copyOf(sales); }
}
