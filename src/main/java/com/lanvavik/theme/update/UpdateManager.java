/*
 * Keeps one shared copy of update data parsed from a JSON file in app storage, and refreshes that
 * file from the network once a day has passed since the last successful download. checkUpdate
 * checks the stored time and network availability, then downloadInfo fetches the file on a pool
 * thread, writing a temporary file and renaming it into place. On success the time is stored and
 * loadInfoAsync reparses on another pool task. There parseLocalFile builds a fresh UpdateInfo and
 * publishes it through the volatile info field. getInfo, getRecommend and getSwitches return null
 * until a parse succeeds.
 */
package com.lanvavik.theme.update;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.interlaken.common.net.CommonHttpClient;
import org.interlaken.common.net.NetworkUtils;
import org.interlaken.common.thread.ThreadPool;
import org.interlaken.common.utils.FileUtils;
import org.interlaken.common.utils.IoUtils;
import org.interlaken.common.utils.PackageUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvavik.theme.prefs.PreferenceHelper;

public class UpdateManager {
    private static UpdateManager sInstance = null;
    /**
     * This class replaces the whole object on each successful parse and never edits it in place,
     * so readers see either the old data or the new.
     */
    private volatile UpdateInfo info;
    private volatile boolean loading = false;
    /**
     * Keeps a second download from starting while one is running; it stays set until the worker
     * finishes, whether the download succeeded or not.
     */
    private boolean requesting = false;

    private UpdateManager() {
    }

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second check
     * under the class lock keeps two first callers from building two instances.
     */
    public static UpdateManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (UpdateManager.class) {
            if (sInstance == null) {
                sInstance = new UpdateManager();
            }
        }

        return sInstance;
    }

    public UpdateInfo getInfo() {
        return info;
    }

    /**
     * Null before any parse, and also when the file had no usable recommendation, including when
     * its package is already installed.
     */
    public RecommendInfo getRecommend() {
        return info != null ? info.recommend : null;
    }

    public UpdateSwitches getSwitches() {
        return info != null ? info.switches : null;
    }

    /**
     * Synchronized so that checking and setting loading happen together; a call made while a parse
     * is running returns without queuing another one.
     */
    public synchronized void loadInfoAsync(final Context context) {
        if (loading) {
            return;
        }

        loading = true;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                parseLocalFile(context);
                // Cleared after parsing whether or not new info was published, since
                // parseLocalFile swallows every exception.
                loading = false;
            }
        });
    }

    /**
     * Reads the stored update file and publishes a new UpdateInfo. A missing or empty file, bad
     * JSON, or a missing version, forceVersion, lang, title or summary key abandons the whole
     * parse.
     */
    private void parseLocalFile(Context context) {
        try {
            final File file = new File(context.getFilesDir(), "t_update.dat");
            if (file == null || !file.exists()) {
                return;
            }

            String content = FileUtils.readText(file);
            if (TextUtils.isEmpty(content)) {
                return;
            }

            // Parsed into a new object that replaces the old info only once the file has been read,
            // so a bad file keeps the last good info.
            UpdateInfo parsed = new UpdateInfo();
            JSONObject obj = new JSONObject(content);

            // Version information
            parsed.version = obj.getInt("version");
            parsed.forceVersion = obj.getInt("forceVersion");

            // Localized text
            String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);

            String enTitle = null;
            String enSummary = null;
            JSONArray textSet = obj.optJSONArray("text");
            if (textSet != null) {
                int size = textSet.length();
                // The scan stops at the first entry that matches the device language, and an en
                // entry is remembered only if it comes before that point. Example: with entries fr
                // then en on a French device, the loop stops at fr and never reads English.
                for (int i = 0; i < size; i++) {
                    JSONObject t = textSet.getJSONObject(i);
                    String l = t.getString("lang").toLowerCase(Locale.US);
                    if (l.equals("en")) {
                        enTitle = t.getString("title");
                        enSummary = t.getString("summary");
                    }
                    if (l.equals(lang)) {
                        parsed.title = t.getString("title");
                        parsed.summary = t.getString("summary");
                        break;
                    }
                }

                // Fall back to English when the current language is incomplete
                if (parsed.title == null || parsed.summary == null) {
                    parsed.title = enTitle;
                    parsed.summary = enSummary;
                }
            }


            // Switch information
            try {
                if (obj.has("a")) {
                    JSONObject w = obj.getJSONObject("a");
                    UpdateSwitches switches = new UpdateSwitches();
                    // Only the value 1 turns a switch on, and 0, 2 or any other number leaves it
                    // off. A missing key drops all four switches.
                    switches.bannerEnabled = (w.getInt("banner") == 1);
                    switches.backHomeEnabled = (w.getInt("back_home") == 1);
                    switches.appExitEnabled = (w.getInt("app_exit") == 1);
                    switches.appEnterEnabled = (w.getInt("app_enter") == 1);
                    parsed.switches = switches;
                }
            } catch (Exception e) {
            }

            // Recommended information, only for apps not yet installed
            try {
                if (obj.has("r")) {
                    JSONObject w = obj.getJSONObject("r");

                    RecommendInfo recommend = new RecommendInfo();
                    recommend.packageName = w.getString("pkg");
                    // If the package is already installed, recommend stays null, so getRecommend
                    // reports nothing.
                    if (!PackageUtils.isInstalled(context, recommend.packageName)) {
                        recommend.title = w.getString("title");
                        recommend.summary = w.getString("summary");
                        recommend.iconUrl = w.getString("icon");
                        recommend.bannerUrl = w.getString("banner");
                        recommend.url = w.getString("url");
                        recommend.buttonText = w.getString("btn");

                        parsed.recommend = recommend;
                    }
                }
            } catch (Exception e) {
            }
            // Assigned last, after every section, so readers never see a partly filled object.
            info = parsed;
        } catch (Exception ignore) {
        }
    }

    /**
     * Downloads the update file and reloads it
     */
    public void checkUpdate(final Context context) {
        // Check at most once a day
        long lastTime = PreferenceHelper.getLong(context, "sp_key_last_check_update_time", 0L);
        // Example: if the last success was 2 hours ago, the interval is inside one day and nothing
        // happens. With the default 0, or a stored time in the future (interval not above 0), the
        // check goes ahead.
        long interval = System.currentTimeMillis() - lastTime;
        if (!(interval > 0 && interval < DateUtils.DAY_IN_MILLIS)) {
            // Only when a network is available
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (!requesting) {
                    requesting = true;
                    ThreadPool.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadInfo(context)) {
                                // Stored only after a successful download, so a failed attempt is
                                // retried on the next call.
                                PreferenceHelper.putLong(context, "sp_key_last_check_update_time", System.currentTimeMillis());

                                // Reparses on a further pool task, so the new info appears some
                                // time after this download finishes.
                                loadInfoAsync(context);
                            }

                            requesting = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true only when a 2xx response body was saved and renamed over the stored file. An
     * exception, a non-2xx status or a missing status line gives false.
     */
    private boolean downloadInfo(Context context) {
        InputStream is = null;
        CommonHttpClient client = new CommonHttpClient();
        client.setTimeouts(5000, 30000);
        try {
            // If the https scheme or its socket factory can't be read or cast, the error is
            // dropped and the request goes ahead with the client's own settings.
            SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) schemeRegistry.getScheme("https").getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        }

        HttpGet request = new HttpGet("https://static.update.example/t_update.dat");
        client.prepareRequest(request);

        try {
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status == null) {
                return false;
            }

            int statusCode = status.getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                return false;
            }

            File f = new File(context.getFilesDir(), "t_update.dat");
            // Written beside the file and renamed over it, so parseLocalFile never reads a
            // half-written file.
            File tmp = new File(context.getFilesDir(), "t_update.dat.tmp");
            FileUtils.copyToFile(response.getEntity().getContent(), tmp);
            // The rename result becomes the method's result, so a failed rename counts as a failed
            // download.
            return tmp.renameTo(f);
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(is);
            if (client != null) {
                // Released on every path, including the early returns for a bad status.
                client.release();
            }
        }

        return false;
    }
}
