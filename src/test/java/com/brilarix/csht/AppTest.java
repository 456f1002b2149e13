/*
 * Abstract Robolectric base for tests, run with a paused main looper. The static initializer
 * starts a MockWebServer and writes its url into csht.host. The dispatcher records each request
 * and answers from REPLIES, keyed by the path below BASE, with 404 for paths that have no reply.
 * Before each test the shared maps are cleared, the app and a Realm are obtained, permissions are
 * granted and the default EventBus is discarded. After each test the Realm is closed and the role
 * reset. The helpers let a test script replies, wait for requests or conditions while pumping the
 * looper, decode form bodies, store a user and switch roles.
 */
package com.brilarix.csht;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilarix.csht.util.UserRealmUtil;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one server on this machine that the app reaches through csht.host
 * (set before MainUtil loads), answering each path with the JSON a test gives it and recording
 * every request.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected static final String BASE = "/cshtlbs/phone/";
    /**
     * Concurrent collections because the dispatcher runs on the server's threads while the test
     * thread reads and writes.
     */
    protected static final Map<String, String> REPLIES = new ConcurrentHashMap<>();
    protected static final BlockingQueue<RecordedRequest> REQUESTS = new LinkedBlockingQueue<>();
    protected static final MockWebServer SERVER = new MockWebServer();

    static {
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request is recorded before answering, so it can be awaited even when it gets
                // a 404.
                REQUESTS.add(request);
                String body = REPLIES.get(path(request));
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(body).setHeader("Content-Type", "application/json; charset=utf-8");
            }
        });
        try {
            SERVER.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("csht.host", SERVER.url(BASE).toString());
    }

    protected Application app;
    protected Realm realm;

    @Before
    public void setUpApp() {
        // The server and these collections are static and shared by all tests, so each test starts
        // with no replies or leftover requests.
        REPLIES.clear();
        REQUESTS.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.CAMERA);
        // Closed again in tearDownApp.
        realm = Realm.getDefaultInstance();
        // screens left open by earlier tests must not answer this test's events
        try {
            Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the field null, the next EventBus.getDefault() builds a new bus with no
            // subscribers.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDownApp() {
        realm.close();
        // Resetting to ADMIN keeps one test's setRole from carrying into the next.
        setRole("ADMIN");
    }

    /** The path below BASE, without the query. */
    protected static String path(RecordedRequest request) {
        // For example, "/cshtlbs/phone/login?x=1" gives "login"; paths outside BASE are returned
        // whole, without the query.
        String p = request.getPath();
        int q = p.indexOf('?');
        p = q < 0 ? p : p.substring(0, q);
        return p.startsWith(BASE) ? p.substring(BASE.length()) : p;
    }

    /** The server answers path with {"code":code,"msg":msg,"data":dataJson}. */
    protected static void reply(String path, int code, String msg, String dataJson) {
        // msg is inserted without escaping, and dataJson must be a JSON literal. For example,
        // reply("login", "{}") stores {"code":0,"msg":"","data":{}}.
        REPLIES.put(path, "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + dataJson + "}");
    }

    protected static void reply(String path, String dataJson) {
        reply(path, 0, "", dataJson);
    }

    /** Waits for the app's request to path, running the main looper meanwhile. */
    protected static RecordedRequest request(String path) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Removes only the first matching request, so a second request to the same path can be
            // awaited separately. Gives up after 10 seconds.
            for (RecordedRequest r : REQUESTS) {
                if (path(r).equals(path)) {
                    REQUESTS.remove(r);
                    return r;
                }
            }
            idle(20);
        }
        throw new AssertionError("no request to " + path);
    }

    /** Runs the main looper until the condition holds (background replies arrive meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 10 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    protected static void idle(long sleepMs) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            TimeUnit.MILLISECONDS.sleep(sleepMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The second pump runs whatever background threads posted to the main looper during the
        // sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Form fields of a recorded POST. */
    protected static Map<String, String> fields(RecordedRequest request) {
        Map<String, String> map = new HashMap<>();
        // Reads a clone, so the recorded body is not consumed and can be read again. A split on
        // "=" with limit 2 keeps any "=" inside values. An empty body gives the key "" with the
        // value "".
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                map.put(java.net.URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** A logged-in user, as LoginActivity stores one. */
    protected void storeUser(String token, String uuid, String name) {
        Map<String, String> info = new HashMap<>();
        info.put("token", token);
        info.put("uuid", uuid);
        info.put("name", name);
        // The service id is always 100001 for test users.
        info.put("serviceid", "100001");
        UserRealmUtil.setUserInfo(realm, info);
    }

    /** The app is built as one flavour; tests of the other flavour switch the role. */
    protected static void setRole(String role) {
        try {
            // Writes the private static role field by reflection, which works because the field is
            // not final.
            Field f = com.brilarix.csht.util.MainUtil.class.getDeclaredField("grole");
            f.setAccessible(true);
            f.set(null, role);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
