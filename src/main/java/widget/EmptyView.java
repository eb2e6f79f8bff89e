/*
 * Builds the load-more footer for paged lists as one 40dp-high FrameLayout with four full-size
 * children, each marked by a string tag: a spinner-and-label row, a blank view, an end label and a
 * failure label. getRootView creates that tree, and each of the four accessors finds its child in
 * the holder's itemView by the same tag, so the tags are the only link between creation and
 * lookup. The children overlap in the frame, so which one is seen depends on the visibility the
 * base class gives each view these accessors return.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * The footer of the paged lists: "加载中…" while the next page loads, "没有更多了" at the end,
 * "加载失败，点击重试" after a failure (a tap on it loads again).
 */
public class EmptyView extends BaseLoadMoreView {

    private static final String TAG_LOADING = "load_more_loading";
    private static final String TAG_COMPLETE = "load_more_complete";
    private static final String TAG_END = "load_more_end";
    private static final String TAG_FAIL = "load_more_fail";

    @NonNull
    @Override
    public View getRootView(@NonNull ViewGroup parent) {
        Context context = parent.getContext();
        // Converts 40dp to pixels with the display density, e.g. 80px at density 2.0. The root
        // gets RecyclerView.LayoutParams because it becomes a RecyclerView item.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        LinearLayout loading = new LinearLayout(context);
        loading.setOrientation(LinearLayout.HORIZONTAL);
        loading.setGravity(Gravity.CENTER);
        loading.setTag(TAG_LOADING);
        // The spinner is a square half the footer height, e.g. 40px in an 80px footer, so it fits
        // inside the row.
        int size = height / 2;
        loading.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));
        loading.addView(label(context, "加载中…"));
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A plain empty view, so the complete state shows nothing but still has a view to return.
        View complete = new View(context);
        complete.setTag(TAG_COMPLETE);
        root.addView(complete, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView end = label(context, "没有更多了");
        end.setTag(TAG_END);
        root.addView(end, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added last, so it is drawn on top of the other children if more than one is visible at
        // once.
        TextView fail = label(context, "加载失败，点击重试");
        fail.setTag(TAG_FAIL);
        root.addView(fail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Shared style for the three text states: grey #999999 at 13sp, so it follows the user's font
     * scale, and centred in the full-size bounds.
     */
    private static TextView label(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#999999"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    @NonNull
    @Override
    public View getLoadingView(@NonNull BaseViewHolder holder) {
        // findViewWithTag searches itemView and its children and compares tags with equals, so the
        // constant used at creation matches here.
        return holder.itemView.findViewWithTag(TAG_LOADING);
    }

    @NonNull
    @Override
    public View getLoadComplete(@NonNull BaseViewHolder holder) {
        return holder.itemView.findViewWithTag(TAG_COMPLETE);
    }

    @NonNull
    @Override
    public View getLoadEndView(@NonNull BaseViewHolder holder) {
        return holder.itemView.findViewWithTag(TAG_END);
    }

    @NonNull
    @Override
    public View getLoadFailView(@NonNull BaseViewHolder holder) {
        return holder.itemView.findViewWithTag(TAG_FAIL);
    }
}
