/*
 * Holds parallel resource tables for the sensor pairing guide, nine entries each. The unselected
 * thumbnail, selected thumbnail, guide image pair and title for one entry share the same index, so
 * callers must use one index in 0 to 8 across all four arrays.
 */
package com.teltevex.necon.sensor;

import com.teltevex.necon.R;

/**
 * Sensor pairing guide resources
 */
public interface SensorPairingGuideResource {

    public final static Integer[] mThumbIdsOff = {
            R.drawable.sensorselect_off_1, R.drawable.sensorselect_off_2, R.drawable.sensorselect_off_3, R.drawable.sensorselect_off_4,
            R.drawable.sensorselect_off_5, R.drawable.sensorselect_off_6, R.drawable.sensorselect_off_7, R.drawable.sensorselect_off_8,
            R.drawable.sensorselect_off_9
    };

    public final static Integer[] mThumbIdsOn = {
            R.drawable.sensorselect_on_1 , R.drawable.sensorselect_on_2, R.drawable.sensorselect_on_3, R.drawable.sensorselect_on_4,
            R.drawable.sensorselect_on_5, R.drawable.sensorselect_on_6, R.drawable.sensorselect_on_7, R.drawable.sensorselect_on_8,
            R.drawable.sensorselect_on_9
    };

    /**
     * Each row holds two drawables for one entry. The rows at index 5, 7 and 8 use the same pair
     * of images.
     */
    public final static Integer[][] GuideGroup = {
            {R.drawable.pairing_1_1, R.drawable.pairing_1_2},
            {R.drawable.pairing_2_1, R.drawable.pairing_2_2},
            {R.drawable.pairing_3_1, R.drawable.pairing_3_2},
            {R.drawable.pairing_4_1, R.drawable.pairing_4_2},
            {R.drawable.pairing_5_1, R.drawable.pairing_5_2},
            {R.drawable.pairing_6_1, R.drawable.pairing_6_2},
            {R.drawable.pairing_7_1, R.drawable.pairing_7_2},
            {R.drawable.pairing_6_1, R.drawable.pairing_6_2},
            {R.drawable.pairing_6_1, R.drawable.pairing_6_2}
    };
    /**
     * Titles must stay in the same order as the thumbnail rows.
     */
    public final static Integer[] GuideTitle = {
            R.string.sensor_guide_title_1, R.string.sensor_guide_title_2, R.string.sensor_guide_title_3, R.string.sensor_guide_title_4,
            R.string.sensor_guide_title_5, R.string.sensor_guide_title_6, R.string.sensor_guide_title_7, R.string.sensor_guide_title_8,
            R.string.sensor_guide_title_9
    };



}
