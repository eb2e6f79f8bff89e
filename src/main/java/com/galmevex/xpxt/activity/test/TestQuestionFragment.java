/*
 * Tab page that shows the logged-in user's avatar and driving model and starts a test for the
 * subject it was created with. newInstance stores the subject in the arguments, and onViewCreated
 * reads it back and fills the header. The start button builds a TestQuestionIntentData from that
 * subject and from the driving type looked up in the app config.
 */
package com.galmevex.xpxt.activity.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.test.TestQuestionIntentData;
import com.galmevex.xpxt.mvp.BaseFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

public class TestQuestionFragment extends BaseFragment {

    private static final String T_EXTRA_DATA = "t_extra_data";

    public String subject;

    /**
     * The subject travels in the arguments rather than a constructor, so it is restored when the
     * system recreates the fragment.
     */
    public static TestQuestionFragment newInstance(String subject) {
        TestQuestionFragment fragment = new TestQuestionFragment();
        Bundle args = new Bundle();
        args.putString(T_EXTRA_DATA, subject);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_question, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, subject stays null, and the test started later gets a null subject.
        Bundle bundle = getArguments();
        if (bundle != null) {
            subject = bundle.getString(T_EXTRA_DATA);
        }

        CircleImageView head = view.findViewById(R.id.user_icon);
        TextView drivingTypeTv = view.findViewById(R.id.driving_type);
        BaseRequestOptions requestBuilder;
        // Logged-out users get a blank driving type and the default avatar.
        if (XPXTApp.isLoggedIn()) {
            drivingTypeTv.setText(XPXTApp.getUserInfo().getDrivingModel());
            String userHead = XPXTApp.getUserInfo().getHeadImgUrl();
            requestBuilder = Glide.with(getActivity()).load(userHead);
        } else {
            drivingTypeTv.setText("");
            requestBuilder = Glide.with(getActivity()).load(R.drawable.icon_user_default);
        }
        ((RequestBuilder) ((RequestBuilder) requestBuilder.placeholder(R.drawable.icon_user_default)).error(R.drawable.icon_user_default)).into(head);

        view.findViewById(R.id.start_test).setOnClickListener(this::startTest);
    }

    /**
     * Does nothing when no user is logged in. Otherwise, the driving model name is translated
     * through the config's drivingValues before it is passed to the test screen.
     */
    private void startTest(View v) {
        if (XPXTApp.isLoggedIn()) {
            String drivingType = XPXTApp.getUserInfo().getDrivingModel();
            String drivingTypeValue = XPXTApp.getConfig().drivingValues.get(drivingType);
            TestQuestionIntentData intentData = new TestQuestionIntentData();
            intentData.setSubject(subject);
            intentData.setDrivingType(drivingTypeValue);
            startActivity(TestQuestionActivity.createIntent(getActivity(), intentData));
        }
    }
}
