/*
 * Tests the update manager against a local HTTPS server that serves a temporary folder. JSON is
 * either written to the app's local t_update.dat and loaded, or written to the served folder and
 * fetched through checkUpdate. Tests wait by polling until getInfo returns a different object, or
 * by a fixed sleep when the expected outcome is that nothing happens. The server's request counter
 * is static and lives across tests, so tests compare it before and after a call rather than
 * against fixed counts.
 */
package com.lanvavik.theme.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import com.lanvavik.theme.prefs.PreferenceHelper;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.interlaken.common.utils.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import update.UpdateServer;

// The stand-in runs in this JVM, and the JDK's TLS behind it fails with Conscrypt installed first.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateManagerTest {
    /**
     * The tests set and read this as the time of the last update check, in milliseconds.
     */
    static final String KEY = "sp_key_last_check_update_time";
    /**
     * This is the JSON body without its braces, because write adds them. Tests append further
     * keys, each starting with a comma.
     */
    static final String TEXT = "'version':7,'forceVersion':3,'text':[{'lang':'en','title':'T-en','summary':'S-en'},"
            + "{'lang':'fr','title':'T-fr','summary':'S-fr'}]";
    /**
     * The assertion in loadsInfoSwitchesAndRecommend shows how each short key maps to a
     * RecommendInfo field, in order; for example, 'pkg' becomes packageName and 'btn' becomes
     * buttonText.
     */
    static final String R = ",'r':{'pkg':'com.x','title':'RT','summary':'RS','icon':'i','banner':'b','url':'u','btn':'Get'}";
    static File served;
    static HttpsServer server;
    final UpdateManager manager = UpdateManager.getInstance();
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager is expected to read this file on load and to overwrite it after a successful
     * download.
     */
    final File local = new File(context.getFilesDir(), "t_update.dat");

    @BeforeClass
    public static void startServer() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // The server maps each request path onto this folder, so writing served/t_update.dat
        // controls what a check downloads.
        server = UpdateServer.start(served);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 s), then always sleeps another 200 ms. It never
     * fails on a timeout, so a timeout only shows up as a later failed assertion.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    static void write(File file, String json) throws Exception {
        // getBytes uses the platform's default charset.
        Files.write(file.toPath(), ("{" + json + "}").getBytes());
    }

    /**
     * The current info is captured first so that await can spot a new result by identity. If a
     * load left the same object in place, the wait would run its full 5 s.
     */
    UpdateInfo load(String json) throws Exception {
        write(local, json);
        UpdateInfo old = manager.getInfo();
        manager.loadInfoAsync(context);
        await(() -> manager.getInfo() != old);
        return manager.getInfo();
    }

    @Test
    public void loadsInfoSwitchesAndRecommend() throws Exception {
        // Switch values are 0 or 1, and 1 is expected to become true.
        UpdateInfo info = load(TEXT + R + ",'a':{'banner':1,'back_home':0,'app_exit':1,'app_enter':0}");
        assertEquals("7 3 T-en S-en", info.version + " " + info.forceVersion + " " + info.title + " " + info.summary);
        UpdateSwitches s = manager.getSwitches();
        assertTrue(s.bannerEnabled && !s.backHomeEnabled && s.appExitEnabled && !s.appEnterEnabled);
        RecommendInfo r = manager.getRecommend();
        assertEquals("com.x RT RS i b u Get", String.join(" ", r.packageName, r.title, r.summary, r.iconUrl,
                r.bannerUrl, r.url, r.buttonText));
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageWinsOverEnglish() throws Exception {
        assertEquals("T-fr S-fr", load(TEXT).title + " " + manager.getInfo().summary);
    }

    @Test
    @Config(qualifiers = "de")
    public void otherLanguageFallsBackToEnglishOrNull() throws Exception {
        // There is no de text, so English is used. In the second body neither de nor en exists, so
        // title and summary are expected to be null.
        assertEquals("T-en", load(TEXT).title);
        UpdateInfo info = load("'version':1,'forceVersion':1,'text':[{'lang':'fr','title':'T','summary':'S'}]");
        assertNull(info.title);
        assertNull(info.summary);
    }

    @Test
    public void missingFileKeepsInfo() throws Exception {
        UpdateInfo info = load(TEXT);
        local.delete();
        manager.loadInfoAsync(context);
        // Nothing observable changes here, so a fixed sleep replaces await; the earlier object
        // must still be in place.
        Thread.sleep(500);
        assertSame(info, manager.getInfo());
    }

    @Test
    public void switchesNeedAllFourKeys() throws Exception {
        load(TEXT + ",'a':{'banner':0,'back_home':1,'app_exit':0,'app_enter':1}");
        UpdateSwitches s = manager.getSwitches();
        assertTrue(!s.bannerEnabled && s.backHomeEnabled && !s.appExitEnabled && s.appEnterEnabled);
        // With app_enter missing, switches is expected to be null, while version 7 from the same
        // body still loads.
        assertNull(load(TEXT + ",'a':{'banner':1,'back_home':1,'app_exit':1}").switches);
        assertEquals(7, manager.getInfo().version);
    }

    @Test
    public void installedPackageIsNotRecommended() throws Exception {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.x";
        // Registering com.x in the shadow PackageManager makes it installed, so the recommendation
        // naming it is expected to be dropped.
        shadowOf(context.getPackageManager()).installPackage(pkg);
        assertNull(load(TEXT + R).recommend);
    }

    @Test
    public void checkUpdateDownloadsStoresAndReloads() throws Exception {
        // Serving version 9 against the local 7 makes the reload visible. The stored check time
        // must be at or after the moment before the call.
        write(new File(served, "t_update.dat"), TEXT.replace("'version':7", "'version':9"));
        UpdateInfo old = manager.getInfo();
        long before = System.currentTimeMillis();
        manager.checkUpdate(context);
        await(() -> manager.getInfo() != old);
        assertEquals(9, manager.getInfo().version);
        assertEquals(FileUtils.readText(new File(served, "t_update.dat")), FileUtils.readText(local));
        assertTrue(PreferenceHelper.getLong(context, KEY, 0) >= before);
    }

    @Test
    public void checksAtMostOnceADay() throws Exception {
        write(new File(served, "t_update.dat"), TEXT);
        long now = System.currentTimeMillis();
        // Both passes expect exactly one request. The first pass has a last check just over a day
        // ago. The second has a last check 1 s in the future, which still leads to a request. The
        // second checkUpdate in each pass must not reach the server, so the first call is expected
        // to store a new time.
        for (long last : new long[] {now - DateUtils.DAY_IN_MILLIS - 1000, now + 1000}) {
            PreferenceHelper.putLong(context, KEY, last);
            int n = UpdateServer.requests.get();
            manager.checkUpdate(context);
            await(() -> UpdateServer.requests.get() > n);
            manager.checkUpdate(context);
            // A missing request cannot be awaited, so a fixed wait is used.
            Thread.sleep(500);
            assertEquals(n + 1, UpdateServer.requests.get());
        }
    }

    @Test
    public void failedOrOfflineCheckKeepsFileAndTime() throws Exception {
        // With the served file gone, the online check gets a 404.
        new File(served, "t_update.dat").delete();
        Files.write(local.toPath(), "old".getBytes());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, checkUpdate is expected to send no request at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        int n = UpdateServer.requests.get();
        manager.checkUpdate(context);
        Thread.sleep(500);
        assertEquals(n, UpdateServer.requests.get());
        shadowOf(cm).setActiveNetworkInfo(network);
        manager.checkUpdate(context);
        await(() -> UpdateServer.requests.get() > n);
        // After the failed download, the old local bytes remain and no check time is stored.
        assertEquals("old", FileUtils.readText(local));
        assertEquals(0, PreferenceHelper.getLong(context, KEY, 0));
    }
}
