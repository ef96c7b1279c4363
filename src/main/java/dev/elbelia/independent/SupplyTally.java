/*
 * Running per-item tally behind lowSupply: name, listing count, lowest price.
 */
package dev.elbelia.independent;

record SupplyTally(String name, int count, long floor) {}
