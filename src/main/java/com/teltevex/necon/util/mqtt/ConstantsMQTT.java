/*
 * Holds the MQTT broker address, the client id and the topic prefixes for subscribing and
 * publishing.
 */
package com.teltevex.necon.util.mqtt;

public class ConstantsMQTT {
    public static String MQTT_BROKER_URL    = "";
    public static String CLIENT_ID		    = "UDID";
    public final static String SUBSCRIBE_TOPIC    = "/N2A/";
    public final static String PUBLISH_TOPIC      = "/A2N/";
}
