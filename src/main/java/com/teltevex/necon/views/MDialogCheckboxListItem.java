/*
 * Holds the title and checked flag for one checkbox row; the adapter changes the flag in place
 * when its checkbox is tapped, and getChecked reads it back.
 */
package com.teltevex.necon.views;

public class MDialogCheckboxListItem {
    private String mTitle = "";
    private boolean mChecked = false;

    public MDialogCheckboxListItem(String title, boolean checked) {
        mTitle = title;
        mChecked = checked;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean getChecked() {
        return mChecked;
    }
}
