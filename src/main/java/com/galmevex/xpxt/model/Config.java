/*
 * Holds code values with built-in defaults for options such as gender, true/false, teaching
 * on/off, exam subjects and answer types, plus two lookup maps between driving class or course
 * labels and their numeric codes. The no-argument constructor fills both maps, and merge then
 * overlays another Config, taking only its non-empty strings and non-empty maps. Parceling carries
 * the location and the scalar strings in one fixed order but not the maps, so an unparceled Config
 * has empty maps until a merge supplies them.
 */
package com.galmevex.xpxt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galmevex.xpxt.model.comm.MLatLng;

import app.util.ListUtils;

import java.util.HashMap;
import java.util.Map;

public class Config implements Parcelable {
    public MLatLng latLng;
    public String manValue = "1";
    public String womenValue = "0";
    public String trueValue = "1";
    public String falseValue = "0";

    public String teachingOnValue = "1";
    public String teachingOffsValue = "0";

    public String subjectOneNameValue = "科目一";
    public String subjectOneValue = "1";
    public String subjectFourNameValue = "科目四";
    public String subjectFourValue = "4";

    public String answerOneValue = "20";
    public String answerMultiValue = "30";
    public String answerTrueOrFalseValue = "10";

    /**
     * Maps label to code, e.g. "C1" gives "106"; drivingValues2 holds the same pairs reversed, so
     * "106" gives back "C1". Entries must be added to both maps to keep them in step.
     */
    public Map<String, String> drivingValues = new HashMap<>();
    public Map<String, String> drivingValues2 = new HashMap<>();

    public Config() {
        //准教车型
        drivingValues.put("A1", "101");
        drivingValues.put("A2", "102");
        drivingValues.put("A3", "103");
        drivingValues.put("B1", "104");
        drivingValues.put("B2", "105");
        drivingValues.put("C1", "106");
        drivingValues.put("C2", "107");
        drivingValues.put("C3", "108");
        drivingValues.put("C4", "109");
        drivingValues.put("C5", "110");
        drivingValues.put("D", "111");
        drivingValues.put("E", "112");
        drivingValues.put("F", "113");

        //培训班
        drivingValues.put("AQ", "200");
        drivingValues.put("H16-网约", "201");
        drivingValues.put("H4-巡游", "202");
        drivingValues.put("H1-NEW-客运-理论", "203");
        drivingValues.put("H1-NEW-客运-应用能力", "204");
        drivingValues.put("H2-NEW-货运-理论", "205");
        drivingValues.put("H2-NEW-货运-应用能力", "206");
        drivingValues.put("H-出租-全国", "207");
        drivingValues.put("H1-OLD-客运-理论", "208");
        drivingValues.put("H1-OLD-客运-应用能力", "209");
        drivingValues.put("H2-OLD-货运-理论", "210");
        drivingValues.put("H2-OLD-货运-应用能力", "211");
        drivingValues.put("继续教育", "212");
        drivingValues.put("知识竞赛", "213");

        // The only entry in the 300 range, mirrored as "301" to "MN" below.
        drivingValues.put("MN", "301");

        // Codes here run 900, 901, 902 and then 905; drivingValues2 below uses the same numbers.
        drivingValues.put("A2CY", "900");
        drivingValues.put("B2CY", "901");
        drivingValues.put("A2CYZG", "902");
        drivingValues.put("B2CYZG", "905");

        drivingValues2.put("101", "A1");
        drivingValues2.put("102", "A2");
        drivingValues2.put("103", "A3");
        drivingValues2.put("104", "B1");
        drivingValues2.put("105", "B2");
        drivingValues2.put("106", "C1");
        drivingValues2.put("107", "C2");
        drivingValues2.put("108", "C3");
        drivingValues2.put("109", "C4");
        drivingValues2.put("110", "C5");
        drivingValues2.put("111", "D");
        drivingValues2.put("112", "E");
        drivingValues2.put("113", "F");
        //培训班
        drivingValues2.put("200", "AQ");
        drivingValues2.put("201", "H16-网约");
        drivingValues2.put("202", "H4-巡游");
        drivingValues2.put("203", "H1-NEW-客运-理论");
        drivingValues2.put("204", "H1-NEW-客运-应用能力");
        drivingValues2.put("205", "H2-NEW-货运-理论");
        drivingValues2.put("206", "H2-NEW-货运-应用能力");
        drivingValues2.put("207", "H-出租-全国");
        drivingValues2.put("208", "H1-OLD-客运-理论");
        drivingValues2.put("209", "H1-OLD-客运-应用能力");
        drivingValues2.put("210", "H2-OLD-货运-理论");
        drivingValues2.put("211", "H2-OLD-货运-应用能力");
        drivingValues2.put("212", "继续教育");
        drivingValues2.put("213", "知识竞赛");

        drivingValues2.put("301", "MN");

        drivingValues2.put("900", "A2CY");
        drivingValues2.put("901", "B2CY");
        drivingValues2.put("902", "A2CYZG");
        drivingValues2.put("905", "B2CYZG");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and a shift by one would
     * put every later string into the wrong field. The field initializers still run but the
     * filling constructor does not, so both maps start empty here.
     */
    public Config(Parcel in) {
        // Passing MLatLng's class loader lets the parcel instantiate that type.
        latLng = in.readParcelable(MLatLng.class.getClassLoader());
        manValue = in.readString();
        womenValue = in.readString();
        trueValue = in.readString();
        falseValue = in.readString();

        teachingOnValue = in.readString();
        teachingOffsValue = in.readString();

        subjectOneNameValue = in.readString();
        subjectOneValue = in.readString();
        subjectFourNameValue = in.readString();
        subjectFourValue = in.readString();

        answerOneValue = in.readString();
        answerMultiValue = in.readString();
        answerTrueOrFalseValue = in.readString();
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    /**
     * Copies each listed string from config only when TextUtils.isEmpty finds it non-null and
     * non-empty, so an incoming manValue of "" keeps "1" while "M" replaces it. latLng,
     * teachingOnValue and teachingOffsValue are left unchanged, and a null config changes nothing.
     */
    public void merge(Config config) {
        if (null == config) return;

        if (!TextUtils.isEmpty(config.manValue)) {
            this.manValue = config.manValue;
        }

        if (!TextUtils.isEmpty(config.womenValue)) {
            this.womenValue = config.womenValue;
        }

        if (!TextUtils.isEmpty(config.trueValue)) {
            this.trueValue = config.trueValue;
        }

        if (!TextUtils.isEmpty(config.falseValue)) {
            this.falseValue = config.falseValue;
        }

        if (!TextUtils.isEmpty(config.subjectOneValue)) {
            this.subjectOneValue = config.subjectOneValue;
        }

        if (!TextUtils.isEmpty(config.subjectOneNameValue)) {
            this.subjectOneNameValue = config.subjectOneNameValue;
        }

        if (!TextUtils.isEmpty(config.subjectFourValue)) {
            this.subjectFourValue = config.subjectFourValue;
        }

        if (!TextUtils.isEmpty(config.subjectFourNameValue)) {
            this.subjectFourNameValue = config.subjectFourNameValue;
        }

        if (!TextUtils.isEmpty(config.answerOneValue)) {
            this.answerOneValue = config.answerOneValue;
        }

        if (!TextUtils.isEmpty(config.answerMultiValue)) {
            this.answerMultiValue = config.answerMultiValue;
        }

        if (!TextUtils.isEmpty(config.answerTrueOrFalseValue)) {
            this.answerTrueOrFalseValue = config.answerTrueOrFalseValue;
        }

        // The map is taken by reference, not copied, so afterwards this Config shares it with the
        // argument and an edit through either one is seen by both.
        if (ListUtils.isNotEmpty(config.drivingValues)) {
            this.drivingValues = config.drivingValues;
        }

        if (ListUtils.isNotEmpty(config.drivingValues2)) {
            this.drivingValues2 = config.drivingValues2;
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that Config(Parcel) reads back, so any new
        // field must go in the same position in both.
        dest.writeParcelable(latLng, flags);
        dest.writeString(manValue);
        dest.writeString(womenValue);
        dest.writeString(trueValue);
        dest.writeString(falseValue);

        dest.writeString(teachingOnValue);
        dest.writeString(teachingOffsValue);

        dest.writeString(subjectOneNameValue);
        dest.writeString(subjectOneValue);
        dest.writeString(subjectFourNameValue);
        dest.writeString(subjectFourValue);

        dest.writeString(answerOneValue);
        dest.writeString(answerMultiValue);
        dest.writeString(answerTrueOrFalseValue);
    }
}
