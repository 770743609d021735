/*
 * Shows a custom toast, centred vertically, with a short vibration, and can be called from any
 * thread. One static Toast is created on first use and reused. Each call gives it a freshly
 * inflated view plus its gravity and duration.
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

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;

public class ToastAlert {
    /**
     * Created with the first caller's context and kept afterwards.
     */
    public static Toast T = null;

    public static void show(final Context context, final String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void show(final Context context, final String message, final int length) {
        // A null context is ignored without any message.
        if (context == null)
            return;

        // Posting to the main looper lets callers on background threads use this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                if (T == null)
                    T = new Toast(context);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.toast, null);

                TextView text = (TextView) view.findViewById(R.id.toast_text);
                text.setText(message);

                // If vibrating fails, the stack trace is printed and the toast still shows.
                try {
                    ApplicationClass.getInstance().vibrator().vibrate(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                T.setView(view);
                T.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                T.setDuration(length);
                T.show();
            }
        });
    }
}
