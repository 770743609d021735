package com.teltevex.necon;

import android.widget.EditText;

/**
 * A wizard page with fixed network settings (IP, ports, gateway, mask, DNS): reads the fields and
 * accepts only dotted IPv4 addresses and port numbers, naming the first wrong field in an alert.
 */
public class AbstractAddressFragment extends AbstractFragment {

    protected String text(EditText field) {
        return field.getText().toString().trim();
    }

    protected boolean checkIP(EditText field) {
        String[] parts = text(field).split("\\.", -1);
        boolean ok = parts.length == 4;
        for (int i = 0; ok && i < 4; i++) {
            ok = parts[i].matches("\\d{1,3}") && Integer.parseInt(parts[i]) <= 255;
        }
        if (!ok) {
            showInputAlert(field);
        }
        return ok;
    }

    protected boolean checkPort(EditText field) {
        String s = text(field);
        boolean ok = s.matches("\\d{1,5}") && Integer.parseInt(s) >= 1 && Integer.parseInt(s) <= 65535;
        if (!ok) {
            showInputAlert(field);
        }
        return ok;
    }

    private void showInputAlert(EditText field) {
        app().showAlert(getActivity(), R.string.alert, getString(R.string.input_field, field.getHint()));
        field.requestFocus();
    }
}
