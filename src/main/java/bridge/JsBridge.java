/*
 * Receives JSON messages from page JavaScript through postMessage, reads APP.sys_module and hands
 * the whole parsed object to the matching Callbacks method. The host supplies the Callbacks
 * implementation when it builds the bridge. Each module name maps to exactly one method, and
 * OPENPAGE, QRCODE and READER also pass the module name along. Parsing and dispatch share one try
 * block, so malformed JSON, a missing APP object or sys_module key, or an exception thrown by a
 * callback is printed and dropped. Nothing is sent back to the page from here.
 */
package bridge;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

// window.Android: the page sends {"APP": {"sys_module": ..., ...}} as JSON
public class JsBridge {

    public Callbacks callbacks;

    public JsBridge(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * JavascriptInterface exposes this method to page scripts. WebView runs it on its own
     * background thread, not the main thread, so any callback that touches views has to post to
     * the main thread.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject objJSON_Shell = new JSONObject(json);
            // getJSONObject and getString throw JSONException when APP or sys_module is absent,
            // and the catch below swallows it. For example, {"APP":{"sys_module":"VIBRATE"}}
            // yields the module VIBRATE.
            String module = objJSON_Shell.getJSONObject("APP").getString("sys_module");
            // Matching is exact and case-sensitive, and there is no default branch. An unknown
            // module, such as "vibrate" in lower case, is silently ignored.
            switch (module) {
                case "OPENPAGE":
                    callbacks.openPage(module, objJSON_Shell);
                    break;
                case "CLOSEPAGE":
                    callbacks.closePage(objJSON_Shell);
                    break;
                case "RELOADPAGE":
                    callbacks.reloadPage(objJSON_Shell);
                    break;
                case "AUTHTOKEN":
                    callbacks.handleAuthToken(objJSON_Shell);
                    break;
                case "JSONSTORAGE":
                    callbacks.handleJsonStorage(objJSON_Shell);
                    break;
                case "DEVICEINFO":
                    callbacks.sendDeviceInfo(objJSON_Shell);
                    break;
                case "NIGHTMODE":
                    callbacks.checkNightMode(objJSON_Shell);
                    break;
                case "BIOMETRIC":
                    callbacks.checkBiometric(objJSON_Shell);
                    break;
                case "LOCATIONSERVICE":
                    callbacks.checkLocationService(objJSON_Shell);
                    break;
                case "LOCATIONPERMISSION":
                    callbacks.checkLocationPermission(objJSON_Shell);
                    break;
                case "APPINSTALLED":
                    callbacks.checkAppInstalled(objJSON_Shell);
                    break;
                case "OPENAPP":
                    callbacks.openExternal(objJSON_Shell);
                    break;
                case "SHARE":
                    callbacks.share(objJSON_Shell);
                    break;
                case "QRCODE":
                    callbacks.openQrScanner(module, objJSON_Shell);
                    break;
                case "READER":
                    callbacks.openReader(module, objJSON_Shell);
                    break;
                case "BRINGTOFRONT":
                    callbacks.bringToFront(objJSON_Shell);
                    break;
                // PROBE and VIBRATE take no payload, so the parsed object is not passed on.
                case "PROBE":
                    callbacks.probeConnection();
                    break;
                case "VIBRATE":
                    callbacks.vibrate();
                    break;
            }
        } catch (Exception e) {
            // A failure only prints a stack trace; the page is never told that its message failed.
            e.printStackTrace();
        }
    }

    /**
     * Every method except probeConnection and vibrate receives the full parsed message, including
     * the APP object.
     */
    public interface Callbacks {

        void openPage(String moduleName, JSONObject objJSON_Shell);

        void closePage(JSONObject objJSON_Shell);

        void reloadPage(JSONObject objJSON_Shell);

        void handleAuthToken(JSONObject objJSON_Shell);

        void handleJsonStorage(JSONObject objJSON_Shell);

        void sendDeviceInfo(JSONObject objJSON_Shell);

        void checkNightMode(JSONObject objJSON_Shell);

        void checkBiometric(JSONObject objJSON_Shell);

        void checkLocationService(JSONObject objJSON_Shell);

        void checkLocationPermission(JSONObject objJSON_Shell);

        void checkAppInstalled(JSONObject objJSON_Shell);

        void openExternal(JSONObject obj);

        void share(JSONObject objJSON_Shell);

        void openQrScanner(String moduleName, JSONObject objJSON_Shell);

        void openReader(String moduleName, JSONObject objJSON_Shell);

        void bringToFront(JSONObject objJSON_Shell);

        void probeConnection();

        void vibrate();
    }
}
