/*
 * A manual Robolectric run of the app's start sequence. It starts loading the stored update info,
 * asks for an update check, and waits for info to appear. It then prints the version, texts,
 * switches and recommendation, or a note when no info came.
 */
package com.lanvavik.theme.update;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's side of a start, under Robolectric: mvn -q test -Dtest=UpdateExample */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        UpdateManager manager = UpdateManager.getInstance();
        manager.loadInfoAsync(context);
        manager.checkUpdate(context);
        // Polls every 100 ms, at most 50 times (about 5 s), and stops as soon as getInfo returns
        // non-null.
        for (int i = 0; i < 50 && manager.getInfo() == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        UpdateInfo info = manager.getInfo();
        if (info == null) {
            System.out.println("No update info");
            return;
        }
        // Switches and recommendation may each be null, so each is printed with a fallback text.
        UpdateSwitches s = info.switches;
        RecommendInfo r = info.recommend;
        System.out.println("version " + info.version + ", forceVersion " + info.forceVersion + "\n" + info.title
                + ": " + info.summary + "\n" + (s == null ? "no switches" : "banner " + s.bannerEnabled + ", back_home "
                + s.backHomeEnabled + ", app_exit " + s.appExitEnabled + ", app_enter " + s.appEnterEnabled) + "\n"
                + (r == null ? "no recommendation" : "recommend " + String.join(", ", r.packageName, r.title,
                r.summary, r.iconUrl, r.bannerUrl, r.url, r.buttonText)));
    }
}
