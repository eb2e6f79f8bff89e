/*
 * Centered dialog offering a phone call or an online customer-service chat. show(contactNum)
 * stores the number and hides the call row when the number is empty. onClick handles each row by
 * its view id: the call row dials, the chat row sends a WeChat open SDK customer-service request,
 * and the two cancel views only dismiss. Both action rows also dismiss the dialog.
 */
package com.brinenix.hf.xpxt.dialog.server;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galmevex.xpxt.R;
import app.util.SystemUtils;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class OnlineCallDialog extends Dialog implements View.OnClickListener {

    private final ConstraintLayout mCallLayout;
    /**
     * Set only by show(String); an empty or null value hides the call row and makes its click do
     * nothing.
     */
    private String mContactNum;

    public OnlineCallDialog(Context context) {
        super(context, R.style.BaseDialogTheme_CenterDialog);

        // A touch outside does not close the dialog, but the back key does.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setContentView(R.layout.dialog_online_call);

        mCallLayout = findViewById(R.id.call_layout);
        mCallLayout.setOnClickListener(this);
        findViewById(R.id.net_layout).setOnClickListener(this);
        findViewById(R.id.cancel_img).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_layout:
                // 拨打电话
                if (!TextUtils.isEmpty(mContactNum)) {
                    SystemUtils.dialPhone(getContext(), mContactNum);
                }
                // Dismisses whether or not a number was dialed.
                dismiss();
                break;
            case R.id.net_layout:
                jumpWxChart();
                dismiss();
                break;
            case R.id.cancel_img:
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    /**
     * Open the dialog through this overload; the plain show() keeps whatever number was stored
     * before.
     */
    public void show(String contactNum) {
        mContactNum = contactNum;
        mCallLayout.setVisibility(TextUtils.isEmpty(contactNum) ? View.GONE : View.VISIBLE);
        super.show();
    }

    /**
     * 页面跳转微信聊天
     */
    private void jumpWxChart() {
        String appId = "YOUR_WX_APP_ID";

        IWXAPI wxApi = WXAPIFactory.createWXAPI(getContext(), appId);
        // The request is sent only when the SDK support level reported by the installed app is at
        // or above the threshold; otherwise nothing happens, though the click handler still
        // dismisses.
        int supportApi = wxApi.getWXAppSupportAPI();
        // 判断当前版本是否支持拉起客服会话
        if (supportApi >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID";
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
            wxApi.sendReq(req);
        }
    }
}
