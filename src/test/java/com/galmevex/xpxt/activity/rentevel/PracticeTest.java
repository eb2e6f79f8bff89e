/*
 * Tests the subject-one practice flow against practice records seeded for user "1". It checks the
 * statistics on the route screen, in-order drilling that resumes after the answered questions, and
 * the answer sheet's jump and clear. It also covers the mode that skips answered questions and a
 * review-material row. The route screen counts over thirty questions and is read only after its
 * statistics load. Drill screens start from intents built either by the route screen or by
 * drillData, whose mode number chooses how questions are served.
 */
package com.galmevex.xpxt.activity.rentevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.h5.H5Activity;
import com.galmevex.xpxt.model.rentevel.ExerciseDrillsIntentData;
import com.galmevex.xpxt.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;

import app.rentevel.AnswerSheetDialog;
import server.Store;

/** Practice statistics, answering in order, the answer sheet, review material. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest extends ServerTest {

    /**
     * Seeds user "1"'s practice answers from alternating id/flag pairs. A right answer stores the
     * question's key and a wrong one stores "Z", so answer and flag agree. E.g.
     * ("q1","true","q2","false") gives two answered, one right.
     */
    private void answered(String... idAndRight) {
        LinkedHashMap<String, Store.Answer> answers = new LinkedHashMap<>();
        for (int i = 0; i < idAndRight.length; i += 2) {
            Store.Answer a = new Store.Answer();
            a.questionId = idAndRight[i];
            a.right = Boolean.parseBoolean(idAndRight[i + 1]);
            a.answer = a.right ? key(a.questionId) : "Z";
            answers.put(a.questionId, a);
        }
        store.practice.put("1", answers);
    }

    /** The subject-one page of the practice screen, once its statistics have loaded. */
    private FragmentActivity subjectPage(String expectedCount) {
        // Returns only once count_desc exists and reads the expected count, so callers can read
        // the other statistics at once.
        FragmentActivity route = start(RenteVelRouteActivity.class,
                RenteVelRouteActivity.createIntent(RuntimeEnvironment.getApplication()));
        idleUntil(() -> route.findViewById(R.id.count_desc) != null
                && text(route.getWindow().getDecorView(), R.id.count_desc).equals(expectedCount));
        return route;
    }

    /**
     * Returns the option list of the current drill question: page 0 of ViewPager2's inner
     * RecyclerView, waited for until bound.
     */
    private static RecyclerView page0Options(RenteVelListActivity drill) {
        RecyclerView pages = (RecyclerView) ((ViewPager2) drill.findViewById(R.id.view_pager2)).getChildAt(0);
        idleUntil(() -> pages.findViewHolderForAdapterPosition(0) != null);
        return pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.answer_rv);
    }

    @Test
    public void answeringInOrderMovesOnAndChangesTheStatistics() {
        answered("q1", "true", "q2", "false");
        FragmentActivity route = subjectPage("练习量 2/30");
        View page = route.getWindow().getDecorView();
        // One right out of two answered gives 50%.
        assertEquals("正确率 50%", text(page, R.id.true_rate));
        assertEquals(View.VISIBLE, page.findViewById(R.id.continue_drill).getVisibility());

        // Row 0 of the route list starts the drill whose intent carries mode 1.
        tapRow(page.findViewById(R.id.recycler_view), 0);
        Intent intent = shadowOf(route).getNextStartedActivity();
        ExerciseDrillsIntentData data = intent.getParcelableExtra("t_extra_data");
        assertEquals(1, data.getMode());
        RenteVelListActivity drill = start(RenteVelListActivity.class, intent);
        View root = drill.getWindow().getDecorView();
        // With q1 and q2 answered, the drill resumes at the third question: 3/30.
        idleUntil(() -> text(root, R.id.progress).equals("3/30"));
        assertEquals("q3", drill.drillModel.getCurrentEntity().getId());

        // The key's first letter as an option index, e.g. B → 1.
        tapRow(page0Options(drill), key("q3").charAt(0) - 'A');
        idleUntil(() -> text(root, R.id.progress).equals("4/30"));
        // Correct 2 and error 1 combine the seeded q1 and q2 with the new right answer to q3.
        assertEquals("2", text(root, R.id.correct));
        assertEquals("1", text(root, R.id.error));
        assertTrue(store.practice.get("1").get("q3").right);
        // Reopening the route shows 3 answered, which proves the answer reached the store.
        subjectPage("练习量 3/30");
    }

    @Test
    public void answerSheetJumpsAndClearsMyHistory() {
        answered("q1", "true");
        // Started straight from mode 1 data instead of through the route screen.
        RenteVelListActivity drill = start(RenteVelListActivity.class, RenteVelListActivity.newIntent(
                RuntimeEnvironment.getApplication(), drillData(1)));
        View root = drill.getWindow().getDecorView();
        idleUntil(() -> text(root, R.id.progress).equals("2/30"));

        drill.findViewById(R.id.progress).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof AnswerSheetDialog);
        // Tapping cell index 9 jumps to question 10.
        tapRow(sheet.findViewById(R.id.recycler_view), 9);
        idleUntil(() -> text(root, R.id.progress).equals("10/30"));

        drill.findViewById(R.id.progress).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The reopened sheet shows its history area only while answers exist. Clearing it empties
        // the store's record, and the drill restarts at 1/30.
        idleUntil(() -> again.findViewById(R.id.history_layout).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.clear_history).performClick();
        idleUntil(() -> store.practice.get("1").isEmpty() && text(root, R.id.progress).equals("1/30"));
    }

    @Test
    public void unansweredModeLeavesOutWhatIAnswered() {
        answered("q1", "true", "q2", "false");
        // Mode 3 leaves out the two answered questions, so 28 remain and q3 comes first.
        RenteVelListActivity drill = start(RenteVelListActivity.class, RenteVelListActivity.newIntent(
                RuntimeEnvironment.getApplication(), drillData(3)));
        idleUntil(() -> text(drill.getWindow().getDecorView(), R.id.progress).equals("1/28"));
        assertEquals("q3", drill.drillModel.getCurrentEntity().getId());
    }

    /**
     * Intent data for subject 1 and driving type 106; only the mode changes between tests.
     */
    private static ExerciseDrillsIntentData drillData(int mode) {
        ExerciseDrillsIntentData data = new ExerciseDrillsIntentData();
        data.setMode(mode);
        data.setSubject("1");
        data.setDrivingType("106");
        return data;
    }

    @Test
    public void reviewMaterialOpensItsPage() {
        FragmentActivity route = subjectPage("练习量 0/30");
        // Row 5 of the route list opens review material in H5Activity with an https URL.
        tapRow(route.findViewById(R.id.recycler_view), 5);
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url").startsWith("https://"));
    }
}
