/*
 * Draws a one-pixel divider under each item except the last, reserving that pixel through the item
 * offsets and painting it in onDraw across the padded width minus the insets. Both methods use
 * isLast, so the gap and the line stay in step.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A 1px line in the given colour below every item but the last, inset from the left and right by
 * the given dp.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int leftInset;
    private final int rightInset;

    public DividerDecoration(Context context, @ColorInt int color, float leftInsetDp, float rightInsetDp) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Rounds dp to the nearest pixel: 10dp at density 1.5 is 15.0, plus 0.5 gives 15.5,
        // truncated to 15; 16dp at 1.75 is 28.0 and stays 28.
        leftInset = (int) (leftInsetDp * density + 0.5f);
        rightInset = (int) (rightInsetDp * density + 0.5f);
    }

    private static boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // A view with no adapter position, or a list with no adapter, counts as last, so it gets
        // neither gap nor line.
        return adapter == null || position == RecyclerView.NO_POSITION || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : 1);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + leftInset;
        int right = parent.getWidth() - parent.getPaddingRight() - rightInset;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // With no bottom margin this is the child's bottom edge, where the reserved pixel
            // starts.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + 1, paint);
        }
    }
}
