/*
 * A fragment that shows a set-top remote pad with eleven buttons, each firing one fixed infrared
 * code. The factory methods store the IDs in the fragment's arguments. The fragment lifecycle runs
 * onCreate before onCreateView, so BUTTONS is filled before onCreateView walks it. onCreateView
 * hands the layout to onSetButtonsView, then reads mRootView to dim every listed button and attach
 * its click handler. Each handler wraps its hex string with wrapIR, converts it with neconJNI().iR
 * and passes the result to app().send.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.R;

public class HCNRemoconPadSettop extends RemoconPad {

    /**
     * Builds a pad with its IDs in an arguments Bundle under the keys "RID", "NAME" and "RDID", so
     * the values stay with the fragment when Android re-creates it. No "SID" entry is written
     * here.
     */
    public static HCNRemoconPadSettop newInstance(int rid, String remocon_ui_name, int did) {
        HCNRemoconPadSettop mRemoconPad = new HCNRemoconPadSettop();
        Bundle bundle = new Bundle();
        bundle.putInt("RID", rid);
        bundle.putString("NAME", remocon_ui_name);
        bundle.putInt("RDID", did);
        mRemoconPad.setArguments(bundle);
        return mRemoconPad;
    }

    /**
     * Same as the three-argument factory, but it also stores sid under "SID". Whatever reads the
     * arguments sees that key only when this overload was used.
     */
    public static HCNRemoconPadSettop newInstance(int rid, String remocon_ui_name, int did, String sid) {
        HCNRemoconPadSettop mRemoconPad = new HCNRemoconPadSettop();
        Bundle bundle = new Bundle();
        bundle.putInt("RID", rid);
        bundle.putString("NAME", remocon_ui_name);
        bundle.putInt("RDID", did);
        bundle.putString("SID", sid);
        mRemoconPad.setArguments(bundle);
        return mRemoconPad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The eleven IDs must all exist in hcn_lock_settop_remocon. findViewById returns null for
        // a missing ID, and the dimming loop in onCreateView would then throw. If an entry is
        // added here, the layout needs a matching view, and it normally needs its own listener
        // below.
        BUTTONS = new int[]{R.id.remocon_tv_button_1, R.id.remocon_tv_button_2, R.id.remocon_tv_button_3, R.id.remocon_tv_button_4,
                R.id.remocon_tv_button_5, R.id.remocon_tv_button_6, R.id.remocon_tv_button_7, R.id.remocon_tv_button_8,
                R.id.remocon_tv_button_9, R.id.remocon_tv_button_10, R.id.remocon_tv_button_11};
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This call comes first because every lookup below goes through mRootView.
        onSetButtonsView(inflater,container,savedInstanceState,R.layout.hcn_lock_settop_remocon);

        // 버튼 초기화
        for (int i = 0; i < BUTTONS.length; i++) {
            ((Button) mRootView.findViewById(BUTTONS[i])).setAlpha(0.5F);
        }

        // 이벤트 세팅 시작
        mRootView.findViewById(R.id.remocon_tv_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hex constant is sent as written: wrapIR wraps it, neconJNI().iR turns it
                // into the payload, and app().send transmits it on each tap. To change what a key
                // does, replace its string only.
                app().send(app().neconJNI().iR(wrapIR("410764015F08C50016034900160114001650250163045C0016BCBC00150000002601211212122212121222221211111121234546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410664016008B9001601140016033B0016B1CC00B208B800150000004401121111122122222221211111121222234222111112221111121111111122222225")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("41075C017E08C500170349001701140017502A0182045D0017BCC600170000002601211212122212121112221122211122134546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C50015034800160114001650290163045C0015BCC600150000002601211212122212121221221121121122134546")));
            }
        });


        mRootView.findViewById(R.id.remocon_tv_button_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C40016034700160114001650280164045B0015BCC600150000002601211212122212121211221211221121234546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C40016034700160113001550280163045B0015BCC600150000002601211212122212121111221212221121234546")));
            }
        });


        mRootView.findViewById(R.id.remocon_tv_button_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C50016034800150115001550290163045D0015BCC600150000002601211212122212121222211211111221234546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C40016034800160114001550280164045C0015BCC600160000002601211212122212121112211212211221234546")));
            }
        });


        mRootView.findViewById(R.id.remocon_tv_button_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("41075C017E08C600170349001701140017502A0182045D0017BCC700170000002601211212122212121112211212211221234546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764015F08C50016034800150115001550290163045D0015BCC600150000002601211212122212121222211211111221234546")));
            }
        });

        mRootView.findViewById(R.id.remocon_tv_button_11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("41075C017E08C600170349001701150017502A0182045D0017BCC700170000002601211212122212121212211211211221234546")));
            }
        });

        // The view returned here is the same mRootView the listeners were attached to.
        return mRootView;
    }
}
