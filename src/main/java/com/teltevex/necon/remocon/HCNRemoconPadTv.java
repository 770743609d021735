/*
 * A fragment that shows a TV remote pad with six buttons, each of which sends one fixed infrared
 * code when tapped. It is built the same way as the set-top pad: the factories fill the arguments,
 * onCreate sets BUTTONS, and onCreateView inflates hcn_lock_tv_remocon, dims the listed buttons
 * and wires one click listener per button. The IDs remocon_tv_button_1 to _6 match names used by
 * the set-top pad, but here they are looked up in the TV layout.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.R;

public class HCNRemoconPadTv extends RemoconPad {
    public static HCNRemoconPadTv newInstance(int rid, String remocon_ui_name, int did) {
        HCNRemoconPadTv mRemoconPad = new HCNRemoconPadTv();
        Bundle bundle = new Bundle();
        bundle.putInt("RID", rid);
        bundle.putString("NAME", remocon_ui_name);
        bundle.putInt("RDID", did);
        mRemoconPad.setArguments(bundle);
        return mRemoconPad;
    }

    /**
     * Adds "SID" to the same three keys that the shorter factory stores. The pad's arguments carry
     * a service ID only when this overload is used.
     */
    public static HCNRemoconPadTv newInstance(int rid, String remocon_ui_name, int did, String sid) {
        HCNRemoconPadTv mRemoconPad = new HCNRemoconPadTv();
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
        // Six entries, so the dimming loop touches buttons 1 to 6 only. Each ID has to exist in
        // hcn_lock_tv_remocon, or the cast in onCreateView fails with a null view.
        BUTTONS = new int[]{
                R.id.remocon_tv_button_1, R.id.remocon_tv_button_2, R.id.remocon_tv_button_3, R.id.remocon_tv_button_4,
                R.id.remocon_tv_button_5, R.id.remocon_tv_button_6
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before the findViewById calls, because they all read mRootView after it.
        onSetButtonsView(inflater, container, savedInstanceState, R.layout.hcn_lock_tv_remocon);

        // 버튼 초기화
        for (int i = 0; i < BUTTONS.length; i++) {
            ((Button) mRootView.findViewById(BUTTONS[i])).setAlpha(0.5F);
        }

        // 이벤트 세팅 시작
        mRootView.findViewById(R.id.remocon_tv_button_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strings on this pad differ in length, for example button 2 carries a longer
                // code than button 1. Each one is passed unchanged through wrapIR and
                // neconJNI().iR to app().send.
                app().send(app().neconJNI().iR(wrapIR("41065C018308C900190342001901090019529601880464001900000024011122222112221222222122211112111345")));
            }
        });
        mRootView.findViewById(R.id.remocon_tv_button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410764016408C8001703420017010900175286016804640017BC3800170000002601112222211222122211112221222211134546")));
            }
        });
        mRootView.findViewById(R.id.remocon_tv_button_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("41065C018308CC0019034300190109001952AB01880465001900000024011122222112221221221212221121211345")));
            }
        });
        mRootView.findViewById(R.id.remocon_tv_button_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("41065C018308CB0019034200190109001952A601880466001900000024011122222112221222121212212121211345")));
            }
        });
        mRootView.findViewById(R.id.remocon_tv_button_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410664016408CA00170341001701080017529F01680465001700000024011122222112221221112212222211211345")));
            }
        });
        mRootView.findViewById(R.id.remocon_tv_button_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app().send(app().neconJNI().iR(wrapIR("410664016408CA00170341001701090017528B01680464001700000024011122222112221222221212211121211345")));
            }
        });
        return mRootView;
    }
}
