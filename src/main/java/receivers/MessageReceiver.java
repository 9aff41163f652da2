package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    public ActionCallbacks callbacks;

    public MessageReceiver(ActionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        // Broadcasts without a url extra are ignored. The URL is stored before the task runs, so
        // the task loads it.
        if (url != null) {
            callbacks.setPageUrl(url);
            callbacks.runMainTask();
        }
    }
}
