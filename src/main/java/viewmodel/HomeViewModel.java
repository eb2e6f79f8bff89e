package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.model.comm.BannerItem;
import com.galmevex.xpxt.model.home.HomeLearnTime;
import com.galmevex.xpxt.model.news.NewsEntity;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the home tab that outlives a configuration change: the top banners, the entrance
 * codes, the hot news and the learn time (null until loaded).
 */
public class HomeViewModel extends AndroidViewModel {

    /**
     * No server call fills the top banners, so the list stays as created.
     */
    public List<BannerItem> banners = new ArrayList<>();

    /**
     * Entrance codes 0 to 5, in the order HomeFragment routes them.
     */
    public List<Integer> entrances = ListUtils.range(6);

    public List<NewsEntity> newsList;
    public HomeLearnTime learnTime;

    public HomeViewModel(@NonNull Application application) {
        super(application);
    }

    public List<BannerItem> getBanners() {
        return banners;
    }

    public List<Integer> getEntrances() {
        return entrances;
    }

    public List<NewsEntity> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<NewsEntity> newsList) {
        this.newsList = newsList;
    }

    public HomeLearnTime getLearnTime() {
        return learnTime;
    }

    public void setLearnTime(HomeLearnTime learnTime) {
        this.learnTime = learnTime;
    }

    /**
     * Body of AnalysisApi.listNews: {"dto":"IPage"}.
     */
    public RequestBody getNewsRequestBody() {
        return jsonBody("dto", "IPage");
    }

    /**
     * Body of TodayApi.getTodayDetail: {"dto":"VideoLearningTodayDetailVo"}.
     */
    public RequestBody getTodayRequestBody() {
        return jsonBody("dto", "VideoLearningTodayDetailVo");
    }

    public static RequestBody jsonBody(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }
}
