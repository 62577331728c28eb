// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) { super(view); this.newItems = newItems; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    /**
     * Returns the given map itself, so it can be changed; the server returns a read-only map.
     */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
