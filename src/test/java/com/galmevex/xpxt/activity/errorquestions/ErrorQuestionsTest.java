/*
 * Drives the wrong-question list and detail screens through Robolectric, using the store that
 * ServerTest provides. Before each test, user "1"'s wrong-question map is seeded. The list test
 * checks two narrowings: the second filter wheel item keeps only questions dated today, and a
 * search string then leaves one row. The redo test answers one question twice on the detail screen
 * and reads the practice record the store keeps for it. Results show up only after pending work
 * runs, so every check waits with idleUntil.
 */
package com.galmevex.xpxt.activity.errorquestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.contrarywind.view.WheelView;
import com.galmevex.xpxt.R;
import com.galmevex.xpxt.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.LinkedHashMap;

import server.Store;

/** List, search and filter my wrong questions; redo one and have the answer recorded. */
@RunWith(RobolectricTestRunner.class)
public class ErrorQuestionsTest extends ServerTest {

    /**
     * Builds user "1"'s wrong-question map from alternating id/day arguments, e.g.
     * ("q1","2020-01-01","q2",today) gives q1→2020-01-01 and q2→today in that order. It replaces
     * whatever user "1" had, and an odd number of arguments throws on the missing day.
     */
    private void wrongSet(String... idAndDay) {
        LinkedHashMap<String, String> wrong = new LinkedHashMap<>();
        for (int i = 0; i < idAndDay.length; i += 2) {
            wrong.put(idAndDay[i], idAndDay[i + 1]);
        }
        store.wrong.put("1", wrong);
    }

    @Test
    public void searchAndTodayFilterNarrowTheList() {
        // Today's day in the store's own format, so seeded days compare equal to what the filter
        // counts as today.
        String today = LocalDate.now().format(Store.DAY);
        // Three wrong questions, two dated today: the full list shows 3 and the today filter
        // should leave 2.
        wrongSet("q1", "2020-01-01", "q2", today, "q3", today);
        ErrorQuestionListActivity list = start(ErrorQuestionListActivity.class,
                ErrorQuestionListActivity.createIntent(RuntimeEnvironment.getApplication()));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        idleUntil(() -> list.adapter.getData().size() == 3);

        list.findViewById(R.id.filter_type).performClick();
        WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view);
        // Item 1 of the wheel is the choice whose label the assertion below expects on the filter
        // button.
        wheel.setCurrentItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idleUntil(() -> list.adapter.getData().size() == 2);
        assertEquals("今日错题", text(list.getWindow().getDecorView(), R.id.filter_type));

        ((EditText) list.findViewById(R.id.search_edit)).setText("实习期");
        // Of the two questions from today, only q2's name matches the search text, so one row
        // remains. rows(rows) > 0 also waits until the RecyclerView has laid that row out.
        idleUntil(() -> list.adapter.getData().size() == 1 && rows(rows) > 0);
        assertEquals(store.question("q2").name, list.adapter.getData().get(0).getName());
    }

    /**
     * Opens the detail screen for one question and taps an option on its first page. For a right
     * answer it uses the key's first letter as an index (C → 2). For a wrong one it picks B if the
     * key starts with A, else A.
     */
    private ErrorQuestionDetailActivity redo(String id, boolean right) {
        ErrorQuestionDetailActivity detail = start(ErrorQuestionDetailActivity.class,
                ErrorQuestionDetailActivity.createIntent(RuntimeEnvironment.getApplication(), id));
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child. The option list is
        // read only once position 0's holder is bound.
        RecyclerView pages = (RecyclerView) ((ViewPager2) detail.findViewById(R.id.view_pager2)).getChildAt(0);
        idleUntil(() -> pages.findViewHolderForAdapterPosition(0) != null);
        RecyclerView options = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.answer_rv);
        String key = key(id);
        int pick = right ? key.charAt(0) - 'A' : (key.charAt(0) == 'A' ? 1 : 0);
        tapRow(options, pick);
        return detail;
    }

    @Test
    public void redoingAWrongQuestionRecordsEachAnswer() {
        wrongSet("q1", "2020-01-01", "q7", "2020-01-02");
        redo("q7", false);
        // The answer reaches the store only when the request completes, so both the user key and
        // the question key are waited for.
        idleUntil(() -> store.practice.containsKey("1") && store.practice.get("1").containsKey("q7"));
        assertFalse(store.practice.get("1").get("q7").right);

        // A second redo opens a fresh detail screen, this time with the right answer.
        ErrorQuestionDetailActivity again = redo("q7", true);
        View root = again.getWindow().getDecorView();
        // Waits for progress 2/2 over the two seeded wrong questions, then checks that q7's record
        // is now right, so the later answer replaced the earlier one.
        idleUntil(() -> text(root, R.id.progress).equals("2/2"));
        assertTrue(store.practice.get("1").get("q7").right);
    }
}
