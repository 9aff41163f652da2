/*
 * Checks groups of runtime permissions and asks the user to enable them in settings.
 * hasPermissions tests a whole array at once. describePermissions turns permission constants into
 * readable text for the dialog. showPermissionDialog shows a non-cancellable dialog whose two
 * buttons run the listeners the caller passes in.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PermissionHandler {

    /**
     * Chosen once, when the class loads. On Android 13 (API 33) and later it holds the three
     * READ_MEDIA permissions; on earlier versions it holds the external storage read and write
     * pair.
     */
    public static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public Activity activity;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // android.permission.READ_MEDIA_IMAGES -> read media images
    public String describePermissions(String[] permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            // Keeps the text after the last dot, so android.permission.ACCESS_FINE_LOCATION
            // becomes access fine location. Locale.ROOT keeps the lower-casing independent of the
            // device language.
            names.add(permission.substring(permission.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase(Locale.ROOT));
        }
        return String.join(", ", names);
    }

    public void showPermissionDialog(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                     String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null description gives a bare denial message. Any other value is placed into a request
        // to allow the listed permissions in settings.
        if (description == null) {
            builder.setMessage("Permission denied.");
        } else {
            builder.setMessage("This page needs these permissions: " + description
                    + ". Please allow them in the app settings.");
        }
        builder.setPositiveButton(android.R.string.ok, positive);
        builder.setNegativeButton(android.R.string.cancel, negative);
        // Not cancellable, so back or an outside tap cannot close it and the user has to pick one
        // of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }
}
