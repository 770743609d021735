package com.teltevex.necon.drawer;

/**
 * Holds one main-drawer entry: the menu index (MainActivity.MENU_*), its title and icon resource.
 */
public class DrawerItem {
    private int mIndex;
    private String mTitle;
    private int mIcon;

    public DrawerItem(int index, String title, int icon) {
        mIndex = index;
        mTitle = title;
        mIcon = icon;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
