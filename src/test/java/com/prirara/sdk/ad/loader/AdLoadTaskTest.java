/*
 * Runs AdLoadTask and TtAdLoadTask under Robolectric against a local AdServer serving ads and
 * images from src/test/resources/ads, and checks the message each run posts to a handler. A
 * success carries what 0 with the ad model, or a list of models for banner, interstitial and exit
 * types. Failures carry an error code in what and a text in obj. Each test gets a fresh server and
 * re-initialises AdManager with it, so server.requests starts empty.
 */
package com.prirara.sdk.ad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prirara.sdk.ad.AdManager;
import com.prirara.sdk.ad.AppConfig;
import com.prirara.sdk.ad.SdkContext;
import com.prirara.sdk.ad.core.AdConfig;
import com.prirara.sdk.ad.core.AdType;
import com.prirara.sdk.ad.core.model.BannerAd;
import com.prirara.sdk.ad.core.model.ExitAd;
import com.prirara.sdk.ad.core.model.InterstitialAd;
import com.prirara.sdk.ad.core.model.NativeAd;
import com.prirara.sdk.ad.core.model.SplashAd;
import com.prirara.sdk.ad.core.model.VideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the timeout test's task posts from its own thread.
     */
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Handler's send and post methods funnel into sendMessageAtTime, so overriding it records each
     * message at once instead of queueing it on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return messages.add(msg);
        }
    };
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(new File("src/test/resources/ads"));
        // The app id "test-app" is what the first request's query is later checked for.
        AdManager.getInstance().init(context, new AppConfig(server.getUrl(), true, "test-app"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the task synchronously on the test thread and requires exactly one posted message; the
     * list is cleared first so earlier runs do not count.
     */
    private Message load(AdType adType, int orientation) {
        AdConfig config = new AdConfig(adType);
        config.orientation = orientation;
        messages.clear();
        new AdLoadTask(new SdkContext(context), config, new ReentrantLock(), handler).run();
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void splashAndNativeCarryTheFirstServedAd() {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        Message message = load(AdType.SPLASH, 1);
        assertEquals(0, message.what);
        SplashAd splash = (SplashAd) message.obj;
        assertEquals("Game One", splash.getAppName());
        assertEquals("com.example.one", splash.getPackageName());
        assertEquals("first game", splash.getAppDesc());
        assertEquals(8, splash.getIcon().getWidth());
        assertEquals(16, splash.getImage().getHeight());
        assertEquals("DownloadApk", splash.getOperateType());
        // The download URL comes back as the relative path served, not resolved against the
        // server.
        assertEquals("/app.apk", splash.getDownloadUrl());
        // Index 0 is this test's first request, because the server is new for each test.
        assertTrue(server.requests.get(0).contains("appId=test-app"));

        NativeAd nativeAd = (NativeAd) load(AdType.NATIVE, 1).obj;
        assertEquals("Game Two", nativeAd.getAppName());
        // The image path must point at a file the load wrote to disk.
        assertTrue(new File(nativeAd.getImagePath()).isFile());
        assertEquals("DeepLink", nativeAd.getOperateType());
        assertEquals("two://open", nativeAd.getDeepLink());
    }

    @Test
    public void listTypesSendEveryAdWithItsImages() {
        List<?> banners = (List<?>) load(AdType.BANNER, 1).obj;
        // List types keep every served ad, in server order.
        assertEquals(2, banners.size());
        assertEquals("Game Two", ((BannerAd) banners.get(1)).getAppName());

        List<?> interstitials = (List<?>) load(AdType.INTERSTITIAL, 1).obj;
        assertEquals(2, interstitials.size());
        assertEquals(12, ((InterstitialAd) interstitials.get(0)).getImage().getWidth());

        List<?> exits = (List<?>) load(AdType.EXIT, 1).obj;
        assertEquals(2, exits.size());
        assertEquals("AppMarket", ((ExitAd) exits.get(0)).getOperateType());
    }

    @Test
    public void errorsReachTheHandler() {
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE.
        Message message = load(AdType.NATIVE, 2);
        assertEquals(60007, message.what);
        assertEquals("ad data error.", message.obj);

        message = load(AdType.VIDEO, 1);
        assertEquals(60002, message.what);
        assertEquals("no ad.", message.obj);

        // Once the first splash ad's package counts as installed, the default FILTER_INSTALLED
        // leaves no splash ad, reported with the same code as an empty reply.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.one";
        shadowOf(context.getPackageManager()).installPackage(installed);
        assertEquals(60002, load(AdType.SPLASH, 1).what);

        // With the server down the request itself fails, giving a code distinct from an empty
        // reply.
        server.stop();
        assertEquals(60003, load(AdType.BANNER, 1).what);
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        AdConfig config = new AdConfig(AdType.SPLASH);
        // A 100 ms timeout lets the task give up long before the socket closes at the end of the
        // try block.
        config.timeout = 100;
        // The task is only started after AdManager points at the silent socket.
        Thread task = new Thread(new AdLoadTask(new SdkContext(context), config, new ReentrantLock(), handler));
        // A backlog of 1 lets the connection be accepted by the OS while nothing ever reads or
        // replies, so the request hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AdManager.getInstance().init(context, new AppConfig("http://127.0.0.1:" + silent.getLocalPort() + "/ads", true, "test-app"));
            task.start();
            // Keeps the socket open for 500 ms, well past the 100 ms timeout; closing it
            // afterwards ends the hanging request so join returns.
            Thread.sleep(500);
        }
        task.join();
        assertEquals(60001, messages.get(0).what);
        assertEquals("load ad timeout.", messages.get(0).obj);
    }

    @Test
    public void ttAdsAreSentAfterTheirRequest() {
        AdType[] types = {AdType.SPLASH, AdType.BANNER, AdType.INTERSTITIAL, AdType.VIDEO};
        Class<?>[] models = {SplashAd.class, BannerAd.class, InterstitialAd.class, VideoAd.class};
        for (int i = 0; i < types.length; i++) {
            messages.clear();
            new TtAdLoadTask(new SdkContext(context), new AdConfig(types[i]), new ReentrantLock(), handler).run();
            // Requests accumulate on one server across the loop, so entry i belongs to run i, and
            // each run must make one ad request.
            assertTrue(server.requests.get(i).endsWith("adType=" + types[i].getValue()));
            assertEquals(0, messages.get(0).what);
            assertEquals(models[i], messages.get(0).obj.getClass());
        }

        server.stop();
        messages.clear();
        // After the server stops, TtAdLoadTask still posts exactly one message, the
        // request-failure code.
        new TtAdLoadTask(new SdkContext(context), new AdConfig(AdType.SPLASH), new ReentrantLock(), handler).run();
        assertEquals(1, messages.size());
        assertEquals(60003, messages.get(0).what);
    }
}
