/*
 * Shows a help screen of example voice commands for a TV, a set-top box, an air conditioner and a
 * light switch, each list under a header that expands or collapses it when tapped. On creation it
 * binds the views, hides every list, reads the user's remotes from a cursor and takes the first
 * remote of each recognised type. It then fills each list with command sentences that begin with
 * the stored assistant name and that remote's name, both stripped of ASCII punctuation. For a
 * light-switch remote it also posts an encrypted request to the server for the switch's name, and
 * rewrites the light list when the reply arrives. A checkbox keeps its state in preferences under
 * SPEECH_HELP_OPEN.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingNeconGuideSpeechHelpActivity extends AbstractActivity implements View.OnClickListener {

    private Context mSelf;

    //guide speech 명령어 뷰표현 관련
    private TextView mTextBtnTV;
    private TextView mTextBtnSETTOP;
    private TextView mTextBtnAIR;
    private TextView mTextBtnLIGHT;

    /**
     * Body texts for the four sections; viewSetting hides them all, and onClick toggles one at a
     * time together with its divider line and arrow.
     */
    private TextView mTextTV;
    private TextView mTextSETTOP;
    private TextView mTextAIR;
    private TextView mTextLIGHT;

    /**
     * Arrow icons beside each header: the plain drawable marks a collapsed section, and the
     * drawable rotated 90 degrees marks an open one.
     */
    private ImageView mImgArrowTV;
    private ImageView mImgArrowSETTOP;
    private ImageView mImgArrowAIR;
    private ImageView mImgArrowLIGHT;

    private ImageView mImgLineTV;
    private ImageView mImgLineSETTOP;
    private ImageView mImgLineAIR;
    private ImageView mImgLineLIGHT;


    //리모콘별 명령어 관련
    private StringBuffer mBufCommend_TV = null;
    /**
     * Command text per section, rebuilt by init; setLightSwitch can later replace the light
     * buffer's whole contents.
     */
    private StringBuffer mBufCommend_SETTOP = null;
    private StringBuffer mBufCommend_AIR = null;
    private StringBuffer mBufCommend_LIGHT = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_necon_guide_speech_help);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitle(getString(R.string.help));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

        //뷰 표현
        mSelf = this;
        CheckBox checkBox = (CheckBox) findViewById(R.id.setting_necon_guide_speech_help_start);
        checkBox.setVisibility(View.VISIBLE);
        // Defaults to checked when the preference has never been stored.
        checkBox.setChecked(app().prefs().get("SPEECH_HELP_OPEN", true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the new state at once, so the stored value always equals isChecked after
                // any toggle.
                if (isChecked) {
                    app().prefs().put("SPEECH_HELP_OPEN", true);
                } else {
                    app().prefs().put("SPEECH_HELP_OPEN", false);
                }
            }
        });

        // Must run after setContentView, because every findViewById in viewSetting needs the
        // inflated layout.
        viewSetting();
    }

    /**
     * 셋팅
     */
    private void viewSetting() {
        //header
        mTextBtnTV = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_tv);
        mTextBtnSETTOP = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_settop);
        mTextBtnAIR = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_air);
        mTextBtnLIGHT = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_light);

        mTextBtnTV.setOnClickListener(this);
        mTextBtnSETTOP.setOnClickListener(this);
        mTextBtnAIR.setOnClickListener(this);
        mTextBtnLIGHT.setOnClickListener(this);

        mImgArrowTV = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_tv_arrow);
        mImgArrowSETTOP = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_settop_arrow);
        mImgArrowAIR = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_air_arrow);
        mImgArrowLIGHT = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_title_light_arrow);

        //body
        mTextTV = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_tv);
        mTextSETTOP = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_settop);
        mTextAIR = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_air);
        mTextLIGHT = (TextView) findViewById(R.id.setting_necon_guide_speech_help_commend_light);

        mImgLineTV = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_tv_line);
        mImgLineSETTOP = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_settop_line);
        mImgLineAIR = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_air_line);
        mImgLineLIGHT = (ImageView) findViewById(R.id.setting_necon_guide_speech_help_commend_light_line);

        //body 뷰 초기화
        mTextTV.setVisibility(View.GONE);
        mTextSETTOP.setVisibility(View.GONE);
        mTextAIR.setVisibility(View.GONE);
        mTextLIGHT.setVisibility(View.GONE);

        mImgLineTV.setVisibility(View.GONE);
        mImgLineSETTOP.setVisibility(View.GONE);
        mImgLineAIR.setVisibility(View.GONE);
        mImgLineLIGHT.setVisibility(View.GONE);

        //명령어 렌더링
        init();
    }

    /**
     * 명령어 렌더링
     */
    private void init() {

        // Fresh buffers on each call, so running init again replaces the text instead of appending
        // a second copy.
        mBufCommend_TV = new StringBuffer();
        mBufCommend_SETTOP = new StringBuffer();
        mBufCommend_AIR = new StringBuffer();
        mBufCommend_LIGHT = new StringBuffer();

        // The default stays when no assistant name was ever stored, or when the lookup throws.
        String home = "네콘";
        try {
            // The key joins the speech-name constant with mSID, so each mSID can have its own
            // stored assistant name.
            home = app().prefs().get(STTService.KEY_SPEECH_NAME + mSID, home);
        } catch (Exception e) {
        }

        // Stripping punctuation turns a stored name such as "My Home!" into "MyHome" before it is
        // placed into the sentences.
        home = replaceAll(home);
        // Slots 0 to 3 hold remote names for the TV, set-top, air and light sections, and slot 4
        // holds the light switch's sensor tag; a null slot means no remote of that type was found.
        String[] remotoName = remoconName();

        String tv = remotoName[0];
        // When no matching remote exists, the built-in default label is used as written and is not
        // stripped.
        if (tv == null) {
            tv = "텔레비젼";
        } else {
            tv = replaceAll(tv);
        }

        // %1$s is the assistant name and %2$s the device name, so with both defaults the first
        // line reads "네콘 텔레비젼 전원/틀어" in quotes. The last line of each list has no trailing
        // newline, so no empty line is left at the end.
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 전원/틀어\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음량 올려/볼륨 올려/소리 크게\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음량 내려/볼륨 내려/소리 작게\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 채널 11번\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 채널 올려/내려\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 외부입력\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 메뉴\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 음소거/조용히\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 뒤로\"\n", home, tv));
        mBufCommend_TV.append(String.format(Locale.US, "\"%1$s %2$s 나가기\"", home, tv));

        mTextTV.setText(mBufCommend_TV);


        String settob = remotoName[1];
        if (settob == null) {
            settob = "셋탑박스";
        } else {
            settob = replaceAll(settob);
        }
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 전원/틀어\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s TV(텔레비젼) 전원/틀어\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음량 올려/볼륨 올려/소리 크게\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음량 내려/볼륨 내려/소리 작게\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 채널 11번\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 채널 올려/내려\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 외부입력\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 메뉴\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 음소거/조용히\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 뒤로\"\n", home, settob));
        mBufCommend_SETTOP.append(String.format(Locale.US, "\"%1$s %2$s 나가기\"", home, settob));

        mTextSETTOP.setText(mBufCommend_SETTOP);

        String ariconn = remotoName[2];
        if (ariconn == null) {
            ariconn = "에어컨";
        } else {
            ariconn = replaceAll(ariconn);
        }
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 켜/틀어\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 꺼/정지\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 25도로 설정해줘\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 온도 내려줘/올려줘\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 회전해줘/회전 정지해줘\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 난방/제습/냉방/송풍 모드로 바꿔줘\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 바람 자동/약/중/강/으로 바꿔줘\"\n", home, ariconn));
        mBufCommend_AIR.append(String.format(Locale.US, "\"%1$s %2$s 바람 약하게/세게 바꿔줘\"", home, ariconn));

        mTextAIR.setText(mBufCommend_AIR);


        String lightSwitch = remotoName[3];
        if (lightSwitch == null) {
            lightSwitch = "전등 스위치";
        } else {
            lightSwitch = replaceAll(lightSwitch);
            // Slot 4 is only ever filled together with slot 3, so the tag is read only in this
            // branch.
            String sensorTag = remotoName[4];
            // The request is queued here, but its listener runs only after init returns, so the
            // default light text built below shows first and the server's switch name then
            // replaces it.
            getRemoconZigbeeLightSwitch(sensorTag, home, lightSwitch, "스위치1");
        }

        // Clears the buffer so that only the default three lines are shown until a reply arrives.
        mBufCommend_LIGHT.setLength(0);
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 켜줘\"\n", home, lightSwitch));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 꺼줘\"\n", home, lightSwitch));
        // "스위치1" fills the switch slot until the server supplies the real switch name, and it
        // stays if the request fails or the reply has no data.
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s %3$s 켜줘/꺼줘\"", home, lightSwitch, "스위치1"));

        mTextLIGHT.setText(mBufCommend_LIGHT);
    }

    /**
     * SetLightSwitchView
     * @param home : 음성명
     * @param lightSwitch : 리모콘명
     * @param switchName : 스위치명
     */
    private void setLightSwitch(String home, String lightSwitch, String switchName){
        // Only the switch name is stripped here; home and lightSwitch come from init already
        // stripped, or as the default label.
        switchName = replaceAll(switchName);

        // setLength(0) throws away the earlier light text, so this call replaces the list instead
        // of adding a second one.
        mBufCommend_LIGHT.setLength(0);
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 켜줘\"\n", home, lightSwitch));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s 모두/전부/전체 꺼줘\"\n", home, lightSwitch));
        mBufCommend_LIGHT.append(String.format(Locale.US, "\"%1$s %2$s %3$s 켜줘/꺼줘\"", home, lightSwitch, switchName));

        mTextLIGHT.setText(mBufCommend_LIGHT);
    }

    //특수문자 제거
    private String replaceAll(String text) {
        // Removes spaces and every ASCII punctuation character in the ranges space to '/', ':' to
        // '@', '[' to ']', '^' to '`' and '{' to '~'. Letters, digits and Korean text stay, so
        // "TV-2, Room" becomes "TV2Room".
        return text.replaceAll("[ -/,:-@,^-`,{-~,\\[-\\]]", "");
    }

    //리모콘 전체 데이터 생성
    public ArrayList<Object[]> remoconInfo() {

        ArrayList<Object[]> rmList = new ArrayList<>();

        // Rows are the remotes belonging to mUID and mSID; each row supplies _id, rname and rdid.
        Cursor cursor = app().remoconManager().getRemoconCursor(mUID, mSID);
        cursor.moveToFirst();

        // The loop is bounded by the row count, so an empty cursor yields an empty list even
        // though moveToFirst found no row.
        int itemCount = cursor.getCount();
        for (int i = 0; i < itemCount; i++) {

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("rname"));
            int type = cursor.getInt(cursor.getColumnIndex("rdid"));

            // Each entry is {id, name, rdid}, with the numbers boxed as Integer; remoconName reads
            // them back in this same order.
            rmList.add(new Object[]{id, name, type});
            cursor.moveToNext();
        }
        cursor.close();

        return rmList;
    }

    /**
     * 리모콘 타입에 따른 명 구별
     */
    private String[] remoconName(){
        String[] str = new String[5];

        ArrayList<Object[]> list = remoconInfo();
        for (Object[] objects : list) {
            // The values are boxed Objects, so they are read back through toString and parsed.
            int id = Integer.parseInt(objects[0].toString());
            String name = objects[1].toString();
            int type = Integer.parseInt(objects[2].toString());

            // The null check keeps the first remote of each type, so later remotes of the same
            // type are skipped.
            if (type == 1 && str[0] == null) {
                str[0] = name;

                continue;
            }
            if (type == 5 && str[1] == null) {
                str[1] = name;

                continue;
            }
            if (type == 2 && str[2] == null) {
                str[2] = name;

                continue;
            }
            // A light switch is recognised when rdid equals 100000 plus either the two-line or the
            // three-line switch sensor-type constant, parsed from its string form.
            if (type == 100000 + Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) ||type == 100000 + Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)){
                if(str[3] == null){
                    str[3] = name;
                    // The tag is looked up by this remote's _id and later sent as sensor_id in the
                    // switch-name request.
                    str[4] = app().remoconManager().getSensorRemoteTag(id);
                }
            }
        }

        return str;
    }


    //back 버튼
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button closes the screen with RESULT_OK; other items go only to the
        // superclass handler.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is refreshed on resume; the command text is built once in onCreate.
        return;
    }

    /**
     * 전등 스위치 정보 받아 와서 텍스트뷰 수정
     * @param sensorID 센서 ID
     * @param name 음성명
     * @param home 리모콘명
     * @param sName 기본 스위치명
     */
    public void getRemoconZigbeeLightSwitch(final String sensorID, final String name, final String home, final String sName) {
        MLog.w("==> getRemoconZigbeeLightSwitch");

        // The progress dialog opened here is dismissed either at the end of onResponse or in
        // onErrorResponse.
        app().showProgressDialog(this, null, true);

        String url = new StringBuilder().append(app().serverURL()).append("get_sensor_info_ls.php")
                .toString();
        // The POST goes to serverURL plus get_sensor_info_ls.php; the reply is a JSON object with
        // rcode and a data array.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_sensor_info_ls.php:" + response);
                        String value;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            value = jObj.getString("rcode");
                            // An rcode of "0" means success; any other code shows the generic
                            // error toast and leaves the default light text.
                            if (value.equals("0")) {
                                JSONArray dataY = jObj.getJSONArray("data");
                                try {
                                    JSONObject obj = null;
                                    // Only the first data entry is used; an empty array throws
                                    // here, the inner catch logs it, and the default switch name
                                    // remains.
                                    obj = dataY.getJSONObject(0);
                                    value = obj.getString("name");

                                    MLog.w("sName ==>" + value);
                                    if (value == null) {
                                        value = sName;
                                    }
                                    // name holds the assistant name and home holds the remote
                                    // name, matching setLightSwitch's order of home, lightSwitch
                                    // and switchName.
                                    setLightSwitch(name, home, value);
                                } catch (Exception e) {
                                    MLog.w("Exception");
                                }

                            }
                            else {
                                app().showToast(SettingNeconGuideSpeechHelpActivity.this, R.string.error_has_occurred_desc);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing rcode lands here; it is only logged, so
                            // no toast is shown.
                            MLog.w(Log.getStackTraceString(e));
                        }
                        // Reached on success, on a non-zero rcode and after a caught JSON error,
                        // so the dialog closes in every case that doesn't throw.
                        app().dismissDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures close the dialog and show the same error toast; the
                // default light text stays.
                app().dismissDialog();
                app().showToast(SettingNeconGuideSpeechHelpActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Builds plain text such as uid=…&sid=…&sensor_id=…, which is then encrypted with
                // the app key and sent as the single form field p.
                String input = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, sensorID);
                MLog.i(input);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(input, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(stringRequest, url);
    }




    //버튼 클릭 이벤트 핸들러
    @Override
    public void onClick(View view) {
        // Both arrow drawables are rebuilt on every click: the original for collapsing, and a copy
        // rotated 90 degrees for expanding.
        Drawable simpleDrawable = getResources().getDrawable(R.drawable.se_icon_arrow02);
        Bitmap source = BitmapFactory.decodeResource( getResources(), R.drawable.se_icon_arrow02 );
        Bitmap rotatedBitmap = rotateImage(source, 90);
        Drawable rotatedDrawable = new BitmapDrawable( null , rotatedBitmap );

        // Each header toggles only its own section, and the body's current visibility decides
        // whether it opens or closes.
        if (view == mTextBtnTV) {
            if (mTextTV.getVisibility() == View.VISIBLE) {
                mTextTV.setVisibility(View.GONE);
                mImgLineTV.setVisibility(View.GONE);
                mImgArrowTV.setImageDrawable(simpleDrawable);
            } else {
                mTextTV.setVisibility(View.VISIBLE);
                mImgLineTV.setVisibility(View.VISIBLE);
                mImgArrowTV.setImageDrawable(rotatedDrawable);
            }

        } else if (view == mTextBtnSETTOP) {
            if (mTextSETTOP.getVisibility() == View.VISIBLE) {
                mTextSETTOP.setVisibility(View.GONE);
                mImgLineSETTOP.setVisibility(View.GONE);
                mImgArrowSETTOP.setImageDrawable(simpleDrawable);
            } else {
                mTextSETTOP.setVisibility(View.VISIBLE);
                mImgLineSETTOP.setVisibility(View.VISIBLE);
                mImgArrowSETTOP.setImageDrawable(rotatedDrawable);
            }

        } else if (view == mTextBtnAIR) {
            if (mTextAIR.getVisibility() == View.VISIBLE) {
                mTextAIR.setVisibility(View.GONE);
                mImgLineAIR.setVisibility(View.GONE);
                mImgArrowAIR.setImageDrawable(simpleDrawable);
            } else {
                mTextAIR.setVisibility(View.VISIBLE);
                mImgLineAIR.setVisibility(View.VISIBLE);
                mImgArrowAIR.setImageDrawable(rotatedDrawable);
            }

        } else if (view == mTextBtnLIGHT) {
            if (mTextLIGHT.getVisibility() == View.VISIBLE) {
                mTextLIGHT.setVisibility(View.GONE);
                mImgLineLIGHT.setVisibility(View.GONE);
                mImgArrowLIGHT.setImageDrawable(simpleDrawable);
            } else {
                mTextLIGHT.setVisibility(View.VISIBLE);
                mImgLineLIGHT.setVisibility(View.VISIBLE);
                mImgArrowLIGHT.setImageDrawable(rotatedDrawable);
            }

        }
    }

    /**
     * Rotate Bitmap image for side arrow_image.
     * @param source Bitmap image
     * @param angle Rotate value
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        // A 90-degree postRotate over the full source swaps the width and height, so a 20×40 arrow
        // becomes 40×20, and the true flag filters pixels as it rotates.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
