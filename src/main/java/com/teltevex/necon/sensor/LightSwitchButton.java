package com.teltevex.necon.sensor;

import android.widget.CheckBox;

/**
 * One line (button) of a multi-line switch sensor: a light switch, blind or curtain. status is
 * "1" on and "0" off. checkbox is the list row's CheckBox once the row has been drawn, so a reply
 * can update it without redrawing the list.
 */
public class LightSwitchButton {
    public String name;
    public String status;
    public CheckBox checkbox;

    public LightSwitchButton(String name, String status) {
        this.name = name;
        this.status = status;
    }
}
