/*
 * Robolectric tests that a BRINGTOFRONT message registers a receiver for the broadcast action it
 * names. Each such broadcast's url extra is loaded with an Authorization header until the page is
 * destroyed, when the receiver is unregistered. A second test checks that a new push token from
 * MyFirebaseMessagingService shows up as __BS_NOTIFICATION_TOKEN__ in DEVICEINFO.
 */
package my.gov.norlenix.smbips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receivers.MessageReceiver;

@RunWith(RobolectricTestRunner.class)
public class BroadcastAndTokenTest {

    @Test
    public void broadcastLoadsItsUrlUntilThePageCloses() {
        Application app = RuntimeEnvironment.getApplication();
        PAGE_Webview page = Pages.start();
        // sys_value names the broadcast action the page listens for.
        Pages.send(page, "sys_module", "BRINGTOFRONT", "sys_value", "smbips.NOTIFY", "sys_request_code", 1);
        app.sendBroadcast(new Intent("smbips.NOTIFY").putExtra("url", Pages.HOME + "inbox"));
        // The broadcast is delivered on the looper, so it is idled before the load is checked.
        Pages.idle(0);
        assertEquals(Pages.HOME + "inbox", shadowOf(page.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(page.webView).getLastAdditionalHttpHeaders().get("Authorization"));

        MessageReceiver receiver = page.receiverManager.receiver;
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() == receiver));
        // Destroying the activity unregisters the very receiver object that was registered.
        Pages.controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() == receiver));
    }

    @Test
    public void newPushTokenIsTheNotificationToken() throws Exception {
        // The token is stored by the service alone; the page started afterwards reads it into its
        // device info.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-9");
        String answer = Pages.send(Pages.start(), "sys_module", "DEVICEINFO", "sys_request_code", 2);
        JSONObject info = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals("push-token-9", info.getString("__BS_NOTIFICATION_TOKEN__"));
    }
}
