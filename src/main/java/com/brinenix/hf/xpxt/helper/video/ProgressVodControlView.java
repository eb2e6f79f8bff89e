/*
 * Extends the player's on-demand control bar so the host can disable seeking, lock the play
 * button, and get progress reports about once per second. setProgress re-applies the stored
 * seek-bar flag on every update. It also notifies OnProgressCallback when the position crosses
 * into a new whole second. onClick sends taps on the play button to OnPlayLockClickCallback while
 * it is locked, instead of toggling playback.
 */
package com.brinenix.hf.xpxt.helper.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.galmevex.xpxt.R;

import xyz.doikki.videocontroller.component.VodControlView;

public class ProgressVodControlView extends VodControlView {

    OnProgressCallback mProgressCallback;

    OnPlayLockClickCallback mLockClickCallback;

    /**
     * The wanted enabled state, kept so that it can be applied again on every progress update.
     */
    boolean mProgressSeekBarEnable = true;

    boolean mPlayBtnLock = false;
    SeekBar mProgressSeekBar;

    /**
     * The last reported position in whole seconds.
     */
    int mLastPosition = 0;

    public ProgressVodControlView(Context context) {
        super(context);
        // Looked up in the inflated layout; the null checks elsewhere cover a layout without this
        // id.
        mProgressSeekBar = findViewById(R.id.seekBar);
    }

    public ProgressVodControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressSeekBar = findViewById(R.id.seekBar);
    }

    public ProgressVodControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mProgressSeekBar = findViewById(R.id.seekBar);
    }

    public void setProgressSeekBarEnable(boolean enable) {
        this.mProgressSeekBarEnable = enable;
        if (mProgressSeekBar != null) {
            mProgressSeekBar.setEnabled(enable);
        }
    }

    public void setPlayBtnLock(boolean isLock) {
        this.mPlayBtnLock = isLock;
    }

    public boolean isPlayBtnLock() {
        return mPlayBtnLock;
    }


    @Override
    public void setProgress(int duration, int position) {
        Log.e("VideoProgress", position + "/" + duration + "--" + position / 1000 + "/" + duration / 1000);

        super.setProgress(duration, position);
        // Applied after super.setProgress so that the stored flag is what the bar shows after each
        // update.
        if (mProgressSeekBar != null) {
            mProgressSeekBar.setEnabled(mProgressSeekBarEnable);
        }


        // Integer division groups positions by second: 1500 ms and 1999 ms both give 1, so only
        // one report is made. Second 0 and an unknown duration of 0 or less are never reported.
        if (mLastPosition != position / 1000) {
            mLastPosition = position / 1000;
            if (mLastPosition > 0 && duration > 0) {
                if (mProgressCallback != null) {
                    mProgressCallback.onProgress(duration, position);
                }
            }
        }
    }


    public void setOnProgressCallback(OnProgressCallback callback) {
        this.mProgressCallback = callback;
    }

    public void setOnPlayLockClickCallback(OnPlayLockClickCallback callback) {
        this.mLockClickCallback = callback;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // While the button is locked, a play tap only fires the lock callback and playback is not
        // toggled. Every other view is handled by the parent class.
        if (id == R.id.iv_play) {
            if (mPlayBtnLock) {
                if (mLockClickCallback != null) {
                    mLockClickCallback.onPlayLockClick();
                }
            } else {
                mControlWrapper.togglePlay();
            }

        } else {
            super.onClick(v);
        }
    }

    public interface OnProgressCallback {
        void onProgress(int duration, int position);
    }

    public interface OnPlayLockClickCallback {
        void onPlayLockClick();
    }
}
