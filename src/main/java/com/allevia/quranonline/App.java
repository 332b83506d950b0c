/*
 * Fetches remote settings into preferences at startup, and sets up the TLS provider, Firebase
 * crash reporting and mobile ads before that. onCreate assigns prefs and calls loadConfig only
 * when a network is active. loadConfig starts ConfigLoader, which downloads a text file line by
 * line on a background thread using the OkHttp client from createHttpClient. Back on the main
 * thread, ConfigLoader splits each "index,value" line into the static configValues array and
 * writes the value under a fixed preference key through the static save helpers. Every preference
 * writer depends on onCreate having assigned prefs first.
 */
package com.allevia.quranonline;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import androidx.multidex.MultiDex;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import unnamed.HttpErrorInterceptor;
import unnamed.StringCipher;

public class App extends Application {
    /**
     * Static flag set by activate and deactivate and read through isActive.
     */
    public static boolean sActive;
    /**
     * Holds the comma-split fields of the config line currently being parsed. It is overwritten
     * for each line and, being static, is shared across the process.
     */
    public static String[] configValues;
    public SharedPreferences prefs;
    /**
     * Holds the value of "qary_sura_version" (default 1), read when loadConfig runs.
     */
    public int quranSuraVersion;
    /**
     * Kept in encoded form. loadConfig passes it through StringCipher.decode and uses the result
     * as the request URL.
     */
    public final String configUrl = "http://qurananowo.aHR0cHM6Ly9hZmdDgtqlhaWVsLmdpdGh1Yi5pby9xdXJhbi50eHQ=Dqquf.com:9704";

    /**
     * Builds a new client on every call; nothing is cached between calls.
     */
    public static OkHttpClient getHttpClient(App app) {
        return app.createHttpClient();
    }

    public static String[] getConfigValues() {
        return configValues;
    }

    /**
     * Returns the array it stored, so a caller can store and use it in one expression.
     */
    public static String[] setConfigValues(String[] array) {
        configValues = array;
        return array;
    }

    /**
     * The static save helpers let ConfigLoader write through a given App instance. Each one stores
     * a value only if that instance's prefs has been assigned.
     */
    public static void savePreferenceBoolean(App app, String key, boolean value) {
        app.putBooleanPreference(key, value);
    }

    public static void savePreferenceString(App app, String key, String value) {
        app.putStringPreference(key, value);
    }

    public static void savePreferenceInt(App app, String key, Integer value) {
        app.putIntPreference(key, value);
    }

    public static void deactivate() {
        sActive = false;
    }

    public static void activate() {
        sActive = true;
    }

    public static boolean isActive() {
        return sActive;
    }

    /**
     * Returns true when the ConnectivityManager reports an active network. Any exception,
     * including a null manager, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            // A null manager throws here, and the catch below turns that into false.
            Objects.requireNonNull(connectivityManager);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                available = true;
            }
            return available;
        } catch (Exception e) {
            return false;
        }
    }


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before any other startup code runs.
        MultiDex.install(this);
    }

    public final OkHttpClient createHttpClient() {
        // Every request gets 5-second connect, read and write timeouts, is retried on connection
        // failure, and follows redirects, including between http and https. proxy(null) leaves
        // proxy choice to the default proxy selector. Every request passes through
        // HttpErrorInterceptor.
        return new OkHttpClient.Builder().retryOnConnectionFailure(true).followRedirects(true).followSslRedirects(true).proxy(null).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).addInterceptor(new HttpErrorInterceptor()).build();
    }

    public final void loadConfig() {
        // execute only starts the task and returns at once. The next line therefore reads whatever
        // is stored now, not anything this download later writes.
        new ConfigLoader().execute(StringCipher.decode(configUrl));
        quranSuraVersion = prefs.getInt("qary_sura_version", 1);
    }

    /**
     * commit writes synchronously. If prefs is still unassigned (no network at startup) or the
     * write throws, the exception is swallowed and nothing is stored.
     */
    public final void putIntPreference(String key, Integer value) {
        try {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.commit();
        } catch (Exception e) {
        }
    }

    public final void putStringPreference(String key, String value) {
        try {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.commit();
        } catch (Exception e) {
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Updates the security provider through Google Play services. If that fails, or
            // TLSv1.2 is unavailable, the stack trace is printed and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext instance = SSLContext.getInstance("TLSv1.2");
            // Three nulls select the default key managers, trust managers and random source.
            instance.init(null, null, null);
            instance.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        FirebaseApp.initializeApp(getApplicationContext());
        // Turns crash collection on and sends any reports queued from earlier runs.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
        try {
            // The listener is empty, so the outcome of ad initialization is ignored.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public final void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception e) {
        }
        try {
            // prefs is assigned only on this path, so with no network at launch the config is not
            // fetched and prefs stays null.
            if (isNetworkAvailable(this)) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                loadConfig();
            }
        } catch (Exception e) {
        }
    }

    public final void putBooleanPreference(String key, boolean value) {
        try {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.commit();
        } catch (Exception e) {
        }
    }


    /**
     * Only the first URL passed to execute is used. The result is the list of response lines, or
     * null when the download fails.
     */
    public class ConfigLoader extends AsyncTask<String, String, ArrayList<String>> {

        public ConfigLoader() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole response body into a list, one entry per line. A MalformedURLException
         * or IOException closes the reader if it was opened and returns null. Any other Throwable
         * also closes the reader and is rethrown inside a try, so Exceptions still end in null and
         * only Errors escape.
         */
        @Override
        public ArrayList<String> doInBackground(String... urls) {
            BufferedReader bufferedReader = null;
            try {
                ArrayList<String> arrayList = new ArrayList<>();
                // execute is a blocking call, which is why it runs here on the background thread.
                // InputStreamReader decodes the bytes with the platform default charset.
                InputStream stream = App.getHttpClient(App.this).newCall(new Request.Builder().url(new URL(urls[0])).build()).execute().body().byteStream();
                bufferedReader = new BufferedReader(new InputStreamReader(stream));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    arrayList.add(readLine);
                }
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return arrayList;
            } catch (MalformedURLException unused) {
                if (bufferedReader == null) {
                    return null;
                }
                try {
                    bufferedReader.close();
                    return null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return null;
                } catch (Exception e3) {
                    return null;
                }
            } catch (IOException unused2) {
                if (bufferedReader == null) {
                    return null;
                }
                try {
                    bufferedReader.close();
                    return null;
                } catch (IOException e4) {
                    e4.printStackTrace();
                    return null;
                } catch (Exception e5) {
                    return null;
                }
            } catch (Throwable th) {
                try {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e6) {
                            e6.printStackTrace();
                        }
                    }
                    throw th;
                } catch (Exception e7) {
                    return null;
                }
            }
        }

        @Override
        public void onPostExecute(ArrayList<String> arrayList) {
            super.onPostExecute(arrayList);
            try {
                // A null result makes size() throw, and the outer catch swallows it, so nothing is
                // written. A line whose first field is not an integer also throws out of the loop,
                // so the lines after it are skipped.
                if (arrayList.size() > 0) {
                    // each line is "<key index>,<value>"
                    for (String line : arrayList) {
                        setConfigValues(line.split(","));
                        // The key has any BOM character stripped and is trimmed. Example: the line
                        // "2, 7" splits into ["2", " 7"], selects case 2, and stores 7 under
                        // "splash_timer". Indexes outside 0 to 4 are ignored. A line with no comma
                        // throws inside its case's try and is skipped on its own.
                        switch (Integer.parseInt(getConfigValues()[0].replace("\ufeff", "").trim())) {
                            case 0:
                                try {
                                    // Boolean.valueOf is true only for "true" in any letter case,
                                    // and the value is not trimmed, so " true" stores false.
                                    savePreferenceBoolean(App.this, "use_splash_congrat", Boolean.valueOf(getConfigValues()[1]));
                                } catch (Exception e5) {
                                }
                                break;
                            case 1:
                                try {
                                    // Values are stored untrimmed and cut at the first comma,
                                    // since the whole line was split on commas. Example: "a,b,c"
                                    // keeps only "b".
                                    savePreferenceString(App.this, "splash_congrat_url", getConfigValues()[1]);
                                } catch (Exception e) {
                                }
                                break;
                            case 2:
                                try {
                                    savePreferenceInt(App.this, "splash_timer", Integer.parseInt(getConfigValues()[1].replace("\ufeff", "").trim()));
                                } catch (Exception e2) {
                                }
                                break;
                            case 3:
                                try {
                                    savePreferenceString(App.this, "congrat_message", getConfigValues()[1]);
                                } catch (Exception e3) {
                                }
                                break;
                            case 4:
                                try {
                                    savePreferenceInt(App.this, "ads_timer", Integer.parseInt(getConfigValues()[1].replace("\ufeff", "").trim()));
                                } catch (Exception e4) {
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e6) {
            }
        }

    }

}
