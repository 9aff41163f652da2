package my.gov.norlenix.smbips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import bridge.JsBridge;
import permissions.PermissionHandler;

// Starts PAGE_Webview as Android would, and talks to it as its page would
public class Pages {

    /**
     * Every started page gets this as paramPageURL; tests compare loaded URLs and geolocation
     * origins against it.
     */
    public static final String HOME = "http://127.0.0.1:8080/";

    // The last page started, to move it through its lifecycle
    public static ActivityController<PAGE_Webview> controller;

    // The user has granted the storage permissions that the page asks for at start
    public static PAGE_Webview start(String... extras) {
        // Granted before the build: without it the page asks at start and leaves webView null
        // until a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHandler.STORAGE_PERMISSIONS);
        return startAsIs(extras);
    }

    // extras: key, value pairs; "true"/"false" become booleans, digits ints
    public static PAGE_Webview startAsIs(String... extras) {
        // FileProvider keeps the roots it saw in a static cache, but each test has new app folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PAGE_Webview.class);
        intent.putExtra("paramPageURL", HOME);
        for (int i = 0; i < extras.length; i += 2) {
            // Only the exact lower-case words become booleans; "TRUE" stays a String.
            if (extras[i + 1].equals("true") || extras[i + 1].equals("false")) {
                intent.putExtra(extras[i], Boolean.parseBoolean(extras[i + 1]));
            } else if (extras[i + 1].matches("\\d+")) {
                // Only unsigned digits reach here: "-1" stays a String, and more digits than an
                // int holds throw NumberFormatException.
                intent.putExtra(extras[i], Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(PAGE_Webview.class, intent).setup();
        return controller.get();
    }

    // window.Android.postMessage(json), then the page's answer after the bridge's 150 ms
    public static String post(PAGE_Webview page, String json) {
        ((JsBridge) shadowOf(page.webView).getJavascriptInterface("Android")).postMessage(json);
        // Looper time is virtual, so this runs the bridge's delayed answer at once; a shorter span
        // returns the URL loaded before.
        idle(150);
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    // Waits for work on another thread (OkHttp's) to reach the main thread
    public static <T> T await(Supplier<T> check) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s of real time; then the last check's value is
        // returned as is, null or false included.
        for (int i = 0; i < 100; i++) {
            idle(0);
            T value = check.get();
            // Any non-null value counts except Boolean.FALSE, so a check may return a condition or
            // the awaited object.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return check.get();
    }

    // The user answers the last permission request in the system's permission screen
    public static void answer(Activity page, int grant) {
        Intent ask = null;
        // Drains every started-for-result intent, keeping only the last permission request; with
        // none, ask stays null and the next line throws.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                ask = started.intent;
            }
        }
        String[] permissions = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the application too keeps checkSelfPermission in step with the result; a
            // denial leaves earlier grants in place.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant);
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        Pages.idle(0);
    }

    // Sends {"APP": {key: value, ...}}
    public static String send(PAGE_Webview page, Object... app) {
        try {
            JSONObject fields = new JSONObject();
            for (int i = 0; i < app.length; i += 2) {
                // app must hold String key, value pairs: an odd count runs past the end, a
                // non-String key throws ClassCastException.
                fields.put((String) app[i], app[i + 1]);
            }
            return post(page, new JSONObject().put("APP", fields).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Another app's activity that takes the intent
    public static void installApp(Intent intent, String activity) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = activity;
        // Needs a fully qualified name: "com.example.camera.Capture" gives package
        // "com.example.camera"; a name without a dot throws.
        app.activityInfo.packageName = activity.substring(0, activity.lastIndexOf('.'));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs what falls due; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
