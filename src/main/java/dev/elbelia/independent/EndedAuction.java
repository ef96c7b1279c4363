package dev.elbelia.independent;

/**
 * One sold BIN auction from auctions_ended. The three keys name the item at falling precision
 * (full, structural, base), each prefixed by the item id.
 */
public record EndedAuction(String auctionId, String exactKey, String structuralKey, String baseKey,
                           int complexity, long price, long soldAt, String seller, String buyer) {
}
