/*
 * Reuses the shared MQTT message service unchanged under this package.
 */
package com.teltevex.htc;

public class MqttMessageService extends com.teltevex.necon.util.mqtt.MqttMessageService {
	
}
