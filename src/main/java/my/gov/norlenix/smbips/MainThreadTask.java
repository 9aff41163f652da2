package my.gov.norlenix.smbips;

import shell.LocalRunnable;

// Posted by runMainTask(): loads activity.pageUrl into the page, as LocalRunnable does
public class MainThreadTask extends LocalRunnable {

    /**
     * pageUrl is read when the task runs, not when it is built.
     */
    public MainThreadTask(PAGE_Webview activity) {
        super(activity);
    }
}
