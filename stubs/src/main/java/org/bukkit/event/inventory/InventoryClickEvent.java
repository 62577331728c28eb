// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on raw slot rawSlot of the view (top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final boolean left, shift;
    private Result result = Result.DEFAULT;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean leftClick, boolean shiftClick) {
        super(view); this.rawSlot = rawSlot; this.left = leftClick; this.shift = shiftClick;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }

    public ItemStack getCurrentItem() {
        Inventory i = getClickedInventory();
        return i == null ? null : i.getItem(getSlot());
    }

    public ItemStack getCursor() { return view.getCursor(); }
    public void setCursor(ItemStack item) { view.setCursor(item); }
    public boolean isLeftClick() { return left; }
    /**
     * Any non-left click counts as right here; the server derives both from the click type, where
     * middle, number-key and drop clicks are neither.
     */
    public boolean isRightClick() { return !left; }
    public boolean isShiftClick() { return shift; }
    public Result getResult() { return result; }
    public void setResult(Result r) { result = r; }
    @Override public boolean isCancelled() { return result == Result.DENY; }
    @Override public void setCancelled(boolean cancel) { result = cancel ? Result.DENY : Result.ALLOW; }
}
