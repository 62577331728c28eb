// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit;

import java.util.Locale;

/** Materials the plugin names plus common ones, with vanilla max stack sizes and solidity. */
public enum Material {
    AIR(0, false), STONE(64, true), COBBLESTONE(64, true), DIRT(64, true), GRASS_BLOCK(64, true), SAND(64, true),
    GRAVEL(64, true), BEDROCK(64, true), OBSIDIAN(64, true), NETHERRACK(64, true), GLOWSTONE(64, true),
    OAK_LOG(64, true), OAK_PLANKS(64, true), GLASS(64, true), CRAFTING_TABLE(64, true), CHEST(64, true), TNT(64, true),
    WATER(64, false), LAVA(64, false), FIRE(64, false), NETHER_PORTAL(64, false), TORCH(64, false),
    OAK_SIGN(16, true), WHITE_BED(1, true), COBWEB(64, false), LADDER(64, false),
    WHITE_WOOL(64, true), ORANGE_WOOL(64, true), MAGENTA_WOOL(64, true), LIGHT_BLUE_WOOL(64, true),
    YELLOW_WOOL(64, true), LIME_WOOL(64, true), PINK_WOOL(64, true), GRAY_WOOL(64, true),
    LIGHT_GRAY_WOOL(64, true), CYAN_WOOL(64, true), PURPLE_WOOL(64, true), BLUE_WOOL(64, true),
    BROWN_WOOL(64, true), GREEN_WOOL(64, true), RED_WOOL(64, true), BLACK_WOOL(64, true),
    WHITE_STAINED_GLASS_PANE(64, false), LIME_STAINED_GLASS_PANE(64, false), RED_STAINED_GLASS_PANE(64, false),
    BOOK(64), WRITABLE_BOOK(1), WRITTEN_BOOK(16), ENCHANTED_BOOK(1), PAPER(64), ARROW(64), BARRIER(64, true),
    NETHER_STAR(64), ENDER_PEARL(16), SNOWBALL(16), EGG(16), BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1),
    STICK(64), COAL(64), IRON_INGOT(64), GOLD_INGOT(64), DIAMOND(64), EMERALD(64), FIRE_CHARGE(64),
    EXPERIENCE_BOTTLE(64), APPLE(64), BREAD(64), COOKED_BEEF(64), GOLDEN_APPLE(64), POTION(1), TOTEM_OF_UNDYING(1),
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), BOW(1), CROSSBOW(1), SHIELD(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1);

    private final int maxStack;
    private final boolean solid;

    Material(int maxStack) { this(maxStack, false); }

    Material(int maxStack, boolean solid) { this.maxStack = maxStack; this.solid = solid; }

    public int getMaxStackSize() { return maxStack; }
    public boolean isSolid() { return solid; }

    /**
     * Hyphens become underscores here, whereas Bukkit turns whitespace runs into underscores and
     * then strips every non-word character. Only constants listed in this enum can match.
     */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
