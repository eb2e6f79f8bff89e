/*
 * Shows a station search screen made of a text field, a station search view and a search button,
 * all wired together in onCreate. Clicking the button reads the field's text and passes it to the
 * search view only when it is non-empty, so a blank field starts no search.
 */
package com.brinenix.hf.xpxt.activity.station;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.mvp.BaseActivity;
import com.brinenix.hf.xpxt.view.station.StationsSearchView;

import common.app.core.base.util.statusbar.StatusBarUtils;

public class StationDistributedActivity extends BaseActivity implements View.OnClickListener {

    public EditText searchEdit;
    public StationsSearchView searchView;

    public static Intent newIntent(Context context) {
        return new Intent(context, StationDistributedActivity.class);
    }

    @Override
    public void setStatusBarStyle() {
        StatusBarUtils.setStatusBar(this, 2, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:
                // The text is checked for null and for emptiness before searching, so neither a
                // missing Editable nor an empty string reaches search.
                Editable editable = searchEdit.getText();
                if (editable != null) {
                    String searchKey = editable.toString();
                    if (!TextUtils.isEmpty(searchKey)) {
                        searchView.search(searchKey);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_distributed);
        searchEdit = findViewById(R.id.search_edit);
        searchView = findViewById(R.id.search_view);
        // This links the field to the search view before the click listener is set, so both public
        // fields are assigned before any click can read them.
        searchView.setInputEditText(searchEdit);
        findViewById(R.id.search_btn).setOnClickListener(this);
    }
}
