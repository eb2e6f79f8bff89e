package app.util;

import java.util.regex.Pattern;

public final class PhoneUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private PhoneUtils() {
    }

    /**
     * True for an 11-digit mobile number (1, then 3-9, then nine digits).
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }
}
