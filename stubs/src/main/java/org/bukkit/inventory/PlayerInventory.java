// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** The 36 main slots (0-8 hotbar). */
public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity holder) { super(holder, 36, "Crafting"); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
}
