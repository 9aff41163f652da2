/*
 * Robolectric tests for bridge modules that store values or report device state. Each is checked
 * by the javascript callback URL the page answers with: a flag of 1 or 0, the request code, and a
 * value in single quotes. AUTHTOKEN and JSONSTORAGE write through SYSTEM_Global.prefs, and
 * DEVICEINFO's JSON is parsed out of its callback. NIGHTMODE, BIOMETRIC, LOCATIONSERVICE,
 * LOCATIONPERMISSION and APPINSTALLED read shadowed system state, which the tests flip between two
 * sends. The last test sends malformed and unknown messages and checks that the page's URL stays
 * at Pages.HOME.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLog;

import permissions.PermissionHandler;

@RunWith(RobolectricTestRunner.class)
public class BridgeStorageTest {

    @Test
    public void authTokenIsStoredEncodedAndAnswered() {
        PAGE_Webview page = Pages.start();
        // GET before anything is stored still succeeds with flag 1 and an empty value.
        assertEquals("javascript:bsAuthTokenCallback(1, 5, '')",
                Pages.send(page, "sys_module", "AUTHTOKEN", "sys_type", "GET", "sys_request_code", 5));
        // The single quote in token'1 is escaped as \' inside the callback's quoted argument, so
        // the javascript string is not cut short.
        assertEquals("javascript:bsAuthTokenCallback(1, 6, 'token\\'1')",
                Pages.send(page, "sys_module", "AUTHTOKEN", "sys_type", "SET", "sys_value", "token'1", "sys_request_code", 6));
        // The raw preference differs from the token, yet prefs.getString returns token'1. So the
        // value is stored encoded and decoded on read.
        String stored = SYSTEM_Global.prefs.preferences.getString("auth_token", null);
        assertNotEquals("token'1", stored);
        assertEquals("token'1", SYSTEM_Global.prefs.getString("auth_token", ""));
        // Lower-case get is accepted the same as GET.
        assertEquals("javascript:bsAuthTokenCallback(1, 7, 'token\\'1')",
                Pages.send(page, "sys_module", "AUTHTOKEN", "sys_type", "get", "sys_request_code", 7));

        // With a notification token stored, SET registers the current push token
        new MyFirebaseMessagingService().onNewToken("push-1");
        // Clearing the log first means only the following SET can produce the push-1 line.
        ShadowLog.clear();
        Pages.send(page, "sys_module", "AUTHTOKEN", "sys_type", "SET", "sys_value", "token-2", "sys_request_code", 8);
        assertTrue(ShadowLog.getLogsForTag("WebLog").stream().anyMatch(l -> l.msg.contains("push-1")));
    }

    @Test
    public void jsonStorageIsStoredAndAnswered() {
        PAGE_Webview page = Pages.start();
        // The JSON text is kept as given. Its single quote is escaped only in the callback, and
        // the stored value at bubble_shell_json keeps the plain quote.
        assertEquals("javascript:bsJSONStorageCallback(1, 3, '{\"a\":\"it\\'s\"}')",
                Pages.send(page, "sys_module", "JSONSTORAGE", "sys_type", "SET", "sys_value", "{\"a\":\"it's\"}", "sys_request_code", 3));
        assertEquals("{\"a\":\"it's\"}", SYSTEM_Global.prefs.getString("bubble_shell_json", ""));
        assertEquals("javascript:bsJSONStorageCallback(1, 4, '{\"a\":\"it\\'s\"}')",
                Pages.send(page, "sys_module", "JSONSTORAGE", "sys_type", "GET", "sys_request_code", 4));
    }

    @Test
    public void deviceInfoAnswersWithItsJson() throws Exception {
        PAGE_Webview page = Pages.start();
        String answer = Pages.send(page, "sys_module", "DEVICEINFO", "sys_request_code", 9);
        assertTrue(answer, answer.startsWith("javascript:bsDeviceInfoCallback(1, 9, '{"));
        // The JSON lies between the first { and the last } of the callback URL. Cutting there
        // drops the surrounding quote and closing parenthesis.
        JSONObject info = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals("android", info.getString("__BS_DEVICE_OS__"));
        assertEquals("SMBIPS", info.getString("__BS_APP_NAME__"));
        assertEquals("1.0.5", info.getString("__BS_APP_VERSION__"));
    }

    @Test
    public void deviceChecksAnswerFromTheDevice() {
        PAGE_Webview page = Pages.start();
        // Default qualifiers are day mode, so the answer is 0 with 'false'.
        assertEquals("javascript:bsIsNightModeEnableCallback(0, 1, 'false')",
                Pages.send(page, "sys_module", "NIGHTMODE", "sys_request_code", 1));
        RuntimeEnvironment.setQualifiers("+night");
        // A fresh page is started after +night, so it is created under the night configuration.
        assertEquals("javascript:bsIsNightModeEnableCallback(1, 1, 'true')",
                Pages.send(Pages.start(), "sys_module", "NIGHTMODE", "sys_request_code", 1));
        ((ShadowBiometricManager) Shadow.extract(page.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // setCanAuthenticate on the shadowed BiometricManager flips the answer between 0/'false'
        // and 1/'true'.
        assertEquals("javascript:bsIsBiometricEnableCallback(0, 2, 'false')",
                Pages.send(page, "sys_module", "BIOMETRIC", "sys_request_code", 2));
        ((ShadowBiometricManager) Shadow.extract(page.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertEquals("javascript:bsIsBiometricEnableCallback(1, 2, 'true')",
                Pages.send(page, "sys_module", "BIOMETRIC", "sys_request_code", 2));

        // Location counts as on when either provider is on: with both off the answer is 0, and
        // with only the network provider on it is 1.
        LocationManager location = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("javascript:bsIsLocationServiceEnableCallback(0, 3, 'false')",
                Pages.send(page, "sys_module", "LOCATIONSERVICE", "sys_request_code", 3));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("javascript:bsIsLocationServiceEnableCallback(1, 3, 'true')",
                Pages.send(page, "sys_module", "LOCATIONSERVICE", "sys_request_code", 3));

        assertEquals("javascript:bsIsLocationPermissionEnableCallback(0, 4, 'false')",
                Pages.send(page, "sys_module", "LOCATIONPERMISSION", "sys_request_code", 4));
        // Granting LOCATION_PERMISSIONS on the application turns the same message's answer from 0
        // to 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHandler.LOCATION_PERMISSIONS);
        assertEquals("javascript:bsIsLocationPermissionEnableCallback(1, 4, 'true')",
                Pages.send(page, "sys_module", "LOCATIONPERMISSION", "sys_request_code", 4));

        assertEquals("javascript:bsIsAppInstalledCallback(0, 5, 'false')",
                Pages.send(page, "sys_module", "APPINSTALLED", "sys_app_id", "com.example.other", "sys_request_code", 5));
        // Once the package is added to the package manager, sys_app_id com.example.other reports
        // as installed.
        shadowOf(page.getPackageManager()).addPackage("com.example.other");
        assertEquals("javascript:bsIsAppInstalledCallback(1, 5, 'true')",
                Pages.send(page, "sys_module", "APPINSTALLED", "sys_app_id", "com.example.other", "sys_request_code", 5));
    }

    @Test
    public void malformedMessagesChangeNothing() {
        PAGE_Webview page = Pages.start();
        // Text that is not JSON, and a DEVICEINFO message without a request code, load no
        // callback. The page stays on Pages.HOME.
        assertEquals(Pages.HOME, Pages.post(page, "not json"));
        assertEquals(Pages.HOME, Pages.post(page, "{\"sys_module\": \"DEVICEINFO\"}"));
        // An unknown module is ignored the same way.
        assertEquals(Pages.HOME, Pages.send(page, "sys_module", "NOSUCHMODULE", "sys_request_code", 1));
        // SET without a value answers the failure and stores nothing
        assertEquals("javascript:bsAuthTokenCallback(0, 1, '')",
                Pages.send(page, "sys_module", "AUTHTOKEN", "sys_type", "SET", "sys_request_code", 1));
        // The failed SET left the stored auth token empty.
        assertEquals("", SYSTEM_Global.getAuthToken());
    }
}
