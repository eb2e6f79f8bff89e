/*
 * Converts video-learning responses into model objects: the chapter, section and video tree, a
 * single video, the learning configuration and settings, and a play URL. parserChapterList walks
 * chapters, then sections, then videos, and calls parserVideo for each video. It gives every kept
 * video a running index across the whole tree and collects its id in the same order, then records
 * the first and last indices on each section and chapter. Sections without videos and chapters
 * without kept sections are left out. The other methods each read one "data" member from a single
 * response.
 */
package com.brinenix.hf.xpxt.net.json.videolearning;

import android.text.TextUtils;

import com.google.gson.Gson;
import app.util.ListUtils;
import com.galmevex.xpxt.model.video.VideoChapterEntity;
import com.galmevex.xpxt.model.video.VideoConfig;
import com.galmevex.xpxt.model.video.VideoEntity;
import com.galmevex.xpxt.model.video.VideoListData;
import com.galmevex.xpxt.model.video.VideoSectionEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoLearningJson {

    /**
     * 解析得到课程列表的数据
     */
    public static VideoListData parserChapterList(String retData, String subject) throws JSONException {
        // optJSONArray returns null when "data" is missing or is not an array; that skips the loop
        // and returns an empty VideoListData.
        JSONArray json_list = new JSONObject(retData).optJSONArray("data");
        JSONObject json_chapter;
        VideoChapterEntity chapterEntity;
        VideoListData videoListData = new VideoListData();
        // videoIndex numbers kept videos across all chapters and sections, not per section: a
        // first section with two videos gets 0 and 1, and the next section with three gets 2, 3
        // and 4.
        int videoIndex = 0;
        if (json_list != null && json_list.length() >= 0) {
            int len = json_list.length();
            for (int i = 0; i < len; i++) {
                json_chapter = json_list.getJSONObject(i);
                chapterEntity = new VideoChapterEntity();
                chapterEntity.setId(json_chapter.optString("id"));
                chapterEntity.setCode(json_chapter.optString("code"));
                chapterEntity.setName(json_chapter.optString("name"));
                chapterEntity.setSectionList(new ArrayList<>());
                JSONArray json_section_list = json_chapter.optJSONArray("sectionList");
                if (json_section_list != null && json_section_list.length() > 0) {
                    VideoSectionEntity sectionEntity;
                    int jlen = json_section_list.length();
                    JSONObject json_section;
                    for (int j = 0; j < jlen; j++) {
                        json_section = json_section_list.getJSONObject(j);
                        sectionEntity = new VideoSectionEntity();
                        sectionEntity.setId(json_section.optString("id"));
                        sectionEntity.setName(json_section.optString("name"));
                        sectionEntity.setSectionCode(json_section.optString("sectionCode"));
                        sectionEntity.setVideoList(new ArrayList<>());
                        JSONArray json_video_list = json_section.optJSONArray("videoList");
                        if (json_video_list != null && json_video_list.length() > 0) {
                            VideoEntity videoEntity;
                            int xlen = json_video_list.length();
                            for (int x = 0; x < xlen; x++) {
                                // parserVideo returns null for an empty object; such entries get
                                // no index, so the numbering has no gaps.
                                videoEntity = parserVideo(json_video_list.getJSONObject(x), subject);
                                if (videoEntity != null) {
                                    videoEntity.setIndex(videoIndex);
                                    sectionEntity.getVideoList().add(videoEntity);
                                    // Ids are appended in the same order that indices are handed
                                    // out, so for a list that starts empty, the id at position n
                                    // belongs to the video with index n.
                                    videoListData.getVideoIdList().add(videoEntity.getId());
                                    videoIndex++;
                                }
                            }
                        }
                        // A section is added only when it kept at least one video; in the example
                        // above, the second section gets first index 2 and last index 4.
                        if (ListUtils.isNotEmpty(sectionEntity.getVideoList())) {
                            sectionEntity.setFirstVideoIndex(sectionEntity.getVideoList().get(0).getIndex());
                            sectionEntity.setLastVideoIndex(sectionEntity.getVideoList().get(sectionEntity.getVideoList().size() - 1).getIndex());
                            chapterEntity.getSectionList().add(sectionEntity);
                        }
                    }
                }
                if (ListUtils.isNotEmpty(chapterEntity.getSectionList())) {
                    // Taking get(0) on the first and last sections cannot fail, because only
                    // sections with at least one video were added; the chapter spans from its
                    // first section's first index to its last section's last index.
                    chapterEntity.setFirstVideoIndex(chapterEntity.getSectionList().get(0).getVideoList().get(0).getIndex());
                    chapterEntity.setLastVideoIndex(chapterEntity.getSectionList().get(chapterEntity.getSectionList().size() - 1).getVideoList().
                            get(chapterEntity.getSectionList().get(chapterEntity.getSectionList().size() - 1).getVideoList().size() - 1).getIndex());
                    videoListData.getVideoList().add(chapterEntity);
                }
            }
        }
        return videoListData;
    }

    /**
     * 解析得到课程列表返回的数据中的某一个视频课程数据
     */
    public static VideoEntity parserVideo(JSONObject json_v, String subject) {
        if (json_v != null && json_v.length() > 0) {
            VideoEntity videoEntity = new VideoEntity();
            // The id must be a decimal number string; Long.parseLong throws NumberFormatException
            // for an empty or non-numeric value.
            videoEntity.setId(Long.parseLong(json_v.optString("id")));
            videoEntity.setCoverPicturePath(json_v.optString("coverPicturePath"));
            videoEntity.setVideoResourcesName(json_v.optString("videoResourcesName"));
            videoEntity.setVideoResourcesPath(json_v.optString("videoResourcesPath"));
            // The subject passed by the caller is stamped on every video, since it does not come
            // from the JSON.
            videoEntity.setSubjectType(subject);
            return videoEntity;
        } else {
            return null;
        }
    }

    public static VideoConfig parserVideoConfig(String retData) throws JSONException {
        JSONObject json_data = new JSONObject(retData).getJSONObject("data");
        VideoConfig videoConfig = new VideoConfig();
        // optInt yields 0 for any missing or non-numeric field.
        videoConfig.setFaceTeachingNum(json_data.optInt("faceTeachingNum"));
        videoConfig.setHistoricalTime(json_data.optInt("historicalTime"));
        videoConfig.setOpenFlag(json_data.optInt("openFlag"));
        videoConfig.setTodayRemainingTime(json_data.optInt("todayRemainingTime"));
        videoConfig.setSurplusTime(json_data.optInt("surplusTime"));
        videoConfig.setVerificationFlag(json_data.optInt("verificationFlag"));
        String videoIdStr = json_data.optString("videoId");
        // An openFlag of 0, which is also what a missing flag gives, stores Long.MAX_VALUE
        // regardless of videoId. Otherwise an empty id or the text null becomes -1, and any other
        // text must parse as a long or parseLong throws.
        if (videoConfig.getOpenFlag() == 0) {
            videoConfig.setVideoId(Long.MAX_VALUE);
        } else {
            if (TextUtils.isEmpty(videoIdStr) || "null".equalsIgnoreCase(videoIdStr)) {
                videoConfig.setVideoId(-1);
            } else {
                videoConfig.setVideoId(Long.parseLong(videoIdStr));
            }
        }
        return videoConfig;
    }

    /**
     * 解析视频设置, 取data中的第一项
     */
    public static VideoConfig parserSetting(String retData) throws JSONException {
        // Only the first element of the "data" array is mapped onto VideoConfig by Gson; an empty
        // array makes getJSONObject(0) throw JSONException.
        JSONArray json_data = new JSONObject(retData).getJSONArray("data");
        return new Gson().fromJson(json_data.getJSONObject(0).toString(), VideoConfig.class);
    }


    public static String parserVideoPlayUrl(String retData) throws JSONException {
        // Returns an empty string when videoResourcesUrl is absent, but throws when "data" itself
        // is missing.
        return new JSONObject(retData).getJSONObject("data").optString("videoResourcesUrl", "");
    }

}
