package app.network;

/**
 * 描述： url地址类
 */
public class ApiUrls {

    /**
     * 接口正式地址
     */
    public static String apiUrl = System.getProperty("xpxt.apiUrl", "https://api.service.example");

    /**
     * 图片地址
     */
    public static String imgUrl = System.getProperty("xpxt.imgUrl", "https://img.service.example");
}
