/*
 * Starts the update, MQTT and trace services through Robolectric ServiceControllers and checks
 * what each leaves behind: an install intent and a downloaded file, a dialog on the main screen,
 * and a polyline on the detail map. Every controller is kept in a list, and after each test
 * stopAll destroys the services, then any broker process, then the csht.mqtt property. The push
 * test runs a real mosquitto broker on a free local port and points the app at it through that
 * system property before any MQTT code starts.
 */
package com.brilarix.csht.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.map.TextureMapView;
import com.brilarix.csht.AppTest;
import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.R;
import com.brilarix.csht.activity.DetailActivityOld;
import com.brilarix.csht.activity.MainActivity;
import com.brilarix.csht.update.UpdateService;
import com.brilarix.csht.util.RunningRealmUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** App update download, order push over MQTT, and the trace of the running order. */
public class ServicesTest extends AppTest {
    /**
     * Only the push test starts a broker; elsewhere this is null and teardown skips it.
     */
    private Process mosquitto;
    /**
     * Filled by start, so no service outlives its test.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @After
    public void stopAll() throws Exception {
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        if (mosquitto != null) {
            mosquitto.destroy();
            // Waits for the broker to exit so its port is freed before the next test.
            mosquitto.waitFor();
            // Cleared so a later test does not connect to a broker that no longer runs.
            System.clearProperty("csht.mqtt");
        }
    }

    private <T extends Service> T start(Class<T> type, Intent intent) {
        // Runs create and then startCommand with flags 0 and start id 1, as a real start would.
        // The controller is recorded before the service is returned.
        ServiceController<T> s = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    @Test
    public void updateIsDownloadedAndOfferedForInstall() throws Exception {
        // Stored as a raw body rather than through reply, because the download is a file and not a
        // JSON reply.
        REPLIES.put("apk/x.apk", "APK-BYTES");
        // The file name is built from ver: "2.7" gives csht_2.7.apk, both on disk and in the
        // install URI.
        start(UpdateService.class, new Intent(app, UpdateService.class).putExtra("url", "apk/x.apk").putExtra("ver", "2.7"));
        request("apk/x.apk");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The installer receives a content URI under the app's authority, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals(BuildConfig.AUTHORITY, uri.getAuthority());
        assertEquals("csht_2.7.apk", uri.getLastPathSegment());
        // The download is saved in the app's external Downloads folder.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "csht_2.7.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedDownloadIsReported() {
        // A bare apk name is looked up below apk/; the server has no such file
        start(UpdateService.class, new Intent(app, UpdateService.class).putExtra("url", "missing.apk"));
        request("apk/missing.apk");
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failed download leaves no file under the requested name.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "missing.apk").exists());
    }

    @Test
    public void orderPushOpensTheDriversDialog() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket so mosquitto can bind the same
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        mosquitto = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until the broker accepts TCP connections, so the service does not connect before
        // it listens.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        String broker = "tcp://127.0.0.1:" + port;
        // Set before MainActivity and MqttService are created, so both read the test broker's
        // address.
        System.setProperty("csht.mqtt", broker);
        storeUser("tk", "U1", "张三");
        setRole("DRIVER");
        reply("querymenu", "[]");
        // Version 2.6 compares equal to the installed one (see RulesTest), so no update offer
        // competes with the push dialog.
        reply("androidversion", "{\"version\":\"2.6\",\"apkName\":\"a.apk\"}");
        reply("currorder", "\"\"");
        Robolectric.buildActivity(MainActivity.class).setup();
        start(MqttService.class, new Intent(app, MqttService.class));

        // Retained, so it reaches the service whenever its subscription lands
        MqttClient publisher = new MqttClient(broker, "test-publisher", new MemoryPersistence());
        publisher.connect();
        // The topic ends with the stored user's uuid, U1. QoS 1 with the retained flag makes the
        // broker keep the message for the later subscriber.
        publisher.publish("csht/U1", "{\"t\":\"O_S\",\"d\":{\"os\":\"9\",\"ou\":\"O1\",\"du\":\"U1\"}}"
                .getBytes(StandardCharsets.UTF_8), 1, true);
        publisher.disconnect();
        publisher.close();
        // Passes only once the latest dialog is a MaterialDialog with the new-order question.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && "您有一条新增的运输单,是否查看?".equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
    }

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        // Fixes closer than the gathering interval (5 s) are not delivered
        l.setElapsedRealtimeNanos(time * 1000000L);
        return l;
    }

    @Test
    public void runningOrderTraceIsDrawnOnTheDetailMap() throws Exception {
        storeUser("tk", "U1", "张三");
        // Marks order T1 as running, with service id 100001, so the trace service records fixes.
        RunningRealmUtil.setRunning(realm, true, "T1", 100001);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long now = System.currentTimeMillis();
        // This fix is simulated before the service starts, yet it is still expected as the first
        // track point.
        shadowOf(lm).simulateLocation(fix(31.20, 121.40, now - 90000));
        start(TraceService.class, new Intent(app, TraceService.class));
        shadowOf(lm).simulateLocation(fix(31.21, 121.41, now - 60000));
        shadowOf(lm).simulateLocation(fix(31.22, 121.42, now - 30000));
        // Runs the queued location deliveries before the detail screen reads the trace.
        idle(0);

        // begin_time is an hour back in local time without a zone, so all three fixes (90, 60 and
        // 30 s ago) fall after the order's start.
        String begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 3600000));
        reply("orderdetail", "{\"uuid\":\"T1\",\"status\":\"1\",\"begin_time\":\"" + begin + "\",\"begin_lat\":\"31.1\","
                + "\"begin_lng\":\"121.3\",\"end_lat\":\"31.5\",\"end_lng\":\"121.7\"}");
        DetailActivityOld detail = Robolectric.buildActivity(DetailActivityOld.class,
                new Intent(app, DetailActivityOld.class).putExtra("id", "T1")).setup().get();
        TextureMapView map = detail.findViewById(R.id.detail_mapview);
        List<String> track = new ArrayList<>();
        waitFor(() -> {
            for (Overlay o : map.getMap().getOverlays()) {
                // Takes the first solid polyline as the track and skips dotted ones. Points are
                // collected only on the poll that finds it.
                if (o.getOptions() instanceof PolylineOptions && !((PolylineOptions) o.getOptions()).isDottedLine()) {
                    for (LatLng p : ((PolylineOptions) o.getOptions()).getPoints()) {
                        track.add(p.latitude + "," + p.longitude);
                    }
                    return true;
                }
            }
            return false;
        });
        // Doubles print in their shortest form, so the fix at 31.20 shows as "31.2".
        assertEquals(Arrays.asList("31.2,121.4", "31.21,121.41", "31.22,121.42"), track);
    }
}
