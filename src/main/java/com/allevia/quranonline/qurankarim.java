/*
 * Shows the list of Quran reciters and opens the sura screen for the one the user taps,
 * downloading and caching the lists it needs first. onCreate checks the preference cache. With no
 * reciter list it starts RecitesTask, whose success starts SuraListTask, whose success restarts
 * the activity so onCreate runs again with both lists cached. With both cached it parses the
 * reciter lines into ReciteItem objects, stores each reciter's sura list under its own preference
 * key, and builds the RecyclerView, which the search box refilters on every keystroke. The back
 * key runs a counter-driven sequence of rate, share and contact prompts whose buttons mostly end
 * the process.
 */
package com.allevia.quranonline;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import unnamed.HttpErrorInterceptor;
import unnamed.ReciteItem;
import unnamed.ReciterAdapter;
import unnamed.StatusBarHelper;
import unnamed.StringCipher;
import unnamed.ThemeInitializer;
import androidx.appcompat.app.AppCompatActivity;

public class qurankarim extends AppCompatActivity {

    /**
     * Set by manageData and used by every save*Pref helper, so manageData must run before any of
     * them.
     */
    public SharedPreferences prefs;
    public LinearLayout initLayout;
    /**
     * The three selected* fields are set together from the tapped ReciteItem and sent as intent
     * extras; openSuraActivity ignores a server of length 1 or less, so these empty defaults open
     * nothing.
     */
    public String selectedServer = "";
    public String selectedName = "";
    public String selectedLink = "";
    public SearchView searchView;
    public RecyclerView recyclerView;
    public ReciterAdapter recitesAdapter;
    public Typeface primary, secondary;
    public RecitesTask recitesTask;
    public SuraListTask suraTask;
    public ContentTask contentTask;
    public Menu mMenu;
    /**
     * Raw reciter list text, one comma-separated reciter per line; empty means not cached yet,
     * which sends onCreate down the download path and makes RecitesTask.onPostExecute show the
     * network dialog.
     */
    public String qurancashe_list;
    public String suracashe_list;
    public String congrat = "";
    public boolean shared = false;
    public boolean contacted = false;
    public boolean rated = false;
    /**
     * Launch count persisted as app_opened; onCreate increments and bounds it.
     */
    public int counter = 0;
    /**
     * Back-press count persisted as exit_counter across launches; parseExitDialog chooses a prompt
     * from its remainder modulo 5.
     */
    public int exitcounter = 0;
    /**
     * Matched in onRequestPermissionsResult; results for any other code go to the superclass.
     */
    public final int requestCode = 123;
    /**
     * After onCreate parses the cache this is the same list object as filtedArray, because
     * getQaryListFromString returns that field rather than a new list.
     */
    public ArrayList<ReciteItem> recitesItems = new ArrayList<>();


    /**
     * Loads every persisted flag, counter and cached string into fields; with the defaults, a
     * first run has no cache, no prompt flags set and counter 1.
     */
    public final void manageData() {
        prefs = PreferenceManager.getDefaultSharedPreferences(qurankarim.this);
        shared = prefs.getBoolean("share_pressed", false);
        contacted = prefs.getBoolean("contact_pressed", false);
        rated = prefs.getBoolean("rate_key", false);
        counter = prefs.getInt("app_opened", 1);
        exitcounter = prefs.getInt("exit_counter", 0);
        qurancashe_list = prefs.getString("Raw_qary_list", "");
        congrat = prefs.getString("congrat_message", "");

    }

    /**
     * The file name is appended to the decoded base address; when the download finishes,
     * RecitesTask.onPostExecute chains to getSurahDetails.
     */
    public final void getRecitesList() {
        recitesTask = new RecitesTask();
        recitesTask.execute(StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlXadfwlbHNvZnQuY29tL011c2xpbV9wcm8vUXVyYW5fb25saW5lLw==Fjhom.com:9297") + "qary_list.txt");
    }

    /**
     * Uses the same base address with the sura details file; its task restarts the activity once
     * the result is cached.
     */
    public final void getSurahDetails() {
        suraTask = new SuraListTask();
        suraTask.execute(StringCipher.decode("http://qurananowo.aHR0cHM6Ly9nYWlXadfwlbHNvZnQuY29tL011c2xpbV9wcm8vUXVyYW5fb25saW5lLw==Fjhom.com:9297") + "sura_details.txt");
    }

    public final void parseExitDialog() {

        // Traced: count 2 shows the rate prompt if never rated, 3 the share prompt if not shared,
        // 4 the contact prompt if not contacted; 7, 12 and 17 hit the rate case again, while share
        // and contact stop once the count reaches 15, so 18 and 19 exit. Any other count, or a
        // prompt whose flag is already set, exits the process straight away.
        exitcounter++;
        saveIntPref("exit_counter", exitcounter);
        if (exitcounter % 5 == 2 && !rated) {
            rateDialog();
        } else if (exitcounter % 5 == 3 && !shared && exitcounter < 15) {
            shareDialog();

        } else if (exitcounter % 5 == 4 && !contacted && exitcounter < 15) {
            contactDialog();
        } else {
            System.exit(0);

        }
    }

    /**
     * Offers retry or exit when a download can't start or fails. OK finishes this instance and
     * starts a new one, so onCreate repeats the cache check and download; setCancelable(false)
     * forces one of the two choices.
     */
    public final void showInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_problem));
        builder.setMessage(R.string.connect_restart);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


                Intent i = new Intent(qurankarim.this, qurankarim.class);
                finish();
                startActivity(i);


            }
        });

        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });
        builder.setCancelable(false);
        // A failure to show the dialog is swallowed so it cannot crash the activity.
        try {
            builder.show();
        } catch (Exception e) {
        }

    }

    /**
     * Uses the congrat_message preference when it is non-empty, otherwise the welcome string; any
     * failure while building or showing the bar is ignored.
     */
    public final void showSnackBar() {

        try {
            LinearLayout layout = findViewById(R.id.qurankareem_main);
            Snackbar snackbar;
            if (congrat.equals("")) {
                snackbar = Snackbar.make(layout, getString(R.string.WelcomeMsg), Snackbar.LENGTH_LONG);
            } else {
                snackbar = Snackbar.make(layout, congrat, Snackbar.LENGTH_LONG);

            }
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);

            // Text alignment needs API 17 or later; older versions fall back to gravity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            snackbar.show();
        } catch (Exception Ex) {
        }
    }

    /**
     * Must run after setContentView, since the toolbar is looked up in the inflated layout, and
     * getSupportActionBar returns the toolbar only after setSupportActionBar.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.QuranKareem));
        StatusBarHelper.apply(this);
    }

    /**
     * OK records share_pressed before launching the chooser, so the prompt is not offered again
     * even if the user abandons sharing; the process keeps running after sharing, while exit,
     * back-cancel or an exception during sharing end it.
     */
    public final void shareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.App_Sharing));

        builder
                .setMessage(R.string.shaing)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            shared = true;
                            saveBooleanPref("share_pressed", true);
                            shareapp();

                        } catch (Exception e) {
                            System.exit(0);
                        }
                    }
                });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * OK records rate_key, opens the store and exits the process; if that throws, the web store
     * page is opened instead before exiting. Exit and back-cancel end the process too.
     */
    public final void rateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.rate));

        builder
                .setMessage(R.string.rating)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            rated = true;
                            saveBooleanPref("rate_key", true);
                            openMarket();
                            System.exit(0);

                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            System.exit(0);
                        }

                    }
                });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                System.exit(0);

            }
        });

        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * OK records contact_pressed and starts the Email class without exiting; exit, back-cancel or
     * a failure to start it end the process.
     */
    public final void contactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.contact));
        builder
                .setMessage(R.string.contacting)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            contacted = true;
                            saveBooleanPref("contact_pressed", true);

                            Intent intent = new Intent(qurankarim.this, Email.class);
                            startActivity(intent);

                        } catch (Exception e) {
                            System.exit(0);
                        }

                    }
                });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                System.exit(0);

            }
        });
        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sends a plain-text share of the welcome message, share line, app name and a store link built
     * from the package name, through a chooser titled with the app name and share text.
     */
    public final void shareapp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.WelcomeMsg) + "\n" + getString(R.string.ShareMsg1) + " \n" + getString(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, getResources().getString(R.string.app_name) + "" + "\n" + getResources().getString(R.string.txtShare)));
    }

    /**
     * The save helpers write synchronously with commit, so each value is on disk before the next
     * step, such as the System.exit calls that follow in the prompts.
     */
    public final void saveIntPref(String Key, Integer myint) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Key, myint);
        editor.commit();
    }

    public final void saveBooleanPref(String Key, boolean myBool) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Key, myBool);
        editor.commit();
    }

    public final void saveStringPref(String Key, String myString) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Key, myString);
        editor.commit();
    }

    /**
     * Tries the market: scheme first; when no app handles it, ActivityNotFoundException leads to
     * the web store page. NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with
     * MULTIPLE_TASK opens it in its own task.
     */
    public final void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Reused by getQaryListFromString, which clears it on each call, so any earlier result still
     * held elsewhere changes too.
     */
    public ArrayList<ReciteItem> filtedArray = new ArrayList<>();

    /**
     * Splits each line on commas and passes the first four fields to ReciteItem, with "0" fixed
     * and the image name set to the first field plus ".png". A line with fewer than four fields
     * throws inside the try and is skipped, and extra fields are ignored: "a,b,c,d" gives an item
     * with image "a.png", while "a,b" is dropped. Empty input yields an empty list.
     */
    public final ArrayList<ReciteItem> getQaryListFromString(String rawData) throws IOException {
        filtedArray.clear();
        BufferedReader br = new BufferedReader(new StringReader(rawData));
        String line = br.readLine();
        while (line != null) {
            try {
                String[] qryData = line.split(",");
                ReciteItem item = new ReciteItem(qryData[0], qryData[1], qryData[2], qryData[3], "0", qryData[0] + ".png");
                filtedArray.add(item);
            } catch (Exception ignored) {

            }
            line = br.readLine();
        }
        return filtedArray;
    }

    public final void parseQaryToSurah() {
        openSuraActivity();
    }


    /**
     * Sends server, name and link as extras to QuranSuraActivity; a selection whose server is 1
     * character or shorter opens nothing, and any failure to start the activity is ignored.
     */
    public void openSuraActivity() {
        try {
            if (selectedServer.length() > 1) {
                Intent intent = new Intent(qurankarim.this, QuranSuraActivity.class);
                intent.putExtra("RecitesServer", selectedServer);
                intent.putExtra("RecitesName", selectedName);
                intent.putExtra("Web_link", selectedLink);
                startActivity(intent);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds a new client on each call, with 5-second connect, read and write timeouts, retries on
     * connection failure, redirects followed including between HTTP and HTTPS, and every response
     * passed through HttpErrorInterceptor.
     */
    public final OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .proxy(null);
        TimeUnit unit = TimeUnit.SECONDS;
        return builder
                .connectTimeout(5L, unit)
                .readTimeout(5L, unit)
                .writeTimeout(5L, unit)
                .addInterceptor(new HttpErrorInterceptor())
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qurankarim);
        setupToolbar();

        initLayout = findViewById(R.id.layout_initializing);


        //check if cashed data exist
        manageData();
        // The first launch stores 2, since the stored default is 1; when the count reaches 1000 it
        // drops back to 3, which keeps it bounded.
        ++counter;

        if (counter == 1000) {
            counter = 3;
        }
        saveIntPref("app_opened", counter); //save number of times openning this activity
        if (!qurancashe_list.isEmpty()) {//meaning list was cashed before.
            try {
                recitesItems = getQaryListFromString(qurancashe_list);
                suracashe_list = prefs.getString("Raw_sura_list", "");
                if (!suracashe_list.isEmpty()) {
                    BufferedReader bfr = new BufferedReader(new StringReader(suracashe_list));
                    String line = bfr.readLine();
                    while (line != null) {
                        try {
                            // Each sura line is "key#list"; the list is stored under qarisuralist
                            // plus the key and flagged under qariloded plus the key, and a key
                            // already flagged is never overwritten, so later changes to the cached
                            // text for that key are not copied. For example "5#1,2,3" stores
                            // "1,2,3" under qarisuralist5; lines without '#' throw and are
                            // skipped, and an empty list part is not stored.
                            String[] linearray = line.split("#");
                            Boolean qariloded = prefs.getBoolean("qariloded" + linearray[0], false);
                            if (!qariloded && !linearray[1].isEmpty()) {
                                saveBooleanPref("qariloded" + linearray[0], true);
                                saveStringPref("qarisuralist" + linearray[0], linearray[1]);
                            }

                        } catch (Exception ignored) {

                        }
                        line = bfr.readLine();
                    }
                    showSnackBar();
                } else {
                    // sura details are not cached yet
                    if (App.isNetworkAvailable(qurankarim.this)) {
                        getSurahDetails();
                    } else {
                        showInternetDialog();
                    }
                    // Returning here skips building the list; the sura download ends by restarting
                    // the activity, which then reaches the list code below.
                    return;
                }

                primary = Typeface.createFromAsset(getAssets(), "font2.ttf");
                secondary = Typeface.createFromAsset(getAssets(), "font5.ttf");
                new ThemeInitializer(qurankarim.this).apply();

                recyclerView = findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setHasFixedSize(true);
                // Built with type 4 here, while the search path builds its adapters with type 0.
                recitesAdapter = new ReciterAdapter(qurankarim.this, recitesItems, 4);
                recyclerView.setAdapter(recitesAdapter);
                recitesAdapter.setOnReciterClickListener(new ReciterAdapter.ReciterClickListener() {
                    @Override
                    public void onItemClick(View view, ReciteItem obj, int position, int type) {
                        // Finds the tapped row by comparing its displayed name against the full
                        // list and takes the first match, so two reciters with the same name both
                        // resolve to the first.
                        TextView mTextView = view.findViewById(R.id.txtRecitesName);

                        for (ReciteItem element : recitesItems) {
                            if (element.name.equals(mTextView.getText())) {
                                selectedServer = element.server;
                                selectedName = element.name;
                                selectedLink = element.webLink;
                                parseQaryToSurah();
                                break;
                            }
                        }

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Nothing is cached: download the reciter list when online, otherwise offer retry or
            // exit.
            if (App.isNetworkAvailable(qurankarim.this)) {
                getRecitesList();
            } else {//you have not internet connection to get data.
                showInternetDialog();
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recites_name, menu);
        mMenu = menu;
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem item = menu.findItem(R.id.search);
            searchView = (SearchView) item.getActionView();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // While the lists are still downloading there is no list to filter.
                    if (recyclerView == null) return false;


                    ArrayList<ReciteItem> newFilterList = new ArrayList<>();

                    for (ReciteItem rItem : recitesItems) {
                        // The name match is case-sensitive and the English-name match is not. An
                        // empty query matches every item, so clearing the search restores the whole
                        // list.
                        if (rItem.name.contains(newText) || rItem.englishName.toLowerCase().contains(newText.toLowerCase())) {
                            newFilterList.add(rItem);
                        }
                    }


                    // Each keystroke replaces the adapter with a new one over the filtered copy;
                    // recitesItems itself is untouched, so the click lookup below still searches
                    // every reciter.
                    recitesAdapter = new ReciterAdapter(getApplicationContext(), newFilterList, 0);
                    recyclerView.setAdapter(recitesAdapter);

                    recitesAdapter.setOnReciterClickListener(new ReciterAdapter.ReciterClickListener() {
                        @Override
                        public void onItemClick(View view, ReciteItem obj, int position, int type) {
                            TextView mTextView = view.findViewById(R.id.txtRecitesName);
                            for (ReciteItem element : recitesItems) {
                                if (element.name.equals(mTextView.getText())) {
                                    selectedServer = element.server;
                                    selectedName = element.name;
                                    selectedLink = element.webLink;
                                    parseQaryToSurah();
                                    break;
                                }
                            }

                        }
                    });


                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts running downloads, and a cancelled AsyncTask skips
        // onPostExecute, so no task touches this destroyed activity.
        if (contentTask != null) {
            contentTask.cancel(true);
        }

        if (recitesTask != null) {
            recitesTask.cancel(true);
        }
        if (suraTask != null) {
            suraTask.cancel(true);
        }
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key starts the exit sequence; the event is still
        // passed on to the default handling afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            backPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item, whichever it is, starts Sellings.
        startActivity(new Intent(qurankarim.this, Sellings.class));
        return super.onOptionsItemSelected(item);
    }


    /**
     * Downloads the sura details file and caches it as Raw_sura_list; it returns null on every
     * path, so onPostExecute judges success by reading the preference.
     */
    public class SuraListTask extends AsyncTask<String, String, ArrayList<String>> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loading layout stays visible until onPostExecute hides it.
            initLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public ArrayList<String> doInBackground(String... strings) {

            ArrayList<String> results = null;

            BufferedReader in = null;
            try {

                OkHttpClient client = createHttpClient();

                Request request = new Request.Builder()
                        .url(new URL(strings[0]))
                        .build();

                InputStream stream = client.newCall(request).execute().body().byteStream();

                in = new BufferedReader(new InputStreamReader(stream));

                //construct your data variable
                String data = new String();
                String line;
                // Lines are joined with the platform line separator; the later BufferedReader
                // parse in onCreate accepts \n, \r or \r\n alike.
                while ((line = in.readLine()) != null) {
                    data += line + System.getProperty("line.separator");
                }


                String result = data.replace("/\n.*$/", "");

                // An empty body leaves the earlier cached value, still empty on this path, in
                // place.
                if (!result.isEmpty()) {//Validate that data is not empty.
                    saveStringPref("Raw_sura_list", result);
                }

            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                if (in == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return results;

        }

        @Override
        public void onPostExecute(ArrayList<String> surah_results) {
            super.onPostExecute(surah_results);
            initLayout.setVisibility(View.GONE);

            // The activity restarts only when the download worked. When Raw_sura_list is still
            // empty, the network dialog lets the user retry or leave.
            if (prefs.getString("Raw_sura_list", "").isEmpty()) {
                showInternetDialog();
                return;
            }
            // Restarting sends the new instance through onCreate's cached branch, which parses
            // both lists and builds the screen.
            Intent intent = new Intent(qurankarim.this, qurankarim.class);
            finish();
            startActivity(intent);


        }

    }


    /**
     * Downloads the reciter list, keeps it in qurancashe_list and the Raw_qary_list preference,
     * and on success chains to the sura download.
     */
    public class RecitesTask extends AsyncTask<String, String, ArrayList<String>> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            initLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public ArrayList<String> doInBackground(String... strings) {

            ArrayList<String> results = null;

            BufferedReader in = null;
            try {
                OkHttpClient client = createHttpClient();

                Request request = new Request.Builder()
                        .url(new URL(strings[0]))
                        .build();

                InputStream stream = client.newCall(request).execute().body().byteStream();

                in = new BufferedReader(new InputStreamReader(stream));

                //construct your data variable
                String data = new String();
                String line;
                while ((line = in.readLine()) != null) {
                    data += line + "\n";
                }


                String result = data.replace("/\n.*$/", "");
                // Written on the background thread; AsyncTask makes writes in doInBackground
                // visible to onPostExecute, which reads this field. On failure it keeps the empty
                // value loaded by manageData.
                qurancashe_list = result;

                if (!result.isEmpty()) {//Validate that data is not empty.
                    saveStringPref("Raw_qary_list", result);


                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {


            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return results;

        }

        @Override
        public void onPostExecute(ArrayList<String> recites_results) {
            super.onPostExecute(recites_results);
            initLayout.setVisibility(View.GONE);
            // Empty means the download failed or returned an empty body, so the user is offered
            // retry or exit.
            if (qurancashe_list.isEmpty()) {
                showInternetDialog();
            } else {
                // The network is checked again before the second download starts.
                if (App.isNetworkAvailable(getApplicationContext())) {
                    getSurahDetails();
                } else {
                    showInternetDialog();
                }
            }

        }

    }

    public class ContentTask extends AsyncTask<String, String, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            throw new AbstractMethodError();
        }
    }

    /**
     * Offline, the process exits at once without any prompt; online, the exit prompt sequence
     * runs, and any exception inside it also exits.
     */
    public final void backPressed() {

        if (App.isNetworkAvailable(qurankarim.this)) {
            try {
                parseExitDialog();
            } catch (Exception e) {
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For this request code both outcomes open the sura screen with the current selection.
        if (requestCode != this.requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSuraActivity();
        } else {
            openSuraActivity();
        }
    }
}
