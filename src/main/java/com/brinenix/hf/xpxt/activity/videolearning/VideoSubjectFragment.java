/*
 * Loads one subject's chapter list and gates access to it before the user can study. Four requests
 * run in a fixed chain: config, settings, user info and the video list. Each response is parsed
 * and merged into the shared config before the next request starts. The observer then derives the
 * study progress index, fills the adapter and runs the access checks. These checks can show a tip
 * that leads home, open the upload screen or offer to resume at the current video. A
 * finished-video event queues a record task for the following video, taken from the loaded id
 * order.
 */
package com.brinenix.hf.xpxt.activity.videolearning;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galmevex.xpxt.R;
import com.brinenix.hf.xpxt.activity.HomeActivity;
import com.brinenix.hf.xpxt.activity.uploaddoc.UploadDocActivity;
import com.brinenix.hf.xpxt.data.record.VideoRecord;
import com.brinenix.hf.xpxt.dialog.ConfirmDialog;
import com.brinenix.hf.xpxt.event.ReturnHomeEvent;
import com.brinenix.hf.xpxt.event.VideoFinishedEvent;
import com.brinenix.hf.xpxt.helper.recycler.BaseViewHolderEx;
import com.brinenix.hf.xpxt.model.User;
import com.brinenix.hf.xpxt.model.video.VideoChapterEntity;
import com.brinenix.hf.xpxt.model.video.VideoConfig;
import com.brinenix.hf.xpxt.model.video.VideoEntity;
import com.brinenix.hf.xpxt.model.video.VideoListData;
import com.brinenix.hf.xpxt.model.video.VideoPlayerIntentData2;
import com.brinenix.hf.xpxt.model.video.VideoSectionEntity;
import com.brinenix.hf.xpxt.mvp.BaseFragment;
import com.brinenix.hf.xpxt.net.ApiClient;
import com.brinenix.hf.xpxt.net.api.UserApi;
import com.brinenix.hf.xpxt.net.api.VideoApi;
import com.brinenix.hf.xpxt.net.parser.ApiResponse;
import com.brinenix.hf.xpxt.net.parser.user.UserParser;
import com.brinenix.hf.xpxt.net.parser.video.VideoParser;
import com.brinenix.hf.xpxt.util.DialogUtils;
import com.brinenix.hf.xpxt.util.ListUtils;
import com.brinenix.hf.xpxt.util.StringUtils;
import com.brinenix.hf.xpxt.util.date.DateUtils;
import com.brinenix.hf.xpxt.util.params.VideoParams;
import com.brinenix.hf.xpxt.util.rx.BaseObserver;
import com.brinenix.hf.xpxt.util.task.RecordTask;
import com.brinenix.hf.xpxt.util.task.TaskManager;
import com.brinenix.hf.xpxt.view.StatusView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoSubjectFragment extends BaseFragment
{
	public RecyclerView recyclerView;
	public StatusView statusView;

	/**
	 * Subscription of the running load chain, set by ChapterListObserver.onSubscribe and cleared
	 * by cancelLoading; null or disposed means no load is in flight, which onResume relies on.
	 */
	public Disposable disposable;
	/**
	 * Built in stages on the io thread: applyConfig assigns it, then syncConfigSettings and
	 * syncUserInfo patch it. The observer, adapter and player launch read it on the main thread.
	 */
	public VideoConfig config;
	public String subjectId;
	public ChapterAdapter chapterAdapter;
	public ConfirmDialog dialog;
	/**
	 * Progress index from config.getStudyIndex, compared with chapter and section start/end
	 * indexes and with video indexes. Integer.MAX_VALUE turns gating off, so every chapter shows
	 * as open and clickable.
	 */
	public int currentStudyTime;
	/**
	 * Latest loaded list; its video id order is what onEventMainThread uses to find the next
	 * video.
	 */
	public VideoListData listData;

	/**
	 * The subject id travels in the arguments under "t_extra_data", the same key onViewCreated
	 * reads back.
	 */
	public static VideoSubjectFragment newInstance(String subjectId)
	{
		VideoSubjectFragment fragment = new VideoSubjectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("t_extra_data", subjectId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_video_subject, container, false);
	}

	/**
	 * Disposing the running load here keeps a late response from reaching the observer after the
	 * fragment is gone.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DialogUtils.dismiss(dialog);
		cancelLoading();
	}

	/**
	 * Pairs with the register call in onViewCreated, so a recreated view registers once again.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(VideoFinishedEvent event)
	{
		// Ignores events that lack a subject or a positive video id, events for another subject,
		// and any event that arrives before a list has loaded.
		if (event == null || TextUtils.isEmpty(event.getSubjectId()) || event.getVideoId() <= 0 || listData == null || !ListUtils.isNotEmpty(listData.getVideoIdList()) || !event.getSubjectId().equals(subjectId))
		{
			return;
		}

		int finishedIndex = listData.getVideoIdList().indexOf(event.getVideoId());
		// Nothing is queued if the finished video is unknown or last. With ids [11, 12, 13],
		// finishing 12 gives index 1 and queues 13; finishing 13 gives index 2, which equals size
		// - 1, so the method returns.
		if (finishedIndex < 0 || finishedIndex >= listData.getVideoIdList().size() - 1)
		{
			return;
		}

		long videoId = listData.getVideoIdList().get(finishedIndex + 1);

		// 为下一节视频提交记录任务
		RecordTask requestOrder = new RecordTask();
		// The record carries the next video id as a string plus this subject, and is handed to the
		// shared TaskManager instead of being sent here.
		requestOrder.setRecord(new VideoRecord(String.valueOf(videoId), subjectId, "1"));
		TaskManager.getInstance().add(requestOrder);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Skips reloading while a load is running. onSubscribe runs during subscribe, so the load
		// started in onViewCreated is already recorded when onResume first runs. The spinner
		// appears only while the adapter is empty, so a filled list refreshes silently.
		if (disposable == null || disposable.isDisposed())
		{
			loadChapters(!ListUtils.isNotEmpty(chapterAdapter.getData()));
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		EventBus.getDefault().register(this);

		recyclerView = view.findViewById(R.id.recycler_view);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		recyclerView.setAdapter(chapterAdapter = new ChapterAdapter());

		// A zero change duration stops rows from cross-fading when setList rebinds them with new
		// progress.
		RecyclerView.ItemAnimator mItemAnimator = recyclerView.getItemAnimator();
		if (mItemAnimator instanceof DefaultItemAnimator)
		{
			((DefaultItemAnimator) mItemAnimator).setChangeDuration(0);
		}

		statusView = view.findViewById(R.id.status_view);

		// subjectId stays null if no arguments were set.
		Bundle data = getArguments();
		if (data != null)
		{
			subjectId = data.getString("t_extra_data");
		}

		loadChapters(true);
	}

	/**
	 * Each flatMap starts the next request only after the previous response has been parsed and
	 * merged, so the steps always run in order. An error at any step skips straight to onError.
	 * showLoading also becomes the observer's reload flag, which decides whether the resume dialog
	 * may appear.
	 */
	public final void loadChapters(final boolean showLoading)
	{
		// Cancelling first keeps two chains from both writing config and listData.
		cancelLoading();

		if (showLoading)
		{
			statusView.showLoading();
		}

		Observable<VideoListData> observable = ApiClient.create(VideoApi.class)
			.getConfig(VideoParams.configParams(subjectId))
			.subscribeOn(Schedulers.io())
			.map(ApiResponse::getData)
			.map(VideoParser::parseConfig)
			.flatMap(this::applyConfig)
			.map(ApiResponse::getData)
			.map(VideoParser::parseSettings)
			.flatMap(this::syncConfigSettings)
			.map(ApiResponse::getData)
			.map(UserParser::parseUser)
			.flatMap(this::syncUserInfo)
			.map(ApiResponse::getData)
			.map(j -> VideoParser.parseVideoList(j, subjectId))
			.observeOn(AndroidSchedulers.mainThread());

		observable.subscribe(new ChapterListObserver(this, showLoading));
	}

	/**
	 * The observer also calls this on completion or error to mark the load finished, which lets
	 * onResume start another.
	 */
	public final void cancelLoading()
	{
		if (disposable != null && !disposable.isDisposed())
		{
			disposable.dispose();
		}

		disposable = null;
	}

	/**
	 * Must run before syncConfigSettings, which dereferences config; the parsed object becomes the
	 * base that later steps mutate.
	 */
	private ObservableSource<ApiResponse> applyConfig(VideoConfig response) throws Exception
	{
		config = response;
		return ApiClient.create(VideoApi.class).getSettings();
	}

	/**
	 * The settings response is parsed into a separate VideoConfig. Only these four fields are
	 * copied; the rest of that object is dropped.
	 */
	private ObservableSource<ApiResponse> syncConfigSettings(VideoConfig response) throws Exception
	{
		config.setStudySetting(response.getStudySetting());
		config.setForbidStartTime(response.getForbidStartTime());
		config.setForbidEndTime(response.getForbidEndTime());
		config.setFaceTeachEndTime(response.getFaceTeachEndTime());

		return ApiClient.create(UserApi.class).getUserInfo();
	}

	/**
	 * Only the audit status is kept from the user response.
	 */
	private ObservableSource<ApiResponse> syncUserInfo(User u) throws Exception
	{
		config.setAuditStatus(u.getAuditStatus());

		return ApiClient.create(VideoApi.class).getVideoList(VideoParams.listParams(subjectId));
	}

	/**
	 * Inner, not static, so it reads the fragment's currentStudyTime and subjectId when each row
	 * binds.
	 */
	public class ChapterAdapter extends BaseQuickAdapter<VideoChapterEntity, BaseViewHolderEx>
	{
		public ChapterAdapter()
		{
			super(R.layout.item_video_chapter);
		}

		@Override
		public void convert(BaseViewHolderEx helper, final VideoChapterEntity item)
		{
			helper.setText(R.id.name, StringUtils.format(item.getName()));

			if (currentStudyTime != Integer.MAX_VALUE)
			{
				// There are three states. With progress 7, a chapter spanning 0–5 shows as
				// learned, 6–9 as current, and 10–14 as locked. Learned rows show the status
				// label, while the other states hide it.
				if (item.getEndIndex() < currentStudyTime)
				{
					helper.setTextColor(R.id.name, 0xffbfbfbf);
					helper.setImageResource(R.id.arrow, R.drawable.icon_hook_gray3);
					helper.setGone(R.id.status, false);
					helper.setText(R.id.status, "已学习");
				}
				else
				{
					if (item.getStartIndex() > currentStudyTime)
					{
						helper.setTextColor(R.id.name, 0xffbfbfbf);
						helper.setImageResource(R.id.arrow, R.drawable.icon_lock);
					}
					else
					{
						helper.setTextColor(R.id.name, 0xff333333);
						helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);
					}

					helper.setGone(R.id.status, true);
				}
			}
			else
			{
				helper.setTextColor(R.id.name, 0xff333333);
				helper.setImageResource(R.id.arrow, R.drawable.icon_arrow_menu_right);

				helper.setGone(R.id.status, true);
			}

			helper.getItemView()
				.setOnClickListener(v ->
				{
					// Taps use the same gating, and also require sections: learned chapters,
					// locked chapters and chapters without sections ignore clicks.
					if (currentStudyTime != Integer.MAX_VALUE)
					{
						if (item.getEndIndex() < currentStudyTime || item.getStartIndex() > currentStudyTime
							|| !ListUtils.isNotEmpty(item.getSectionList()))
						{
							return;
						}
					}

					startActivity(VideoSectionListActivity.createIntent(getActivity(), item, subjectId));
				});
		}
	}

	/**
	 * Runs only if rows exist, progress lies between 1 and MAX_VALUE - 1, config is loaded, and
	 * resume mode is 0. It then narrows from chapter to section to the video whose index equals
	 * progress exactly. A miss at any level means no dialog.
	 */
	public final void showStudyDialog()
	{
		if (chapterAdapter == null || !ListUtils.isNotEmpty(chapterAdapter.getData()) || currentStudyTime <= 0 || currentStudyTime == Integer.MAX_VALUE
			|| config == null || config.getResumeMode() != 0)
		{
			return;
		}

		// 查找当前进度所在的章节
		VideoChapterEntity player = null;
		// Picks the first chapter whose range contains progress; chapters with empty section lists
		// are passed over.
		for (VideoChapterEntity chapter : chapterAdapter.getData())
		{
			if (chapter.getEndIndex() >= currentStudyTime && chapter.getStartIndex() <= currentStudyTime
				&& ListUtils.isNotEmpty(chapter.getSectionList()))
			{
				player = chapter;
				break;
			}
		}

		VideoSectionEntity selected = null;
		VideoEntity video = null;
		int selectedPosition = 0;

		if (player != null)
		{
			for (VideoSectionEntity section : player.getSectionList())
			{
				if (section.getStartIndex() <= currentStudyTime && section.getEndIndex() >= currentStudyTime)
				{
					selected = section;
					break;
				}
			}
		}

		// 从第几个开始学起
		if (selected != null && ListUtils.isNotEmpty(selected.getVideoList()))
		{
			// selectedPosition is the offset inside this section's list, not the global index. For
			// videos indexed [5, 6, 7] with progress 6, it is 1.
			for (int i = 0, count = selected.getVideoList().size(); i < count; i++)
			{
				VideoEntity v = selected.getVideoList().get(i);
				if (v.getIndex() == currentStudyTime)
				{
					video = v;
					selectedPosition = i;
					break;
				}
			}
		}

		if (video != null)
		{
			// Only one dialog is kept in the field, so any earlier one is closed first.
			DialogUtils.dismiss(dialog);

			dialog = new ConfirmDialog(getActivity());
			dialog.setMessage(video.getName());
			dialog.getMessageView()
				.setGravity(Gravity.CENTER);
			dialog.getMessageView()
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tsp_16));
			dialog.setCanceledOnTouchOutside(false);
			// Back and outside taps are disabled, so the user must choose a button.
			dialog.setCancelable(false);
			dialog.setNegativeText("取消");
			dialog.setPositiveText("学习");

			// The anonymous callback can only capture effectively final locals, hence these
			// copies.
			int finalSelectedPosition = selectedPosition;
			VideoSectionEntity finalSelected = selected;
			dialog.show(new ConfirmDialog.Callback()
			{
				@Override
				public void onConfirm()
				{
					startVideoPlayer(finalSelected, finalSelectedPosition);
				}
			});
		}
	}

	/**
	 * Passes the whole section list plus the start position, so the player can continue through
	 * the section, along with the fragment's config.
	 */
	public final void startVideoPlayer(VideoSectionEntity section, int choiceIndex)
	{
		VideoPlayerIntentData2 data = new VideoPlayerIntentData2();
		data.setTitle(section.getTitle());
		data.setVideoList(section.getVideoList());
		data.setPosition(choiceIndex);
		data.setSubjectId(subjectId);
		data.setConfig(config);
		data.setResume(true);

		startActivity(VideoPlayerActivity2.createIntent(getActivity(), data));
	}

	/**
	 * Static, holding the fragment explicitly; reload is the showLoading flag from loadChapters.
	 */
	public static class ChapterListObserver extends BaseObserver<VideoListData>
	{
		private final VideoSubjectFragment fragment;
		private final boolean reload;

		public ChapterListObserver(VideoSubjectFragment fragment, boolean reload)
		{
			this.fragment = fragment;
			this.reload = reload;
		}

		@Override
		public void onSubscribe(Disposable d)
		{
			fragment.disposable = d;
		}

		@Override
		public void onNext(@NonNull VideoListData videoListData)
		{
			// Marks the load finished before any dialog or navigation below runs.
			fragment.cancelLoading();

			fragment.listData = videoListData;

			// 进度恢复
			fragment.currentStudyTime = fragment.config.getStudyIndex(videoListData.getVideoIdList());

			// Copying into a fresh list turns a null video list into an empty one, which shows the
			// empty state.
			List<VideoChapterEntity> list = new ArrayList<>();
			if (ListUtils.isNotEmpty(videoListData.getVideoList()))
			{
				list.addAll(videoListData.getVideoList());
			}

			fragment.chapterAdapter.setList(list);

			if (ListUtils.isNotEmpty(list))
			{
				fragment.statusView.showContent();
			}
			else
			{
				fragment.statusView.showEmpty("暂无数据");
			}

			// 判断禁止学习时间段、每日学时、面授计划和人像审核状态
			String today = DateUtils.currentTime();
			// Both bounds must be non-empty for the time-window check to apply.
			String start = fragment.config.getForbidStartTime();
			String end = fragment.config.getForbidEndTime();

			// The checks run in order and the first hit stops the rest. The time test is a plain
			// string comparison: when start sorts after end the window wraps past midnight and it
			// matches anything at or after start, or at or before end; otherwise both must hold.
			if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end) && (start.compareTo(end) <= 0 ? (today.compareTo(start) >= 0 && today.compareTo(end) <= 0) : (today.compareTo(start) >= 0 || today.compareTo(end) <= 0)))
			{
				DialogUtils.showTip(fragment.getActivity(), "当前时间处于禁止学习时间段", new ReturnHomeActionA(this));
				return;
			}

			// Zero or negative remaining minutes blocks study.
			if (fragment.config.getRemainingMinutes() <= 0)
			{
				DialogUtils.showTip(fragment.getActivity(), "您今日已学满每日最大学时270分钟", new ReturnHomeActionB(this));
				return;
			}

			// Blocks when a face-teach plan exists and either has no end time or today is not yet
			// past it. The string comparison only holds if both values share DateUtils' format.
			if (fragment.config.getFaceTeachCount() > 0 && (TextUtils.isEmpty(fragment.config.getFaceTeachEndTime()) || today.compareTo(fragment.config.getFaceTeachEndTime()) <= 0))
			{
				DialogUtils.showTip(fragment.getActivity(), "已有面授计划", new ReturnHomeActionC(this));
				return;
			}

			// "200" passes. Only the reload path offers resume, so a silent refresh from onResume
			// does not prompt again. "100" shows a wait tip. Any other value, including null,
			// opens the upload screen.
			if ("200".equals(fragment.config.getAuditStatus()))
			{
				if (reload)
				{
					fragment.showStudyDialog();
				}
			}
			else if ("100".equals(fragment.config.getAuditStatus()))
			{
				DialogUtils.showTip(fragment.getActivity(), "人像审核中，请等待", new ReturnHomeActionD(this));
			}
			else
			{
				fragment.startActivity(UploadDocActivity.createIntent(fragment.getActivity()));
			}
		}

		@Override
		public void onError(Throwable e)
		{
			super.onError(e);

			// Clears the disposable so onResume can retry; the retry button reuses the same reload
			// flag.
			fragment.cancelLoading();
			fragment.statusView.showError("加载失败", v -> fragment.loadChapters(reload));
		}
	}

	/**
	 * Callback for the forbidden-time tip: posts ReturnHomeEvent first, then opens HomeActivity.
	 */
	public static class ReturnHomeActionA extends ConfirmDialog.Callback
	{
		private final ChapterListObserver observer;

		public ReturnHomeActionA(ChapterListObserver s)
		{
			observer = s;
		}

		@Override
		public void onConfirm()
		{
			EventBus.getDefault().post(new ReturnHomeEvent());
			observer.fragment.startActivity(HomeActivity.createIntent(observer.fragment.getActivity()));
		}
	}

	/**
	 * Callback for the daily-minutes tip, with the same home navigation as ReturnHomeActionA.
	 */
	public static class ReturnHomeActionB extends ConfirmDialog.Callback
	{
		private final ChapterListObserver observer;

		public ReturnHomeActionB(ChapterListObserver s)
		{
			observer = s;
		}

		@Override
		public void onConfirm()
		{
			EventBus.getDefault().post(new ReturnHomeEvent());
			observer.fragment.startActivity(HomeActivity.createIntent(observer.fragment.getActivity()));
		}
	}

	/**
	 * Callback for the face-teach tip, with the same home navigation.
	 */
	public static class ReturnHomeActionC extends ConfirmDialog.Callback
	{
		private final ChapterListObserver observer;

		public ReturnHomeActionC(ChapterListObserver s)
		{
			observer = s;
		}

		@Override
		public void onConfirm()
		{
			EventBus.getDefault().post(new ReturnHomeEvent());
			observer.fragment.startActivity(HomeActivity.createIntent(observer.fragment.getActivity()));
		}
	}

	/**
	 * Callback for the audit-pending tip, with the same home navigation.
	 */
	public static class ReturnHomeActionD extends ConfirmDialog.Callback
	{
		private final ChapterListObserver observer;

		public ReturnHomeActionD(ChapterListObserver s)
		{
			observer = s;
		}

		@Override
		public void onConfirm()
		{
			EventBus.getDefault().post(new ReturnHomeEvent());
			observer.fragment.startActivity(HomeActivity.createIntent(observer.fragment.getActivity()));
		}
	}
}
