// Stand-in for the app's backend: teaching stations, face-to-face class plans, bookings with capacity, the booking agreement.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Teaching {
    private Teaching() {
    }

    static void register(Server s) {
        s.on("api/teaching/plan/page", Teaching::plans);
        s.on("api/teaching/order/create", Teaching::create);
        s.on("api/teaching/order/cancel", r -> {
            Store.Order o = null;
            for (Store.Order each : r.st.orders) {
                o = each.id.equals(r.s("faceId")) && each.userId.equals(r.user.id) ? each : o;
            }
            if (o == null || !"SUCCESS".equals(o.status)) {
                throw Server.fail(400, "预约记录不存在");
            }
            if (!r.st.plan(o.planId).start.isAfter(java.time.LocalDateTime.now())) {
                throw Server.fail(400, "面授已开始，无法取消");
            }
            o.status = "CANCELLED";
            return null;
        });
        s.on("api/teaching/order/success/page", r -> orders(r, true));
        s.on("api/teaching/order/fail/page", r -> orders(r, false));
        s.on("api/teaching/notice", r -> Json.obj("title", r.st.noticeTitle, "content",
                "<h3>" + r.st.noticeTitle + "</h3><p>1. 学员须本人按时参加预约的面授课程，迟到超过15分钟视为缺勤。</p>"
                        + "<p>2. 每个面授课程名额有限，约满即止；开课前可在“我的预约”中取消。</p>"
                        + "<p>3. 面授期间暂停网络视频学习，面授结束后方可继续。</p>"));
        s.on("api/teaching/station/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (Store.Station st : r.st.stations) {
                if (st.name.contains(r.s("queryStr")) || st.address.contains(r.s("queryStr"))) {
                    rows.add(Json.obj("id", st.id, "teachingStationName", st.name, "teachingStationCode", st.code,
                            "contactsPhone", st.phone, "address", st.address, "latitude", st.lat, "longitude", st.lng));
                }
            }
            return Server.page(rows, r);
        });
    }

    private static int booked(Server.Req r, Store.Plan p) {
        int n = 0;
        for (Store.Order o : r.st.orders) {
            n += o.planId.equals(p.id) && "SUCCESS".equals(o.status) ? 1 : 0;
        }
        return n;
    }

    private static boolean bookedByMe(Server.Req r, Store.Plan p) {
        for (Store.Order o : r.st.orders) {
            if (o.planId.equals(p.id) && o.userId.equals(r.user.id) && "SUCCESS".equals(o.status)) {
                return true;
            }
        }
        return false;
    }

    private static String status(Server.Req r, Store.Plan p) {
        return !p.start.isAfter(java.time.LocalDateTime.now()) ? "已结束" : bookedByMe(r, p) ? "已预约"
                : booked(r, p) >= p.capacity ? "已约满" : "预约";
    }

    private static double coordinate(String value) {
        String plain = value.matches("-?\\d+(\\.\\d+)?") ? value : app.crypto.EncryptUtil.decrypt(value);
        try {
            return plain == null ? Double.NaN : Double.parseDouble(plain.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Object plans(Server.Req r) {
        String from = r.s("startTime"), to = r.s("endTime"), station = r.s("teachingStationId");
        double lat = r.s("latitude").isEmpty() ? Double.NaN : coordinate(r.s("latitude"));
        double lng = r.s("longitude").isEmpty() ? Double.NaN : coordinate(r.s("longitude"));
        boolean located = !Double.isNaN(lat) && !Double.isNaN(lng);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Plan p : r.st.plans) {
            String day = p.start.format(Store.DAY);
            Store.Station st = r.st.station(p.stationId);
            if (!p.start.isAfter(java.time.LocalDateTime.now()) || !from.isEmpty() && day.compareTo(from.substring(0, Math.min(10, from.length()))) < 0
                    || !to.isEmpty() && day.compareTo(to.substring(0, Math.min(10, to.length()))) > 0
                    || !station.isEmpty() && !station.equals(p.stationId)) {
                continue;
            }
            String state = status(r, p);
            double km = located ? distance(lat, lng, Double.parseDouble(st.lat), Double.parseDouble(st.lng)) : 0;
            rows.add(Json.obj("id", p.id, "theme", p.theme, "subject", p.subject,
                    "startTime", p.start.format(Store.MINUTE), "endTime", p.end.format(Store.MINUTE),
                    "teachingTime", p.start.format(Store.MINUTE) + "-" + p.end.toLocalTime(),
                    "teachingStationId", st.id, "teachingStationName", st.name, "teachingStationAddress", st.address,
                    "teacherName", p.teacher, "contactsPhone", p.phone, "classroomName", p.classroom,
                    "classNum", p.capacity, "orderedNum", booked(r, p), "orderStatus", state,
                    "isLock", "预约".equals(state) ? 1 : 0, "longitude", st.lng, "latitude", st.lat,
                    "distance", located ? String.format(java.util.Locale.ROOT, "%.1fkm", km) : "", "km", km));
        }
        if (located) {
            Comparator<Map<String, Object>> near = Comparator.comparingDouble(m -> (Double) m.get("km"));
            rows.sort("2".equals(r.s("sortStr")) ? near.reversed() : near);
        }
        for (Map<String, Object> row : rows) {
            row.remove("km");
        }
        return Server.page(rows, r);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Object create(Server.Req r) {
        Store.Plan p = r.st.plan(r.s("faceId"));
        if (p == null) {
            throw Server.fail(400, "面授计划不存在");
        }
        String state = status(r, p);
        if (!"预约".equals(state)) {
            throw Server.fail(400, "已结束".equals(state) ? "面授已开始，无法预约" : "已预约".equals(state) ? "您已预约该面授" : "该课程已约满");
        }
        Store.Order o = new Store.Order();
        o.id = r.st.nextId();
        o.planId = p.id;
        o.userId = r.user.id;
        o.status = "SUCCESS";
        o.created = java.time.LocalDateTime.now();
        r.st.orders.add(o);
        return Json.obj("orderId", o.id);
    }

    private static Object orders(Server.Req r, boolean success) {
        List<Object> rows = new ArrayList<>();
        for (int i = r.st.orders.size() - 1; i >= 0; i--) {
            Store.Order o = r.st.orders.get(i);
            if (o.userId.equals(r.user.id) && "SUCCESS".equals(o.status) == success) {
                Store.Plan p = r.st.plan(o.planId);
                Store.Station st = r.st.station(p.stationId);
                rows.add(Json.obj("id", o.id, "faceId", p.id, "theme", p.theme, "teachingStationName", st.name,
                        "teachingStationAddress", st.address, "classroomName", p.classroom,
                        "startTime", p.start.format(Store.MINUTE), "endTime", p.end.format(Store.MINUTE),
                        "orderStatus", o.status));
            }
        }
        return Server.page(rows, r);
    }
}
