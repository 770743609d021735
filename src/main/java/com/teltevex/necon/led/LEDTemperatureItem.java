/*
 * Holds one temperature sensor row as parsed from the server, with values set once in the
 * constructor and no setters.
 */
package com.teltevex.necon.led;

public class LEDTemperatureItem {
    private String mId;
    private String mName;
    /**
     * Kept as the server's text, which may start with "+"; LEDTemperature strips it before display
     * and parsing.
     */
    private String mTemp;
    private boolean mStatus;
    private String mColor;

    public LEDTemperatureItem(String id, String name, String temp, boolean status, String color) {
        this.mId = id;
        this.mName = name;
        this.mTemp = temp;
        this.mStatus = status;
        this.mColor = color;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getTemp() {
        return mTemp;
    }

    public boolean getStatus() {
        return mStatus;
    }

    public String getColor() {
        return mColor;
    }
}
