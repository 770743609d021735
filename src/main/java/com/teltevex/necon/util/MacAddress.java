/*
 * Looks up the hardware address of an IPv4 address by scanning the kernel ARP table in
 * /proc/net/arp line by line with a regular expression built from that address. The first matching
 * row wins; the all-zero address string is returned when no row matches, the address is null, or
 * reading fails.
 */
package com.teltevex.necon.util;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacAddress {
    /**
     * Matches a whole ARP row for the given IP with hardware type 0x1 and flags 0x2, and captures
     * the colon-separated hex address column as group 1.
     */
    private static final String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
    private static final int BUF = 16384;
    
    public MacAddress(Activity activity) {
    }
    
    public static String getHardwareAddress(String ip) {
        String hw = "00:00:00:00:00:00";
    	    try {
            if (null!=ip) {
                Pattern p = Pattern.compile(String.format(MAC_RE, ip.replace(".", "\\.")));
                BufferedReader bR = new BufferedReader( new FileReader("/proc/net/arp"), BUF );
                String line ="";
                
                while( (line=bR.readLine()) != null ) {               	
                    Matcher matcher = p.matcher(line);
                    if(matcher.matches()) { 
                        hw = matcher.group(1);
                        break;
                    }
                }
                bR.close();
            } else
                MLog.e("ip is null");
        } catch (IOException e) {
        	MLog.e("Can't open/read file ARP: " + e.getMessage());        	
        }
        return hw;
    }
}
