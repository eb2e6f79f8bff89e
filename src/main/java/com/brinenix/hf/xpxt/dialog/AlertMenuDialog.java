/*
 * Shows a full-width bottom sheet with an optional title, an optional message, a vertical list of
 * menu items and a cancel button. Callers build it, add rows with addMenuItem, which goes through
 * the adapter, and register one or both click listeners. Tapping a row dismisses the dialog first
 * and then reports the item to each listener that is set: the first gets the item's integer id,
 * the second its attached object. Cancel, a back press or an outside touch closes the dialog
 * without calling either listener.
 */
package com.brinenix.hf.xpxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galmevex.xpxt.R;
import app.util.ScreenUtils;
import decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class AlertMenuDialog extends Dialog {

    private TextView mTitleView;
    private TextView mMessageView;
    private View mDividerView;
    private Button mCancelButton;

    /**
     * Handed to the adapter as its data when the adapter is created; rows are added through the
     * adapter so the list is told to refresh.
     */
    private List<MenuItem> mMenuList = new ArrayList<>();
    private MenusAdapter mAdapter;
    private MenuItemClickListener mListener;
    /**
     * Both listeners may be set at once, and each is called for every tap.
     */
    private MenuItemClickListener2 mListener2;
    private RecyclerView mRecyclerView;

    public AlertMenuDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_alert_menu);
        getWindow().setGravity(Gravity.BOTTOM);

        // With BOTTOM gravity, a window width equal to the screen width makes the sheet span the
        // whole bottom edge.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = ScreenUtils.getScreenWidth(getContext());
        getWindow().setAttributes(attrs);

        mTitleView = findViewById(R.id.dialog_title);
        mMessageView = findViewById(R.id.dialog_msg);
        mDividerView = findViewById(R.id.dialog_divider);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new MenusAdapter(mMenuList);
        // Row taps go to onItemClick, which closes the dialog before it notifies any listener.
        mAdapter.setOnItemClickListener(this::onItemClick);
        mRecyclerView.setAdapter(mAdapter);
        // Draws an opaque light grey divider between rows.
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0xffe4e4e5, 0, 0));

        mCancelButton = findViewById(R.id.dialog_cancel);
        // Cancel only dismisses; neither listener is told.
        mCancelButton.setOnClickListener(v -> dismiss());
    }

    /**
     * Rows added this way carry no object, so MenuItemClickListener2 receives null as obj for
     * them.
     */
    public void addMenuItem(int id, String text, @ColorInt int textColor) {
        mAdapter.addData(new MenuItem(id, text, textColor));
    }

    /**
     * Rows added this way keep id 0, so MenuItemClickListener gets 0 for every such row; use
     * MenuItemClickListener2 to tell them apart by obj.
     */
    public void addMenuItem(String text, @ColorInt int textColor,Object obj) {
        mAdapter.addData(new MenuItem(text, textColor, obj));
    }

    public void setMenuItemClickListener(MenuItemClickListener mListener) {
        this.mListener = mListener;
    }

    public void setMenuItemClickListener2(MenuItemClickListener2 mListener2) {
        this.mListener2 = mListener2;
    }

    public void setTitle(String tvText){
        mTitleView.setText(tvText);
    }

    public void setTitleVisible(boolean visible){
        mTitleView.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setMessage(CharSequence tvText){
        mMessageView.setText(tvText);
    }

    public TextView getMessageView() {
        return mMessageView;
    }

    /**
     * The message and the divider below it are always shown or hidden together.
     */
    public void setMessageVisible(boolean visible){
        if (visible){
            mMessageView.setVisibility(View.VISIBLE);
            mDividerView.setVisibility(View.VISIBLE);
        }else {
            mMessageView.setVisibility(View.GONE);
            mDividerView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The checks skip taps when there is no adapter or no item at that position, before the
        // cast to MenuItem.
        if (adapter != null && adapter.getItem(position) != null) {
            MenuItem menuItem = (MenuItem) adapter.getItem(position);
            if (menuItem!=null) {
                // The dialog is dismissed before any listener runs, so listeners see it already
                // closed.
                dismiss();
                if (mListener != null) {
                    mListener.onMenuItemClick(menuItem.getId(), menuItem);
                }
                if (mListener2 != null) {
                    mListener2.onMenuItemClick(menuItem.getObj(), menuItem);
                }
            }
        }
    }

    /**
     * One menu row: its text and colour are shown, and its id and object identify it in callbacks;
     * each constructor sets only one of the two.
     */
    public static class MenuItem {
        private int id;
        private String text;
        private int color;

        private Object obj;

        public MenuItem() {
        }

        public MenuItem(int id, String text, int color) {
            this.id = id;
            this.text = text;
            this.color = color;
        }

        public MenuItem(String text, int color, Object o) {
            this.text = text;
            this.color = color;
            this.obj = o;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }
    }

    /**
     * Binds each row's text and colour to the item layout; id and obj are never displayed.
     */
    private static class MenusAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {
        MenusAdapter(List<MenuItem> data) {
            super(R.layout.item_alert_menu, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MenuItem item) {
            helper.setText(R.id.item_text, item.getText());
            // The colour is applied as a colour int, matching addMenuItem's @ColorInt parameter,
            // not as a resource id.
            helper.setTextColor(R.id.item_text, item.getColor());
        }
    }

    public interface MenuItemClickListener {
        void onMenuItemClick(int id, MenuItem item);
    }

    public interface MenuItemClickListener2 {
        void onMenuItemClick(Object obj, MenuItem item);
    }
}
