/*
 * Tests mock exams: taking one and submitting it, the countdown running out, and the pass rule as
 * applied by the submit dialog and by the view model. It also covers the score, review and history
 * screens, fed by exams seeded into the store. Exams are opened through the route screen and
 * answered by matching options against each question's key. Results are read back from the store's
 * exam list. Seeded exams go through exam(), which sets each record's right flag from the key.
 */
package com.galmevex.xpxt.activity.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.myexam.MyExamListActivity;
import com.galmevex.xpxt.model.rentevel.ExerciseAnswerEntity;
import com.galmevex.xpxt.model.rentevel.RenteVelEntity;
import com.galmevex.xpxt.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.brinenix.hf.xpxt.dialog.MsgDialog;

import app.exercise.RenteVelViewModel;
import app.exercise.dialog.CommitResultDialog;
import server.Store;

/** Take a mock exam, its submit summary, scores per subject, reviewing an attempt, all attempts. */
@RunWith(RobolectricTestRunner.class)
public class MockExamTest extends ServerTest {

    /**
     * Starts the route screen, presses start, and launches the exam from the intent that was
     * started. It returns once progress reads "1/…", meaning the paper has loaded.
     */
    private TestQuestionActivity openExam() {
        TestRouteActivity route = start(TestRouteActivity.class, new Intent());
        idleUntil(() -> route.findViewById(R.id.start_test) != null);
        route.findViewById(R.id.start_test).performClick();
        Intent intent = shadowOf(route).getNextStartedActivity();
        TestQuestionActivity exam = start(TestQuestionActivity.class, intent);
        idleUntil(() -> text(exam.getWindow().getDecorView(), R.id.progress).startsWith("1/"));
        return exam;
    }

    /** Taps the option with the key's serial (right) or another one (wrong). */
    private void answer(TestQuestionActivity exam, boolean right) {
        RenteVelEntity q = exam.viewModel.getCurrentExercise();
        List<ExerciseAnswerEntity> options = q.getAnswerList();
        // Steps through options until one's presence in the key equals right: the first option in
        // the key for a right answer, the first outside it for a wrong one. If no option fits, get
        // runs past the end and throws.
        int pick = 0;
        while (key(q.getId()).contains(options.get(pick).getSerialNumber()) != right) {
            pick++;
        }
        tapRow(exam.findViewById(R.id.answer_rv), pick);
    }

    /**
     * Waits until the latest dialog is of the given type and is showing, then returns it. An older
     * dialog of another type does not count.
     */
    private static Dialog latestShowing(Class<?> type) {
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void examAnsweredBySubmitIsStoredWithItsScore() {
        TestQuestionActivity exam = openExam();
        // n is the paper length; the stored record count and the grade below both depend on it.
        int n = exam.viewModel.getExerciseList().size();
        View root = exam.getWindow().getDecorView();
        answer(exam, true);
        idleUntil(() -> text(root, R.id.progress).equals("2/" + n));
        answer(exam, false);
        idleUntil(() -> text(root, R.id.error).equals("1"));
        assertEquals("1", text(root, R.id.correct));

        // Liking the current question adds it to user "1"'s favourites in the store.
        exam.findViewById(R.id.like).performClick();
        idleUntil(() -> store.collections.get("1") != null && !store.collections.get("1").isEmpty());

        exam.findViewById(R.id.commit).performClick();
        Dialog summary = latestShowing(CommitResultDialog.class);
        // One error out of two answers still gives the pass title.
        assertEquals("成绩合格", text(summary.getWindow().getDecorView(), R.id.title));
        summary.findViewById(R.id.commit_btn).performClick();
        idleUntil(() -> !store.exams.isEmpty());
        // The stored exam has a record for each of the n questions, though only 2 were answered.
        // The grade is one right answer's share of 100, truncated: n = 30 gives 3, n = 100 gives
        // 1.
        Store.Exam stored = store.exams.get(0);
        assertEquals(n, stored.records.size());
        assertEquals(2, stored.answered);
        assertEquals((int) (100f / n), stored.grade);
        latestShowing(MsgDialog.class).findViewById(R.id.confirm).performClick();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void atZeroTheSummaryOpensAndCannotBeLeft() {
        TestQuestionActivity exam = openExam();
        // Advancing the main looper by 45 minutes runs the countdown down to zero, which opens the
        // summary by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(45));
        Dialog summary = latestShowing(CommitResultDialog.class);
        assertEquals("倒计时 00:00", text(exam.getWindow().getDecorView(), R.id.title_tv));
        // At zero the summary can't be cancelled and its continue button is hidden, so submitting
        // is the only way on.
        assertFalse(shadowOf(summary).isCancelable());
        assertEquals(View.GONE, summary.findViewById(R.id.continue_btn).getVisibility());
    }

    /**
     * A two-option question where A is right and B wrong. When answered, the right flag picks
     * which option is marked as chosen.
     */
    private static RenteVelEntity question(boolean answered, boolean right) {
        ExerciseAnswerEntity a = new ExerciseAnswerEntity(), b = new ExerciseAnswerEntity();
        a.setSerialNumber("A");
        a.setIsTrue("1");
        b.setSerialNumber("B");
        b.setIsTrue("0");
        (right ? a : b).setChoice(answered);
        RenteVelEntity q = new RenteVelEntity();
        q.setAnswerList(Arrays.asList(a, b));
        q.setAnswered(answered);
        return q;
    }

    /**
     * Shows the submit summary for a 20-question paper where only the first five are answered and
     * the first "wrong" of those are wrong. E.g. wrong = 2 gives two wrong and three right; v2
     * shows the 15 left unanswered.
     */
    private static String summaryTitle(int wrong) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<RenteVelEntity> paper = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            paper.add(question(i < 5, i >= wrong));
        }
        CommitResultDialog dialog = new CommitResultDialog(host);
        dialog.showWithData(paper, 60000, true, left -> { });
        idleUntil(dialog::isShowing);
        assertEquals("15题", text(dialog.getWindow().getDecorView(), R.id.v2));
        return text(dialog.getWindow().getDecorView(), R.id.title);
    }

    @Test
    public void passRuleAllowsTenErrorPoints() {
        // Both cases fit ten error points at 100/n points a question. On 20 questions, 2 errors
        // are 10 points and 3 are 15. On the model's 50, five errors are 10 points, and the sixth
        // makes 12 and fails.
        assertEquals("成绩合格", summaryTitle(2));
        assertEquals("成绩不合格", summaryTitle(3));
        RenteVelViewModel model = new RenteVelViewModel(RuntimeEnvironment.getApplication());
        model.initExercises(new ArrayList<>(java.util.Collections.nCopies(50, question(false, false))));
        for (int i = 0; i < 5; i++) {
            assertTrue(model.recordErrorAndCheckPass());
        }
        assertFalse(model.recordErrorAndCheckPass());
    }

    /**
     * Adds an exam for user "1" with a fresh id. Answer i goes to question q(i+1) and is marked
     * right only when it equals that question's key.
     */
    private void exam(String subject, int grade, String... answers) {
        Store.Exam e = new Store.Exam();
        e.id = store.nextId();
        e.userId = "1";
        e.subject = subject;
        e.grade = grade;
        e.usedTime = "12:00";
        e.createTime = "2024-05-01 10:00:00";
        for (int i = 0; i < answers.length; i++) {
            Store.Answer a = new Store.Answer();
            a.questionId = "q" + (i + 1);
            a.answer = answers[i];
            a.right = answers[i].equals(key(a.questionId));
            e.records.add(a);
        }
        store.exams.add(e);
    }

    @Test
    public void scoresOfASubjectShowBestPassesAndAttempts() {
        // Two subject-1 exams, one of which passes with the best grade 95, plus a subject-4 exam
        // that the subject-1 list must leave out.
        exam("1", 95);
        exam("1", 60);
        exam("4", 100);
        TestScoreListActivity list = start(TestScoreListActivity.class, TestScoreListActivity.createIntent(
                RuntimeEnvironment.getApplication(), "1"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        idleUntil(() -> rows(rows) == 2 && text(list.getWindow().getDecorView(), R.id.all_count).equals("2"));
        assertEquals("95", text(list.getWindow().getDecorView(), R.id.progress));
        assertEquals("1", text(list.getWindow().getDecorView(), R.id.pass_count));
    }

    @Test
    public void aPastAttemptShowsMyAnswerAgainstTheRightOne() {
        // Answers B to q1 and A to q2. The screen shows q1's key A against B as one error, then
        // shows q2's answer matching its key.
        exam("1", 50, "B", "A");
        TestScoreDetailActivity detail = start(TestScoreDetailActivity.class, TestScoreDetailActivity.createIntent(
                RuntimeEnvironment.getApplication(), store.exams.get(0).id));
        View root = detail.getWindow().getDecorView();
        idleUntil(() -> text(root, R.id.progress).equals("1/2"));
        assertEquals("A", text(root, R.id.true_value));
        assertEquals("B", text(root, R.id.youe_answer));
        assertEquals("1", text(root, R.id.error));
        detail.findViewById(R.id.next).performClick();
        idleUntil(() -> text(root, R.id.progress).equals("2/2"));
        assertEquals(text(root, R.id.true_value), text(root, R.id.youe_answer));
    }

    @Test
    public void allAttemptsArePagedUntilAnEmptyPage() {
        // 25 exams split across two subjects, all of which the history lists together.
        for (int i = 0; i < 25; i++) {
            exam(i % 2 == 0 ? "1" : "4", 80);
        }
        MyExamListActivity list = start(MyExamListActivity.class, MyExamListActivity.createIntent(
                RuntimeEnvironment.getApplication()));
        idleUntil(() -> list.adapter.getData().size() == 20);
        BaseLoadMoreModule more = list.adapter.getLoadMoreModule();
        // Asks for the next page only while no request is pending (disposable is null) and stops
        // once the module reports the end. Pages hold 20 rows, so page 2 brings the last 5 and the
        // page number ends at 2.
        idleUntil(() -> {
            if (more.getLoadMoreStatus() == LoadMoreStatus.End) {
                return true;
            }
            if (list.disposable == null) {
                more.loadMoreToLoading();
            }
            return false;
        });
        assertEquals(25, list.adapter.getData().size());
        assertEquals(2, list.viewModel.getPage());
    }
}
