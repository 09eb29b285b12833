package com.dorralio.mynba2k21;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.VideoView;

/**
 * VideoView whose player draws into the engine's texture when one is set, so each frame reaches
 * CDSurfaceTexture; with no texture it draws into the view itself.
 */
public class GLVideoView extends VideoView {
    private Surface mSurface = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;

    public GLVideoView(Context context) {
        super(context);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mSurface != null) {
                    mp.setSurface(mSurface);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    public void setSurfaceTexture(CDSurfaceTexture surfaceTexture) {
        mSurface = surfaceTexture != null ? new Surface(surfaceTexture) : null;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }
}
