/*
 * Runs GarteLinMaiDianService under Robolectric, starting it with Intents and checking what
 * reaches two MockWebServer proxies set as the JVM's HTTPS and HTTP proxies. Log uploads tunnel
 * through CONNECT to the first server, and ad URL hits go in plain to the second. setUp resets the
 * shared SDK statics and reports Wi-Fi, and start drains the SDK worker looper after each command,
 * after which tests read requests off the servers. tearDown drops pending worker messages and
 * fails on any request a test didn't consume. Server replies come from the answers queue in order.
 */
package com.gartelin.statistics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartelin.statistics.GartelinStatistics;
import com.gartelin.statistics.GartelinStatisticsSecurityUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
//替身的TLS用JDK自带的实现,装入Conscrypt后它无法初始化
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GarteLinMaiDianServiceTest {

    /**
     * Every log upload must be a POST to this path; records checks the request line against it.
     */
    private static final String POST_LOG = "POST /api/log/log HTTP/1.1";

    //日志服务器(HTTPS,经代理隧道)和广告监测(HTTP)的替身,整个测试各只用一个: OkHttp的连接池会留着第一个代理的连接
    private static MockWebServer server;
    /**
     * As a plain HTTP proxy it receives the absolute target URL in the request line, which the ad
     * test compares.
     */
    private static MockWebServer adServer;
    //依次给出的回答,没有时回答code 200
    private static final Queue<String> answers = new ConcurrentLinkedQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The certificate names the host in the SDK's base URL, so hostname checks pass inside the
        // tunnel.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("log-server.example").build();
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // CONNECT gets an empty 200 so the tunnel opens, without taking an answer meant
                // for a real request.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse();
                }
                // Both servers share this queue, so each answer goes to whichever real request
                // arrives first.
                String answer = answers.poll();
                return new MockResponse().setBody(answer == null ? "{\"code\":200}" : answer);
            }

            //日志服务器答应CONNECT后转为TLS
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        server = new MockWebServer();
        // The true flag makes the server act as a tunnelling proxy, expecting a CONNECT before a
        // new connection's TLS handshake.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(dispatcher);
        server.start();
        adServer = new MockWebServer();
        adServer.setDispatcher(dispatcher);
        adServer.start();
        // Process-wide proxy properties send the SDK's HTTPS traffic to server and its HTTP
        // traffic to adServer, so the real hosts are never contacted.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.proxyHost", adServer.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(adServer.getPort()));

        //app信任日志服务器替身的证书
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty keystore for the certificate to go into.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("log-server", certificate.certificate());
        File trustFile = File.createTempFile("log-server", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "test".toCharArray());
        }
        // These are set before any TLS connection, because the default trust manager reads them
        // when it is first built.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    //日志服务器收到的下一个请求;建立隧道的CONNECT不算
    private static RecordedRequest takeLog(long timeout, TimeUnit unit) throws InterruptedException {
        RecordedRequest request = server.takeRequest(timeout, unit);
        // Only one CONNECT is skipped: a fresh tunnel sends one before its first post, and a
        // reused tunnel sends none.
        return request != null && "CONNECT".equals(request.getMethod()) ? server.takeRequest(timeout, unit) : request;
    }

    private Context context;
    private ServiceController<GarteLinMaiDianService> service;

    @Before
    public void setUp() {
        // Otherwise, answers left by a test that failed early would be served to the next test.
        answers.clear();
        context = RuntimeEnvironment.getApplication();
        // The ids are static and live for the whole run, so each test resets them to known values;
        // records embed them, e.g. did1 is field 1.
        GartelinStatistics.did = "did1";
        GartelinStatistics.agent_id = "agent1";
        GartelinStatistics.pid = "pid1";
        GartelinStatistics.eid = "eid1";
        GartelinStatistics.android_id = "aid1";
        GartelinStatistics.canNetWork = false;
        // Wi-Fi is the default so that uploads go out even though canNetWork is false.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // Drops timed uploads still pending so they can't fire during a later test.
        GartelinStatistics.sWorker.removeCallbacksAndMessages(null);
        // Each test must take every request it causes; a leftover one fails here.
        assertNull("unexpected request", takeLog(300, TimeUnit.MILLISECONDS));
        assertNull("unexpected request", adServer.takeRequest(100, TimeUnit.MILLISECONDS));
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which getNetworkType then reports as -1.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent event(int action, String img_id) {
        return new Intent().putExtra("action", action).putExtra("img_id", img_id);
    }

    //像app一样启动service,并等工作线程处理完
    private void start(Intent intent) {
        if (service == null) {
            // The first call creates the service through its controller; later calls reuse that
            // instance, as repeated startService calls would.
            service = Robolectric.buildService(GarteLinMaiDianService.class, intent).create().startCommand(0, 1);
        } else {
            service.get().onStartCommand(intent, 0, 1);
        }
        // idle runs only tasks that are due now, so delayed uploads stay queued until a test
        // advances the clock with idleFor.
        shadowOf(GartelinStatistics.sWorker.getLooper()).idle();
    }

    //commandtype 1;上一次上传的回调可能还没回来,重试直到有请求
    private RecordedRequest sendNow() throws Exception {
        // At most 50 tries with a 100 ms wait each, about 5 seconds in all.
        for (int i = 0; i < 50; i++) {
            start(new Intent().putExtra(GarteLinMaiDianService.TYPE, 1));
            RecordedRequest request = takeLog(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    private static String[] records(RecordedRequest request) throws Exception {
        assertNotNull("nothing was posted", request);
        assertEquals(POST_LOG, request.getRequestLine());
        assertNotNull("not sent over TLS", request.getHandshake());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("data="));
        // The body is data= followed by a URL-encoded JSON array holding one comma-separated
        // record per event; substring(5) drops the prefix.
        return new Gson().fromJson(URLDecoder.decode(body.substring(5), "UTF-8"), String[].class);
    }

    private static String imgIds(RecordedRequest request) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (String record : records(request)) {
            // The -1 limit keeps empty trailing fields, so a record such as
            // 1,did1,2.0.0,agent1,img,... gives its fifth field, img here.
            ids.append(ids.length() == 0 ? "" : " ").append(record.split(",", -1)[4]);
        }
        return ids.toString();
    }

    private File logFile() {
        return new File(context.getDir("GarteLinLog", Context.MODE_PRIVATE), ".log/.log.txt");
    }

    //Robolectric给出app的PackageInfo里请求的权限
    private void grantWifiState() {
        // Listing the permission as requested is what flips checkPermission and getMAC in
        // deviceHelpers from false and empty to granted and filled.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.ACCESS_WIFI_STATE};
    }

    //上传成功的回调删除日志文件
    private void awaitLogFileDeleted() throws Exception {
        // The deleting callback runs on the worker thread after the reply, so this polls for up to
        // about 5 seconds.
        for (int i = 0; i < 50 && logFile().exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(logFile().exists());
    }

    /**
     * Events arrive at 0 s and 9 s, nothing is posted by 18 s, and a post comes at 19 s: the
     * upload timer restarts with each event and fires 10 s after the last. Both events go in one
     * post, in arrival order.
     */
    @Test
    public void recordsEventsAndPostsThemTenSecondsAfterTheLast() throws Exception {
        start(new Intent().putExtra("img_id", "img").putExtra("action", 2).putExtra("related", "rel")
                .putExtra("magazine_id", "mag").putExtra("daily_id", "day").putExtra("stay_time", 30L)
                .putExtra("trace_id", "trace").putExtra("t1", "a").putExtra("t2", "b").putExtra("t3", "c")
                .putExtra("t4", "d").putExtra("t5", "e").putExtra("t6", 6L).putExtra("relation1", "r1")
                .putExtra("group_id", "g"));
        shadowOf(GartelinStatistics.sWorker.getLooper()).idleFor(9, TimeUnit.SECONDS);
        start(event(2, "second"));
        shadowOf(GartelinStatistics.sWorker.getLooper()).idleFor(9, TimeUnit.SECONDS);
        assertNull(takeLog(300, TimeUnit.MILLISECONDS));

        shadowOf(GartelinStatistics.sWorker.getLooper()).idleFor(1, TimeUnit.SECONDS);
        String[] records = records(takeLog(5, TimeUnit.SECONDS));
        assertEquals(2, records.length);
        // Field 8 is the event time in seconds; it is checked to be within a minute of now, then
        // masked so the rest of the record compares exactly.
        String[] fields = records[0].split(",", -1);
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(fields[8], Math.abs(now - Long.parseLong(fields[8])) < 60);
        fields[8] = "T";
        assertEquals("1,did1,2.0.0,agent1,img,2,rel,,T,mag,day,30,trace,1,,pid1,a,b,c,d,e,6,r1,eid1,g,robolectric",
                String.join(",", fields));
        // Extras left out show up as defaults, e.g. related as 0 followed by an empty field.
        assertTrue(records[1], records[1].startsWith("1,did1,2.0.0,agent1,second,2,0,,"));
    }

    /**
     * Action 3 skips the timer and is posted on its own right away.
     */
    @Test
    public void sendsUrgentEventsAtOnce() throws Exception {
        start(event(3, "urgent"));
        assertEquals("urgent", imgIds(takeLog(5, TimeUnit.SECONDS)));
    }

    @Test
    public void urgentEventsWaitWithoutWifiUnlessCanNetWork() throws Exception {
        // On mobile data with canNetWork false, the action 4 event is held. Once canNetWork is
        // set, action 5 is posted alone at once, and offline, action 7 is held too. Back on Wi-Fi,
        // a send-now command posts the two held events in arrival order.
        network(ConnectivityManager.TYPE_MOBILE);
        start(event(4, "mobile"));
        GartelinStatistics.canNetWork = true;
        start(event(5, "allowed"));
        assertEquals("allowed", imgIds(takeLog(5, TimeUnit.SECONDS)));
        network(-1);
        start(event(7, "offline"));

        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("mobile offline", imgIds(sendNow()));
    }

    @Test
    public void failedUrgentEventGoesBackToTheQueue() throws Exception {
        // A code 500 reply fails the upload and the event goes back to the queue, so send-now
        // posts it again and the default 200 reply then removes the log file. A reply that isn't
        // JSON is handled the same way.
        answers.add("{\"code\":500}");
        start(event(18, "refused"));
        assertEquals("refused", imgIds(takeLog(5, TimeUnit.SECONDS)));
        assertEquals("refused", imgIds(sendNow()));
        awaitLogFileDeleted();

        answers.add("not json");
        start(event(19, "broken"));
        assertEquals("broken", imgIds(takeLog(5, TimeUnit.SECONDS)));
        assertEquals("broken", imgIds(sendNow()));
    }

    @Test
    public void sendNowPostsTheQueueWithTheSavedLogFile() throws Exception {
        // While offline, the send-now command can't post, so the queued event is saved to the log
        // file instead.
        network(-1);
        start(event(2, "old"));
        start(new Intent().putExtra(GarteLinMaiDianService.TYPE, 1));
        assertTrue(logFile().length() > 0);

        network(ConnectivityManager.TYPE_WIFI);
        start(event(2, "new"));
        // This 500 answer goes to the next post, which carries the saved old event before the new
        // one; the file is kept after the failure and deleted only after the 200 that follows.
        answers.add("{\"code\":500}");
        assertEquals("old new", imgIds(sendNow()));
        assertTrue(logFile().length() > 0);

        assertEquals("old new", imgIds(sendNow()));
        awaitLogFileDeleted();
    }

    @Test
    public void destroyPostsWhatIsLeft() throws Exception {
        start(event(2, "left"));
        // Destroying the service posts the queued events at once instead of waiting for the timer.
        service.destroy();
        assertEquals("left", imgIds(takeLog(5, TimeUnit.SECONDS)));
        //定时上传随service销毁取消
        assertEquals(Duration.ZERO, shadowOf(GartelinStatistics.sWorker.getLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void adClickFetchesUrlPvWithMacrosReplaced() throws Exception {
        grantWifiState();
        // The MAC is read first so the expected URL uses the same value the service substitutes.
        String mac = GarteLinMaiDianService.getMAC(context);
        start(event(1, "ad").putExtra("url_pv", "http://ads.example/c?os=__OS__&m1=__MAC1__&a1=__ANDROIDID1__"
                + "&app=__APP__&ts=__TIMESTAMP__&m=__MAC__&imei=__IMEI__&a=__ANDROIDID__"));
        RecordedRequest request = adServer.takeRequest(5, TimeUnit.SECONDS);
        // The timestamp differs between runs, so it is masked before comparing.
        String line = request.getRequestLine().replaceFirst("ts=\\d+&", "ts=T&");
        // __OS__ becomes 0, __MAC1__ the raw MAC, __ANDROIDID1__ the raw android_id, __APP__ the
        // package name, __MAC__ the MD5 of the MAC without colons, __IMEI__ did, and __ANDROIDID__
        // the MD5 of android_id.
        assertEquals("GET http://ads.example/c?os=0&m1=" + mac + "&a1=aid1&app=" + context.getPackageName()
                + "&ts=T&m=" + GartelinStatisticsSecurityUtil.md5(mac.replace(":", "")) + "&imei=did1&a="
                + GartelinStatisticsSecurityUtil.md5("aid1") + " HTTP/1.1", line);

        // An empty url_pv and an offline network both send nothing; tearDown fails if either one
        // reaches adServer.
        start(event(1, "empty").putExtra("url_pv", ""));
        network(-1);
        start(event(1, "offline").putExtra("url_pv", "http://ads.example/offline"));
    }

    @Test
    public void deviceHelpers() {
        // Without ACCESS_WIFI_STATE, getMAC gives an empty string; once the permission is granted
        // it gives a 17-character value.
        assertEquals("", GarteLinMaiDianService.getMAC(context));
        assertFalse(GarteLinMaiDianService.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE));
        grantWifiState();
        assertTrue(GarteLinMaiDianService.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE));
        assertEquals(17, GarteLinMaiDianService.getMAC(context).length());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "3.1";
        assertEquals("3.1", GarteLinMaiDianService.getLocalVersionName(context));
        // A package the PackageManager can't find gives the fallback 1.0.
        assertEquals("1.0", GarteLinMaiDianService.getLocalVersionName(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "missing.package";
            }
        }));
    }
}
