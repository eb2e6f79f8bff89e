/*
 * Shows the activity_debug layout; all other behaviour is inherited from BaseActivity.
 */
package com.galmevex.xpxt.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.mvp.BaseActivity;

public class DebugActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
    }
}
