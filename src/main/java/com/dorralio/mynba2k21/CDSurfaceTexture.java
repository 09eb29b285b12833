/*
 * Builds a SurfaceTexture on the given GL texture name that listens for its own frames and hands
 * each new-frame callback, with the texture, to CDAndroidNativeCalls.deliverObject.
 */
package com.dorralio.mynba2k21;

import android.graphics.SurfaceTexture;

public class CDSurfaceTexture  extends SurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {
    private static final boolean DEBUG = false;
    private static final String TAG = CDSurfaceTexture.class.getSimpleName();

    public CDSurfaceTexture(int texName){
        super(texName);
        setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        CDAndroidNativeCalls.deliverObject(58, texture);
    }
}
