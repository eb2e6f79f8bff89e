/*
 * A view model base holding a zero-based page counter and building JSON request bodies from the
 * logged-in user. nextPage advances the counter through setPage, and getPageNumberText shows it
 * one-based. Each builder returns an application/json body, which is an empty object when the user
 * is not logged in.
 */
package app.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.application.XPXTApp;

import app.util.StringUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedViewModel extends AndroidViewModel {

    /**
     * Zero-based page index; page 0 is shown as "1".
     */
    public int page;

    public PagedViewModel(@NonNull Application application) {
        super(application);
    }

    public void nextPage() {
        setPage(getPage() + 1);
    }

    public RequestBody buildStudentBody() {
        JSONObject reqObj = new JSONObject();
        try {
            if (XPXTApp.isLoggedIn()) {
                reqObj.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }

    /**
     * faceId is added only when the user is logged in; otherwise the body is an empty object even
     * when a faceId is given.
     */
    public RequestBody buildFaceBody(String faceId) {
        JSONObject reqObj = new JSONObject();
        try {
            if (XPXTApp.isLoggedIn()) {
                reqObj.put("faceId", StringUtils.orEmpty(faceId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }

    /**
     * Builds the same body as buildStudentBody: studentId when logged in, else an empty object.
     */
    public RequestBody buildStudentRequestBody() {
        JSONObject reqObj = new JSONObject();
        try {
            if (XPXTApp.isLoggedIn()) {
                reqObj.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }


    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Converts to one-based for display: page 2 gives "3".
     */
    public String getPageNumberText() {
        return String.valueOf(page + 1);
    }
}
