/*
 * Ties videoView, which subclasses assign, to the activity lifecycle: pause in onPause, resume in
 * onResume, release in onDestroy. Each step checks for null first.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import com.brinenix.hf.xpxt.mvp.BaseActivity;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * 视频播放
 */
public class BaseVideoActivity extends BaseActivity {

    public VideoView videoView;

    public void resumeVideo() {
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // The player handles back first; the activity closes only when it returns false or there
        // is no player.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
            // 仍处于准备状态时直接释放
            if (videoView.getCurrentPlayState() == 1){
                videoView.release();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeVideo();
    }

}
