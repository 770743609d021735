/*
 * Shows a nine-key keypad dialog whose key labels are loaded from the server each time it is
 * shown. Callers must chain setIPCam, setUID, setSID and setOnClickKeypad before show(). show()
 * queues a POST to get_preset_list.php, and that request's getParams reads those fields. When the
 * response has rcode "0", the first nine entries of its data array relabel keys 1 to 9 in order.
 * Pressing a key reports its fixed number, 1 to 9, to the listener, or reports cancel, and then
 * dismisses the dialog.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCam;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class Number Keypad Dialog.
 * @brief 1~9 Buttons, Cancel buttons.
 * @note key listener interface.
 */
public class MDialogPresetKeyPad extends Dialog implements View.OnClickListener {

    // Title text view
    private TextView mTitle;

    // dialog button click listener
    private IMDialogKeyPadListener mKeypadCallback = null;

    // Key number array : 1~9
    private ArrayList<Button> mButtons;

    /**
     * Kept so the progress dialog and the error alert can be shown against this context.
     */
    private Context mContext;
    /**
     * The camera, UID and SID are inputs to the preset request, read when Volley builds the
     * request body.
     */
    private IPCam mIPCam;
    private String mUID;
    private String mSID;

    /**
     * @class IMDialogKeyPadListener
     * @brief Keypad listener.
     */
    public interface IMDialogKeyPadListener {
        /**
         * The index is the key's fixed position, 1 to 9, and not the preset name shown on it.
         */
        void onClickKeypad(int index);

        void onClickCancel();
    }//public interface IMDialogKeyPadListener

    /**
     * @param context application context
     */
    public MDialogPresetKeyPad(Context context) {
        super(context);

        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_keypad);

        mContext = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Width is seven eighths of the screen and height is the full screen, so a 1080 px wide
        // screen gives a dialog 945 px wide.
        getWindow().setLayout(width*7/8, height);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        // List order matters: index i holds key i+1, and getPresetList relies on this to put data
        // entry i on key i+1.
        mButtons = new ArrayList<>();
        mButtons.add((Button) findViewById(R.id.dialog_keypad_1));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_2));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_3));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_4));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_5));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_6));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_7));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_8));
        mButtons.add((Button) findViewById(R.id.dialog_keypad_9));
        // All nine keys share this dialog's onClick, which tells them apart by view ID.
        for (Button btn : mButtons) {
            btn.setOnClickListener(this);
        }

        // cancel button
        Button cancel = (Button) findViewById(R.id.dialog_common_cancel);
        cancel.setOnClickListener(this);
    }

    /**
     * The names are asked for on show, after the chained setIPCam/setUID/setSID calls.
     */
    @Override
    public void show() {
        // The request is queued before the dialog appears, and its response arrives later, so the
        // keys keep their current text until then.
        getPresetList();
        super.show();
    }

    /**
     * @param callback listener of keypad buttons.
     * @return MDialogPresetKeyPad
     */
    public MDialogPresetKeyPad setOnClickKeypad(IMDialogKeyPadListener callback) {
        // Must be set before any key or cancel is tapped, because onClick calls it without a null
        // check.
        mKeypadCallback = callback;
        return this;
    }

    /**
     * @param title title
     * @return MDialogPresetKeyPad
     */
    public MDialogPresetKeyPad setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * Required before show(), because getParams calls getID on this camera.
     */
    public MDialogPresetKeyPad setIPCam(IPCam ipcam) {
        mIPCam = ipcam;
        return this;
    }

    public MDialogPresetKeyPad setUID(String uid) {
        mUID = uid;
        return this;
    }

    public MDialogPresetKeyPad setSID(String sid) {
        mSID = sid;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Each button ID maps to a fixed number, so key 5 always reports 5 whatever preset name it
        // shows.
        int cid = v.getId();
        if (cid == R.id.dialog_common_cancel) {
            mKeypadCallback.onClickCancel();
        } else if (cid == R.id.dialog_keypad_1) {
            mKeypadCallback.onClickKeypad(1);
        } else if (cid == R.id.dialog_keypad_2) {
            mKeypadCallback.onClickKeypad(2);
        } else if (cid == R.id.dialog_keypad_3) {
            mKeypadCallback.onClickKeypad(3);
        } else if (cid == R.id.dialog_keypad_4) {
            mKeypadCallback.onClickKeypad(4);
        } else if (cid == R.id.dialog_keypad_5) {
            mKeypadCallback.onClickKeypad(5);
        } else if (cid == R.id.dialog_keypad_6) {
            mKeypadCallback.onClickKeypad(6);
        } else if (cid == R.id.dialog_keypad_7) {
            mKeypadCallback.onClickKeypad(7);
        } else if (cid == R.id.dialog_keypad_8) {
            mKeypadCallback.onClickKeypad(8);
        } else if (cid == R.id.dialog_keypad_9) {
            mKeypadCallback.onClickKeypad(9);
        }
        // Runs after every click handled here, including cancel.
        dismiss();

    }//onClick

    private void getPresetList() {
        // The progress dialog is dismissed in both the success and the error listener.
        ApplicationClass.getInstance().showProgressDialog(mContext, null, false);
        String url = ApplicationClass.getInstance().serverURL() + "get_preset_list.php";
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_preset_list.php : " + response);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // A missing rcode throws JSONException, which is caught below. Any
                            // rcode other than "0" leaves the labels unchanged.
                            String rcode = jsonObject.getString("rcode");
                            if (rcode.equals("0")) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");

                                // Only the first nine entries are used. If data has just five,
                                // keys 1 to 5 are relabelled, then getJSONObject(5) throws
                                // JSONException and keys 6 to 9 keep their text.
                                for (int i=0;i<9;i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);

                                    String name = dataObject.getString("name");
                                    mButtons.get(i).setText(name);

                                    // A name that parses as an int keeps the layout's text size,
                                    // and any other name drops to 14 sp. So "3" and "-5" keep
                                    // their size, while "Door" and "99999999999" (too large for an
                                    // int) shrink.
                                    try{
                                        Integer.parseInt(name);
                                    }catch (Exception e)
                                    {
                                        mButtons.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try/catch so the progress dialog closes even when
                        // parsing fails.
                        ApplicationClass.getInstance().dismissDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the progress dialog is closed first, then a
                // connection-failure alert is shown.
                ApplicationClass.getInstance().dismissDialog();
                ApplicationClass.getInstance().showAlert(mContext, R.string.alert, R.string.failed_to_connect_to_server);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Locale.US keeps the formatting fixed across device locales. A null UID or SID is
                // written as the text "null".
                String info = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s", mUID, mSID, mIPCam.getID());
                MLog.i("get_preset_list.php:" + info);
                Map<String, String> params = new HashMap<>();

                // The whole query string goes through Utils.encrypt with the application's key and
                // is sent as the single form field p.
                params.put("p", Utils.encrypt(info, ApplicationClass.getInstance().encryptKey()));

                return params;
            }
        };

        // The request is queued with the script name as its tag.
        ApplicationClass.getInstance().addToRequestQueue(myReq, "get_preset_list.php");
    }

}
