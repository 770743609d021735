/*
 * Settings screen for automatic speech recognition. A checkbox starts or stops STTService, two
 * rows edit the assistant name and the shake sensitivity in preferences, and two buttons open a
 * recognition test and a help screen. The checkbox listener is the only place that starts or stops
 * the service from the checkbox. It therefore runs for user taps and also for the setChecked calls
 * in onResume, the Wi-Fi listener and the test button, whenever the checked state actually
 * changes. onResume rebuilds the checkbox from whether the service is running and from the
 * ACTION_SERVICE_START preference.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.speechrecognition.STTActivity;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialogEditText;

public class SettingNeconGuideSpeechRecognitionActivity extends AbstractActivity implements View.OnClickListener {

    public static final int REQ_SETTING_SPEECH 		= 17726;

	private Context mSelf;
	private Button mHelp, mSpeechTest;
    private CheckBox mSpeech;
	private ComponentButtonStyle1 mKeyword, mShakeForce;
    /**
     * Long-press counters for the three hidden toggles. Each one fires only when it reaches
     * exactly 5, and the matching normal action (check change, test click or help click) sets it
     * back to 0.
     */
    private int mEasterEgg = 0;
    private int mEasterEggT = 0;
    private int mEasterEggH = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_necon_guide_speech);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitle(getString(R.string.speech_recognition_setting));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_settings_on);
        mSelf = this;
        // Registered before mSpeech is assigned and removed in onDestroy. When Wi-Fi is lost it
        // unchecks the box, which stops the service through the checkbox listener.
        ApplicationClass.setOnWiFiListener(wiFiListener);
        mSpeech = (CheckBox) findViewById(R.id.setting_necon_guide_speech_check_mode);
        mSpeech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One intent serves both branches: it goes to startService when enabling and to
                // stopService when disabling.
                final Intent service_start = new Intent(mSelf, STTService.class);
                service_start.setAction(mSelf.getPackageName() + ".START_SERVICE");
                if (isChecked)
                {
                    // Starts the service only when it is not already running and the device is
                    // online. When offline, the box is reverted and a connection-failure toast is
                    // shown; that nested setChecked(false) re-enters this listener through the
                    // stop branch.
                    if (!ApplicationClass.isRunning(mSelf, STTService.class.getName())) {
                        // Network 확인후
                        if (app().wifi().isOnline()) {
                            MLog.w("==> Start service");
                            service_start.putExtra("ACTION_SERVICE_START", true);
                            mSelf.startService(service_start);
                        } else {
                            mSpeech.setChecked(false);
                            app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, getString(R.string.connect_fail));
                        }
                    } else {
                        // The service is already running, so the ACTION_SERVICE_START preference
                        // decides whether the check stands. When it is false the box is unchecked
                        // again, which re-enters this listener and calls stopService.
                        final boolean isRun = app().prefs().get("ACTION_SERVICE_START", false);
                        if (!isRun) {
                            // 타기기에서 동작 중. UI 만 갱신해줌
                            MLog.w("==> 다른 바이어에서 실행중");
                            mSpeech.setChecked(false);
                        }
                    }
                }
                else {
                    MLog.w("==> Stop service");
                    mSelf.stopService(service_start);
                }

                mEasterEgg = 0;
                // Every state change, on or off, sets the auto-speech preference back to true,
                // undoing the manual mode that the hidden long-press toggle sets.
                app().prefs().put(mSelf.getPackageName()+".ACTION_AUTO_SPEECH", true);
            }
        });
        mKeyword = (ComponentButtonStyle1) findViewById(R.id.setting_necon_guide_speech_name);
        mKeyword.setVisibility(View.GONE);
        mKeyword.setOnClickListener(this);
        // The name is stored per mSID under KEY_SPEECH_NAME plus mSID and falls back to the
        // speech-recognition string resource; the row itself is hidden.
        final String key = Prefs.getInstance().get(STTService.KEY_SPEECH_NAME+mSID, getString(R.string.necon_speech_recognition));
        mKeyword.setText(key);
        // When the _BACK flag is set (see the "#####" entry in onClick), the title gets a
        // background-only suffix.
        if (app().prefs().get(STTService.KEY_SPEECH_NAME + "_BACK", false)) mKeyword.setTitle("음성비서 이름".concat(" (백그라운드 일때만 사용)"));
        mShakeForce = (ComponentButtonStyle1) findViewById(R.id.setting_necon_guide_speech_Shake);
        mShakeForce.setOnClickListener(this);
        // Shake strength is kept as a string preference with default "2.7" and shown exactly as
        // stored.
        mShakeForce.setText(app().prefs().get("PRE_SHKE_GRAVITY", "2.7"));


        mSpeechTest = (Button) findViewById(R.id.setting_necon_guide_speech_test);
        mSpeechTest.setOnClickListener(this);
        mHelp = (Button) findViewById(R.id.setting_necon_guide_speech_help);
        mHelp.setOnClickListener(this);

        // Must run after mSpeech, mSpeechTest and mHelp are assigned, because it attaches
        // long-click listeners to them.
        easterEgg();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The checkbox state is derived here rather than stored, so returning to the screen
        // reflects a service started or stopped elsewhere. Calling setChecked(true) on an
        // unchecked box takes the listener's already-running branch, which keeps it checked
        // because this same preference is true.
        if (ApplicationClass.isRunning(mSelf, STTService.class.getName())) {
            final boolean isRun = app().prefs().get("ACTION_SERVICE_START", false);
            if (isRun) {
                mSpeech.setChecked(true);
            } else {
                MLog.w("==> 다른 바이어에서 돌고 있음");
                // 타기기에서 동작 중. UI 만 갱신해줌
                mSpeech.setChecked(false);
            }
        } else {
            mSpeech.setChecked(false);
        }
    }

    private ApplicationClass.OnWiFiListener wiFiListener = new ApplicationClass.OnWiFiListener() {
        @Override
        public void onWiFiNotConnect() {
            // The null check covers a callback that arrives before onCreate has assigned the
            // checkbox.
            if (mSpeech != null) mSpeech.setChecked(false);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == mKeyword)
        {
            final String Description = getString(R.string.input_name);
            new MDialogEditText(mSelf).setHint("네콘").setTitle("음성비서 이름").setDescription(Description).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                @Override
                public void onClickOk(String text) {
                    // Strips spaces and ASCII punctuation ranges to test whether the name holds
                    // any other character. For example, "네콘!" reduces to "네콘" and is saved as
                    // typed, while "  --" reduces to empty and nothing is saved.
                    final String compareText = text.replaceAll("[ -/,:-@,^-`,{-~,\\[-\\]]", "");;
                    // Every confirm first clears the background-only flag and title. They are set
                    // again only when the name is exactly "#####", and such a name is never stored
                    // as the keyword.
                    app().prefs().put(STTService.KEY_SPEECH_NAME + "_BACK", false);
                    mKeyword.setTitle("음성비서 이름");
                    if (!compareText.equals("")) {
                        app().prefs().put(STTService.KEY_SPEECH_NAME + mSID, text);
                        mKeyword.setText(text);
                    } else {
                        if (text.equals("#####")) {
                            app().prefs().put(STTService.KEY_SPEECH_NAME + "_BACK", true);
                            mKeyword.setTitle("음성비서 이름".concat(" (백그라운드 일때만 사용)"));
                        }
                    }
                }
            }).show();
        }
        else if (v == mShakeForce)
        {
            new MDialogEditText(mSelf).setHint("2.7").setTitle("Shake 강도 조절").setDescription("원하는 강도를 입력하세요.(1.0 ~ 7.0)").setNumberPad().setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                @Override
                public void onClickOk(String text) {
                    // Empty input falls back to the stored value. Text that does not parse as a
                    // float is ignored, with no change and no message.
                    if (text.equals("")) text = app().prefs().get("PRE_SHKE_GRAVITY", "2.7");
                    float force;
                    try {
                        force = Float.parseFloat(text);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Out-of-range values are clamped with a toast: "0.5" stores "1.0" and "9"
                    // stores "7.0". In-range text is stored as typed, so "3" stays "3" rather than
                    // "3.0".
                    if (force < 1.0f) {
                        app().prefs().put("PRE_SHKE_GRAVITY", "1.0");
                        app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, "1.0 으로 설정 합니다.");
                    } else if (force > 7.0f) {
                        app().prefs().put("PRE_SHKE_GRAVITY", "7.0");
                        app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, "7.0 으로 설정 합니다.");
                    } else {
                        app().prefs().put("PRE_SHKE_GRAVITY", text);
                    }
                    mShakeForce.setText(app().prefs().get("PRE_SHKE_GRAVITY", "2.7"));
                }
            }).show();
        }
        else if (v == mSpeechTest)
        {
            MLog.w("==> mSpeechTest");
            // Clears the toast flag, so the test runs with recognition toasts off unless the
            // long-press toggle turns them on again.
            mEasterEggT = 0;
            app().prefs().put(STTService.KEY_SPEECH_NAME + "_TOAST", false);
            // A running service is stopped first. Unchecking the box already calls stopService
            // through the listener before the explicit stop, so the service is not running while
            // STTActivity is open.
            if (ApplicationClass.isRunning(mSelf, STTService.class.getName())) {
                mSpeech.setChecked(false);
                Intent stop = new Intent(mSelf, STTService.class);
                stop.setAction(mSelf.getPackageName() + ".START_SERVICE");
                mSelf.stopService(stop);
            }

            Intent stt = new Intent(mSelf, STTActivity.class);
            stt.putExtra("KEYWORD", true);
            startActivityForResult(stt, 17713);
        }
        else if (v == mHelp)
        {
            mEasterEggH = 0;
            startActivity(new Intent(mSelf, SettingNeconGuideSpeechHelpActivity.class));
        }
    }

    private void easterEgg()
    {
        // [ 자동 음성인식 수동 설정하기 ] 이스터에그
        mSpeech.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Counts only while the box is unchecked. The fifth press switches to manual
                // speech by setting ACTION_AUTO_SPEECH to false, and any later check change resets
                // it to true.
                if (mSpeech.isChecked()) {
                    return false;
                }
                mEasterEgg++;
                if (mEasterEgg == 5) {
                    app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, "음성인식 수동 변경");
                    app().prefs().put(mSelf.getPackageName()+".ACTION_AUTO_SPEECH", false);
                }
                return false;
            }
        });
        mSpeechTest.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fifth long press turns on the KEY_SPEECH_NAME _TOAST flag, which a normal
                // test click clears again.
                mEasterEggT++;
                if (mEasterEggT == 5) {
                    app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, "음성인식 토스트 활성");
                    app().prefs().put(STTService.KEY_SPEECH_NAME + "_TOAST", true);
                }
                return false;
            }
        });
        mHelp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fifth long press sets SPEECH_HELP_OPEN. Unlike the other two flags, nothing
                // on this screen clears it.
                mEasterEggH++;
                if (mEasterEggH == 5) {
                    app().showToast(SettingNeconGuideSpeechRecognitionActivity.this, "음성인식 실행시 도움말 활성");
                    app().prefs().put("SPEECH_HELP_OPEN", true);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Both the up button and back report RESULT_OK to the caller, with no data.
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if the app still holds this screen's listener, so a listener that
        // another screen set afterwards is not cleared.
        if (ApplicationClass.mWiFiListener == wiFiListener) ApplicationClass.setOnWiFiListener(null);
        super.onDestroy();
    }


}
