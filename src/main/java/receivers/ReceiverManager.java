package receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import my.gov.norlenix.smbips.PAGE_Webview;

public class ReceiverManager {

    public Context context;
    public MessageReceiver receiver;

    public ReceiverManager(PAGE_Webview activity) {
        this.context = activity;
    }

    /**
     * Each call creates and stores a new receiver for the given action name.
     */
    public void register(String name, ActionCallbacks callbacks) {
        receiver = new MessageReceiver(callbacks);
        // The flag argument exists from Android 13. RECEIVER_NOT_EXPORTED accepts only broadcasts
        // sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(name), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(name));
        }
    }
}
