// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a camera move to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    CameraPosition getPosition() {
        return mPosition;
    }
}
