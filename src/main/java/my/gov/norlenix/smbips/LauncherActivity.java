/*
 * The entry activity starts PAGE_Webview with the home page URL, the app name as title and the
 * INIT flag set to true. It then finishes itself, so it does not stay on the back stack.
 */
package my.gov.norlenix.smbips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PAGE_Webview.class);
        intent.putExtra("paramPageURL", getString(R.string.home_page_url));
        intent.putExtra("paramPageTitle", getString(R.string.app_name));
        intent.putExtra("paramPageINIT", true);
        startActivity(intent);
        finish();
    }
}
