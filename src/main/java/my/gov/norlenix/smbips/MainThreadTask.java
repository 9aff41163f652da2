package my.gov.norlenix.smbips;

public class MainThreadTask implements Runnable {

    public PAGE_Webview activity;

    public MainThreadTask(PAGE_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadUrl(activity.pageUrl);
    }
}
