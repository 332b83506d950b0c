/*
 * Tests cover FavoritesFragment, the second tab of TabsActivity, starting from a favoriteQary JSON
 * array saved in prefs. They reuse TabsActivityTest's server and its start and prefs helpers,
 * along with ReciterListFragmentTest's row helpers. The test checks that rows follow the saved
 * order and that a tap starts the sura screen with that reciter's extras. It also checks that each
 * star tap removes one favourite until the empty layout shows.
 */
package unnamed;

import static com.allevia.quranonline.TabsActivityTest.prefs;
import static com.allevia.quranonline.TabsActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ReciterListFragmentTest.list;
import static unnamed.ReciterListFragmentTest.row;
import static unnamed.ReciterListFragmentTest.star;
import static unnamed.ReciterListFragmentTest.text;

import android.content.Intent;
import android.view.View;

import com.allevia.quranonline.R;
import com.allevia.quranonline.TabsActivity;
import com.allevia.quranonline.TabsActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    @BeforeClass
    public static void serve() throws Exception {
        TabsActivityTest.serve();
    }

    @AfterClass
    public static void stop() throws Exception {
        TabsActivityTest.stop();
    }

    @Test
    public void savedOrderTapOpensSuraScreenStarRemovesUntilEmpty() {
        // husary is saved first, so it is row 0 here even though it is row 2 in the reciter list.
        prefs().edit().putString("favoriteQary", "[\"husary\",\"shatri\"]").commit();
        TabsActivity a = start(TabsActivity.class);
        FavoritesFragment f = (FavoritesFragment) TabsActivity.adapter.getItem(1);
        assertEquals(2, list(f).getAdapter().getItemCount());
        assertEquals("Mahmoud Khalil Al Husary", text(row(f, 0), R.id.txtRecitesEnglishName));
        assertEquals(View.GONE, f.getView().findViewById(R.id.layout_empty_fav).getVisibility());
        row(f, 1).performClick();
        Intent sura = shadowOf(a).getNextStartedActivity();
        assertEquals("shatri", sura.getStringExtra("RecitesServer"));
        assertEquals("shatri-audio", sura.getStringExtra("Web_link"));
        // Starring row 0, which is husary, removes it and leaves only shatri saved.
        assertEquals("[\"shatri\"]", star(f, 0));
        assertEquals(1, TabsActivity.viewPager.getCurrentItem());
        // After the removal, shatri moves up to row 0 while the pager stays on the favourites tab.
        assertEquals("Abu Bakr Al Shatri", text(row(f, 0), R.id.txtRecitesEnglishName));
        assertEquals("[]", star(f, 0));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layout_empty_fav).getVisibility());
    }
}
