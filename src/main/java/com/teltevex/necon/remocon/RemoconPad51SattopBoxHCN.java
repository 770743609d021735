/*
 * Sets up a set-top-box remote pad. It lists 35 button ids and builds its view from the
 * remocon_5_settopbox_hcn layout through the inherited onSetButtonsView. Its factories store the
 * same argument keys as the other pads.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class RemoconPad51SattopBoxHCN extends RemoconPad {

    /**
     * A static field, so it is shared by every instance of this class and separate from the field
     * of the same name in RemoconPad5SattopBox. In this file it is only read, in the log line of
     * onCreateView.
     */
    static String satID = "";

    /**
     * Stores rid, name and type as RID, NAME and RDID.
     */
    public static RemoconPad51SattopBoxHCN newInstance(int rid, String name, int type) {
        RemoconPad51SattopBoxHCN f = new RemoconPad51SattopBoxHCN();
        Bundle args = new Bundle();
        args.putInt("RID", rid);
        args.putString("NAME", name);
        args.putInt("RDID", type);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as above, plus the SID argument.
     */
    public static RemoconPad51SattopBoxHCN newInstance(int rid, String name, int type, String sid) {
        RemoconPad51SattopBoxHCN f = new RemoconPad51SattopBoxHCN();
        Bundle args = new Bundle();
        args.putInt("RID", rid);
        args.putString("NAME", name);
        args.putInt("RDID", type);
        args.putString("SID", sid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses sat button ids 1 to 35; RemoconPad5SattopBox uses the same id set through 38.
        BUTTONS = new int[]{R.id.remocon_sat_button_1, R.id.remocon_sat_button_2, R.id.remocon_sat_button_3,
                R.id.remocon_sat_button_4, R.id.remocon_sat_button_5, R.id.remocon_sat_button_6,
                R.id.remocon_sat_button_7, R.id.remocon_sat_button_8, R.id.remocon_sat_button_9,
                R.id.remocon_sat_button_10, R.id.remocon_sat_button_11, R.id.remocon_sat_button_12,
                R.id.remocon_sat_button_13, R.id.remocon_sat_button_14, R.id.remocon_sat_button_15,
                R.id.remocon_sat_button_16, R.id.remocon_sat_button_17, R.id.remocon_sat_button_18,
                R.id.remocon_sat_button_19, R.id.remocon_sat_button_20, R.id.remocon_sat_button_21,
                R.id.remocon_sat_button_22, R.id.remocon_sat_button_23, R.id.remocon_sat_button_24,
                R.id.remocon_sat_button_25, R.id.remocon_sat_button_26, R.id.remocon_sat_button_27,
                R.id.remocon_sat_button_28, R.id.remocon_sat_button_29, R.id.remocon_sat_button_30,
                R.id.remocon_sat_button_31, R.id.remocon_sat_button_32, R.id.remocon_sat_button_33,
                R.id.remocon_sat_button_34, R.id.remocon_sat_button_35,};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs satID with the inflater, the container and the saved bundle before the view is
        // built.
        MLog.i("탭? onCreateView satID:" + satID, "inflater : " + inflater + " container" + container + "savedInstanceState" + savedInstanceState);
        // Selects the set-top-box layout used by this class; mRootView is ready once this returns.
        onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_5_settopbox_hcn);
        return mRootView;
    }
}
