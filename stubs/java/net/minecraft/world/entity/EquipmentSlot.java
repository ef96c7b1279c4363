// Stand-in for Minecraft's EquipmentSlot: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.entity;

public enum EquipmentSlot { HEAD, CHEST, LEGS, FEET, OFFHAND }
