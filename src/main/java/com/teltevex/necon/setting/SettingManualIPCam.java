/*
 * Shows a manual IP camera registration screen with three image buttons: cancel closes it, help
 * opens the phone dialer with a preset number, and OK opens a model picker. addCamProduct refuses
 * when the stored ipcam_count is above 5; otherwise it lists two models and starts the matching
 * registration activity. The first choice starts IPCamRegistManual0Activity with request code 3,
 * and the second starts IPCamRegistXcam0Activity with the MODE extra set to MANUAL and request
 * code 4.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamRegistManual0Activity;
import com.teltevex.necon.ipcam.IPCamRegistXcam0Activity;
import com.teltevex.necon.main.MainIPCamList;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.util.ArrayList;

/*
 *
 * 이 클래스는 IP 카메라를 Manually 방식으로 추가하는 방법에 대해 설명하기 위한 클래스이다
 *
 * */


public class SettingManualIPCam extends AbstractActivity{

    private Context self;


    // 버튼 3개
    private ImageView mManualCancel;
    private ImageView mManualHelp;
    private ImageView mManualOk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.setting_manually_ipcam);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(R.string.manual_ipcam_install);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_ipcam_on);

        self = this;

        mManualCancel = (ImageView)findViewById(R.id.setting_manual_ipcam_cancel);
        mManualOk = (ImageView)findViewById(R.id.setting_manaul_ipcam_ok);
        mManualHelp = (ImageView)findViewById(R.id.setting_manual_ipcam_helpcenter);


        // 취소 버튼 - 별도의 작업을 수행하지 않고 바로 activity를 종료
        mManualCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 확인 버튼 - 기기종류 선택 다이얼로그 출력
        mManualOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCamProduct();
            }
        });


        // 헬프센터 아이콘 - 버튼을 누르면 헬프센터 번호로 전화 다이얼을 여는 버튼
        mManualHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer, so no call is placed without the user and
                // no call permission is needed.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:00000000000"));
                startActivity(intent);

            }
        });
    }


    /**
     * getIPCamList is called on a new MainIPCamList before the count is read, and the count is
     * read with 0 as its default.
     */
    private void addCamProduct() {
        new MainIPCamList().getIPCamList(this);

        // Example: a count of 5 passes, so one more camera can be added; a count of 6 shows the
        // six-camera limit alert and returns.
        if (app().prefs().get("ipcam_count", 0) > 5) {
            app().showAlert(this, R.string.information, R.string.the_neconcam_can_be_added_up_to_six);
            return;
        }

        String title = getString(R.string.select_model);

        final ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.neconcam));
        items.add(getString(R.string.everyxcam));

        MDialogListAdapter adapter = new MDialogListAdapter(this, items);
        new MDialogList(this).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
            @Override
            public void onSelectedItem(View v, int pos, String item) {
                // Positions follow the order in which items were added, so 0 is the first model
                // string and 1 the second; any other position does nothing.
                switch (pos) {
                    case 0: // NECONCAM
                        startActivityForResult(new Intent(SettingManualIPCam.this, IPCamRegistManual0Activity.class), 3);
                        break;

                    case 1: // EVERYXCAM
                        Intent intent  = new Intent(SettingManualIPCam.this, IPCamRegistXcam0Activity.class);
                        intent.putExtra("MODE", "MANUAL");
                        startActivityForResult(intent, 4);
                        break;
                }
            }
        }).show();
    }
}
