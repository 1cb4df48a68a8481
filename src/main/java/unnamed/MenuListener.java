/*
 * Callbacks for a chosen item with its index, and for an item's on/off change.
 */
package unnamed;

public interface MenuListener {
    public void onMenuItemSelected(Object item, int index);

    public void onItemStateChanged(Object item, boolean selected);
}
