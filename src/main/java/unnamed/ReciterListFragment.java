/*
 * Shows a searchable list of reciters read from a bundled asset, lets the user toggle favorites,
 * and opens a sura screen for the chosen reciter. onCreateView drives the flow: it loads
 * preferences, decodes the favorites JSON, reads the reciter and sura list assets, caches
 * per-reciter sura lists into preferences, and then builds the RecyclerView adapter. Favorites
 * live both as a JSON string in preferences and as the favoriteQaries array. Each toggle rewrites
 * both and reparses the list so the favorite flags follow. A row click copies that reciter's
 * fields into the selection fields, which openSuraActivity forwards as intent extras.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allevia.quranonline.App;
import com.allevia.quranonline.QuranSuraActivity;
import com.allevia.quranonline.R;
import com.allevia.quranonline.Sellings;
import com.allevia.quranonline.TabsActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReciterListFragment extends Fragment {

    /**
     * Image URL of the selected reciter, set by a row click and sent to the sura screen as the
     * ImgUrl extra.
     */
    public String imgUrl = "";
    /**
     * Matched in onRequestPermissionsResult; a final int with a literal initializer is a constant
     * expression, which the switch case label requires.
     */
    public final int permissionRequestCode = 123;
    public Gson gson;
    public Menu menu;
    /**
     * Selected reciter's server, name and web link. openSuraActivity starts nothing while
     * recitesServer has fewer than two characters, so the empty defaults block it.
     */
    public String recitesServer = "", recitesName = "", webLink = "";
    /**
     * congratMessage replaces the default welcome text when non-empty; favoriteQary holds the
     * favorites as a JSON string array and is null until one is stored.
     */
    public String congratMessage = "", favoriteQary;
    public Typeface bodyTypeface, headerTypeface;
    /**
     * Raw text of the reciter and sura list assets, filled by loadQariList and loadSuraList.
     */
    public String qariListText, suraListText;
    /**
     * reciters backs the adapter and the search filter; parsedReciters is the buffer parseReciters
     * clears, refills and returns, so after a parse both fields refer to the same list object.
     */
    public ArrayList<ReciteItem> reciters = new ArrayList<>(), parsedReciters = new ArrayList<>();
    public RecyclerView recyclerView;
    public SharedPreferences preferences;
    public SearchView searchView;
    public ReciterAdapter currentAdapter;
    /**
     * Favorite reciter keys decoded from favoriteQary; null when nothing is stored.
     */
    public String[] favoriteQaries;

    public static ReciterListFragment newInstance() {
        return new ReciterListFragment();
    }

    /**
     * Rebuilds the reciter list from comma-separated lines. Field 0 is the key, fields 1 to 3 pass
     * straight to ReciteItem, then comes a favorite flag ("1" when the key is in favoriteQaries,
     * else "0") and an icon URL formed from a decoded base plus the key and ".png". For example,
     * the line "abc,x,y,z" with "abc" favorited gives an item flagged "1" whose icon ends in
     * "abc.png". Lines with fewer than four fields throw on indexing and are skipped.
     */
    public final ArrayList<ReciteItem> parseReciters(String qariList) throws IOException {
        // Cleared in place because callers keep this same list as reciters and inside the adapter,
        // which then see the new contents.
        parsedReciters.clear();
        BufferedReader br = new BufferedReader(new StringReader(qariList));
        String line;
        while ((line = br.readLine()) != null) {
            try {
                String[] parts = line.split(",");
                if (favoriteQaries != null && Arrays.asList(favoriteQaries).contains(parts[0])) {
                    parsedReciters.add(new ReciteItem(parts[0], parts[1], parts[2], parts[3], "1", StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlYtzvalbHNvZnQuY29tL011c2xpbV9wcm8vaWNvbnMvBeyjo.com:9874") + parts[0] + ".png"));
                } else {
                    parsedReciters.add(new ReciteItem(parts[0], parts[1], parts[2], parts[3], "0", StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlYtzvalbHNvZnQuY29tL011c2xpbV9wcm8vaWNvbnMvBeyjo.com:9874") + parts[0] + ".png"));
                }
            } catch (Exception ex) {
                continue;
            }

        }
        return parsedReciters;
    }

    public ReciterListFragment() {
    }

    /**
     * Starts QuranSuraActivity with the selected reciter's fields as extras; any exception from
     * starting it is swallowed.
     */
    public void openSuraActivity() {
        try {
            if (recitesServer.length() > 1) {
                Intent intent = new Intent(getActivity(), QuranSuraActivity.class);
                intent.putExtra("RecitesServer", recitesServer);
                intent.putExtra("RecitesName", recitesName);
                intent.putExtra("Web_link", webLink);
                intent.putExtra("ImgUrl", imgUrl);
                startActivity(intent);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Shows a long snackbar on the main layout with the stored congratulation message, or the
     * WelcomeMsg string when that is empty, with its text centered horizontally.
     */
    public final void showWelcomeSnackbar(View v) {
        try {
            LinearLayout qurankareem_main = v.findViewById(R.id.qurankareem_main);
            Snackbar snackbar;
            if (congratMessage.equals("")) {
                snackbar = Snackbar.make(qurankareem_main, getString(R.string.WelcomeMsg), Snackbar.LENGTH_LONG);
            } else {
                snackbar = Snackbar.make(qurankareem_main, congratMessage, Snackbar.LENGTH_LONG);
            }
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            snackbar.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Inflates the reciter menu, binds the SearchView to this activity's searchable configuration,
     * and filters the list on every query change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recites_name, menu);
        this.menu = menu;
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Get the search menu.
            MenuItem searchMenu = menu.findItem(R.id.search);
            // Get SearchView object.
            searchView = (SearchView) searchMenu.getActionView();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    // filter recycler view when text is changed
                    final ArrayList<ReciteItem> filteredlist = new ArrayList<>();
                    // Name matching is case-sensitive, while englishName matching lowercases both
                    // sides. For example, "ab" matches englishName "Abdul", and an empty query
                    // keeps every item.
                    for (ReciteItem item : reciters) {
                        if (item.name.contains(query) || item.englishName.toLowerCase().contains(query.toLowerCase())) {
                            filteredlist.add(item);
                        }
                    }
                    // Each keystroke builds a new adapter over a fresh filtered list, passing -1
                    // as the third argument where the full list uses 4.
                    currentAdapter = new ReciterAdapter(getActivity(), filteredlist, -1);
                    recyclerView.setAdapter(currentAdapter);
                    // Behaves like the full-list listener, except that after a favorite toggle it
                    // refills this filtered list from the reparsed reciters, because the adapter
                    // holds filteredlist rather than reciters.
                    currentAdapter.setOnReciterClickListener(new ReciterAdapter.ReciterClickListener() {
                        @Override
                        public void onItemClick(View v, ReciteItem recite, int pos, int clickType) {
                            // clickType 1 toggles recite.server in the favorites: it is removed if
                            // present, otherwise appended. Any other click type opens the reciter.
                            if (clickType == 1) {
                                List<String> fqList = new ArrayList<>();
                                if (favoriteQaries != null && Arrays.asList(favoriteQaries).contains(recite.server)) {
                                    Collections.addAll(fqList, favoriteQaries);
                                    fqList.remove(recite.server);
                                    // update the list of favorite Qaries
                                    favoriteQary = gson.toJson(fqList);
                                } else {
                                    if (favoriteQaries != null) {
                                        Collections.addAll(fqList, favoriteQaries);
                                        fqList.add(recite.server);
                                    } else {
                                        fqList.add(recite.server);
                                    }
                                    favoriteQary = gson.toJson(fqList);
                                }
                                // The JSON is persisted first and then decoded back into
                                // favoriteQaries, so the following parseReciters reads the updated
                                // set.
                                saveString("favoriteQary", favoriteQary);
                                favoriteQaries = gson.fromJson(favoriteQary, String[].class);
                                try {
                                    reciters = parseReciters(qariListText);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                filteredlist.clear();
                                for (ReciteItem item : reciters) {
                                    if (item.name.contains(query) || item.englishName.toLowerCase().contains(query.toLowerCase())) {
                                        filteredlist.add(item);
                                    }
                                }
                                currentAdapter.notifyDataSetChanged();
                                TabsActivity.selectTab(0);
                                return;
                            }
                            // The clicked reciter is found by comparing the row's displayed name
                            // with each item's name using equals. The first match is selected;
                            // with no match nothing opens.
                            TextView text = v.findViewById(R.id.txtRecitesName);
                            for (ReciteItem i : reciters) {
                                if (i.name.equals(text.getText())) {
                                    recitesServer = i.server;
                                    recitesName = i.name;
                                    webLink = i.webLink;
                                    imgUrl = i.imageUrl;
                                    openSuraActivity();
                                    break;
                                }
                            }
                        }
                    });
                    return false;
                }
            });
        }
    }

    /**
     * Steps run in order: toolbar, preferences, favorites decode, asset loads, list. Preferences
     * must load before gson decodes favoriteQary, and a null favoriteQary leaves favoriteQaries
     * null, which the parse and toggle code accept.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_reciters, container, false);
        setHasOptionsMenu(true);
        setupToolbar(v);
        loadPreferences();
        gson = new Gson();
        favoriteQaries = gson.fromJson(favoriteQary, String[].class);
        loadQariList();

        if (!qariListText.isEmpty()) {
            try {
                reciters = parseReciters(qariListText);
                // With an empty sura list text the method returns early without building the list.
                // It calls loadSuraList if the network is reported available, and otherwise shows
                // the network dialog.
                if (suraListText.isEmpty()) {
                    if (App.isNetworkAvailable(getActivity())) {
                        loadSuraList();
                        return v;
                    } else {
                        showNetworkErrorDialog();
                        return v;
                    }
                }
                // Each line is key#value. A non-empty value is saved under "qarisuralist"+key only
                // once, because "qariloded"+key then marks it done. Lines without a '#' part throw
                // and are skipped.
                BufferedReader br = new BufferedReader(new StringReader(suraListText));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] parts = line.split("#");
                    try {
                        if (!preferences.getBoolean("qariloded" + parts[0], false) && !parts[1].isEmpty()) {
                            saveBoolean("qariloded" + parts[0], true);
                            saveString("qarisuralist" + parts[0], parts[1]);
                        }
                    } catch (Exception ignore) {
                    }
                }
                showWelcomeSnackbar(v);
                bodyTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font2.ttf");
                headerTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font5.ttf");
                new ThemeInitializer(getActivity()).apply();
                recyclerView = v.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setHasFixedSize(true);

                // The adapter receives the reciters list object itself, which parseReciters later
                // refills in place.
                currentAdapter = new ReciterAdapter(getActivity(), reciters, 4);
                recyclerView.setAdapter(currentAdapter);

                // add click listener
                currentAdapter.setOnReciterClickListener(new ReciterAdapter.ReciterClickListener() {
                    @Override
                    public void onItemClick(View v, ReciteItem recite, int pos, int clickType) throws IOException {
                        // clickType 1 toggles the favorite exactly as in the search listener;
                        // other click types open the reciter.
                        if (clickType == 1) {
                            List<String> fqList = new ArrayList<>();
                            if (favoriteQaries != null && Arrays.asList(favoriteQaries).contains(recite.server)) {
                                Collections.addAll(fqList, favoriteQaries);
                                fqList.remove(recite.server);
                                // update the list of favorite Qaries
                                favoriteQary = gson.toJson(fqList);
                            } else {
                                if (favoriteQaries != null) {
                                    Collections.addAll(fqList, favoriteQaries);
                                    fqList.add(recite.server);
                                } else {
                                    fqList.add(recite.server);
                                }
                                favoriteQary = gson.toJson(fqList);
                            }
                            saveString("favoriteQary", favoriteQary);
                            favoriteQaries = gson.fromJson(favoriteQary, String[].class);
                            // parseReciters refills and returns the same list the adapter already
                            // holds, so notifyDataSetChanged is enough to show the new favorite
                            // flags.
                            reciters = parseReciters(qariListText);
                            currentAdapter.notifyDataSetChanged();
                            TabsActivity.selectTab(0);
                            return;
                        }
                        TextView text = v.findViewById(R.id.txtRecitesName);
                        for (ReciteItem i : reciters) {
                            if (i.name.equals(text.getText())) {
                                recitesServer = i.server;
                                recitesName = i.name;
                                webLink = i.webLink;
                                imgUrl = i.imageUrl;
                                openSuraActivity();
                                break;
                            }
                        }
                    }
                });
            } catch (IOException ee) {
                ee.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Every selected menu item opens the Sellings screen before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(getActivity(), Sellings.class));
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The sura screen opens whether the permission was granted or denied.
            case permissionRequestCode: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSuraActivity();

                } else {
                    openSuraActivity();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Installs the layout's toolbar as the action bar titled QuranKareem; the host must be an
     * AppCompatActivity, or the casts throw.
     */
    public final void setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.QuranKareem));
        StatusBarHelper.apply(getActivity());
    }

    /**
     * Reads the default shared preferences; favoriteQary stays null until a favorite has been
     * saved.
     */
    public final void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        congratMessage = preferences.getString("congrat_message", "");
        favoriteQary = preferences.getString("favoriteQary", null);
    }

    /**
     * Reads the whole reciter list asset into qariListText, sizing the buffer with available() and
     * doing a single read, then loads the sura list when the text is non-empty.
     */
    public final void loadQariList() {
        AssetManager assetManager = getActivity().getAssets();
        try {
            InputStream in = assetManager.open("qlist/qlist.txt");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            qariListText = new String(buffer);
            // String.replace matches its argument literally, including the slashes, newline, dot
            // and dollar sign, and does not treat it as a pattern.
            qariListText = qariListText.replace("/\n.*$/", "");
            if (!qariListText.isEmpty()) {
                loadSuraList();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sura list asset into suraListText with the same single read; on an IOException the
     * field keeps its previous value.
     */
    public final void loadSuraList() {
        AssetManager assetManager = getActivity().getAssets();
        try {
            InputStream in = assetManager.open("qlist/slist.txt");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            suraListText = new String(buffer);
            suraListText = suraListText.replace("/\n.*$/", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the caller continues, for example
     * before favoriteQaries is decoded again.
     */
    public final void saveString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public final void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Shows a dialog that cannot be cancelled. OK finishes the host activity and starts
     * TabsActivity again; Exit ends the process with System.exit(0). A failure to show the dialog
     * is ignored.
     */
    public final void showNetworkErrorDialog() {
        final AlertDialog.Builder internetProblem = new AlertDialog.Builder(getActivity());
        internetProblem.setTitle(getString(R.string.network_problem));
        internetProblem.setMessage(R.string.connect_restart);
        internetProblem.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mainActivity = new Intent(getActivity(), TabsActivity.class);
                getActivity().finish();
                startActivity(mainActivity);
            }
        });
        internetProblem.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        internetProblem.setCancelable(false);
        try {
            internetProblem.show();
        } catch (Exception ignore) {
        }
    }
}
