/*
 * Shows a loading dialog with no title, a transparent window background and one line of text. Both
 * constructors share init, so a themed instance gets the same layout. The setMessage overloads
 * take a string resource ID or a string, and they leave the current text unchanged on failure or
 * null.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.TextView;

import com.teltevex.necon.R;

public class MDialogProgress extends Dialog{

    private TextView textView;
    public MDialogProgress(@NonNull Context context) {
        super(context);
        init(context);
    }

    public MDialogProgress(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 다이얼로그 제목 없애기
        setContentView(R.layout.dialog_loading);

        // A transparent window background means only the loading layout is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textView = (TextView) findViewById(R.id.dialog_loading_text);
    }

    public void setMessage(int resId) {
        try {
            // An unknown resource ID makes getString throw. The exception is caught below and the
            // text stays as it was.
            String strMessage = getContext().getString(resId);

            if (strMessage != null) {
                textView.setText(strMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMessage(final String strMessage) {
        try {
            // A null message leaves the previous text in place.
            if (strMessage != null) {
                textView.setText(strMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
