/*
 * Holds one shared constant array of device-type labels, from CUSTOM through ELECTRICFAN.
 */
package com.teltevex.necon.remocon;

public class RemoconData{
    public final static String[] ID_UI = { "CUSTOM", "TV", "AIRCON", "DVD", "AUDIO",
                                           "VCR", "SATTOP", "CDP", "CABLE", "IPTV",
                                           "ROBOTCLEANER", "PETFEEDER", "ELECTRICRIGHT", "ELECTRICFAN" };
}
