/*
 * Collects a four-digit PIN from an on-screen keypad and, depending on the MODE extra, either
 * checks it against the stored lock_password or records a new one after it is entered twice. Each
 * digit button goes through onClick to inputPassword, which lights the four indicator images in
 * order and acts once the fourth digit arrives, while delPassword turns indicators off from the
 * end. The outcome goes back to the caller through setResult with SUCCESS or FAIL before finish.
 * In check mode, a third wrong entry ends the process once its alert is acknowledged.
 */
package com.teltevex.necon.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialogAlert;

import java.util.ArrayList;

/**
 * 잠금설정
 */
public class SettingLockActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final int LOCK_REQUEST_CODE = 1099;

    /**
     * Values of the MODE extra read in onCreate: check compares the entry with the stored PIN, set
     * stores a new one.
     */
    public final static int MODE_CHECK = 0;
    public final static int MODE_SET = 1;

    /**
     * Result codes passed to setResult, where SUCCESS is 0 and FAIL is 1; callers compare
     * resultCode against these rather than the platform result constants.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    private int mMode;
    /**
     * Counts wrong check-mode entries since the last success; when it reaches 3, the process is
     * ended once the alert's OK is pressed.
     */
    private int mAttemptCnt = 0;

    /**
     * In set mode, false while the first entry is taken and true while the confirming entry is
     * taken.
     */
    private boolean mSecondMode;
    private boolean mCancelable = false; // 확인 모드에서 취소 버튼으로 닫을 수 있는지 여부

    private String mCurrentPassword;
    /**
     * Holds the first set-mode entry as a four-character string until the confirming entry is
     * compared with it.
     */
    private String mTempPassword;
    private TextView mMessage;

    /**
     * Holds the digits entered so far, one string each; its size, from 0 to 4, is also the index
     * of the next indicator image to light.
     */
    private ArrayList<String> mInputtedPassword;
    private ArrayList<ImageView> mInputImage;

    private SettingLockActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_lock);

        self = this;
        // Read once here, so a PIN changed elsewhere while this screen is open is not seen by
        // checkPW.
        mCurrentPassword = app().prefs().get("lock_password");

        mInputtedPassword = new ArrayList<>();
        ((Button) findViewById(R.id.setting_lock_0)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_1)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_2)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_3)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_4)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_5)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_6)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_7)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_8)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_9)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_lock_cancel)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.setting_lock_del)).setOnClickListener(this);

        this.mInputImage = new ArrayList<>();
        this.mInputImage.add((ImageView) findViewById(R.id.setting_lock_p0));
        this.mInputImage.add((ImageView) findViewById(R.id.setting_lock_p1));
        this.mInputImage.add((ImageView) findViewById(R.id.setting_lock_p2));
        this.mInputImage.add((ImageView) findViewById(R.id.setting_lock_p3));

        mMessage = (TextView) findViewById(R.id.setting_lock_message);

        // getExtras() is used directly, so the starting intent must carry extras; CANCEL defaults
        // to false, so check mode cannot be closed with the cancel button unless the caller allows
        // it.
        mMode = getIntent().getExtras().getInt("MODE");
        mCancelable = getIntent().getExtras().getBoolean("CANCEL", false);

        this.mSecondMode = false;
        mMessage.setText(getString(R.string.input_lock_password));
    }

    /**
     * Appends one digit and lights the indicator at the new last index, so the fourth digit lights
     * p3; the full-entry branches run only when the size reaches exactly 4.
     */
    private void inputPassword(String num) {
        this.mInputtedPassword.add(num);
        this.mInputImage.get(this.mInputtedPassword.size() - 1).setImageResource(R.drawable.sa_icon_pw_on);
        if (this.mInputtedPassword.size() == 4) {
            if (mMode == MODE_CHECK) {
                this.checkPW();
            } else if (mMode == MODE_SET && mSecondMode == false) {
                // Example: a first entry of 1,2,3,4 gives mTempPassword "1234", then four
                // deletions empty the list and turn every indicator off, so the second entry
                // starts again at p0.
                this.mSecondMode = true;
                this.mTempPassword = "";
                for (int i = 0; i < 4; i++) {
                    this.mTempPassword += this.mInputtedPassword.get(i);
                }
                this.delPassword();
                this.delPassword();
                this.delPassword();
                this.delPassword();
                mMessage.setText(getString(R.string.input_lock_password_again));

            } else if (mMode == MODE_SET && mSecondMode == true) {
                String checkPassword = "";
                for (int i = 0; i < 4; i++) {
                    checkPassword += this.mInputtedPassword.get(i);
                }

                // A match stores the new PIN and returns SUCCESS; a mismatch shows an alert,
                // clears the digits and restarts from the first entry, dropping mTempPassword.
                if (this.mTempPassword.equals(checkPassword)) {
                    app().prefs().put("lock_password", checkPassword);

                    this.setResult(SUCCESS);
                    this.finish();

                } else {
                    app().showAlert(this, R.string.alert, R.string.input_same_password);
                    this.delPassword();
                    this.delPassword();
                    this.delPassword();
                    this.delPassword();

                    mMessage.setText(mContext.getString(R.string.input_lock_password));
                    this.mSecondMode = false;
                    this.mTempPassword = "";
                }
            }
        }
    }

    /**
     * Removes the last digit and turns off the indicator at the new size, which was that digit's
     * index; on an empty list it does nothing, so the repeated calls elsewhere are harmless.
     */
    private void delPassword() {
        if (mInputtedPassword.size() > 0) {
            mInputtedPassword.remove(mInputtedPassword.size() - 1);
            mInputImage.get(mInputtedPassword.size()).setImageResource(R.drawable.sa_icon_pw_off);
        }
    }

    /**
     * Back only erases one digit and never closes the screen, so it can be left only through the
     * cancel button, a completed entry or the process kill.
     */
    @Override
    public void onBackPressed() {
        this.delPassword();
    }

    /**
     * Joins the four digits in entry order and compares them with the stored PIN; on a match the
     * counter resets and SUCCESS is returned.
     */
    private void checkPW() {
        String checkPassword = "";
        for (int i = 0; i < 4; i++) {
            checkPassword += this.mInputtedPassword.get(i);
        }

        if (mCurrentPassword.equals(checkPassword)) {
            mAttemptCnt = 0;
            this.setResult(SUCCESS);
            this.finish();
        } else {
            mAttemptCnt = mAttemptCnt + 1;
            String title = getString(R.string.alert);
            // Example: a second wrong entry shows the incorrect-password message followed by "
            // (2)".
            String desc = getString(R.string.the_password_is_incorrect).concat(" (").concat(String.valueOf(mAttemptCnt).concat(")"));
            // The OK handler reads mAttemptCnt when it is pressed, so the screen stays open behind
            // the third alert until it is acknowledged.
            new MDialogAlert(this).setTitle(title).setDescription(desc).setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                @Override
                public void onClickOk() {
                    // 3회 실패 시 앱 종료
                    if (mAttemptCnt == 3) {
                        mAttemptCnt = 0;
                        setResult(FAIL);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                }
            }).show();
            // The digits are cleared while the alert is still showing, so the next attempt starts
            // again at the first indicator.
            this.delPassword();
            this.delPassword();
            this.delPassword();
            this.delPassword();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_lock_0:
                inputPassword("0");
                break;
            case R.id.setting_lock_1:
                inputPassword("1");
                break;
            case R.id.setting_lock_2:
                inputPassword("2");
                break;
            case R.id.setting_lock_3:
                inputPassword("3");
                break;
            case R.id.setting_lock_4:
                inputPassword("4");
                break;
            case R.id.setting_lock_5:
                inputPassword("5");
                break;
            case R.id.setting_lock_6:
                inputPassword("6");
                break;
            case R.id.setting_lock_7:
                inputPassword("7");
                break;
            case R.id.setting_lock_8:
                inputPassword("8");
                break;
            case R.id.setting_lock_9:
                inputPassword("9");
                break;
            case R.id.setting_lock_cancel:
                // Cancel always closes set mode with FAIL; in check mode it closes only when
                // CANCEL was true, and otherwise the press is ignored.
                if (mMode != MODE_CHECK) {
                    this.setResult(FAIL);
                    this.finish();
                } else if (mMode == MODE_CHECK && mCancelable) {
                    this.setResult(FAIL);
                    this.finish();
                }
                break;
            case R.id.setting_lock_del:
                delPassword();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_lock_pw_on:
                if (isChecked == false) {
                    app().prefs().put("lock_password", "");
                }
                break;
        }

    }



}
