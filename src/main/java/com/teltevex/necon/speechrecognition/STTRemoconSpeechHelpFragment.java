/*
 * Shows a help screen of example voice commands in four collapsible sections, built from the
 * stored speech name and the user's registered remote names. When updateRemoconView runs, it wires
 * the two dialog buttons. viewSetting then finds and collapses the section views, and init fills
 * each section's text. Names come from remoconName, which reads rows through remoconInfo. For the
 * light section, a POST request fetches a switch name, and setLightSwitch rewrites that section
 * when the reply arrives. Every button handler routes through mAct, so onAttach must have run
 * first.
 */
package com.teltevex.necon.speechrecognition;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconSensor;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STTRemoconSpeechHelpFragment extends RemoconSensor implements View.OnClickListener, STTActivity.onKeyBackPressedListener {
    /**
     * Set in onAttach; all navigation from the buttons and onBack goes through it.
     */
    public STTActivity mAct = null;
    /**
     * Preference key that the "not open" button sets to false before leaving this screen.
     */
    public static final String SPEECH_HELP_OPEN = "SPEECH_HELP_OPEN";
    private View rootView;

    /**
     * Section headers; each is a click target whose tap toggles its own section in onClick.
     */
    private TextView mTextBtnTV = null;
    private TextView mTextBtnSETTOP = null;
    private TextView mTextBtnAIR = null;
    private TextView mTextBtnLIGHT = null;

    /**
     * Arrow per section, swapped between the plain arrow and a 90-degree rotated copy to mark
     * collapsed or expanded.
     */
    private ImageView mImgArrowTV = null;
    private ImageView mImgArrowSETTOP = null;
    private ImageView mImgArrowAIR = null;
    private ImageView mImgArrowLIGHT = null;

    /**
     * Command-list text per section; it starts GONE, and its visibility is the state onClick reads
     * to decide whether to open or close.
     */
    private TextView mTextTV = null;
    private TextView mTextSETTOP = null;
    private TextView mTextAIR = null;
    private TextView mTextLIGHT = null;

    /**
     * Divider per section, shown and hidden together with its command list.
     */
    private ImageView mImgLineTV = null;
    private ImageView mImgLineSETTOP = null;
    private ImageView mImgLineAIR = null;
    private ImageView mImgLineLIGHT = null;

    /**
     * Command text buffers, recreated by init; the light buffer is also rewritten by
     * setLightSwitch when the server reply arrives.
     */
    private StringBuffer mBufCommend_TV = null;
    private StringBuffer mBufCommend_SETTOP = null;
    private StringBuffer mBufCommend_AIR = null;
    private StringBuffer mBufCommend_LIGHT = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates here; updateRemoconView and viewSetting look views up in rootView later,
        // so rootView must exist before they run.
        rootView = inflater.inflate(R.layout.setting_necon_guide_speech_help_fragment, container, false);


        return rootView;
    }

    @Override
    protected void updateRemoconView() {
        super.updateRemoconView();
        MLog.w("==> updateRemoconView()");
        Button btn_ok = (Button) rootView.findViewById(R.id.dialog_speech_help_choice_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack first and then asks the host for fragment -2, the same
                // target onBack uses.
                mAct.onBackPressed();
                mAct.selectFragment(-2);
            }
        });

        Button btn_not_open = (Button) rootView.findViewById(R.id.dialog_speech_help_choice_not_open);
        btn_not_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the opt-out before navigating away, so the choice persists after this
                // fragment is gone.
                app().prefs().put(SPEECH_HELP_OPEN, false);
                mAct.onBackPressed();
                mAct.selectFragment(-2);

            }
        });
        // Buttons are wired first; viewSetting then looks up the sections and fills their text
        // through init.
        viewSetting();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an STTActivity; registering lets
        // the activity call onBack on this fragment.
        mAct = (STTActivity) activity;
        mAct.setOnKeyBackPressedListener(this);
    }

    private void viewSetting() {
        mTextBtnTV = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_tv);
        mTextBtnSETTOP = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_settop);
        mTextBtnAIR = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_air);
        mTextBtnLIGHT = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_light);

        mTextBtnTV.setOnClickListener(this);
        mTextBtnSETTOP.setOnClickListener(this);
        mTextBtnAIR.setOnClickListener(this);
        mTextBtnLIGHT.setOnClickListener(this);


        mImgArrowTV = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_tv_arrow);
        mImgArrowSETTOP = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_settop_arrow);
        mImgArrowAIR = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_air_arrow);
        mImgArrowLIGHT = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_title_light_arrow);

        mTextTV = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_tv);
        mTextSETTOP = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_settop);
        mTextAIR = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_air);
        mTextLIGHT = (TextView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_light);

        mImgLineTV = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_tv_line);
        mImgLineSETTOP = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_settop_line);
        mImgLineAIR = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_air_line);
        mImgLineLIGHT = (ImageView) rootView.findViewById(R.id.setting_necon_guide_speech_help_commend_light_line);


        // Every section starts collapsed, so the first tap on a header finds it not VISIBLE and
        // opens it.
        mTextTV.setVisibility(View.GONE);
        mTextSETTOP.setVisibility(View.GONE);
        mTextAIR.setVisibility(View.GONE);
        mTextLIGHT.setVisibility(View.GONE);
        mImgLineTV.setVisibility(View.GONE);
        mImgLineSETTOP.setVisibility(View.GONE);
        mImgLineAIR.setVisibility(View.GONE);
        mImgLineLIGHT.setVisibility(View.GONE);

        // init writes into mTextTV, mTextSETTOP, mTextAIR and mTextLIGHT, so it must come after
        // the lookups above.
        init();
    }

    private void init() {
        mBufCommend_TV = new StringBuffer();
        mBufCommend_SETTOP = new StringBuffer();
        mBufCommend_AIR = new StringBuffer();
        mBufCommend_LIGHT = new StringBuffer();

        // Literal default kept when the preference lookup throws; the key is KEY_SPEECH_NAME with
        // mSID appended, so each mSID has its own name.
        String SpeechName = "네콘";
        try {
            SpeechName = app().prefs().get(STTService.KEY_SPEECH_NAME + mSID);
        }catch (Exception e){
            // keep the default speech name
        }

        // The speech name is stripped of spaces and punctuation the same way as the device names
        // below.
        SpeechName = replaceAll(SpeechName);
        String[] remoconName = remoconName();


        // A null slot means no matching remote row; the literal default then replaces it and is
        // not passed through replaceAll.
        String tv_name = remoconName[0];
        if (tv_name == null) {
            tv_name = "텔레비젼";
        } else {
            tv_name = replaceAll(tv_name);
        }

        // %1$s is the speech name and %2$s the device name; only the last line of each list omits
        // the trailing newline.
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 전원/틀어\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음량 올려/볼륨 올려/소리 크게\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음량 내려/볼륨 내려/소리 작게\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 채널 11번\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 채널 올려/내려\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 외부입력\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 메뉴\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음소거/조용히\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 뒤로\"\n", SpeechName, tv_name));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 나가기\"", SpeechName, tv_name));

        mTextTV.setText(mBufCommend_TV);


        String settop_name = remoconName[1];
        if (settop_name == null) {
            settop_name = "셋탑박스";
        } else {
            settop_name = replaceAll(settop_name);
        }

        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 전원/틀어\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s TV(텔레비젼) 전원/틀어\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음량 올려/볼륨 올려/소리 크게\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음량 내려/볼륨 내려/소리 작게\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 채널 11번\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 채널 올려/내려\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 외부입력\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 메뉴\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음소거/조용히\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 뒤로\"\n", SpeechName, settop_name));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 나가기\"", SpeechName, settop_name));

        mTextSETTOP.setText(mBufCommend_SETTOP);

        String air_name = remoconName[2];
        if (air_name == null) {
            air_name = "에어컨";
        } else {
            air_name = replaceAll(air_name);
        }

        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 켜/틀어\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 꺼/정지\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 25도로 설정해줘\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 온도 내려줘/올려줘\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 회전해줘/회전 정지해줘\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 난방/제습/냉방/송풍 모드로 바꿔줘\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 바람 자동/약/중/강/으로 바꿔줘\"\n", SpeechName, air_name));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 바람 약하게/세게 바꿔줘\"", SpeechName, air_name));

        mTextAIR.setText(mBufCommend_AIR);

        String light_name = remoconName[3];
        if (light_name == null) {
            light_name = "전등 스위치";
        } else {
            light_name = replaceAll(light_name);
            // Slot 4 is filled only together with slot 3 and holds the remote tag, which is sent
            // as sensor_id.
            String zigbee_sr = remoconName[4];
            // The request is asynchronous, so init finishes and shows the default switch line
            // below first; setLightSwitch replaces it when the reply arrives.
            getRemoconZigbeeLightSwitch(zigbee_sr, SpeechName, light_name, "스위치1");
        }


        // Clears the buffer so the light list holds only these three lines.
        mBufCommend_LIGHT.setLength(0);

        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 켜줘\"\n", SpeechName, light_name));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 꺼줘\"\n", SpeechName, light_name));
        // %3$s gets the literal default switch name until the server supplies one.
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s %3$s 켜줘/꺼줘\"", SpeechName, light_name, "스위치1"));

        mTextLIGHT.setText(mBufCommend_LIGHT);
    }

    /**
     * Rebuilds the same three light lines as init, with the server's switch name in the last line;
     * called from the response listener.
     */
    private void setLightSwitch(String SpeechName, String light_name, String switchName) {


        // switchName here is the switch name from the server, cleaned the same way as the other
        // names.
        switchName = replaceAll(switchName);
        mBufCommend_LIGHT.setLength(0);
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 켜줘\"\n", SpeechName, light_name));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 꺼줘\"\n", SpeechName, light_name));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s %3$s 켜줘/꺼줘\"", SpeechName, light_name, switchName));

        mTextLIGHT.setText(mBufCommend_LIGHT);

    }

    private String replaceAll(String temp) {

        // The character class removes space and the ASCII punctuation ranges space to '/', ':' to
        // '@', '[' to ']', '^' to '`' and '{' to '~'; letters, digits and non-ASCII text remain,
        // so "My TV-2" becomes "MyTV2".
        temp = temp.replaceAll("[ -/,:-@,^-`,{-~,\\[-\\]]", "");

        return temp;
    }

    /**
     * Returns one {_id, rname, rdid} array per remote row for mUID and mSID, in cursor order.
     */
    public ArrayList<Object[]> remoconInfo() {
        ArrayList<Object[]> arrayList = new ArrayList<Object[]>();
        Cursor c = app().remoconManager().getRemoconCursor(mUID, mSID);
        // Positions on the first row and then reads exactly getCount rows; an empty cursor yields
        // an empty list.
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            int _id = c.getInt(c.getColumnIndex("_id"));
            String rName = c.getString(c.getColumnIndex("rname"));
            int rdid = c.getInt(c.getColumnIndex("rdid"));

            arrayList.add(new Object[]{_id, rName, rdid});

            c.moveToNext();

        }
        // The cursor is closed here, so callers receive only the list.
        c.close();

        return arrayList;
    }

    private String[] remoconName() {

        // Slots: 0, 1 and 2 take the first name with rdid 1, 5 and 2, used by init for the TV,
        // set-top and air lists; slot 3 takes the first light-switch name and slot 4 its remote
        // tag.
        String[] strings = new String[5];

        ArrayList<Object[]> arrayList = remoconInfo();

        for (Object[] obj : arrayList) {
            // The values were boxed into Object by remoconInfo and are parsed back through
            // toString.
            int _id = Integer.parseInt(obj[0].toString());
            String rName = obj[1].toString();
            int rdid = Integer.parseInt(obj[2].toString());


            // The first match fills each slot and later duplicates are ignored; with rows (rdid 1,
            // "A") then (rdid 1, "B"), slot 0 stays "A".
            if (rdid == 1 && strings[0] == null) {
                strings[0] = rName;
            } else if (rdid == 5 && strings[1] == null) {
                strings[1] = rName;
            } else if (rdid == 2 && strings[2] == null) {
                strings[2] = rName;
            } else if ((rdid == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000)
                    || (rdid == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000)) {
                if (strings[3] == null) {
                    strings[3] = rName;
                    // The tag is looked up only for the first light switch found, because the
                    // enclosing check skips later ones.
                    strings[4] = app().remoconManager().getSensorRemoteTag(_id);
                }
            }
        }

        return strings;
    }

    public void getRemoconZigbeeLightSwitch(final String sensor_id, final String SpeechName, final String light_name, final String defaultSwitchName) {
        MLog.w("==> getRemoconZigbeeLightSwitch");
        // A progress dialog is shown here and dismissed in both the response and error listeners.
        app().showProgressDialog(getActivity(), null, true);
        String url = app().serverURL() + "get_sensor_info_ls.php";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String sName = null;
                MLog.i("get_sensor_info_ls.php:" + response);

                try {
                    JSONObject json = new JSONObject(response);

                    // Only rcode "0" reads data; any other code shows the generic error toast.
                    String rCode = json.getString("rcode");
                    if (rCode.equals("0")) {
                        JSONArray obj = json.getJSONArray("data");

                        try {
                            // Only the first element's name is used; if reading it throws, the
                            // exception is logged and the light section keeps init's default text.
                            sName = obj.getJSONObject(0).getString("name");

                            MLog.w("sName ==>" + sName);
                            if (sName == null) sName = defaultSwitchName;
                            setLightSwitch(SpeechName, light_name, sName);

                        } catch (Exception e) {
                            MLog.w("Exception");
                        }

                    } else {
                        app().showToast(getActivity(), R.string.error_has_occurred_desc);
                    }
                } catch (JSONException e) {
                    MLog.w(Log.getStackTraceString(e));
                }
                // Reached after a caught JSONException as well, so the progress dialog closes on
                // malformed replies.
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failure: the dialog is closed and the generic error toast is
                // shown; the light text keeps its default.
                app().dismissDialog();
                app().showToast(getActivity(), R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Builds a query string such as "uid=U&sid=S&sensor_id=T", which is encrypted with
                // the app key and sent as the single POST field "p".
                String dataParams = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, sensor_id);
                MLog.i(dataParams);

                Map<String, String> params = new HashMap<String, String>();

                params.put("p", Utils.encrypt(dataParams, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(strReq, url);
    }


    @Override
    public void onClick(View view) {
        // Both arrow drawables are rebuilt on every click: the plain resource marks a collapsed
        // section, and a copy rotated 90 degrees marks an expanded one.
        Drawable NextImage = getResources().getDrawable(R.drawable.se_icon_arrow02);
        Drawable NextDownImage = new BitmapDrawable(null, rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.se_icon_arrow02), 90));

        // Headers are matched by reference; a visible list is hidden together with its divider,
        // and a hidden one is shown with the rotated arrow.
        if (view == mTextBtnTV) {
            if (mTextTV.getVisibility() == View.VISIBLE) {
                mTextTV.setVisibility(View.GONE);
                mImgLineTV.setVisibility(View.GONE);
                mImgArrowTV.setImageDrawable(NextImage);
            } else {
                mTextTV.setVisibility(View.VISIBLE);
                mImgLineTV.setVisibility(View.VISIBLE);
                mImgArrowTV.setImageDrawable(NextDownImage);
            }

        } else if (view == mTextBtnSETTOP) {
            if (mTextSETTOP.getVisibility() == View.VISIBLE) {
                mTextSETTOP.setVisibility(View.GONE);
                mImgLineSETTOP.setVisibility(View.GONE);
                mImgArrowSETTOP.setImageDrawable(NextImage);
            } else {
                mTextSETTOP.setVisibility(View.VISIBLE);
                mImgLineSETTOP.setVisibility(View.VISIBLE);

                mImgArrowSETTOP.setImageDrawable(NextDownImage);
            }

        } else if (view == mTextBtnAIR) {
            if (mTextAIR.getVisibility() == View.VISIBLE) {
                mTextAIR.setVisibility(View.GONE);
                mImgLineAIR.setVisibility(View.GONE);
                mImgArrowAIR.setImageDrawable(NextImage);
            } else {
                mTextAIR.setVisibility(View.VISIBLE);
                mImgLineAIR.setVisibility(View.VISIBLE);
                mImgArrowAIR.setImageDrawable(NextDownImage);
            }

        } else if (view == mTextBtnLIGHT) {
            if (mTextLIGHT.getVisibility() == View.VISIBLE) {
                mTextLIGHT.setVisibility(View.GONE);
                mImgLineLIGHT.setVisibility(View.GONE);
                mImgArrowLIGHT.setImageDrawable(NextImage);
            } else {
                mTextLIGHT.setVisibility(View.VISIBLE);
                mImgLineLIGHT.setVisibility(View.VISIBLE);
                mImgArrowLIGHT.setImageDrawable(NextDownImage);
            }
        }
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds with
     * filtering on, so at 90 degrees a 20x40 bitmap becomes 40x20.
     */
    public Bitmap rotateImage(Bitmap src, float degree) {
        // Matrix 객체 생성
        Matrix matrix = new Matrix();
        // 회전 각도 셋팅
        matrix.postRotate(degree);
        // 이미지와 Matrix 를 셋팅해서 Bitmap 객체 생성
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), matrix, true);
    }

    @Override
    public void onBack() {
        // Unlike the buttons, this selects fragment -2 without calling onBackPressed first.
        mAct.selectFragment(-2);
    }
}
