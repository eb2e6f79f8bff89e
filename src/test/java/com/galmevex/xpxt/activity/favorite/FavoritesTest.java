/*
 * Covers the favourites flow for user "1". Three seeded questions are listed, the first row opens
 * a detail screen, and un-liking it there removes it from the store and from the list, which is
 * still open. Typing part of a name then narrows what is left. The list and the detail are alive
 * at the same time, so the waits check that the list refreshes after the change made in the
 * detail.
 */
package com.galmevex.xpxt.activity.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.testing.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** List and search my favourites, study one and take it out. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends ServerTest {

    @Test
    public void unFavouritingInTheDetailRemovesItFromTheList() {
        // Seeded as q1, q2, q3, yet row 0 opens q3, so the list shows them in reverse of the
        // stored order.
        store.collections.put("1", new LinkedHashSet<>(Arrays.asList("q1", "q2", "q3")));
        FavoriteListActivity list = start(FavoriteListActivity.class,
                FavoriteListActivity.createIntent(RuntimeEnvironment.getApplication()));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        idleUntil(() -> list.adapter.getData().size() == 3);

        tapRow(rows, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        FavoriteDetailActivity detail = start(FavoriteDetailActivity.class, open);
        // The question loads after the screen starts, so it is waited for before its id and key
        // are read.
        idleUntil(() -> detail.question != null);
        assertEquals("q3", detail.question.getId());
        assertEquals(key("q3"), text(detail.getWindow().getDecorView(), R.id.true_value));

        detail.findViewById(R.id.like).performClick();
        // The list drops to two rows without being reopened, once the store no longer holds q3.
        idleUntil(() -> !store.collections.get("1").contains("q3") && list.adapter.getData().size() == 2);
        assertFalse(list.adapter.getData().get(0).getId().equals("q3"));

        ((EditText) list.findViewById(R.id.search_edit)).setText(store.question("q1").name.substring(0, 6));
        // The first six characters of q1's name match only q1 among the two that remain.
        idleUntil(() -> list.adapter.getData().size() == 1);
        assertEquals("q1", list.adapter.getData().get(0).getId());
    }
}
