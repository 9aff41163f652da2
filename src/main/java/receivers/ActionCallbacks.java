package receivers;

public interface ActionCallbacks {

    void setPageUrl(String pageUrl);

    /**
     * Called after setPageUrl, so it runs with the new URL.
     */
    void runMainTask();
}
