/*
 * Provides a station search screen. onCreate inflates the layout, gives the search field to the
 * StationsSearchView and makes this activity the click listener of the search button. onClick then
 * passes the typed text to the view's search method.
 */
package com.galmevex.xpxt.activity.station;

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
import com.galmevex.xpxt.mvp.BaseActivity;
import com.galmevex.xpxt.view.station.StationsSearchView;

import app.statusbar.StatusBarUtils;

/**
 * 站点分布
 */
public class StationDistributedActivity extends BaseActivity implements View.OnClickListener {

    public EditText searchEdit;
    public StationsSearchView searchView;

    public static Intent createIntent(Context context) {
        return new Intent(context, StationDistributedActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_distributed);
        searchEdit = findViewById(R.id.search_edit);
        searchView = findViewById(R.id.search_view);
        searchView.setInputEditText(searchEdit);
        // Only the search button is given this listener, so onClick sees clicks from that view
        // alone.
        findViewById(R.id.search_btn).setOnClickListener(this);
    }

    @Override
    public void setupStatusBar() {
        StatusBarUtils.setStatusBar(this, StatusBarUtils.MODE_COLOR,
                Color.parseColor("#FFFFFFFF"), 112, true);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // A null Editable or an empty string skips the call, so this button never asks the search
        // view to search for an empty query; for example, a tap with a blank field does nothing.
        if (v.getId() == R.id.search_btn) {
            Editable editable = searchEdit.getText();
            if (editable != null) {
                String query = editable.toString();
                if (!TextUtils.isEmpty(query)) {
                    searchView.search(query);
                }
            }

        }
    }
}
