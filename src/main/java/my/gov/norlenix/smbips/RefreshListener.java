/*
 * Swipe-to-refresh listener whose only action is logging REFRESH through WebLog; it triggers no
 * reload.
 */
package my.gov.norlenix.smbips;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import shell.WebLog;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    @Override
    public void onRefresh() {
        WebLog.log("REFRESH");
    }
}

