/*
 * Shows a centered location prompt that the user cannot dismiss by back press, with a close icon,
 * an open button and a cancel button. Callers get it from build, chain setContent and
 * setAskLocationListener, then call show. Each button first dismisses the dialog and then, if a
 * listener is set, reports openLocation or cancelLocation. One static instance is shared, so a
 * dialog already on screen is reused rather than stacked.
 */
package com.brinenix.hf.xpxt.helper.location;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevex.xpxt.R;

import java.lang.ref.WeakReference;

public class LocationAskDialog extends Dialog {

    private ImageView mCloseImg;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mOpenLocationTv;
    private TextView mCancelTv;

    /**
     * Shared across calls to build and replaced whenever the previous one is null or no longer
     * showing.
     */
    private static LocationAskDialog mDialog;
    private AskLocationListener mListener;

    public static LocationAskDialog build(Context context){
        // Reusing a visible dialog means a second request while one is open returns that same
        // dialog, and the new caller overwrites its content and listener.
        if(mDialog == null || !mDialog.isShowing()){
            WeakReference<Context> reference = new WeakReference<>(context);
            mDialog = new LocationAskDialog(reference.get());
        }
        return mDialog;
    }

    private LocationAskDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);
        // Back press and outside taps do nothing, so the user can close it only through its three
        // views.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView(){
        this.setContentView(R.layout.dialog_location_ask);
        mCloseImg = this.findViewById(R.id.close_img);
        mTitleTv = this.findViewById(R.id.title_tv);
        mContentTv = this.findViewById(R.id.content_tv);
        mOpenLocationTv = this.findViewById(R.id.open_location_tv);
        mCancelTv = this.findViewById(R.id.cancel_location_tv);
        mTitleTv.getPaint().setFakeBoldText(true);
        
        // The close icon and the cancel text both report cancelLocation, and dismissal happens
        // before the callback.
        mCloseImg.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.cancelLocation();
            }
        });

        mOpenLocationTv.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.openLocation();
            }
        });

        mCancelTv.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.cancelLocation();
            }
        });
    }

    public LocationAskDialog setAskLocationListener(AskLocationListener listener){
        this.mListener = listener;
        return this;
    }

    public LocationAskDialog setContent(String content){
        if(TextUtils.isEmpty(content)){
            mContentTv.setText(getContext().getString(R.string.location_ask_content_default));
        }else{
            mContentTv.setText(content);
        }
        return this;
    }

    public interface AskLocationListener{
        void openLocation();
        void cancelLocation();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
