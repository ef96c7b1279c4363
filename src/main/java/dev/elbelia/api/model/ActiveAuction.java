/*
 * Immutable auction row; effectivePrice gives the highest bid, or the starting bid while
 * highestBidAmount is zero or below.
 */
package dev.elbelia.api.model;

public record ActiveAuction(
        String uuid,
        int count,
        long startingBid,
        String tag,
        String itemName,
        String start,
        String end,
        long highestBidAmount,
        boolean bin
) {
    public long effectivePrice() {
        return highestBidAmount > 0 ? highestBidAmount : startingBid;
    }
}
