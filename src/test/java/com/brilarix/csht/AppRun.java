/*
 * Robolectric test that walks the app from its launcher activity, following each screen that the
 * current one starts, with one 60-second deadline for the whole walk. Each started activity is
 * built, set up and screenshotted. The main looper is then pumped until the activity starts
 * another one or finishes, and that new intent is followed. The walk stops on MainActivity, on
 * LoginActivity when no phone is given, when no further screen starts, or at the deadline. The
 * last screen reached is then described. The server process runs for the whole walk and is
 * destroyed in finally.
 */
package com.brilarix.csht;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: plays the host's part. Starts the stand-in server (stubs/server) on a free
 * port of this machine, points csht.host and csht.mqtt at it, grants the permissions as a user
 * would, launches the manifest's launcher activity and follows the screens it opens; with
 * -Dphone and -Dpassword it logs in on the login screen. It prints each screen and saves a
 * screenshot of it in target/screens/.
 * Run: mvn -q test -Dtest=AppRun [-Dphone=13800000001 -Dpassword=123456]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The server must start first because it sets csht.host, which MainUtil reads once when it
        // loads.
        Process server = startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Grants every permission the manifest requests, and INTERNET explicitly as well.
            shadowOf(app).grantPermissions(info.requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String phone = System.getProperty("phone");
            Activity screen = null;
            long end = System.currentTimeMillis() + 60000;
            while (intent != null && System.currentTimeMillis() < end) {
                screen = open(intent);
                String name = screen.getClass().getSimpleName();
                // && binds tighter than ||, so this reads: MainActivity, or LoginActivity with no
                // phone property.
                if (name.equals("MainActivity") || name.equals("LoginActivity") && phone == null) {
                    break;
                }
                if (name.equals("LoginActivity")) {
                    ((EditText) screen.findViewById(R.id.phone)).setText(phone);
                    ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                    // The click sends the login request, and the loop below waits for the screen
                    // the login opens.
                    screen.findViewById(R.id.login_btn).performClick();
                    System.out.println("login as " + phone);
                }
                intent = null;
                // Pumps until this screen starts another, finishes, or the deadline passes.
                while (intent == null && !screen.isFinishing() && System.currentTimeMillis() < end) {
                    idle();
                    intent = shadowOf(screen).getNextStartedActivity();
                }
                // A finishing screen may still have started one in its last pump, so one more pass
                // checks. If nothing is found, the outer loop ends on this screen.
                if (intent == null) {
                    idle();
                    intent = shadowOf(screen).getNextStartedActivity();
                }
            }
            describe(screen);
        } finally {
            server.destroy();
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // Needs an explicit component in the intent; the class is loaded by name and must be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible before the looper is
        // pumped.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        System.out.println("screen: " + type.getSimpleName());
        screenshot(activity);
        return activity;
    }

    /** The screen reached: its name, and on the main screen the user's name and the menu. */
    private static void describe(Activity screen) throws Exception {
        // About 50 pumps with 50 ms sleeps give background replies roughly 2.5 seconds to land
        // before the screen is read.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        System.out.println("reached: " + screen.getClass().getSimpleName());
        TextView user = screen.findViewById(R.id.text_username);
        ListView menu = screen.findViewById(R.id.lv_menu);
        // Only the main screen has both views; on other screens just the name and screenshot are
        // output.
        if (user != null && menu != null) {
            System.out.println("user: " + user.getText());
            StringBuilder items = new StringBuilder();
            for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
                items.append(i == 0 ? "" : ", ").append(((com.brilarix.csht.entity.MenuModel) menu.getAdapter().getItem(i)).getName());
            }
            System.out.println("menu: " + items);
        }
        screenshot(screen);
    }

    private static void screenshot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // Width and height are raised to at least 1 because creating a zero-sized bitmap
            // throws.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getPath());
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }

    private static void idle() {
        // Each pump runs pending main-thread work, and the sleep lets other threads post more
        // before the next pump.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** java stubs/server/CshtServer.java PORT, and the settings that point the app at it. */
    private static Process startServer() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed so the server process can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server's single source file with this JVM, with its output shown in the test's
        // console.
        Process p = new ProcessBuilder(java, "stubs/server/CshtServer.java", String.valueOf(port)).inheritIO().start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Connection attempts every 200 ms up to 30 seconds. The method fails early if the
            // process has already exited.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !p.isAlive()) {
                    throw new IllegalStateException("the stand-in server did not start");
                }
                Thread.sleep(200);
            }
        }
        // The path matches the one the app's urls are built on, so pages and API calls reach the
        // server.
        System.setProperty("csht.host", "http://127.0.0.1:" + port + "/cshtlbs/phone/");
        // A csht.mqtt value already given is kept; otherwise a local broker address is set.
        System.setProperty("csht.mqtt", System.getProperty("csht.mqtt", "tcp://127.0.0.1:1883"));
        return p;
    }
}
