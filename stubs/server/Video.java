// Stand-in for the app's backend: video curriculum, viewing records, learn durations, today's learn time and the teaching log.
package server;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Video {
    private Video() {
    }

    static void register(Server s) {
        s.on("api/video/learning-detail", Video::detail);
        s.on("api/video/settings", r -> {
            List<Object> one = new ArrayList<>();
            one.add(Json.obj("faceInterval", r.st.faceInterval, "disableTimeIntervalBegin", r.st.disableBegin,
                    "disableTimeIntervalEnd", r.st.disableEnd, "isIntervalBanDate", banDate(r)));
            return one;
        });
        s.on("api/video/tree", Video::tree);
        s.on("api/video/detail", r -> {
            Store.Video v = video(r, r.s("id"));
            return Json.obj("id", String.valueOf(v.id), "videoResourcesName", v.name,
                    "videoResourcesUrl", r.url("files/v" + v.id + ".mp4"));
        });
        s.on("api/video/record", Video::record);
        s.on("api/video/duration", Video::duration);
        s.on("api/learn/today", Video::today);
        s.on("api/learn/log/page", Video::log);
    }

    static String subject(String value) {
        return value.contains("四") || value.equals("4") ? "4" : value.contains("一") || value.equals("1") ? "1" : value;
    }

    private static Store.Video video(Server.Req r, String id) {
        Store.Video v = id.matches("\\d{1,18}") ? r.st.video(Long.parseLong(id)) : null;
        if (v == null) {
            throw Server.fail(400, "视频不存在");
        }
        return v;
    }

    private static List<Store.Video> videos(Server.Req r, String subject) {
        List<Store.Video> out = new ArrayList<>();
        for (Store.Video v : r.st.videos) {
            if (v.subject.equals(subject)) {
                out.add(v);
            }
        }
        return out;
    }

    private static Map<Long, Integer> viewing(Server.Req r) {
        return r.st.viewing.computeIfAbsent(r.user.id, k -> new HashMap<>());
    }

    private static int furthest(Server.Req r, List<Store.Video> list) {
        int at = -1;
        for (int i = 0; i < list.size(); i++) {
            if (viewing(r).containsKey(list.get(i).id)) {
                at = i;
            }
        }
        return at;
    }

    private static Object detail(Server.Req r) {
        Store.Video asked = r.s("videoId").matches("\\d{1,18}") ? r.st.video(Long.parseLong(r.s("videoId"))) : null;
        String subject = asked != null ? asked.subject : subject(r.s("subjectType").isEmpty() ? r.s("subject") : r.s("subjectType"));
        List<Store.Video> list = videos(r, subject);
        Store.Video current = list.isEmpty() ? null : list.get(Math.max(0, furthest(r, list)));
        Integer seen = current == null ? null : viewing(r).get(current.id);
        int[] need = need(r, subject);
        int faceNum = 0;
        for (Store.Order o : r.st.orders) {
            Store.Plan p = r.st.plan(o.planId);
            faceNum += mine(r, o) && !p.start.toLocalDate().isBefore(LocalDate.now()) ? 1 : 0;
        }
        return Json.obj("videoId", current == null ? null : String.valueOf(current.id), "openFlag", r.st.openFlag,
                "verificationFlag", r.st.verificationFlag,
                "todayRemainingTime", Math.max(0, r.st.dailyMax - online(r, null, true)),
                "surplusTime", Math.max(0, need[0] - online(r, subject, false)),
                "historicalTime", seen == null ? 0 : seen, "faceTeachingNum", faceNum);
    }

    private static boolean mine(Server.Req r, Store.Order o) {
        return o.userId.equals(r.user.id) && "SUCCESS".equals(o.status);
    }

    private static String banDate(Server.Req r) {
        LocalDateTime last = null;
        for (Store.Order o : r.st.orders) {
            Store.Plan p = r.st.plan(o.planId);
            if (mine(r, o) && !p.start.toLocalDate().isBefore(LocalDate.now()) && (last == null || p.start.isAfter(last))) {
                last = p.start;
            }
        }
        return last == null ? "" : last.format(Store.DAY);
    }

    private static int[] need(Server.Req r, String subject) {
        int[] need = r.st.required.get(subject);
        return need == null ? new int[2] : need;
    }

    private static int online(Server.Req r, String subject, boolean todayOnly) {
        int sum = 0;
        for (Store.Duration d : r.st.durations) {
            if (d.userId.equals(r.user.id) && (subject == null || d.subject.equals(subject))
                    && (!todayOnly || d.created.toLocalDate().equals(LocalDate.now()))) {
                sum += d.minutes;
            }
        }
        return sum;
    }

    private static int offline(Server.Req r, String subject) {
        int sum = 0;
        for (Store.Order o : r.st.orders) {
            Store.Plan p = r.st.plan(o.planId);
            if (mine(r, o) && p.subject.equals(subject) && p.end.isBefore(LocalDateTime.now())) {
                sum += (int) Duration.between(p.start, p.end).toMinutes();
            }
        }
        return sum;
    }

    private static Object tree(Server.Req r) {
        List<Object> chapters = new ArrayList<>();
        Map<String, Object> chapter = null, section = null;
        for (Store.Video v : videos(r, subject(r.s("subjectType").isEmpty() ? r.s("subject") : r.s("subjectType")))) {
            if (chapter == null || !v.chapterId.equals(chapter.get("id"))) {
                chapter = Json.obj("id", v.chapterId, "code", v.chapterCode, "name", v.chapterName, "sectionList", new ArrayList<>());
                chapters.add(chapter);
                section = null;
            }
            if (section == null || !v.sectionId.equals(section.get("id"))) {
                section = Json.obj("id", v.sectionId, "sectionCode", v.sectionCode, "name", v.sectionName, "videoList", new ArrayList<>());
                list(chapter, "sectionList").add(section);
            }
            list(section, "videoList").add(Json.obj("id", String.valueOf(v.id), "videoResourcesName", v.name,
                    "videoResourcesPath", "files/v" + v.id + ".mp4", "coverPicturePath", r.url("files/cover.jpg")));
        }
        return chapters;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        return (List<Object>) m.get(key);
    }

    private static Map<?, ?> decrypt(Server.Req r, String field) {
        String plain = app.crypto.EncryptUtil.decrypt(r.s(field));
        if (plain == null || !(Json.parse(plain) instanceof Map)) {
            throw Server.fail(400, "学习记录解析失败");
        }
        return Json.map(plain);
    }

    private static Object record(Server.Req r) {
        Map<?, ?> rec = decrypt(r, "videoLearningRecordStr");
        Store.Video v = video(r, Json.str(rec.get("videoId")));
        List<Store.Video> list = videos(r, v.subject);
        if (list.indexOf(v) > Math.max(0, furthest(r, list)) + 1) {
            throw Server.fail(400, "视频未解锁");
        }
        int time = Math.max(0, Json.num(rec.get("viewingTime"), 0));
        Integer before = viewing(r).get(v.id);
        viewing(r).put(v.id, before == null ? time : Math.max(before, time));
        return null;
    }

    private static Object duration(Server.Req r) {
        Map<?, ?> rec = decrypt(r, "videoLearningDurationStr");
        String subject = subject(Json.str(rec.get("subjectType")));
        int minutes = Math.min(Json.num(rec.get("learningTime"), 0), Math.min(r.st.dailyMax - online(r, null, true),
                need(r, subject)[0] - online(r, subject, false)));
        if (minutes < 1) {
            return Json.obj("recordId", null, "learningTime", 0);
        }
        List<Store.Video> list = videos(r, subject);
        Store.Duration d = new Store.Duration();
        d.id = r.st.nextId();
        d.userId = r.user.id;
        d.subject = subject;
        d.minutes = minutes;
        d.startTime = Json.str(rec.get("startTime"));
        d.endTime = Json.str(rec.get("endTime"));
        d.photo = Json.str(rec.get("photoPath"));
        d.content = list.isEmpty() ? "网络视频学习" : list.get(Math.max(0, furthest(r, list))).name;
        d.created = LocalDateTime.now();
        r.st.durations.add(d);
        return Json.obj("recordId", d.id, "learningTime", minutes);
    }

    private static Object today(Server.Req r) {
        Map<String, Object> out = Json.obj();
        for (String s : new String[]{"1", "4"}) {
            int[] need = need(r, s);
            int on = Math.min(need[0], online(r, s, false)), off = Math.min(need[1], offline(r, s));
            int total = need[0] + need[1], done = on + off;
            int todayOn = 0;
            for (Store.Duration d : r.st.durations) {
                todayOn += d.userId.equals(r.user.id) && d.subject.equals(s)
                        && d.created.toLocalDate().equals(LocalDate.now()) ? d.minutes : 0;
            }
            out.put("totalLearningTime" + s, total);
            out.put("onLineCompleteLearningTime" + s, on);
            out.put("offlineCompleteLearningTime" + s, off);
            out.put("completeLearningTime" + s, done);
            out.put("surplusLearningTime" + s, total - done);
            out.put("onLineSurplusLearningTime" + s, need[0] - on);
            out.put("offlineSurplusLearningTime" + s, need[1] - off);
            out.put("todayLearningTime" + s, todayOn);
            out.put("progress" + s, total == 0 ? 0 : done * 100 / total);
            out.put("repairTime" + s, 0);
        }
        return out;
    }

    private static Object log(Server.Req r) {
        String flag = r.s("pushFlag");
        List<Object> rows = new ArrayList<>();
        for (int i = r.st.durations.size() - 1; i >= 0; i--) {
            Store.Duration d = r.st.durations.get(i);
            LocalDateTime pushed = d.created.plusMinutes(1);
            boolean isPushed = !pushed.isAfter(LocalDateTime.now());
            if (d.userId.equals(r.user.id) && (flag.isEmpty() || flag.equals(isPushed ? "1" : "2"))) {
                rows.add(Json.obj("id", d.id, "learningTime", String.valueOf(d.minutes),
                        "pushFlag", isPushed ? "1" : "2", "pushFlagName", isPushed ? "已推送" : "未推送",
                        "pushTime", isPushed ? pushed.withNano(0).format(Store.SECOND) : null,
                        "subjectType", "4".equals(d.subject) ? "科目四" : "科目一", "learningType", "网络学习",
                        "startTime", d.startTime, "endTime", d.endTime, "learningContent", d.content,
                        "createTime", d.created.format(Store.DAY)));
            }
        }
        return Server.page(rows, r);
    }
}
