// Stand-in for the app's backend: dictionary, version, QR code, news, notices and customer-service contacts.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Info {
    private static final String DRIVING = "A1:101,A2:102,A3:103,B1:104,B2:105,C1:106,C2:107,C3:108,C4:109,C5:110,"
            + "D:111,E:112,F:113,AQ:200,H16-网约:201,H4-巡游:202,H1-NEW-客运-理论:203,H1-NEW-客运-应用能力:204,"
            + "H2-NEW-货运-理论:205,H2-NEW-货运-应用能力:206,H-出租-全国:207,H1-OLD-客运-理论:208,"
            + "H1-OLD-客运-应用能力:209,H2-OLD-货运-理论:210,H2-OLD-货运-应用能力:211,继续教育:212,知识竞赛:213,"
            + "MN:301,A2CY:900,B2CY:901,A2CYZG:902,B2CYZG:905";

    /** The service tab's FAQ page (protocol/...). */
    static final String FAQ = "<html><head><meta charset=\"utf-8\"><title>常见问题</title></head><body><h3>常见问题</h3>"
            + "<p>学时多久同步？学习记录在每段视频结束后上传。</p><p>忘记密码？在登录页点“忘记密码”用短信验证码重置。</p></body></html>";

    private Info() {
    }

    static void register(Server s) {
        s.on("api/system/dict", r -> {
            List<Object> groups = new ArrayList<>();
            groups.add(group("subject_type", "科目一:1,科目四:4"));
            groups.add(group("question_type", "判断:10,单选:20,多选:30"));
            groups.add(group("is_true", "是:1,否:0"));
            groups.add(group("sex_type", "男性:1,女性:0"));
            groups.add(group("driving_type", DRIVING));
            return groups;
        });
        s.on("api/system/version", r -> Json.obj("versionNumber", r.st.versionNumber,
                "uploadPath", r.url("files/app.apk")));
        s.on("api/system/qrcode", r -> Json.obj("picturePath", r.url("files/qr.png")));
        s.on("api/news/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (Store.Item n : r.st.news) {
                rows.add(Json.obj("id", n.id, "columnId", "col" + n.column.length(), "columnName", n.column,
                        "title", n.title, "introduction", n.intro, "content", n.content, "releaseTime", n.time,
                        "thumbnailPath", r.url(n.thumb)));
            }
            return Server.page(rows, r);
        });
        s.on("api/notice/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (Store.Item n : r.st.notices) {
                rows.add(Json.obj("id", n.id, "pubTitle", n.title, "pubContent", n.content, "pubTime", n.time,
                        "createTime", n.time, "updateTime", n.time, "planPubTime", n.time));
            }
            return Server.page(rows, r);
        });
        s.on("api/service/contact/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (String[] c : r.st.contacts) {
                rows.add(Json.obj("id", c[0], "contacts", c[1], "contactNumber", c[2]));
            }
            return Server.page(rows, r);
        });
    }

    private static Map<String, Object> group(String code, String pairs) {
        List<Object> list = new ArrayList<>();
        for (String pair : pairs.split(",")) {
            int colon = pair.lastIndexOf(':');
            list.add(Json.obj("label", pair.substring(0, colon), "value", pair.substring(colon + 1)));
        }
        return Json.obj("code", code, "list", list);
    }
}
