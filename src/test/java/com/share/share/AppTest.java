/*
 * Base class for Robolectric tests. Before each test it starts an HTTP server on a free loopback
 * port that serves byte arrays from pages by path and logs every request URI in requests. It then
 * stores base + /config.php as the configurl preference. Subclasses fill pages before starting
 * MainActivity and use await to drive the main looper while server threads answer. The helpers
 * fake WebView requests and IWXAPI with dynamic proxies, build PNG bytes and read the
 * DownloadManager queue.
 */
package com.share.share;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the app as Android does, against a local HTTP server on 127.0.0.1 that the configurl setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Concurrent collections are used because server handler threads write them while the test
     * thread reads.
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Lookup uses the path only, so /detail?mod=app&id=1 is answered with the /detail
            // entry, while requests records the full URI with its query.
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Stored before any activity starts, so the app's first config request already reaches
        // this server.
        SpUtils.putString(RuntimeEnvironment.getApplication(), "configurl", base + "/config.php");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume to a visible state.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static MainActivityFragment fragment(MainActivity activity) {
        return (MainActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.wv_main_webView);
    }

    /** runs the main looper until the condition holds, while background work goes on */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round so callbacks
        // posted by network threads run; await(() -> true) just idles once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** the URL of the last download handed to the DownloadManager */
    static String lastDownload(Context context) {
        // Takes the first row of an unfiltered query; assertTrue fails the test when nothing was
        // enqueued.
        Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(cursor.moveToNext());
        return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
    }

    /** a request for the URL, as the WebView hands it to its client */
    static WebResourceRequest request(String url) {
        // Only getUrl answers with data: boolean methods answer false and every other method null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
    }

    /** an IWXAPI that keeps what is sent and answers that it was sent */
    static IWXAPI recordingWxApi(List<BaseReq> sent) {
        // Every boolean method, sendReq included, answers true, and every other method returns
        // null.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
            }
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black TYPE_INT_RGB image of the given size, PNG-encoded; the tests use only its
        // dimensions and byte length.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
