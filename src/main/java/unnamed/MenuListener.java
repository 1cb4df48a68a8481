package unnamed;

public interface MenuListener {
    public void onMenuItemSelected(Object object, int n);

    public void onItemStateChanged(Object object, boolean bl);
}
