package app.parser2;

import android.text.TextUtils;

import com.galmevex.xpxt.model.drivertype.DriverTypeList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverTypeParser {

    /**
     * A missing top-level "data" object throws JSONException. A missing or empty list under it
     * yields an empty list instead.
     */
    public static DriverTypeList parse(String jsonString) throws JSONException {

        JSONObject response = new JSONObject(jsonString);
        JSONObject data = response.getJSONObject("data");

        DriverTypeList datas = new DriverTypeList();

        List<String> fisrtData = new ArrayList<>();
        JSONArray listArray = data.optJSONArray("driverLicenseTypeList");

        if (listArray != null && listArray.length() > 0) {
            int length = listArray.length();
            for (int i = 0; i < length; i++) {
                // Elements are read as strings, so numbers are kept in text form; only empty
                // strings are skipped.
                if (!TextUtils.isEmpty(listArray.getString(i)))
                    fisrtData.add(listArray.getString(i));
            }
        }
        List<String> secondData = new ArrayList<>();
        JSONArray listArray2 = data.optJSONArray("qualificationCertificateTypeList");

        if (listArray2 != null && listArray2.length() > 0) {
            int length = listArray2.length();
            for (int i = 0; i < length; i++) {
                if (!TextUtils.isEmpty(listArray2.getString(i)))
                    secondData.add(listArray2.getString(i));
            }
        }
        // The first list holds licence types and the second holds qualification certificate types,
        // each in JSON array order.
        datas.setFirstList(fisrtData);
        datas.setSecondList(secondData);

        return datas;
    }
}
