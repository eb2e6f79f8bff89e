/*
 * Ties the optional VideoView in player to the activity lifecycle: it pauses in onPause, resumes
 * in onResume and is released in onDestroy, and back presses go to the player first. Every step
 * skips a null player.
 */
package com.galmevex.xpxt.activity.videolearning;

import com.galmevex.xpxt.mvp.BaseActivity;

import xyz.doikki.videoplayer.player.VideoView;

public class BaseVideoActivity extends BaseActivity {

    public VideoView player;

    public void resumePlayer() {
        if (null != player) {
            player.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // If the player reports the back press as handled, the activity is not closed.
        if (null == player || !player.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != player) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
            int playState = player.getCurrentPlayState();
            // A player still preparing when the screen pauses is released outright rather than
            // left paused mid-preparation.
            if (playState == VideoView.STATE_PREPARING) {
                player.release();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayer();
    }

}
