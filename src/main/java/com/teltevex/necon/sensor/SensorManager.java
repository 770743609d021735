/*
 * Turns a sensor event into a localized history line. The event is given as the device name, the
 * user who triggered it and a message code. Each method picks a string resource and fills it with
 * String.format under Locale.US. getInstance must run before any getMessage method, because each
 * one reads the static context it stores. Every method compares the message against Sensor
 * constants in a fixed order, and the first match wins. An unmatched code gives a fixed English
 * text, except in the temperature method, which parses the message, and the default method, which
 * echoes its inputs.
 */
package com.teltevex.necon.sensor;

import android.content.Context;

import com.teltevex.necon.R;

import java.util.Locale;

public class SensorManager {
	/**
	 * Static, and replaced on every getInstance call, so all formatting uses the context passed
	 * most recently rather than the one passed when the instance was made.
	 */
	private static Context mContext;
	private static SensorManager self = null;
	private SensorManager() {
		//NOP
	}
	
	/**
	 * Creates the single instance on the first call only. Later calls return the same object but
	 * still overwrite the stored context.
	 */
	public static SensorManager getInstance(Context context){
		mContext = context;
		if(self == null)
			self = new SensorManager();
		return self;
	}
	
	/**
	 * The name argument is not read here; each format receives only the sender. A null message
	 * throws NullPointerException from equals, as in the other per-type methods except
	 * getMessageLightSwitch.
	 */
	public String getMessageStation(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_securitymode_on), sender);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_securitymode_off), sender);
		} else if (message.equals(Sensor.VALUE_PUSH_AH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_athomemode_on), sender);
		} else if (message.equals(Sensor.VALUE_PUSH_AH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_athomemode_off), sender);
		} else if (message.equals(Sensor.VALUE_PUSH_AH_DIS)){
			return String.format(Locale.US, mContext.getString(R.string.history_breaking_wire), sender);
		}
		// Any code other than the five handled above returns this fixed English text, not a string
		// resource.
		return "Known Necon Station Message";
	}
	
	/**
	 * Push on/off, pairing and deletion codes pass sender then name. Event codes such as motion,
	 * low battery or case opening pass only the name, so each resource string must expect that
	 * number of arguments.
	 */
	public String getMessageMotionSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		} else if (message.equals(Sensor.VALUE_ON)){
			return String.format(Locale.US, mContext.getString(R.string.has_detected_motion), name);
		} else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){						
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);				
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		}  else if (message.equals(Sensor.VALUE_BREAKING)){
			return String.format(Locale.US, mContext.getString(R.string.has_broke_motion), name);
		}  else if (message.equals(Sensor.VALUE_RESTORE)){
			return String.format(Locale.US, mContext.getString(R.string.has_restored_break), name);
		} else if (message.equals(Sensor.VALUE_OPEN_CASE)){
			return String.format(Locale.US, mContext.getString(R.string.has_opened_case), name);
		} else {			
			return "unknown motion sensor message";
		}			
	}
	
	/**
	 * Same codes as the motion method, except that VALUE_OFF and VALUE_ON map to the closed and
	 * opened texts. The breaking and restore texts are shared with the motion sensor.
	 */
	public String getMessageDoorSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		}else if (message.equals(Sensor.VALUE_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.was_closed), name);
		} else if (message.equals(Sensor.VALUE_ON)){
			return String.format(Locale.US, mContext.getString(R.string.was_opened), name);
		}  else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){			
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		}  else if (message.equals(Sensor.VALUE_BREAKING)){
			return String.format(Locale.US, mContext.getString(R.string.has_broke_motion), name);
		}  else if (message.equals(Sensor.VALUE_RESTORE)){
			return String.format(Locale.US, mContext.getString(R.string.has_restored_break), name);
		} else if (message.equals(Sensor.VALUE_OPEN_CASE)){
			return String.format(Locale.US, mContext.getString(R.string.has_opened_case), name);
		} else {			
			return "unknown door sensor message";
		}		
	}
	
	/**
	 * Accepts fewer codes than the door method: VALUE_ON means smoke was detected, and off,
	 * breaking, restore and case codes fall through to the fixed text.
	 */
	public String getMessageFireSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		} else if (message.equals(Sensor.VALUE_ON)){
			return String.format(Locale.US, mContext.getString(R.string.has_detected_smoke), name);
		}  else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){			
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		} else {			
			return "unknown motion sensor message";
		}		
	}
	
	/**
	 * Five codes map to fixed texts. Anything else is read as a reading, so an unexpected code is
	 * reported as a temperature change rather than as unknown.
	 */
	public String getMessageTempSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		} else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);			
		} else if (message.equals(Sensor.VALUE_DEL)){						
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);			
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);			
		}
		// Otherwise the message is "humidity:temperature"
		String temp = "NA";
		String humi = "NA";
		try{
			// Example: "45:+23.5" splits into ["45", "+23.5"], giving temp "23.5°" and humi "45%".
			// A message with no colon splits into one element, so info[1] throws. The catch
			// swallows it and both stay "NA", because temp is assigned before humi.
			String[] info = message.split(":");
			temp = info[1].replace("+", "")+ "\u00B0";
			humi = info[0]+"%";
		} catch (Exception ex){
			//NOP
		}
		// The resource receives name, temperature and humidity, in that order.
		return String.format(Locale.US, mContext.getString(R.string.has_detected_temperature_change), name, temp, humi);
	}	
	
	/**
	 * The off and on codes use the generic was_off and was_on texts rather than the door's closed
	 * and opened texts.
	 */
	public String getMessageSmartPlugSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		}else if (message.equals(Sensor.VALUE_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.was_off), name);
		} else if (message.equals(Sensor.VALUE_ON)){
			return String.format(Locale.US, mContext.getString(R.string.was_on), name);
		}  else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){			
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		} else {			
			return "unknown Smart Plug sensor message";
		}		
	}
	
	/**
	 * Handles the smart plug codes plus five valve codes. Only the closed-by-app text takes the
	 * sender; the other valve texts take just the name.
	 */
	public String getMessageGasCircuitBreakerSensor(String name, String sender, String message){
		if(message.equals(Sensor.VALUE_PUSH_ON)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		}else if (message.equals(Sensor.VALUE_OFF)){
			return String.format(Locale.US, mContext.getString(R.string.was_off), name);
		} else if (message.equals(Sensor.VALUE_ON)){
			return String.format(Locale.US, mContext.getString(R.string.was_on), name);
		}  else if (message.equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){			
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_LOW)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		} else if (message.equals(Sensor.GAS_CLOSED_BY_APP)){
			return String.format(Locale.US, mContext.getString(R.string.gas_valve_is_closed_by_app), sender, name);
		} else if (message.equals(Sensor.GAS_CLOSED_BY_OFFLINE)){
			return String.format(Locale.US, mContext.getString(R.string.gas_valve_is_closed_by_offline), name);
		} else if (message.equals(Sensor.GAS_CLOSED_BY_TEMP_LIMIT)){
			return String.format(Locale.US, mContext.getString(R.string.gas_valve_is_closed_by_temp), name);
		} else if (message.equals(Sensor.GAS_CLOSED_BY_TIMER)){
			return String.format(Locale.US, mContext.getString(R.string.gas_valve_is_closed_by_timer), name);
		} else if (message.equals(Sensor.GAS_OPEN_BY_OFFLINE)){
			return String.format(Locale.US, mContext.getString(R.string.gas_valve_is_opend_by_offline), name);
		} else {			
			return "unknown Gas Circuit Breaker sensor message";
		}		
	}
	
	/**
	 * The parameter order here is message before sender, unlike the other getMessage methods. It
	 * delegates with isSchedule "0", so the scheduled branch is never taken.
	 */
	public String getMessageLightSwitch(String name, String message, String sender){
		return getMessageLightSwitch(name, message, sender, "0");
	}
	
	/**
	 * Three branches are checked in order: an empty sender selects offline texts, isSchedule "1"
	 * selects scheduled texts, and otherwise the sender's own action is reported. Example: sender
	 * "" with message "1" gives light_switch_on_offline with the name even when isSchedule is "1",
	 * because the empty-sender test runs first.
	 */
	public String getMessageLightSwitch(String name, String message, String sender, String isSchedule){
		try{

			if(sender.equals("")){	
				if(message.equals("0")){
					return String.format(Locale.US, mContext.getString(R.string.light_switch_off_offline), name);
				} else if(message.equals("1")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_on_offline), name);
				}  else if(message.equals("2")) {
					// The all-lights codes "2" and "3" are formatted without the name.
					return String.format(Locale.US, mContext.getString(R.string.light_switch_off_all_offline));
				}  else if(message.equals("3")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_on_all_offline));
				}  else if(message.equals("4")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_on_with_invasion), name);
				} else {
					return "unknown Light Switch sensor message";
				}					
			}
			
			if (isSchedule.equals("1")){
				// This localized label is inserted as the second format argument, after the
				// sender.
				String schedule = mContext.getString(R.string.schedule_action);
				// Only codes "0" to "3" are recognised when scheduled; "4" and VALUE_REG fall
				// through to the unknown text.
				if(message.equals("0")){
					return String.format(Locale.US, mContext.getString(R.string.light_switch_off_server), sender, schedule, name);
				} else if(message.equals("1")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_on_server), sender, schedule, name);
				} else if(message.equals("2")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_off_all_server), sender, schedule);
				} else if(message.equals("3")) {
					return String.format(Locale.US, mContext.getString(R.string.light_switch_on_all_server), sender, schedule);
				} else {
					return "unknown Light Switch sensor message";
				}
			}


			// Pairing is recognised only in this last branch, so it needs a non-empty sender and
			// an isSchedule other than "1".
			if (message.equals(Sensor.VALUE_REG)){
				return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
			} else if (message.equals("0")){
				return String.format(Locale.US, mContext.getString(R.string.light_switch_off), sender, name);
			} else if (message.equals("1")){
				return  String.format(Locale.US, mContext.getString(R.string.light_switch_on), sender, name);
			} else if (message.equals("2")){
				return  String.format(Locale.US, mContext.getString(R.string.light_switch_off_all), sender);
			} else if (message.equals("3")){
				return  String.format(Locale.US, mContext.getString(R.string.light_switch_on_all), sender);
			} else if(message.equals("4")) {
				return String.format(Locale.US, mContext.getString(R.string.light_switch_on_with_invasion), name);
			}else {
				return "unknown Light Switch sensor message";
			}
		} catch (Exception e){
			return "unknown Light Switch sensor message";
		}
	}

	public String getMessagePetFeeder(String name, String sender, String message){
		// Only the pairing comparison trims the message; the deletion code must match exactly.
		if (message.trim().equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name	);
		}
		return "unknown pet-feeder sensor message";
	}

	/**
	 * Same pairing and deletion handling as the pet feeder; only the fallback text differs.
	 */
	public String getMessageMotionBed(String name, String sender, String message){
		if (message.trim().equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name	);
		}
		return "unknown cherish motionbad sensor message";
	}

	public String getMessageReclinerSofa(String name, String sender, String message){
		if (message.trim().equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name	);
		}
		return "unknown cherish reclinersofa sensor message";
	}

	/**
	 * Same codes and texts as the smart plug method, with its own fallback text.
	 */
	public String getMessageDoorLookSensor(String name, String sender, String message) {
		if (message.equals(Sensor.VALUE_PUSH_ON)) {
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_on), sender, name);
		} else if (message.equals(Sensor.VALUE_PUSH_OFF)) {
			return String.format(Locale.US, mContext.getString(R.string.history_sensor_alert_off), sender, name);
		} else if (message.equals(Sensor.VALUE_OFF)) {
			return String.format(Locale.US, mContext.getString(R.string.was_off), name);
		} else if (message.equals(Sensor.VALUE_ON)) {
			return String.format(Locale.US, mContext.getString(R.string.was_on), name);
		} else if (message.equals(Sensor.VALUE_REG)) {
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)) {
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_LOW)) {
			return String.format(Locale.US, mContext.getString(R.string.sensor_has_low_battery), name);
		} else {
			return "unknown doorlock sensor message";
		}
	}

	/**
	 * Serves sensors without a specific method. For any other code the three inputs are joined
	 * with single spaces, so name "A", sender "B" and message "X" give "A B X".
	 */
	public String getMessageDefault(String name, String sender, String message){
		if (message.trim().equals(Sensor.VALUE_REG)){
			return String.format(Locale.US, mContext.getString(R.string.sensor_pairing_by_who), sender, name);
		} else if (message.equals(Sensor.VALUE_DEL)){			
			return String.format(Locale.US, mContext.getString(R.string.sensor_deleted_by_who), sender, name	);
		}
		return name + " " + sender + " " + message;
	}
}
