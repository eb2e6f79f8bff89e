package app.util;

import android.text.TextUtils;

/**
 * 描述：字符串工具类
 */
public class StringUtils {

    /**
     * maskIdCard
     *
     * @param id 身份证id
     * @return 返回身份证
     */
    public static String maskIdCard(String id) {
        // Only 18-character IDs are masked: the first 3 and last 4 stay and 11 stars fill the
        // middle (3 + 11 + 4 = 18). Any other length comes back unmasked.
        if (!TextUtils.isEmpty(id) && id.length() == 18) {
            return id.substring(0, 3) + "***********" + id.substring(14);
        }
        return orEmpty(id);
    }

    /**
     * maskPhone
     *
     * @param phone 电话号码
     * @return 返回电话号码
     */
    public static String maskPhone(String phone) {
        // Only 11-digit numbers are masked: the first 3 and last 4 stay and 4 stars replace the
        // middle. Any other length comes back unmasked.
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return orEmpty(phone);
    }

    /**
     * orEmpty
     *
     * @param s s
     * @return 返回字符串
     */
    public static String orEmpty(String s) {
        return StringUtils.orDefault(s, "");
    }

    /**
     * orDefault
     *
     * @param s  s
     * @param de 默认值
     * @return 串s
     */
    public static String orDefault(String s, String de) {
        // The text "null", in any letter case, counts as missing, the same as null or "".
        if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null")) {
            return de;
        }
        return s;
    }

    /**
     * removeSpaces
     *
     * @param phone 电话号码
     * @return 返回处理后的号码
     */
    public static String removeSpaces(String phone) {
        // Only ASCII spaces are removed. Null or "" is returned unchanged.
        if (!TextUtils.isEmpty(phone)) {
            phone = phone.replace(" ", "");
        }
        return phone;
    }

    /**
     * formatFloat
     *
     * @param v 输入
     * @param p 保留X位小数
     * @param d 默认输出
     * @return 返回
     */
    public static String formatFloat(float v, int p, String d){
        // Zero and negative values always return the default d.
        if(v<=0){
            return d;
        }

        int i = (int)v;
        // Whole values print with no decimals (3.0 -> "3"). Others use p places in the default
        // locale (2.5, p=2 -> "2.50").
        if(v-i>0){
            return String.format("%." + p + "f", v);
        }else{
            return i + "";
        }
    }
}
