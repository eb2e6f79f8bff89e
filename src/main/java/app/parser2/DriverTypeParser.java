/*
 * Parses a JSON response into a DriverTypeList holding two string lists, licence types and
 * qualification certificate types, both read from the "data" object.
 */
package app.parser2;

import android.text.TextUtils;

import com.galmevex.xpxt.model.drivertype.DriverTypeList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverTypeParser {

    public static DriverTypeList parse(String jsonString) throws JSONException {

        JSONObject response = new JSONObject(jsonString);
        // A missing or non-object "data" makes getJSONObject throw JSONException, which propagates
        // to the caller.
        JSONObject data = response.getJSONObject("data");

        DriverTypeList datas = new DriverTypeList();

        List<String> licenceTypes = new ArrayList<>();
        // optJSONArray yields null when the key is absent or not an array, which leaves the list
        // empty instead of failing.
        JSONArray licenceArray = data.optJSONArray("driverLicenseTypeList");

        if (licenceArray != null && licenceArray.length() > 0) {
            int length = licenceArray.length();
            for (int i = 0; i < length; i++) {
                // Empty entries are dropped, so ["A1", "", "C2"] gives [A1, C2].
                if (!TextUtils.isEmpty(licenceArray.getString(i)))
                    licenceTypes.add(licenceArray.getString(i));
            }
        }
        List<String> certificateTypes = new ArrayList<>();
        JSONArray certificateArray = data.optJSONArray("qualificationCertificateTypeList");

        if (certificateArray != null && certificateArray.length() > 0) {
            int length = certificateArray.length();
            for (int i = 0; i < length; i++) {
                if (!TextUtils.isEmpty(certificateArray.getString(i)))
                    certificateTypes.add(certificateArray.getString(i));
            }
        }
        // Both setters get a list every time, possibly empty but never null.
        datas.setLicenceTypes(licenceTypes);
        datas.setCertificateTypes(certificateTypes);

        return datas;
    }
}
