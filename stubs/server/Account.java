// Stand-in for the app's backend: captcha, login, user and student info, passwords, portrait, verification, OCR, face compare, uploads.
package server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

final class Account {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final double PASS = 0.75;

    private Account() {
    }

    static void register(Server s) {
        s.on("api/auth/captcha", Account::captcha);
        s.on("api-uaa/oauth/mobile/token", r -> login(r, r.st.userByMobile(r.s("mobile"))));
        s.on("api-uaa/oauth/user/token", r -> login(r, r.st.userByIdCard(r.s("username"))));
        s.on("api/user/current", r -> Json.obj("id", r.user.id, "name", r.user.name, "mobile", r.user.mobile,
                "headImgUrl", r.url(r.user.head), "headImgStatus", r.user.headStatus, "loginFlag", r.user.loginFlag,
                "sex", r.user.sex, "username", r.user.idCard));
        s.on("api/student/detail", r -> Json.obj("name", r.user.name, "drivingModel", r.user.drivingModel,
                "drivingSchoolName", r.user.school, "studentPhotoAddress", r.url(r.user.photo), "idCard", r.user.idCard,
                "driverLicenseTypeList", r.user.licences, "qualificationCertificateTypeList", r.user.certs));
        s.on("api/user/password/change", Account::changePassword);
        s.on("api/user/password/sms", Account::sms);
        s.on("api/user/password/reset", Account::reset);
        s.on("api/user/head-image", r -> {
            r.user.head = r.s("headImgUrl");
            r.user.headStatus = r.s("headImgStatus");
            return null;
        });
        s.on("api/user/verification", Account::verify);
        s.on("api/ocr/token", r -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            r.st.ocrTokens.add(token);
            return token;
        });
        s.on("api/ocr/idcard", Account::ocr);
        s.on("api/face/compare", r -> Json.write(Json.obj("result",
                Pics.similarity(Pics.base64(r.s("image1")), Pics.base64(r.s("image2"))))));
        s.on("api/file/upload", r -> store(r, r.files.get("file"), r.fileNames.get("file")));
        s.on("api/file/upload-base64", r -> store(r, Pics.base64(r.s("file")), r.s("fileName")));
    }

    private static String captcha(Server.Req r) {
        r.st.captchas.remove(r.s("lastCode").toUpperCase());
        long now = System.currentTimeMillis();
        r.st.captchas.values().removeIf(expiry -> expiry < now);
        StringBuilder code = new StringBuilder();
        while (code.length() < 4) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        r.st.captchas.put(code.toString(), now + 5 * 60 * 1000);
        return code.toString();
    }

    private static Object login(Server.Req r, Store.User user) {
        String code = r.s("loginCode").toUpperCase();
        Long expiry = r.st.captchas.get(code);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw Server.fail(400, "验证码错误");
        }
        if (user == null || !user.password.equals(r.s("password"))) {
            throw Server.fail(400, "账号或密码错误");
        }
        r.st.captchas.remove(code);
        String token = r.st.login(user.id);
        return Json.obj("access_token", token, "token_type", "bearer", "expires_in", 43199, "scope", "app");
    }

    private static Object changePassword(Server.Req r) {
        if (!r.user.password.equals(r.s("oldPassword"))) {
            throw Server.fail(400, "原密码错误");
        }
        if (r.s("newPassword").isEmpty()) {
            throw Server.fail(400, "新密码不能为空");
        }
        r.user.password = r.s("newPassword");
        return null;
    }

    private static Store.User byIdentity(Server.Req r) {
        Store.User u = r.st.userByIdCard(r.s("idCard"));
        if (u == null || !u.name.equals(r.s("studentName")) || !u.mobile.equals(r.s("mobilePhone"))) {
            throw Server.fail(400, "学员信息不匹配");
        }
        return u;
    }

    private static Object sms(Server.Req r) {
        Store.User u = byIdentity(r);
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        r.st.smsCodes.put(u.mobile, code);
        // This stub prints the four-digit code, 1000 to 9999, to standard output instead of
        // texting it to the stored mobile number.
        System.out.println("SMS to " + u.mobile + ": " + code);
        return null;
    }

    private static Object reset(Server.Req r) {
        Store.User u = byIdentity(r);
        if (!r.s("verificationCode").equals(r.st.smsCodes.get(u.mobile))) {
            throw Server.fail(400, "短信验证码错误");
        }
        if (r.s("password").isEmpty() || !r.s("password").equals(r.s("password2"))) {
            throw Server.fail(400, "两次输入的密码不一致");
        }
        u.password = r.s("password");
        r.st.smsCodes.remove(u.mobile);
        return null;
    }

    private static Object verify(Server.Req r) {
        if (!r.user.idCard.equalsIgnoreCase(r.s("idCard")) || !r.user.name.equals(r.s("name"))) {
            throw Server.fail(400, "身份信息不一致");
        }
        r.user.loginFlag = "1";
        r.user.head = r.s("headImgUrl");
        r.user.headStatus = r.s("imgStatus");
        r.user.idCardImg = r.s("idCardImg");
        return null;
    }

    private static Object ocr(Server.Req r) {
        if (!r.st.ocrTokens.contains(r.s("access_token"))) {
            return new Server.Whole(Json.obj("code", 200, "msg", "success", "data", null,
                    "error_code", 110, "error_msg", "Access token invalid or no longer valid"));
        }
        byte[] image = Pics.base64(r.s("image"));
        Store.User best = null;
        double bestScore = 0;
        // An OCR service would read the card's text; this stub instead picks the stored user whose
        // ID-card picture scores highest under Pics.similarity. It fills the name, number and sex
        // words only when that score reaches 0.75, and otherwise words_result is empty and
        // image_status is unknown.
        for (Store.User u : r.st.users.values()) {
            double score = Pics.similarity(image, r.st.files.get(u.idCardPic.substring(6)));
            if (score > bestScore) {
                best = u;
                bestScore = score;
            }
        }
        Map<String, Object> words = Json.obj();
        if (best != null && bestScore >= PASS) {
            words.put("姓名", Json.obj("words", best.name));
            words.put("公民身份号码", Json.obj("words", best.idCard));
            words.put("性别", Json.obj("words", "1".equals(best.sex) ? "男" : "女"));
        }
        return new Server.Whole(Json.obj("code", 200, "msg", "success", "data", null, "log_id", RANDOM.nextInt(1 << 30),
                "image_status", words.isEmpty() ? "unknown" : "normal", "words_result_num", words.size(),
                "words_result", words));
    }

    private static Object store(Server.Req r, byte[] data, String fileName) {
        if (data == null || data.length == 0) {
            throw Server.fail(400, "上传文件为空");
        }
        String name = fileName == null ? "" : fileName;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String dir = r.s("directory").replaceAll("[^A-Za-z0-9_-]", "");
        String path = (dir.isEmpty() ? "" : dir + "-") + UUID.randomUUID().toString().replace("-", "") + ext;
        r.st.files.put(path, data);
        return Json.obj("path", r.url("files/" + path), "name", name);
    }
}
