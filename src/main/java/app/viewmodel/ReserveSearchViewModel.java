/*
 * Holds the reservation search filters (date, teaching station, sort mode) and a page counter, and
 * turns them into the JSON search body. Callers set filters and paging through the setters,
 * resetPage and nextPage, and buildSearchBody reads every field at the moment it is called.
 * hasFilter reports whether any filter differs from its default, and buildFaceBody builds a
 * separate body for a single face id.
 */
package app.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.facereserve.TeachingStation;

import app.crypto.EncryptUtil;
import app.util.StringUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ReserveSearchViewModel extends AndroidViewModel {

    public ReserveSearchViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Default 0; only 2 sends sortStr "2", while 0 and 1 both send "1", yet hasFilter treats 1 and
     * 2 as active filters.
     */
    public int sortMode = 0;
    public int page;
    public String date;
    public TeachingStation station;

    public void nextPage() {
        setPage(getPage() + 1);
    }

    public String getDate() {
        return date;
    }

    public TeachingStation getStation() {
        return station;
    }

    public int getPage() {
        return page;
    }

    public String getPageNumberText() {
        return String.valueOf(page + 1);
    }

    public int getSortMode() {
        return sortMode;
    }

    public RequestBody buildSearchBody() {
        JSONObject reqObj = new JSONObject();
        try {
            // The single date is used as both the start and the end time, so the search covers
            // just that date.
            if (!TextUtils.isEmpty(date)) {
                reqObj.put("startTime", date);
                reqObj.put("endTime", date);
            }
            if (station != null && !TextUtils.isEmpty(station.getId())) {
                reqObj.put("teachingStationId", station.getId());
            }
            // Examples: sortMode 2 gives "2", and sortMode 0 or 1 gives "1".
            reqObj.put("sortStr", sortMode == 2 ? "2" :"1");

            // Coordinates are added only when the config holds a location; each is encrypted with
            // EncryptUtil and has its newlines removed, so the value is a single line.
            if(XPXTApp.getConfig().latLng != null)
            {
                reqObj.put("latitude", EncryptUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLat())).replace("\n",""));
                reqObj.put("longitude", EncryptUtil.encrypt(String.valueOf(XPXTApp.getConfig().latLng.getLng())).replace("\n",""));
            }

            if (XPXTApp.isLoggedIn()) {
                reqObj.put("studentId", StringUtils.orEmpty(XPXTApp.getUserInfo().getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }

    /**
     * Unlike PagedViewModel's builder, this version adds faceId whether or not the user is logged
     * in, using an empty string for null.
     */
    public RequestBody buildFaceBody(String faceId) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("faceId", StringUtils.orEmpty(faceId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return RequestBody.create(MediaType.parse("application/json"),
                reqObj.toString());
    }


    /**
     * True when a date is set, a station with an id is chosen, or sortMode is 1 or 2; only
     * sortMode 0 with no date and no station gives false.
     */
    public boolean hasFilter() {
        return !TextUtils.isEmpty(date)
                || (station != null && !TextUtils.isEmpty(station.getId()))
                || sortMode == 2
                || sortMode == 1;
    }

    /**
     * Returns to the first page, which is shown as "1".
     */
    public void resetPage() {
        page = 0;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStation(TeachingStation station) {
        this.station = station;
    }

    public void setPage(int page) {
        this.page = page;
    }


    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }
}
