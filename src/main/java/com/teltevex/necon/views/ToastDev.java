/*
 * Shows a short custom toast, centred vertically, posting to the main thread so any thread can
 * call it. One static Toast, created with the first caller's context, is reused with a new view
 * each time. Unlike ToastAlert it does not vibrate and always uses the short duration.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.necon.R;

public class ToastDev {
    public static Toast T = null;

    /**
     * There is no null check here; the context builds both the toast and the inflater.
     */
    public static void show(final Context context, final String txt){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                if (T == null)
                    T = new Toast(context);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dev_log_toast, null);

                TextView txtView = (TextView)view.findViewById(R.id.dev_log_toast_txt);
                txtView.setText(txt);

                T.setView(view);
                T.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                T.setDuration(Toast.LENGTH_SHORT);
                T.show();
            }
        });
    }
}
