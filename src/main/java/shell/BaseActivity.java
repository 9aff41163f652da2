/*
 * Base activity that inflates activity_base, finds the toolbar and content container, and applies
 * the toolbar mode and screen orientation. Subclasses have to set screenMode and toolbarMode
 * before calling super.onCreate, because both are read there.
 */
package shell;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import my.gov.norlenix.smbips.R;

public class BaseActivity extends AppCompatActivity {

    public int screenMode;
    public int toolbarMode;
    public Toolbar toolbar;
    public ViewGroup contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        toolbar = findViewById(R.id.toolbar);
        contentLayout = findViewById(R.id.contentLayout);
        if (toolbarMode == 1) {
            setSupportActionBar(toolbar);
        }
        // A screenMode left at 0 requests landscape, since 0 is SCREEN_ORIENTATION_LANDSCAPE.
        setRequestedOrientation(screenMode);
    }
}
