/*
 * Tests cover ReciterListFragment, the first tab of TabsActivity, and the line parser it shares
 * with FavoritesFragment, using TabsActivityTest's server and helpers. The static helpers list,
 * row, text and star are also used by FavoritesFragmentTest; each one idles the main looper first
 * so that recycler layout and posted work are done before views are read. The tests cover three
 * reciters shown while the server folder is empty, and each reciter's sura list copied into prefs
 * only when absent. They also cover the snackbar message, search, the toolbar menu, the favourite
 * star and row taps.
 */
package unnamed;

import static com.allevia.quranonline.TabsActivityTest.prefs;
import static com.allevia.quranonline.TabsActivityTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allevia.quranonline.QuranSuraActivity;
import com.allevia.quranonline.R;
import com.allevia.quranonline.Sellings;
import com.allevia.quranonline.TabsActivity;
import com.allevia.quranonline.TabsActivityTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReciterListFragmentTest {
    @BeforeClass
    public static void serve() throws Exception {
        TabsActivityTest.serve();
    }

    @AfterClass
    public static void stop() throws Exception {
        TabsActivityTest.stop();
    }

    static ReciterListFragment reciters() {
        return (ReciterListFragment) TabsActivity.adapter.getItem(0);
    }

    static RecyclerView list(Fragment f) {
        // Idling first applies adapter updates and layout the fragment has posted.
        shadowOf(Looper.getMainLooper()).idle();
        return f.getView().findViewById(R.id.recyclerView);
    }

    static View row(Fragment f, int position) {
        // findViewHolderForAdapterPosition finds only rows that are laid out, so callers use
        // positions that are on screen.
        return list(f).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row's star and answers the favourites stored afterwards. */
    static String star(Fragment f, int position) {
        row(f, position).findViewById(R.id.imgFavorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prefs().getString("favoriteQary", null);
    }

    /**
     * Idles before querying so the list has loaded when the filter runs.
     */
    static void search(String query) {
        shadowOf(Looper.getMainLooper()).idle();
        reciters().searchView.setQuery(query, false);
    }

    /**
     * Starts the tabs with no snackbar left current by an earlier test's activity: a new one
     * queued behind it is held only weakly and can be collected before it shows.
     */
    static TabsActivity startWithoutEarlierSnackbar() throws ReflectiveOperationException {
        // Nulls the private static instance field by reflection, so the next snackbar goes through
        // a new manager.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
        return start(TabsActivity.class);
    }

    @Test
    public void rowsFromAssetsSuraListsCopiedOnceAndCongratMessage() throws Exception {
        // afasy is marked loaded with the list "1", so its list must survive while husary's is
        // copied in; congrat_message replaces the welcome text.
        prefs().edit().putString("congrat_message", "Eid Mubarak").putBoolean("qarilodedafasy", true).putString("qarisuralistafasy", "1").commit();
        TabsActivity a = startWithoutEarlierSnackbar();
        assertEquals(3, list(reciters()).getAdapter().getItemCount());
        View husary = row(reciters(), 2);
        assertEquals("محمود خليل الحصري", text(husary, R.id.txtRecitesName));
        assertEquals("Mahmoud Khalil Al Husary", text(husary, R.id.txtRecitesEnglishName));
        assertEquals("1,2,18,114", prefs().getString("qarisuralisthusary", null));
        assertEquals("1", prefs().getString("qarisuralistafasy", null));
        assertEquals("Eid Mubarak", text(a.getWindow().getDecorView(), R.id.snackbar_text));
    }

    @Test
    public void welcomeSearchAndMenuOpensSellings() throws Exception {
        TabsActivity a = startWithoutEarlierSnackbar();
        // Without congrat_message, the welcome message shows.
        assertEquals(a.getString(R.string.WelcomeMsg), text(a.getWindow().getDecorView(), R.id.snackbar_text));
        search("ALAFASY");
        assertEquals(1, list(reciters()).getAdapter().getItemCount());
        assertEquals("Mishary Rashid Alafasy", text(row(reciters(), 0), R.id.txtRecitesEnglishName));
        search("الحصري");
        assertEquals("Mahmoud Khalil Al Husary", text(row(reciters(), 0), R.id.txtRecitesEnglishName));
        ViewGroup toolbar = reciters().getView().findViewById(R.id.toolbar);
        // Clicks each ImageButton in the toolbar, which the assertion expects to open Sellings.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(Sellings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void starTogglesFavouriteBothWaysInListAndSearch() {
        start(TabsActivity.class);
        // Starring appends ids in tap order, and starring again removes only that id: shatri, then
        // afasy, then shatri removed.
        assertEquals("[\"shatri\"]", star(reciters(), 0));
        ImageView shown = row(reciters(), 0).findViewById(R.id.imgFavorite);
        assertEquals(R.drawable.reciter_star_on, shadowOf(shown.getDrawable()).getCreatedFromResId());
        assertEquals("[\"shatri\",\"afasy\"]", star(reciters(), 1));
        assertEquals("[\"afasy\"]", star(reciters(), 0));
        shown = row(reciters(), 0).findViewById(R.id.imgFavorite);
        assertEquals(R.drawable.reciter_star_off, shadowOf(shown.getDrawable()).getCreatedFromResId());
        // In search results, position 0 is the filtered reciter, so the star acts on the reciter's
        // id, not its place in the full list.
        search("Husary");
        assertEquals("[\"afasy\",\"husary\"]", star(reciters(), 0));
        search("Alafasy");
        assertEquals("[\"husary\"]", star(reciters(), 0));
    }

    @Test
    public void rowTapOpensSuraScreenWithReciter() {
        TabsActivity a = start(TabsActivity.class);
        row(reciters(), 1).performClick();
        Intent sura = shadowOf(a).getNextStartedActivity();
        assertEquals(QuranSuraActivity.class.getName(), sura.getComponent().getClassName());
        assertEquals("afasy", sura.getStringExtra("RecitesServer"));
        assertEquals("مشاري راشد العفاسي", sura.getStringExtra("RecitesName"));
        assertEquals("afasy-audio", sura.getStringExtra("Web_link"));
        // The image URL is the server base followed by the reciter id and ".png".
        assertEquals(System.getProperty("quran.server") + "afasy.png", sura.getStringExtra("ImgUrl"));
    }

    @Test
    public void parsersSkipMalformedLinesAndFlagFavourites() throws IOException {
        // Four input lines: a has 4 fields, b has 3, then a blank line and c with 5; b and the
        // blank line are skipped, so two items remain.
        String data = "a,A,Aa,a-audio\nb,B,Bb\n\nc,C,Cc,c-audio,more\n";
        ReciterListFragment reciterList = new ReciterListFragment();
        reciterList.favoriteQaries = new String[]{"c"};
        FavoritesFragment favorites = new FavoritesFragment();
        favorites.favoriteIds = new String[]{"c"};
        for (List<ReciteItem> items : List.of(reciterList.parseReciters(data), favorites.parseRecites(data))) {
            assertEquals(2, items.size());
            // Joining the ids and flags checks both items at once: a is not a favourite (0) and c
            // is (1).
            assertEquals("a0c1", items.get(0).server + items.get(0).flag + items.get(1).server + items.get(1).flag);
        }
    }
}
