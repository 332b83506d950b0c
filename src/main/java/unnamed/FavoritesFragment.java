/*
 * Shows the user's favorite reciters as a list. When the view is created, it reads a JSON array of
 * saved ids from the default shared preferences and reads a comma-separated reciter list bundled
 * in the app's assets. Each line of that list becomes a ReciteItem, flagged "1" when its id is a
 * favorite, and only the matching items go to the adapter. Tapping element 1 of a row removes that
 * id from the saved favorites and rebuilds the list; any other tap opens a sura screen for the
 * reciter whose name is shown. loadFavoriteQary must run before savePreference, because it sets
 * prefs.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allevia.quranonline.QuranSuraActivity;
import com.allevia.quranonline.R;
import com.allevia.quranonline.TabsActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavoritesFragment extends Fragment {
    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }
    /**
     * Full parsed reciter list; after parseRecites it is the same object as parsedItems, so a
     * later parse rewrites it in place.
     */
    public ArrayList<ReciteItem> recites = new ArrayList<>();
    public String qlistData;
    public String slistData;
    public String imageUrl = "";
    public String favoriteQaryPref;
    public SharedPreferences prefs;
    public Gson gson;
    public RecyclerView recyclerView;
    public ArrayList<ReciteItem> parsedItems = new ArrayList<>(); // List reused for every parse
    /**
     * Null when no favorites were ever saved, since Gson returns null for null JSON input.
     */
    public String[] favoriteIds;
    public String reciteServer = "";
    public String reciteName = "";
    public String webLink = "";
    /**
     * Static, so it holds the adapter of the most recently created instance that had favorites to
     * show.
     */
    public static ReciterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_fav, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        LinearLayout emptyView = view.findViewById(R.id.layout_empty_fav);

        loadFavoriteQary(); // Read the saved favorite ids (JSON array)

        gson = new Gson();
        // For example, a stored value of ["12","7"] yields {"12","7"}; a null result skips the
        // whole list setup below.
        favoriteIds = gson.fromJson(favoriteQaryPref, String[].class);

        loadQlist();

        try {
            // Per-line errors are handled inside parseRecites; if it throws here, recites keeps
            // its previous contents.
            recites = parseRecites(qlistData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Show only the reciters whose ids are saved as favorites
        if (favoriteIds != null) {
            ArrayList<ReciteItem> favQary = new ArrayList<>();
            // The favorite ids drive the outer loop, so rows follow the saved order: favorites
            // ["7","12"] list reciter 7 before reciter 12.
            for (String id : favoriteIds) {
                for (ReciteItem recite : recites) {
                    if (recite.server.equals(id)) {
                        favQary.add(recite);
                    }
                }
            }

            if (favQary.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                // favQary is the adapter's backing list, so the removal handler below can refill
                // it in place and call notifyDataSetChanged.
                adapter = new ReciterAdapter(getActivity(), favQary, 0);
                recyclerView.setAdapter(adapter);

                adapter.setOnReciterClickListener(new ReciterAdapter.ReciterClickListener() {
                    @Override
                    public void onItemClick(View view, ReciteItem obj, int pos, int elementId) {

                        // Element 1 is the remove-from-favorites action; any other element id
                        // opens the reciter.
                        if (elementId == 1) {
                            List<String> updatedFavorites = new ArrayList<>(); // Create a new list
                            // Remove 'id' from 'favoriteIds' if it exists
                            if (favoriteIds != null && Arrays.asList(favoriteIds).contains(obj.server)) {
                                // Convert 'favoriteIds' array to list
                                Collections.addAll(updatedFavorites, favoriteIds);
                                // Remove 'id' from the list
                                updatedFavorites.remove(obj.server);
                                // Update 'favoriteQaryPref' with the updated list
                                favoriteQaryPref = gson.toJson(updatedFavorites);
                            }
                            savePreference("favoriteQary", favoriteQaryPref);
                            // Re-parsing after the ids are refreshed recomputes each item's
                            // "1"/"0" flag against the new favorites.
                            favoriteIds = gson.fromJson(favoriteQaryPref, String[].class);
                            try {
                                recites = parseRecites(qlistData);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The rebuild selects by flag in asset-file order, so after a removal
                            // the rows no longer follow the saved id order.
                            favQary.clear();
                            for (ReciteItem recite : recites) {
                                if (recite.flag.equals("1")) {
                                    favQary.add(recite);
                                }
                            }
                            // Only shown here, because the empty view was already hidden when the
                            // list was first filled.
                            if (favQary.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            adapter.notifyDataSetChanged();
                            TabsActivity.selectTab(1);
                        } else {
                            // This view is the clicked one passed to the listener, and the reciter
                            // is found by its displayed name; the first match wins.
                            TextView recitesName = view.findViewById(R.id.txtRecitesName);
                            for (ReciteItem item : recites) {
                                if (item.name.equals(recitesName.getText())) {
                                    reciteServer = item.server;
                                    reciteName = item.name;
                                    webLink = item.webLink;
                                    imageUrl = item.imageUrl;
                                    startSuraActivity();
                                    break;
                                }
                            }
                        }

                    }
                });
            }

        }

        return view;
    }
    /**
     * Each line is split on commas; parts[0] is the id that is compared with favorites and used in
     * the image name. For example, "7,a,b,c" becomes an item with id 7 and an image URL ending in
     * "7.png". A line with fewer than four fields throws an index exception and is skipped. The
     * method clears and returns the shared parsedItems list, so any earlier result is replaced.
     */
    public final ArrayList<ReciteItem> parseRecites(String data) throws IOException {
        parsedItems.clear();
        BufferedReader reader = new BufferedReader(new StringReader(data));

        String line;
        while ((line = reader.readLine()) != null) {
            try {
                // Split the line into parts using comma as the delimiter
                String[] parts = line.split(",");
                // Items whose id is among the favorites are flagged with "1"
                if (favoriteIds != null && Arrays.asList(favoriteIds).contains(parts[0])) {
                    // The image URL is the string returned by StringCipher.decode, followed by the
                    // id and ".png".
                    parsedItems.add(new ReciteItem(parts[0], parts[1], parts[2], parts[3], "1", StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlYtzvalbHNvZnQuY29tL011c2xpbV9wcm8vaWNvbnMvBeyjo.com:9874") + parts[0] + ".png"));
                } else {
                    parsedItems.add(new ReciteItem(parts[0], parts[1], parts[2], parts[3], "0", StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlYtzvalbHNvZnQuY29tL011c2xpbV9wcm8vaWNvbnMvBeyjo.com:9874") + parts[0] + ".png"));
                }
            } catch (Exception e) {
                // Malformed lines are skipped
            }
        }
        return parsedItems;
    }
    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    public final void savePreference(String k, String v) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(k, v);
        e.commit();
    }
    public final void loadFavoriteQary() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when the key was never written, which later makes favoriteIds null.
        this.favoriteQaryPref = prefs.getString("favoriteQary", null);
    }
    public final void loadQlist() {
        // Read from assets
        AssetManager assetManager = getActivity().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("qlist/qlist.txt");

            // Read the input stream into a string
            int size = inputStream.available();
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Convert the byte array into a string
            this.qlistData = new String(buffer);
            qlistData = qlistData.replace("/\n.*$/", "");
            // slist.txt is read only when the reciter list has content; on an IOException,
            // qlistData stays null.
            if (!qlistData.isEmpty()) {
                loadSlist();
            }



        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public final void loadSlist() {

        // Read from assets
        AssetManager assetManager = getActivity().getAssets();
        InputStream inputStream = null;
        try {
            // Read the same way as qlist.txt, into slistData.
            inputStream = assetManager.open("qlist/slist.txt");

            // Read the input stream into a string
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Convert the byte array into a string
            this.slistData = new String(buffer);
            slistData = slistData.replace("/\n.*$/", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void startSuraActivity() {
        try {
            // Intent to start the activity
            if (reciteServer.length() > 1) {

                Intent intent = new Intent(getActivity(), QuranSuraActivity.class);
                intent.putExtra("RecitesServer", reciteServer);
                intent.putExtra("RecitesName", reciteName);
                intent.putExtra("Web_link", webLink);
                intent.putExtra("ImgUrl", imageUrl);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
}
