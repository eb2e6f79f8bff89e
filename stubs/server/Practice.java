// Stand-in for the app's backend: question bank, practice records, favourites, wrong questions and mock exams.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class Practice {
    private static final String[] SERIALS = {"A", "B", "C", "D", "E", "F"};

    private Practice() {
    }

    static void register(Server s) {
        s.on("api/practice/records", Practice::records);
        s.on("api/practice/ids", r -> {
            List<String> ids = new ArrayList<>();
            for (Store.Question q : bank(r)) {
                if (!"3".equals(r.s("practiceMode")) || !answers(r).containsKey(q.id)) {
                    ids.add(q.id);
                }
            }
            if ("2".equals(r.s("practiceMode"))) {
                Collections.shuffle(ids);
            }
            return Json.obj("idList", ids);
        });
        s.on("api/practice/continue-ids", r -> {
            List<String> ids = new ArrayList<>();
            for (Store.Question q : bank(r)) {
                if (!answers(r).containsKey(q.id)) {
                    ids.add(q.id);
                }
            }
            return Json.obj("idList", ids);
        });
        s.on("api/question/list", r -> {
            List<Object> out = new ArrayList<>();
            for (String id : Json.strings(r.body.get("idList"))) {
                Store.Question q = r.st.question(id);
                if (q != null) {
                    out.add(question(r, q));
                }
            }
            return out;
        });
        s.on("api/practice/record", Practice::record);
        s.on("api/practice/record/clear", r -> {
            for (Store.Question q : bank(r)) {
                answers(r).remove(q.id);
            }
            return null;
        });
        s.on("api/practice/count", r -> {
            int answered = 0, right = 0, total = 0;
            for (Store.Question q : bank(r)) {
                Store.Answer a = answers(r).get(q.id);
                total++;
                answered += a == null ? 0 : 1;
                right += a != null && a.right ? 1 : 0;
            }
            return Json.obj("answerTotal", answered, "rightTotal", right, "wrongTotal", answered - right,
                    "notAnswerTotal", total - answered);
        });
        s.on("api/collection/add", r -> {
            known(r, r.s("questionId"));
            collected(r).add(r.s("questionId"));
            return null;
        });
        s.on("api/collection/cancel", r -> {
            collected(r).remove(r.s("questionId"));
            return null;
        });
        s.on("api/collection/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (String id : newestFirst(collected(r))) {
                Store.Question q = r.st.question(id);
                if (q.name.contains(r.s("queryStr"))) {
                    Map<String, Object> row = question(r, q);
                    row.put("answerTag", answers(r).containsKey(id) ? "1" : "0");
                    rows.add(row);
                }
            }
            return Server.page(rows, r);
        });
        s.on("api/collection/ids", r -> Json.obj("idList", newestFirst(collected(r))));
        s.on("api/wrong/page", Practice::wrongPage);
        s.on("api/wrong/ids", r -> Json.obj("idList", newestFirst(wrong(r).keySet())));
        s.on("api/exam/questions", Practice::paper);
        s.on("api/exam/submit", Practice::submit);
        s.on("api/exam/detail", r -> {
            Store.Exam exam = exam(r, r.s("id"));
            List<Object> rows = new ArrayList<>();
            for (Store.Answer a : exam.records) {
                rows.add(Json.obj("questionId", a.questionId, "studentAnswer", a.answer, "isAnswer", a.right ? "1" : "0"));
            }
            return Json.obj("id", exam.id, "examGrade", exam.grade, "recordVoList", rows);
        });
        s.on("api/exam/total", r -> {
            int max = 0, pass = 0, total = 0;
            for (Store.Exam e : r.st.exams) {
                if (e.userId.equals(r.user.id) && (r.s("subject").isEmpty() || e.subject.equals(r.s("subject")))) {
                    total++;
                    max = Math.max(max, e.grade);
                    pass += e.grade >= 90 ? 1 : 0;
                }
            }
            return Json.obj("maxGrade", max, "passCount", pass, "total", total);
        });
        s.on("api/exam/page", r -> {
            List<Object> rows = new ArrayList<>();
            for (int i = r.st.exams.size() - 1; i >= 0; i--) {
                Store.Exam e = r.st.exams.get(i);
                if (e.userId.equals(r.user.id)) {
                    rows.add(Json.obj("id", e.id, "subject", "4".equals(e.subject) ? "科目四" : "科目一",
                            "usedTime", e.usedTime, "examNum", String.valueOf(e.answered),
                            "examGrade", String.valueOf(e.grade), "createTime", e.createTime));
                }
            }
            return Server.page(rows, r);
        });
    }

    private static List<Store.Question> bank(Server.Req r) {
        List<Store.Question> out = new ArrayList<>();
        for (Store.Question q : r.st.questions) {
            if (r.s("subject").isEmpty() || q.subject.equals(r.s("subject"))) {
                out.add(q);
            }
        }
        return out;
    }

    private static Map<String, Store.Answer> answers(Server.Req r) {
        return r.st.practice.computeIfAbsent(r.user.id, k -> new LinkedHashMap<>());
    }

    private static LinkedHashSet<String> collected(Server.Req r) {
        return r.st.collections.computeIfAbsent(r.user.id, k -> new LinkedHashSet<>());
    }

    private static LinkedHashMap<String, String> wrong(Server.Req r) {
        return r.st.wrong.computeIfAbsent(r.user.id, k -> new LinkedHashMap<>());
    }

    private static List<String> newestFirst(java.util.Collection<String> ids) {
        List<String> out = new ArrayList<>(ids);
        Collections.reverse(out);
        return out;
    }

    private static Store.Question known(Server.Req r, String id) {
        Store.Question q = r.st.question(id);
        if (q == null) {
            throw Server.fail(400, "题目不存在");
        }
        return q;
    }

    private static Map<String, Object> question(Server.Req r, Store.Question q) {
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < q.options.size(); i++) {
            boolean isTrue = q.key.contains(SERIALS[i]);
            options.add(Json.obj("id", q.id + SERIALS[i], "questionId", q.id, "serialNumber", SERIALS[i],
                    "answerContent", q.options.get(i), "isTrue", isTrue ? "1" : "0", "isTrueName", isTrue ? "是" : "否"));
        }
        return Json.obj("id", q.id, "name", q.name, "questionType", q.type, "questionImgUrl", r.url(q.img),
                "answerVideoName", q.videoName, "answerVideoUrl", r.url(q.videoUrl), "answerAnalysis", q.analysis,
                "chapterId", q.chapterId, "chapterName", q.chapterName,
                "isCollected", collected(r).contains(q.id) ? "1" : "0", "answerVoList", options);
    }

    private static Store.Answer grade(Server.Req r, Store.Question q, String answer) {
        char[] chosen = answer.toUpperCase().replaceAll("[^A-Z]", "").toCharArray();
        Arrays.sort(chosen);
        Store.Answer a = new Store.Answer();
        a.questionId = q.id;
        a.answer = answer;
        a.right = !answer.isEmpty() && new String(chosen).equals(q.key);
        if (!answer.isEmpty() && !a.right) {
            wrong(r).remove(q.id);
            wrong(r).put(q.id, LocalDate.now().format(Store.DAY));
        }
        return a;
    }

    private static Object records(Server.Req r) {
        List<Object> rows = new ArrayList<>();
        List<Store.Question> bank = bank(r);
        int answered = 0;
        for (Store.Question q : bank) {
            Store.Answer a = answers(r).get(q.id);
            answered += a == null ? 0 : 1;
            rows.add(Json.obj("questionId", q.id, "answerTag", a == null ? "0" : "1",
                    "isAnswer", a == null ? "" : a.right ? "1" : "0", "studentAnswer", a == null ? "" : a.answer));
        }
        return Json.obj("total", bank.size(), "answerTotal", answered, "notAnswerTotal", bank.size() - answered,
                "recordList", rows);
    }

    private static Object record(Server.Req r) {
        Store.Question q = known(r, r.s("questionId"));
        if (r.s("studentAnswer").isEmpty()) {
            throw Server.fail(400, "请选择答案");
        }
        Store.Answer a = grade(r, q, r.s("studentAnswer"));
        answers(r).remove(q.id);
        answers(r).put(q.id, a);
        return null;
    }

    private static Object wrongPage(Server.Req r) {
        String today = r.s("today");
        String day = today.matches("\\d{4}-\\d{2}-\\d{2}.*") ? today.substring(0, 10)
                : today.isEmpty() || "0".equals(today) || "false".equals(today) ? null : LocalDate.now().format(Store.DAY);
        List<Object> rows = new ArrayList<>();
        for (String id : newestFirst(wrong(r).keySet())) {
            Store.Question q = r.st.question(id);
            if (q.name.contains(r.s("queryStr")) && (day == null || day.equals(wrong(r).get(id)))) {
                rows.add(Json.obj("id", q.id, "name", q.name, "questionType", q.type, "chapterName", q.chapterName));
            }
        }
        return Server.page(rows, r);
    }

    private static Object paper(Server.Req r) {
        boolean four = "4".equals(r.s("subject"));
        List<Store.Question> pool = new ArrayList<>();
        for (Store.Question q : bank(r)) {
            if (four || !"30".equals(q.type)) {
                pool.add(q);
            }
        }
        Collections.shuffle(pool);
        List<Object> out = new ArrayList<>();
        for (Store.Question q : pool.subList(0, Math.min(pool.size(), four ? 50 : 100))) {
            out.add(question(r, q));
        }
        return out;
    }

    private static Object submit(Server.Req r) {
        Store.Exam exam = new Store.Exam();
        exam.id = r.st.nextId();
        exam.userId = r.user.id;
        exam.subject = "4".equals(r.s("subject")) ? "4" : "1";
        exam.usedTime = r.s("usedTime");
        exam.createTime = LocalDateTime.now().format(Store.SECOND);
        int right = 0;
        for (Map<?, ?> rec : Json.maps(r.body.get("recordAddDtoList"))) {
            Store.Question q = r.st.question(Json.str(rec.get("questionId")));
            String answer = Json.str(rec.get("studentAnswer"));
            if (q != null) {
                Store.Answer a = grade(r, q, "null".equals(answer) ? "" : answer);
                exam.records.add(a);
                exam.answered += a.answer.isEmpty() ? 0 : 1;
                right += a.right ? 1 : 0;
            }
        }
        if (exam.records.isEmpty()) {
            throw Server.fail(400, "试卷为空");
        }
        exam.grade = (int) (100f / exam.records.size() * right);
        if (!String.valueOf(exam.grade).equals(r.s("examGrade"))) {
            System.out.println("exam " + exam.id + ": client grade " + r.s("examGrade") + ", server grade " + exam.grade);
        }
        r.st.exams.add(exam);
        return Json.obj("id", exam.id, "examGrade", exam.grade);
    }

    private static Store.Exam exam(Server.Req r, String id) {
        for (Store.Exam e : r.st.exams) {
            if (e.id.equals(id) && e.userId.equals(r.user.id)) {
                return e;
            }
        }
        throw Server.fail(400, "考试记录不存在");
    }
}
