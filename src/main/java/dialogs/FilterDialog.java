/*
 * Shows a bottom-anchored picker with a non-cyclic wheel of two filter options, all wrong
 * questions or today's. showFilter fills the wheel, selects the entry matching the current filter
 * and shows the dialog. OK reports whether the second entry is chosen and dismisses; Cancel
 * dismisses without a callback.
 */
package dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.galmevex.xpxt.R;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends Dialog implements View.OnClickListener {

    public interface OnFilterSelectedListener {
        void onFilterSelected(boolean today);
    }

    public WheelView wheelView;
    public boolean todaySelected;
    public OnFilterSelectedListener callback;

    public FilterDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        setContentView(R.layout.dialog_error_question_date_filter);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ScreenUtils.getScreenWidth(getContext());
        layoutParams.gravity = Gravity.BOTTOM;

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        wheelView = findViewById(R.id.wheel_view);
        wheelView.setCyclic(false);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                confirm();
                break;
        }
    }

    /**
     * Wheel index 1 maps to true and index 0 to false; the callback runs before dismiss.
     */
    public final void confirm() {
        int pos = wheelView.getCurrentItem();
        boolean today = pos == 1;
        if (callback != null) {
            callback.onFilterSelected(today);
        }
        dismiss();
    }

    /**
     * The adapter is rebuilt on each call and the wheel starts on index 1 when todaySelected is
     * true, otherwise on index 0.
     */
    public void showFilter(boolean todaySelected, OnFilterSelectedListener listener) {
        this.todaySelected = todaySelected;
        this.callback = listener;

        List<String> options = new ArrayList<>();
        options.add("全部错题");
        options.add("今日错题");
        // getItem returns the option string itself, which the wheel displays as the label.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(options) {
            @Override
            public Object getItem(int index) {
                return options.get(index);
            }
        };
        wheelView.setAdapter(adapter);
        wheelView.setCurrentItem(todaySelected ? 1 : 0);
        super.show();
    }
}
