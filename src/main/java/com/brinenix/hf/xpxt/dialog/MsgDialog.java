/*
 * Builds a centred confirm dialog whose title, message and button labels are stored by chainable
 * setters and put on screen only when show runs. show hides the title and adjusts spacing when
 * there is no title, renders the message as HTML, and hides the cancel button and its divider when
 * no cancel text is set. Either button dismisses the dialog and then calls the matching listener
 * method if a listener is set; a back press closes it, but a touch outside does not.
 */
package com.brinenix.hf.xpxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galmevex.xpxt.R;
import app.util.LinkTextUtils;
import app.util.StringUtils;
import app.util.ScreenUtils;

public class MsgDialog extends Dialog implements View.OnClickListener {

    private TextView mTitleTv;
    private TextView mMsgTv;
    private TextView mCancelTv;
    private TextView mOkTv;

    private String mTitle;
    private String mMsg;
    private String mCancel;
    private String mOk;
    private View mButtonDivider;
    private BtnClickListener mListener;
    private int m20Dp;
    private FrameLayout mMsgLayout;

    public interface BtnClickListener {

        void ok();

        void cancel();
    }

    /**
     * Empty base, so callers override only the callback they need.
     */
    public static class BtnClickCallBack implements BtnClickListener {

        @Override
        public void ok() {
        }

        @Override
        public void cancel() {
        }
    }

    public TextView getMsgView() {
        return mMsgTv;
    }

    public TextView getTitleView() {

        return mTitleTv;
    }

    /**
     * Applied to the view right away, unlike the text setters, which wait for show.
     */
    public MsgDialog setMsgGravity(int msgGravity) {
        mMsgTv.setGravity(msgGravity);
        return this;
    }

    public MsgDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);

        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);

        this.setContentView(R.layout.dialog_msg);
        mTitleTv = findViewById(R.id.title);
        mMsgLayout = findViewById(R.id.msg_layout);
        mMsgTv = findViewById(R.id.msg);
        mButtonDivider = findViewById(R.id.line2);
        mOkTv = findViewById(R.id.confirm);
        mCancelTv = findViewById(R.id.cancel);
        m20Dp = ScreenUtils.dp2px(getContext(),20);

        mOkTv.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
        // Together with the height cap below, long messages scroll inside the text view; the view
        // is at most 70% of the screen height.
        mMsgTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        mMsgTv.setMaxHeight((int) (ScreenUtils.getScreenHeight(getContext())*0.7));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // The dialog closes before the callback runs, so the callback sees it already
                // dismissed.
                dismiss();
                if (mListener != null) {
                    mListener.cancel();
                }
                break;
            case R.id.confirm:
                dismiss();
                if (mListener != null) {
                    mListener.ok();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the value; a change made while the dialog is showing appears on the next show
     * call.
     */
    public MsgDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public MsgDialog setMsg(String msg) {
        mMsg = msg;
        return this;
    }

    public MsgDialog setOk(String ok) {
        mOk = ok;
        return this;
    }

    public MsgDialog setOkSize(int sizeInDp){
        // Takes effect immediately, with the size read in dp units.
        mOkTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,sizeInDp);
        return this;
    }

    public MsgDialog setCancel(String cancel) {
        mCancel = cancel;
        return this;
    }

    public MsgDialog setCancelSize(int sizeInDp){
        mCancelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,sizeInDp);
        return this;
    }

    public MsgDialog setContent(String title, String msg, String cancel, String ok) {
        mTitle = title;
        mMsg = msg;
        mCancel = cancel;
        mOk = ok;
        return this;
    }

    public MsgDialog setBtnClickListener(BtnClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Replaces any listener set earlier, then shows.
     */
    public MsgDialog show(BtnClickListener listener) {
        mListener = listener;
        show();
        return this;
    }

    @Override
    public void show() {
        // Example: with no title the message area gets 20dp of top padding, and with a title it
        // gets 10dp; the sides and bottom stay 20dp either way.
        if (TextUtils.isEmpty(mTitle)) {
            // 标题为空,隐藏标题控件,调整内容距离
            mTitleTv.setVisibility(View.GONE);
            resetMsgLayoutParam(m20Dp);
        } else {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(mTitle);
            resetMsgLayoutParam(ScreenUtils.dp2px(getContext(),10));
        }
        // 内容支持html
        LinkTextUtils.setHtmlText(mMsgTv, StringUtils.orEmpty(mMsg));
        if (TextUtils.isEmpty(mCancel)) {
            // 取消为空,隐藏取消，分割线
            mCancelTv.setVisibility(View.GONE);
            mButtonDivider.setVisibility(View.GONE);
        } else {
            mCancelTv.setVisibility(View.VISIBLE);
            mButtonDivider.setVisibility(View.VISIBLE);
            mCancelTv.setText(mCancel);
        }
        //确认默认显示
        mOkTv.setText(StringUtils.orEmpty(mOk));

        super.show();
    }

    private void resetMsgLayoutParam(int topPadding) {
        // The sides and bottom always use the 20dp value computed in the constructor; only the top
        // padding changes.
        mMsgLayout.setPadding(m20Dp, topPadding, m20Dp, m20Dp);
    }
}
