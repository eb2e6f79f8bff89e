/*
 * Holds the latest version string, the locally running version and an upload path, and decides
 * whether an update is available. hasNewVersion combines emptiness checks with compareVersions,
 * which walks the dot-separated components pairwise. The current version must be set through
 * setCurrentVersionNumber, or arrive in a Parcel, before the check compares anything.
 */
package com.galmevex.xpxt.model.comm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class VersionInfo implements Parcelable {
    
    private String uploadPath;
    private String versionNumber;
    private String currentVersionNumber;

    public VersionInfo(Parcel in) {
        uploadPath = in.readString();
        versionNumber = in.readString();
        currentVersionNumber = in.readString();
    }

    public VersionInfo() {
    }

    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo(in);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };

    public String getUploadPath() {
        return uploadPath;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    /**
     * Reports an update when versionNumber has text and either no current version is set or the
     * versions compare greater. Dot-separated components are compared numerically where both are
     * numbers, so "1.10" compares higher than "1.9".
     */
    public boolean hasNewVersion() {
        boolean hasNew = !TextUtils.isEmpty(versionNumber) && (TextUtils.isEmpty(currentVersionNumber) || compareVersions(versionNumber, currentVersionNumber) > 0);
        // Logs the inputs and the result of every call at error level under the tag "aa".
        Log.e("aa", "v:" + versionNumber + ",cv:" + currentVersionNumber + ",has:" + hasNew);
        return hasNew;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing trailing components count as "0", so "1.2" and "1.2.0" compare equal; split also
        // drops trailing empty strings, so "1.2." acts as "1.2".
        for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
            String x = k < pa.length ? pa[k] : "0";
            String y = k < pb.length ? pb[k] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x.trim()), Long.parseLong(y.trim()));
            } catch (NumberFormatException e) {
                // Reached when either side is not a valid long, including an empty component or
                // one too large for a long. It falls back to String.compareTo on the untrimmed
                // text, so "2a" against "10" is positive because '2' sorts after '1'.
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public void setCurrentVersionNumber(String currentVersionNumber) {
        this.currentVersionNumber = currentVersionNumber;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uploadPath);
        parcel.writeString(versionNumber);
        parcel.writeString(currentVersionNumber);
    }
}
