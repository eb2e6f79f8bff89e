package listeners;

import android.view.View;

import androidx.annotation.NonNull;

import app.adapter.BaseAdapter;

/**
 * Callback for a tap on one item of a BaseAdapter list.
 */
public interface ItemClickListener {
    void onItemClick(@NonNull BaseAdapter<?, ?> adapter, @NonNull View view, int position);
}
