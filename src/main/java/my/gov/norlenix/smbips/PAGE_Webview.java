/*
 * Hosts one web page in a WebView and acts as the native side of the page's JavaScript bridge.
 * onCreate reads the page settings from intent extras. Once storage permission is held,
 * setupWebView installs the download handler, asset loader, navigation and error hooks, file
 * chooser, camera and geolocation prompts, then loads pageUrl either by GET or by a POST of token
 * and device fields. Most bridge handlers read their arguments, including sys_request_code, from
 * the APP object of a JSON message. They answer by posting a javascript: URL that calls a named
 * page function, usually 150 ms later on the WebView's thread. Child screens such as nested pages,
 * the file chooser and the QR and reader screens report back through onActivityResult, which
 * routes on private request-code constants.
 */
package my.gov.norlenix.smbips;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewAssetLoader;

import shell.BaseActivity;
import shell.BiometricRunnable;
import shell.DeviceInfoRunnable;
import shell.ErrorRetryRunnable;
import shell.FallbackRunnable;
import shell.InstallUpdateListener;
import shell.LocalRunnable;
import shell.LocationRunnable;
import shell.PackageCheckRunnable;
import shell.PageReloadRunnable;
import shell.ProbeListener;
import shell.PushTokenProvider;
import shell.QrResultRunnable;
import shell.ReturnRunnable;
import shell.WebLog;

import dialogs.DownloadingDialog;
import dialogs.ErrorDialog;
import dialogs.LoadingDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.gms.tasks.OnSuccessListener;

import network.DismissListener;
import network.ErrorHandler;
import network.InterceptorFactory;
import network.ProbeCallback;
import network.Prober;
import network.TlsInterceptor;

import permissions.PermissionHandler;

import storage.SecurePrefs;

import bridge.ChromeClient;
import bridge.JsBridge;
import bridge.WebClient;

import reader.ReaderActivity;

import receivers.ActionCallbacks;
import receivers.MessageReceiver;
import receivers.ReceiverManager;

import params.IntentParamReader;

import updates.UpdateInfoCallback;

import results.PickerResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import my.gov.norlenix.smbips.lib.views.ObservableWebView;
import my.gov.norlenix.smbips.lib.webapp.component.QRScanner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import org.json.JSONObject;

/**
 * Implements the touch, handler, web-client, bridge and receiver-action callback interfaces
 * itself, so one instance receives WebView navigation hooks, JavaScript bridge calls and receiver
 * actions. Most of its state is kept in public fields that those helpers read and write.
 */
public class PAGE_Webview extends BaseActivity implements View.OnTouchListener, Handler.Callback, WebClient.Callbacks,
        JsBridge.Callbacks, ActionCallbacks {

    /**
     * Built during field initialization with this activity as its Handler.Callback, so its
     * messages go to handleMessage. No Looper is passed, so it binds to the thread constructing
     * the activity, which for an activity is the main thread.
     */
    public final Handler handler = new Handler(this);

    /**
     * Assigned in setupWebView, so it stays null until storage permission has been granted and the
     * page has been built.
     */
    public ObservableWebView webView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Tracks the page-load dialog between onPageStarted and onPageFinished; null means no dialog
     * is being tracked.
     */
    public LoadingDialog loadingDialog;


    /**
     * Reads typed values from the launching intent; each read in onCreate supplies a default that
     * applies when the extra is absent.
     */
    public IntentParamReader paramReader = new IntentParamReader();

    //Parameters
    public String pageUrl;
    public String pageTitle;
    public boolean showToolbar;
    public boolean showToolbarBackButton;
    public String toolbarBackButtonIcon;
    public String toolbarColor;
    public boolean showRefreshButton;
    public boolean showProgressIndicator;
    public boolean isPostRequest;
    /**
     * Appended without encoding after the generated POST fields in loadUrl.
     */
    public String postRequestValue;
    public static final int DEFAULT_CODE = 0;
    /**
     * Returned to the opener as sys_request_code by onBackPressed and closePage; it defaults to 1
     * when the extra is absent.
     */
    public int requestCode;
    /**
     * Starts true and is cleared by shouldOverrideUrlLoading whenever handleUrl declines a
     * navigation.
     */
    public boolean firstNavigation = true;


    /**
     * True while the offline page is the one loading. onPageStarted sets it for each page, and
     * onReceivedError skips its retry logic while it is set.
     */
    public Boolean isOfflinePage = false;
    public String offlineUrl;

    /**
     * In-app update manager
     */
    public AppUpdateManager appUpdateManager;
    /**
     * Comes from the paramPageINIT extra and decides whether onResume rechecks for a downloaded
     * update.
     */
    public boolean initOnResume;

    /**
     * All three launchers are registered in onCreate, because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    public ActivityResultLauncher<String[]> storagePermissionLauncher;
    public ActivityResultLauncher<String[]> locationPermissionLauncher;
    public ActivityResultLauncher<Intent> pickerLauncher;

    /**
     * Hold a geolocation prompt's origin and callback while the location permission request is
     * open; the location launcher's callback answers with them on a full grant.
     */
    public String pendingGeoOrigin = null;
    public GeolocationPermissions.Callback pendingGeoCallback = null;

    public ReceiverManager receiverManager;

    /**
     * Filled by prepareCameraOutput. onActivityResult returns cameraPhotoUri to the page when the
     * camera gave no data intent, and uses cameraPhotoPath only to check that a photo was
     * prepared.
     */
    public Uri cameraPhotoUri;
    public String cameraPhotoPath;

    /**
     * The page's open file chooser request. It must be answered once, either by onActivityResult
     * or by a null when a newer request replaces it.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Sets BaseActivity fields before its creation logic runs: user-controlled orientation and
     * toolbarMode 1.
     */
    public PAGE_Webview() {
        screenMode = ActivityInfo.SCREEN_ORIENTATION_USER;
        toolbarMode = 1;
    }

    /**
     * Shows an indefinite snackbar on the main_content view that stays until the user acts, with
     * an Install action handled by InstallUpdateListener. Called from onResume and from
     * updateListener when an update reports DOWNLOADED.
     */
    public static void showUpdateSnackbar(PAGE_Webview activity) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_content), "New update is ready",
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", new InstallUpdateListener(activity));
        snackbar.setActionTextColor(ContextCompat.getColor(activity, android.R.color.white));
        snackbar.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Address of the offline fallback page. onPageStarted and both shouldOverrideUrlLoading
        // overloads compare URLs to it by exact string equality.
        offlineUrl = "https://appassets.androidplatform.net/assets/www/index_offline_obs.html";

        // Parameters
        pageUrl = this.paramReader.getString(getIntent(), "paramPageURL", "");
        // All extras are read before super.onCreate, so these fields are already set while the
        // base class builds the screen. Example: a launch carrying only paramPageURL shows the
        // toolbar, back button, refresh button and progress dialog, loads by GET, and uses request
        // code 1.
        pageTitle = this.paramReader.getString(getIntent(), "paramPageTitle", "");
        showToolbar = this.paramReader.getBoolean(getIntent(), "paramPageToolbar", true);
        showToolbarBackButton = this.paramReader.getBoolean(getIntent(), "paramPageToolbarBackButton", true);
        toolbarBackButtonIcon = this.paramReader.getString(getIntent(), "paramPageToolbarBackButtonIcon",
                "BACK");
        toolbarColor = this.paramReader.getString(getIntent(), "paramPageToolbarColor", "");
        showRefreshButton = this.paramReader.getBoolean(getIntent(), "paramPageToolbarRefreshButton", true);
        showProgressIndicator = this.paramReader.getBoolean(getIntent(), "paramPageProgressIndicator", true);
        isPostRequest = this.paramReader.getBoolean(getIntent(), "paramPageIsPostRequest", false);
        postRequestValue = this.paramReader.getString(getIntent(), "paramPagePostRequestValue", "");
        requestCode = this.paramReader.getInt(getIntent(), "paramPageRequestCode", 1);
        this.paramReader.getString(getIntent(), "paramIsEnableSwapRefresh", "");
        initOnResume = this.paramReader.getBoolean(getIntent(), "paramPageINIT", false);

        super.onCreate(savedInstanceState);

        // A blank color keeps the theme colors; otherwise the same color goes to the navigation
        // bar, status bar and action bar. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse, such as a hex value without the leading #.
        if (!toolbarColor.trim().equals("")) {
            getWindow().setNavigationBarColor(Color.parseColor(toolbarColor));
            getWindow().setStatusBarColor(Color.parseColor(toolbarColor));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(toolbarColor)));
        }


        // Used for the first request below, and again by the download listener and the file
        // chooser when storage permission is missing. On any denial it shows the permission dialog
        // with positive and negative actions. On a full grant it calls setupWebView, whichever of
        // those requests triggered it.
        this.storagePermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        if (result.containsValue(false)) {
                            PermissionHandler permissionHandler = new PermissionHandler(PAGE_Webview.this);
                            PermissionPositiveAction positive = new PermissionPositiveAction(PAGE_Webview.this);
                            PermissionNegativeAction negative = new PermissionNegativeAction(PAGE_Webview.this);
                            permissionHandler.showPermissionDialog(positive, negative,
                                    new PermissionHandler(PAGE_Webview.this)
                                            .describePermissions(PermissionHandler.STORAGE_PERMISSIONS));
                        } else {
                            setupWebView();
                        }
                    }
                });
        // The page is only built once storage permission is held: at once when it is already
        // granted, otherwise from the launcher callback after the user answers. Until then webView
        // is null, so methods that post to it assume setup has already happened.
        if (!new PermissionHandler(this).hasPermissions(PermissionHandler.STORAGE_PERMISSIONS)) {
            this.storagePermissionLauncher.launch(PermissionHandler.STORAGE_PERMISSIONS);
        } else {
            setupWebView();
        }
        // Answers the stored geolocation prompt with allow true and retain false when all
        // requested permissions are granted. On a denial it shows the permission dialog with no
        // actions or description and leaves the prompt unanswered.
        this.locationPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        if (result.containsValue(false)) {
                            PermissionHandler permissionHandler = new PermissionHandler(PAGE_Webview.this);
                            permissionHandler.showPermissionDialog(null, null, null);
                        } else {
                            pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
                        }
                    }
                });


        // Picks started through this launcher are handled by PickerResultCallback, separately from
        // the I_FILE_CHOOSER branch of onActivityResult.
        this.pickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PickerResultCallback(this));

        // Owns the broadcast receiver that bringToFront registers and onDestroy unregisters.
        this.receiverManager = new ReceiverManager(this);

        /*
        We check the update directly if there is already we download the update
         */
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // Kept in a field so onResume can recheck the update state and onDestroy can unregister
        // updateListener. The result of this first check goes to UpdateInfoCallback.
        this.appUpdateManager = appUpdateManager;
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new UpdateInfoCallback(this));
    }

    /**
     * Names an output file in the app's external Pictures directory: IMG_, then the local time as
     * yyyyMMdd_HHmmss, then .jpg. It exposes that file through the FileProvider authority
     * packageName plus .fileprovider. Only names are derived here; the camera app writes the file,
     * and two calls within the same second produce the same name. getUriForFile throws
     * IllegalArgumentException if the directory is not covered by the provider's configured paths.
     */
    public void prepareCameraOutput() throws IOException {
        String imageFileName = "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(storageDir, imageFileName);
        cameraPhotoPath = "file:" + imageFile.getAbsolutePath();
        cameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
    }

    /**
     * Builds the page: inflates the WebView layout into the base class's contentLayout, sets up
     * the toolbar, configures WebView settings and clients, then loads pageUrl. It runs from
     * onCreate or from the storage permission callback.
     */
    public void setupWebView() {
        View holder = View.inflate(this, R.layout.page_default_webview, contentLayout);
        this.setTitle("" + this.pageTitle);
        // The icon is chosen case-insensitively after trimming, so " close " also selects the
        // close icon and any other value shows the back arrow. Both icons call onBackPressed,
        // whose behavior depends on showToolbarBackButton.
        if (this.toolbarBackButtonIcon.trim().toUpperCase().equals("CLOSE")) {
            toolbar.setNavigationIcon(R.drawable.outline_close_24);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationIcon(R.drawable.outline_arrow_back_ios_24);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (!this.showToolbar) {
            toolbar.setVisibility(View.GONE);
        }

        // The layout's progress bar stays hidden; loading is shown by LoadingDialog instead, and
        // onProgressChanged is left empty.
        ProgressBar pb = findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);

        webView = holder.findViewById(R.id.webView);
        // These settings let page scripts run, read files and content URIs, use DOM storage and
        // databases, play media without a tap, and ask for location.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        // Exposes JsBridge to page scripts as the global object Android. JavaScript interface
        // methods run off the main thread, while WebView calls must be made on the WebView's own
        // thread, which is why replies are posted to webView.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        // Touches reach onTouch, which schedules the delayed message 1 but returns false so the
        // WebView still handles the touch itself.
        webView.setOnTouchListener(this);


        // This later call replaces the LOAD_NO_CACHE set above, so pages follow the normal HTTP
        // cache rules.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Compatibility mode lets an HTTPS page load some HTTP subresources that strict blocking
        // would refuse.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocus(View.FOCUS_DOWN);

        swipeRefresh = holder.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is disabled; refreshing goes through the toolbar menu, and
        // RefreshListener only logs if the gesture is ever enabled.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new RefreshListener());

        //Load URL
        WebLog.log("START->" + pageUrl);

        // Downloads are fetched again with OkHttp into the app's external Downloads directory and
        // then handed to a viewer app with ACTION_VIEW.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // handle download start
                if (loadingDialog != null) {
                    // The page-load dialog is closed first so it does not sit over the download
                    // dialog. dismissAllowingStateLoss avoids the state-loss exception when the
                    // activity's state is already saved.
                    try {
                        loadingDialog.dismissAllowingStateLoss();
                        loadingDialog = null;
                    } catch (Exception e) {
                        // fragment already removed
                    }
                }
                PermissionHandler permissionHandler = new PermissionHandler(PAGE_Webview.this);

                // Without storage permission, the permission request is launched and this download
                // is dropped; the user has to start it again after granting.
                if (!permissionHandler.hasPermissions(PermissionHandler.STORAGE_PERMISSIONS)) {
                    PAGE_Webview.this.storagePermissionLauncher.launch(PermissionHandler.STORAGE_PERMISSIONS);
                } else {
                    Map<String, String> params = new LinkedHashMap<>();
                    // This local DownloadingDialog is separate from the loadingDialog field, which
                    // stays null here; the network callbacks below close this one.
                    DownloadingDialog loadingDialog = new DownloadingDialog();
                    loadingDialog.show(getSupportFragmentManager(), "LOADING");

                    File rootPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                    String filename = "";

                    // With a header such as attachment; filename="report.pdf", the regex captures
                    // report.pdf. A header with no filename= part does not match, so replaceFirst
                    // returns the whole header unchanged and that text becomes the name.
                    if (null != contentDisposition && !contentDisposition.trim().equals("")) {
                        //Try to use the contentDisposition
                        filename = contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
                    } else {
                        //Try to guess the filename by myself
                        filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }

                    // Keep only the last path segment so the file lands in the downloads folder
                    filename = new File(filename).getName();
                    // Example: ../../x.pdf has already been cut to x.pdf. Names that reduce to
                    // empty, . or .. would point at the Downloads directory or its parent, so they
                    // fall back to the URL-based guess, also cut to its last segment.
                    if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                        filename = new File(URLUtil.guessFileName(url, null, mimetype)).getName();
                    }


                    // An existing file with the same name is overwritten, because the stream below
                    // opens it without append.
                    File fileDestination = new File(rootPath, filename);

                    // An empty anonymous subclass; TlsInterceptor receives it and is the only
                    // interceptor added to this client.
                    InterceptorFactory.Builder factoryBuilder = new InterceptorFactory.Builder() {
                    };
                    final OkHttpClient client;
                    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.interceptors().add(new TlsInterceptor(factoryBuilder));
                    client = builder.build();


                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    requestBuilder.addHeader("Connection", "keep-alive");
                    // Asking for identity encoding requests the body uncompressed, so the bytes
                    // written to disk are the file itself.
                    requestBuilder.addHeader("Accept-Encoding", "identity");
                    Request request = requestBuilder.build();


                    String finalFilename = filename;
                    // enqueue runs the callbacks on an OkHttp worker thread, so dialog dismissals
                    // and dialog shows are moved to the UI thread with runOnUiThread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure only closes the download dialog; no error message
                            // is shown on this path.
                            runOnUiThread(loadingDialog::dismissAllowingStateLoss);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // Any 2xx status counts as success; every other status goes to the
                                // status-specific error messages.
                                if (200 <= response.code() && 299 >= response.code()) {
                                    File file = fileDestination;
                                    Sink output = Okio.sink(new FileOutputStream(file, false));
                                    BufferedSink bufferedSink = Okio.buffer(output);
                                    BufferedSource source = response.body().source();
                                    // Each read moves up to 8192 bytes into the sink's buffer, and
                                    // full segments are written to the file as they fill, so
                                    // memory use stays bounded whatever the download size. close
                                    // then flushes the last partial segment.
                                    while (source.read(bufferedSink.getBuffer(),
                                            8192) != -1L) {
                                        bufferedSink.emitCompleteSegments();
                                    }

                                    bufferedSink.close();
                                    call.cancel();
                                    runOnUiThread(loadingDialog::dismissAllowingStateLoss);


                                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                    String ext = MimeTypeMap.getFileExtensionFromUrl(finalFilename);

                                    String type = mimeTypeMap.getMimeTypeFromExtension(ext);
                                    if (type == null) {
                                        type = "*/*";
                                    }
                                    Uri uri = Uri.fromFile(fileDestination);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        uri = FileProvider.getUriForFile(getApplicationContext(),
                                                getPackageName() + ".fileprovider", new File(uri.getPath()));
                                    }
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(uri, type);
                                    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // If no installed app can view this type, startActivity throws
                                    // and the catch below shows the generic error dialog.
                                    startActivity(viewIntent);
                                } else {
                                    // Something went wrong trying to download this file.
                                    // E.g. 404 - File not found.
                                    response.close();
                                    runOnUiThread(loadingDialog::dismissAllowingStateLoss);

                                    ErrorHandler errorHandler = new ErrorHandler(PAGE_Webview.this);


                                    // Example: a 404 shows SYSTEM_NOT_FOUND, a 500 shows
                                    // SYSTEM_INTERNAL_SERVER_ERROR, and a 403 falls through to
                                    // SYSTEM_UNKNOWN_ERROR.
                                    switch (response.code()) {
                                        case 404:
                                            errorHandler.showError(getResources().getString(R.string.SYSTEM_NOT_FOUND));
                                            break;
                                        case 500:
                                            errorHandler.showError(getResources().getString(R.string.SYSTEM_INTERNAL_SERVER_ERROR));
                                            break;
                                        default:
                                            errorHandler.showError(errorHandler.context.getResources().getString(R.string.SYSTEM_UNKNOWN_ERROR));
                                            break;
                                    }

                                }
                            } catch (Exception e) {
                                // Covers file write errors and viewer launch failures alike: the
                                // download dialog closes, and a generic error dialog with an OK
                                // button is shown on the UI thread.
                                runOnUiThread(loadingDialog::dismissAllowingStateLoss);
                                String message = getResources().getString(R.string.SYSTEM_UNKNOWN_ERROR);
                                ErrorDialog errorDialog = new ErrorDialog();
                                errorDialog.message = "" + message;
                                String okText = getString(R.string.SYSTEM_OK);
                                DismissListener dismissListener = new DismissListener();
                                errorDialog.buttonText = okText;
                                errorDialog.buttonListener = dismissListener;
                                runOnUiThread(() -> errorDialog.show(getSupportFragmentManager(), "ErrorHelper"));
                            }
                        }
                    });
                }
            }
        });

        // Maps requests under /assets/ on the loader's default domain to files in the app's assets
        // folder. shouldInterceptRequest below routes every request through it, and a request that
        // does not match gets null and loads from the network as usual.
        final WebViewAssetLoader.Builder assetLoaderBuilder = new WebViewAssetLoader.Builder();
        WebViewAssetLoader.AssetsPathHandler pathHandler = new WebViewAssetLoader.AssetsPathHandler(PAGE_Webview.this);
        assetLoaderBuilder.addPathHandler("/assets/", pathHandler);



        final WebViewAssetLoader assetLoader = assetLoaderBuilder.build();


        webView.setWebViewClient(new WebClient(this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Exact string match, so a query string or fragment added to the offline address
                // counts as an ordinary page. The offline branch shows no loading dialog and
                // closes one left open.
                if (url.equals(offlineUrl)) {
                    isOfflinePage = true;

                    try {
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                        }
                    } catch (Exception e) {
                        // fragment already removed
                    }
                } else {
                    isOfflinePage = false;
                    // Each non-offline page start clears the cache, including disk files, and the
                    // back history, so the WebView's own history holds no earlier pages.
                    webView.clearCache(true);
                    webView.clearHistory();
                    // A dialog is only created when the field is null, so a second onPageStarted
                    // before onPageFinished reuses the open dialog. Showing can fail once state is
                    // saved, which the catch absorbs.
                    if (showProgressIndicator && loadingDialog == null) {
                        loadingDialog = new LoadingDialog();
                        loadingDialog.message = getString(R.string.SYSTEM_LOADING);
                        try {
                            loadingDialog.show(getSupportFragmentManager(), "PROGRESS");
                        } catch (Exception e) {
                            // fragment already removed
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebLog.log("END->" + url);
                // The dialog is dismissed and the field reset only when showProgressIndicator is
                // set, the same condition under which onPageStarted creates one.
                if (showProgressIndicator) {
                    if (loadingDialog != null) {
                        try {
                            loadingDialog.dismissAllowingStateLoss();
                            loadingDialog = null;
                        } catch (Exception e) {
                            // fragment already removed
                        }
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                Uri uri = request.getUrl();

                // Returning false lets the WebView load the offline page itself; stopLoading first
                // halts whatever load is in progress.
                try {
                    if (uri.toString().equals(offlineUrl)) {
                        webView.stopLoading();
                        return false;
                    }
                } catch (Exception e) {
                    //null
                }

                // When handleUrl returns false, firstNavigation is cleared and handleUrl is asked
                // a second time, and that second answer is returned. When it returns true, the
                // WebView skips the load.
                if (!handleUrl(uri)) {
                    firstNavigation = false;

                    return handleUrl(request.getUrl());
                }

                return true;

            }


            // Pre-API-24 form of the same hook. Here a URL that handleUrl declines falls through
            // to the WebClient superclass instead of a second handleUrl call.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Uri uri = Uri.parse(url);

                try {
                    if (uri.toString().equals(offlineUrl)) {
                        webView.stopLoading();
                        return false;
                    }
                } catch (Exception e) {
                    //null
                }

                if (!handleUrl(uri)) {
                    firstNavigation = false;
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;

            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();

                // Only main-frame failures on normal pages are considered, so a failing image or
                // script, or an error on the offline page itself, triggers nothing here.
                if (!isOfflinePage && request.isForMainFrame()) {
                    String failingUrl = request.getUrl().toString();
                    boolean isPrivateHost = false;
                    // A URL containing any entry of WebLog.hosts as a substring is treated as
                    // private and is not sent to the retry screen. Because this is substring
                    // matching, an entry can also match inside a path or query.
                    for (String host : WebLog.hosts) {
                        if (failingUrl.contains(host)) {
                            isPrivateHost = true;
                            break;
                        }
                    }

                    //Check if it's just a lack of internet connection?
                    if (!isPrivateHost && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT
                            || errorCode == ERROR_TIMEOUT)) {
                        // Only DNS, connect and timeout errors count as a lost connection; an SSL
                        // error code, for example, posts nothing. The retry runnable is posted
                        // rather than run inline, so it executes after this callback returns.
                        new Handler(PAGE_Webview.this).post(new ErrorRetryRunnable(PAGE_Webview.this));
                    }
                }
            }

            // Deprecated overload left empty; error handling uses the request-based form above.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Runs for each resource request, off the main thread. A null from the loader means
            // the WebView fetches the resource normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                Uri uri = request.getUrl();

                return assetLoader.shouldInterceptRequest(uri);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        webView.setWebChromeClient(new ChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // Without storage permission the chooser is not opened. Instead the permission
                // request is launched and false is returned, telling the WebView this callback
                // will not be answered.
                PermissionHandler permissionHandler = new PermissionHandler(PAGE_Webview.this);

                if (!permissionHandler.hasPermissions(PermissionHandler.STORAGE_PERMISSIONS)) {
                    PAGE_Webview.this.storagePermissionLauncher.launch(PermissionHandler.STORAGE_PERMISSIONS);
                    return false;
                }

                // A still-open earlier request is answered with null first, since the WebView
                // expects each file chooser callback to be answered once.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }

                fileChooserCallback = filePathCallback;

                String acceptTypes = Arrays.toString(fileChooserParams.getAcceptTypes());

                List<Intent> intentList = new ArrayList<Intent>();
                // singleAndMultiple below is true when there is more than one accept type or the
                // first one is empty. An input with no accept attribute gives [""], so every
                // camera, video and audio capture app is offered. Index 0 is read directly, so the
                // array needs at least one entry.
                PackageManager packageManager = getPackageManager();
                //Let's check if the selected value are multiple or single types
                boolean singleAndMultiple = fileChooserParams.getAcceptTypes().length > 1
                        || fileChooserParams.getAcceptTypes()[0].trim().isEmpty();

                //Let's check the Image
                if (acceptTypes.trim().toUpperCase().contains("IMAGE/") || singleAndMultiple) {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    // One explicit intent is built per camera activity found. Each pass calls
                    // prepareCameraOutput again, so cameraPhotoUri ends as the last file prepared,
                    // and each intent carries the URI current when it was built.
                    for (ResolveInfo res : listCam) {
                        Intent camIntent = new Intent(captureIntent);
                        camIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        camIntent.setPackage(res.activityInfo.packageName);
                        camIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        camIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // A failed prepare is only logged; the intent is still added with
                            // whatever cameraPhotoUri held before.
                            try {
                               prepareCameraOutput();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            camIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    cameraPhotoUri);

                        intentList.add(camIntent);
                    }

                }

                //Let check Video
                if (acceptTypes.trim().toUpperCase().contains("VIDEO/") || singleAndMultiple) {
                    Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    for (ResolveInfo res : listCam) {
                        Intent camIntent = new Intent(captureIntent);
                        camIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        camIntent.setPackage(res.activityInfo.packageName);
                        camIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        camIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Quality 0 asks for low quality; the size limit is 1024 * 1024 * 5 =
                        // 5,242,880 bytes and the duration limit is 60 seconds.
                        camIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        camIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024L * 5L);
                        camIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                        intentList.add(camIntent);
                    }
                }


                //Let check Audio
                if (acceptTypes.trim().toUpperCase().contains("AUDIO/") || singleAndMultiple) {
                    // Sound recorder activities are listed the same way, without an output
                    // location or limits.
                    Intent captureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    for (ResolveInfo res : listCam) {
                        Intent camIntent = new Intent(captureIntent);
                        camIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        camIntent.setPackage(res.activityInfo.packageName);
                        camIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        camIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intentList.add(camIntent);
                    }
                }

                //Now, let check given file types
                Intent filesIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // EXTRA_MIME_TYPES passes the page's own accept types to pickers that support
                // several types at once.
                filesIntent.setType("image/*|video/*|audio/*|application/*");
                filesIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                List<ResolveInfo> listGallery = packageManager.queryIntentActivities(filesIntent, 0);
                for (ResolveInfo res : listGallery) {
                    Intent galleryIntent = new Intent(filesIntent);
                    galleryIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    galleryIntent.setPackage(res.activityInfo.packageName);
                    galleryIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    galleryIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // The chooser shows the content picker plus the capture intents as extra choices;
                // the chosen result returns to onActivityResult under I_FILE_CHOOSER.
                Intent chooserIntent = Intent.createChooser(filesIntent, "Attachment Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        intentList.toArray(new Parcelable[intentList.size()]));
                PAGE_Webview.this.startActivityForResult(chooserIntent, I_FILE_CHOOSER);

                return true;
            }

            // Authorities are compared, and they include any port, so the same host on another
            // port is denied. A match grants every requested resource at once, such as camera and
            // microphone together. Objects.equals also treats two null authorities as equal.
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                // Only the page's own origin gets the camera or microphone
                if (Objects.equals(permissionRequest.getOrigin().getAuthority(), Uri.parse(pageUrl).getAuthority())) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
                super.onPermissionRequestCanceled(permissionRequest);

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // Any earlier pending prompt is dropped here without being answered.
                pendingGeoOrigin = null;
                pendingGeoCallback = null;
                PermissionHandler permissionHandler = new PermissionHandler(PAGE_Webview.this);
                String[] locationPermissions = PermissionHandler.LOCATION_PERMISSIONS;
                if (!permissionHandler.hasPermissions(locationPermissions)) {
                    // The origin and callback are kept for the launcher's result, which answers
                    // them on a full grant.
                    locationPermissionLauncher.launch(locationPermissions);
                    pendingGeoOrigin = origin;
                    pendingGeoCallback = callback;
                } else {
                    // retain false means the WebView does not remember this grant, so the page's
                    // next request comes through this method again.
                    callback.invoke(origin, true, false);
                }
            }
        });

        // Launch webapps app with the following url
        this.loadUrl(pageUrl);


    }


    /**
     * POST loads send a form-encoded body of app and device fields; any other load uses GET with
     * an extra header map. This is used for the first load and for the refresh menu item, so a
     * refresh re-sends the POST with current token values.
     */
    public void loadUrl(String url) {
        if (this.isPostRequest) {
            String postParams = "";
            try {
                // Example with device release 14 and an empty postRequestValue:
                // __BS_AUTH_TOKEN__=<token>&__BS_NOTIFICATION_TOKEN__=<token>&__BS_DEVICE_OS__=android&__BS_DEVICE_OS_VERSION__=14&__BS_APP_VERSION__=1.0.5&__BS_APP_ID__=my.gov.norlenix.smbips.
                // Only UnsupportedEncodingException is caught, which leaves the body empty.
                // URLEncoder.encode throws NullPointerException on a null token, and that
                // exception propagates out of this method.
                postParams = "__BS_AUTH_TOKEN__=" + URLEncoder.encode(SYSTEM_Global.getAuthToken(), "UTF-8")
                        + "&"
                        + "__BS_NOTIFICATION_TOKEN__=" + URLEncoder.encode(SYSTEM_Global.getNotificationToken(), "UTF-8")
                        + "&"
                        + "__BS_DEVICE_OS__=" + "android"
                        + "&"
                        + "__BS_DEVICE_OS_VERSION__=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
                        + "&"
                        + "__BS_APP_VERSION__=" + URLEncoder.encode("1.0.5", "UTF-8")
                        + "&"
                        + "__BS_APP_ID__=" + URLEncoder.encode("my.gov.norlenix.smbips", "UTF-8")
                        + (postRequestValue.isEmpty() ? "" : "&" + postRequestValue);
            } catch (UnsupportedEncodingException e) {
            }
            webView.postUrl(url, postParams.getBytes());
        } else {
            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer YOUR_API_TOKEN");
            webView.loadUrl(url, header);
        }
    }

    @Override
    public void onBackPressed() {
        // With the back button enabled, back closes the screen and returns RESULT_OK with an empty
        // result and this page's request code. Otherwise the page's bsBackButtonCallback is called
        // 150 ms later and the activity stays open.
        if (showToolbarBackButton) {
            // The launching intent is reused as the result, so all of its original extras travel
            // back to the opener as well.
            Intent returnIntent = this.getIntent();
            returnIntent.putExtra("result", "");
            returnIntent.putExtra("sys_request_code", this.requestCode);
            PAGE_Webview.this.setResult(RESULT_OK, returnIntent);
            PAGE_Webview.this.finish();
        } else {
            // go back to previous page on webview
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String call = "javascript:bsBackButtonCallback()";
                    webView.loadUrl(call);
                }
            }, 150);
        }


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN on the WebView schedules message 1 for 500 ms later; handleMessage shows a
        // toast for it unless message 2 removes it first.
        if (v.getId() == R.id.webView) {
            if (event.getAction() ==
                    android.view.MotionEvent.ACTION_DOWN) {
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for the two message codes it handles and false for any other, leaving those
        // to the Handler itself.
        if (msg.what == 2) {
            handler.removeMessages(1);
            return true;
        } else if (msg.what == 1) {
            Toast.makeText(this, "WebView clicked", Toast.LENGTH_SHORT).show();

            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        if (!this.showRefreshButton) {
            //Hide refresh button
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            refresh.setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Refresh reloads the WebView's current URL, not pageUrl, through loadUrl, so in POST mode
        // the form fields are re-posted to whatever page is currently shown.
        if (id == R.id.menu_refresh) {

            String url = webView.getUrl();
            this.loadUrl(url);
            this.swipeRefresh.setRefreshing(false);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * sys_is_local decides the result: absent or null gives RESULT_OK, true gives RESULT_CANCELED,
     * and false returns without closing. isNull is also true for a missing key. A message without
     * an APP object throws, the exception is logged, and the page stays open.
     */
    @Override
    public void closePage(JSONObject objJSON_Shell) {
        try {
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_is_local")) {
                if (objJSON_Shell.getJSONObject("APP").getBoolean("sys_is_local")) {
                    Intent returnIntent = this.getIntent();
                    returnIntent.putExtra("result", "");
                    returnIntent.putExtra("sys_request_code", this.requestCode);
                    setResult(RESULT_CANCELED, returnIntent);
                } else {
                    return;
                }
            } else {
                Intent returnIntent = this.getIntent();
                returnIntent.putExtra("result", "");
                returnIntent.putExtra("sys_request_code", this.requestCode);
                setResult(RESULT_OK, returnIntent);
            }

            PAGE_Webview.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether GPS or network location is switched on: status 1 and true if either provider
     * is enabled, 0 and false if neither is. A provider query that throws counts as disabled. The
     * reply goes through LocationRunnable 150 ms later with the page's sys_request_code.
     */
    @Override
    public void checkLocationService(JSONObject objJSON_Shell) {

        try {

            int ret_value = 0;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!gps_enabled && !network_enabled) {
                webView.postDelayed(new LocationRunnable(this, ret_value, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"), false), 150);
            } else {
                webView.postDelayed(new LocationRunnable(this, 1, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"), true), 150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * sys_type GET or SET, trimmed and compared case-insensitively, selects reading or writing the
     * auth token; any other type does nothing. Each reply calls bsAuthTokenCallback with status 1
     * and the current token, or with 0 and an empty string on failure.
     */
    @Override
    public void handleAuthToken(JSONObject objJSON_Shell) {
        try {
            if (objJSON_Shell.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("GET")) {
                try {
                    postAuthTokenCallback(1, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "" + SYSTEM_Global.getAuthToken());
                } catch (Exception e) {
                    postAuthTokenCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"), "");
                }
            } else if (objJSON_Shell.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("SET")) {
                try {
                    // SET stores sys_value through prefs.encode under auth_token. commit writes
                    // synchronously before the reply reads the token back through
                    // SYSTEM_Global.getAuthToken.
                    String sys_value = objJSON_Shell.getJSONObject("APP").getString("sys_value");
                    SecurePrefs prefs = SYSTEM_Global.prefs;
                    SharedPreferences.Editor editor = prefs.preferences.edit();
                    editor.putString("auth_token", prefs.encode(sys_value));
                    editor.commit();
                    postAuthTokenCallback(1, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "" + SYSTEM_Global.getAuthToken());
                } catch (Exception e) {
                    postAuthTokenCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"), "");
                    // Returning here skips the notification token step when storing failed.
                    return;
                }

                // Register the notification token once a new auth token is stored
                try {
                    // Registration only runs when a non-blank notification token exists, and any
                    // exception it raises is swallowed, so the reply already posted is unaffected.
                    if (!SYSTEM_Global.getNotificationToken().equals(null)
                            && !SYSTEM_Global.getNotificationToken().trim().equals("")) {
                        MyFirebaseMessagingService.registerToken(PushTokenProvider.current(), WebLog.current());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens QRScanner with the module name and the page's request code. The result returns under
     * I_QR_READER and is passed to bsQRCodeReaderCallback without delay.
     */
    @Override
    public void openQrScanner(String moduleName, JSONObject objJSON_Shell) {
        try {

            Intent intent = new Intent();
            intent.setClass(PAGE_Webview.this, QRScanner.class);
            intent.putExtra("paramModule", moduleName + "");
            intent.putExtra("paramRequestCode",
                    objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
            PAGE_Webview.this.startActivityForResult(intent, I_QR_READER);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends device and app details as one JSON string through DeviceInfoRunnable 150 ms later.
     * Version, manufacturer and model are URL-encoded before going into the JSON, so a model of
     * Model X arrives as Model+X. The app name and notification token are not encoded, and the app
     * version and build number are fixed strings.
     */
    @Override
    public void sendDeviceInfo(JSONObject objJSON_Shell) {

        try {


            JSONObject jsonObj = new JSONObject();
            jsonObj.put("__BS_DEVICE_OS__", "android");
            jsonObj.put("__BS_DEVICE_OS_VERSION__", "" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            jsonObj.put("__BS_DEVICE_MANUFACTURER__", "" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            jsonObj.put("__BS_DEVICE_MODEL__", "" + URLEncoder.encode(Build.MODEL, "UTF-8"));
            jsonObj.put("__BS_APP_VERSION__", "" + URLEncoder.encode("1.0.5", "UTF-8"));
            jsonObj.put("__BS_APP_NAME__", "" + getString(R.string.app_name));
            jsonObj.put("__BS_NOTIFICATION_TOKEN__", "" + SYSTEM_Global.getNotificationToken());
            jsonObj.put("__BS_BUILD_NUMBER__", "20201119_1");


            String ret_value = jsonObj.toString();
            webView.postDelayed(new DeviceInfoRunnable(this, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                    ret_value), 150);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Masks uiMode down to its night bits. YES replies 1 with 'true', NO and UNDEFINED reply 0
     * with 'false', and any other value sends no reply.
     */
    @Override
    public void checkNightMode(JSONObject objJSON_Shell) {

        try {

            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    postNightModeCallback(1, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            true);

                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    postNightModeCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            false);
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    postNightModeCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            false);
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether weak biometrics or the device credential can authenticate. SUCCESS replies 1
     * and true; no hardware, hardware unavailable and nothing enrolled reply 0 and false. Any
     * other status code, such as a required security update, sends no reply.
     */
    @Override
    public void checkBiometric(JSONObject objJSON_Shell) {
        try {

            int authenticate = BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

            BiometricManager bioMetricManager = BiometricManager.from(this);

            switch (bioMetricManager.canAuthenticate(authenticate)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    //APP can authenticate using biometrics.
                    postBiometricCallback(1, true,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    //No biometric features available on this device.
                    postBiometricCallback(0, false,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));

                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    //Biometric features are currently unavailable.
                    postBiometricCallback(0, false,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    //No biometric credentials enrolled.
                    postBiometricCallback(0, false,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startTime is set just before the call is enqueued, and ProbeCallback receives both the
     * prober and a ProbeListener. No page callback is sent from this method.
     */
    @Override
    public void probeConnection() {
        try {
            // Probe
            final Prober prober = new Prober();
            ProbeListener probeListener = new ProbeListener();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://google.com");
            Request request = requestBuilder.build();
            prober.startTime = System.currentTimeMillis();
            OkHttpClient client = prober.client;
            client.newCall(request).enqueue(new ProbeCallback(prober, probeListener));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when sys_value is present. It moves this task to the front, which needs the
     * REORDER_TASKS permission, then registers the receiver named by the trimmed sys_value through
     * receiverManager, which onDestroy unregisters.
     */
    @Override
    public void bringToFront(JSONObject objJSON_Shell) {
        try {

            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_value")) {
                final ActivityManager am =
                        (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);

                String receiverName = objJSON_Shell.getJSONObject("APP").getString("sys_value").trim();
                receiverManager.register("" + receiverName, PAGE_Webview.this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system share chooser with the trimmed sys_share_text as plain text. When the field
     * is absent or null, nothing happens and no reply is sent.
     */
    @Override
    public void share(JSONObject objJSON_Shell) {

        try {
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_share_text")) {
                final String strUrl = objJSON_Shell.getJSONObject("APP").getString("sys_share_text").trim();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "" + strUrl);
                startActivity(Intent.createChooser(share, "Share"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throwing NameNotFoundException means the app is treated as not installed. The
     * reply is PackageCheckRunnable with 1 and true or 0 and false, 150 ms later. From API 30,
     * package visibility rules make packages not declared for querying look absent.
     */
    @Override
    public void checkAppInstalled(JSONObject objJSON_Shell) {

        try {
            String packageName = "" + objJSON_Shell.getJSONObject("APP").getString("sys_app_id");

            boolean app_installed = false;
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e) {

                app_installed = false;
            }

            if (app_installed) {
                //This intent was found
                webView.postDelayed(new PackageCheckRunnable(this, 1, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                        true), 150);

            } else {
                //Not found
                webView.postDelayed(new PackageCheckRunnable(this, 0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                        false), 150);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts MainThreadTask to the main looper, so the task runs on the UI thread whichever thread
     * calls this.
     */
    @Override
    public void runMainTask() {
        try {
            new Handler(Looper.getMainLooper()).post(new MainThreadTask(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ReaderActivity with the module name and request code. Its result comes back under
     * I_QR_READER_FOR_RESULT and is relayed by QrResultRunnable.
     */
    @Override
    public void openReader(String moduleName, JSONObject objJSON_Shell) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, ReaderActivity.class);
            intent.putExtra("paramModule", "" + moduleName);
            intent.putExtra("paramRequestCode",
                    objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
            startActivityForResult(intent, I_QR_READER_FOR_RESULT);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPermissionRequest compares origins against pageUrl, so a new value here also changes which
     * origin can get camera and microphone grants.
     */
    @Override
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * Same three-way switch as closePage: sys_is_local true posts LocalRunnable, false does
     * nothing, and absent or null posts PageReloadRunnable. Both runnables are posted to the
     * WebView's thread.
     */
    @Override
    public void reloadPage(JSONObject objJSON_Shell) {
        try {

            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_is_local")) {
                if (objJSON_Shell.getJSONObject("APP").getBoolean("sys_is_local")) {
                    this.webView.post(new LocalRunnable(this));
                } else {
                    return;
                }
            } else {
                this.webView.post(new PageReloadRunnable(this));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens another instance of this activity for sys_url and sys_title. Each optional sys_ key is
     * copied to its matching extra only when present and non-null, so the child otherwise falls
     * back to the defaults read in its onCreate, for example a visible toolbar. A missing sys_url
     * or sys_title throws before anything starts. The child's result returns under I_PAGE_WEBVIEW.
     */
    @Override
    public void openPage(String moduleName, JSONObject objJSON_Shell) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, PAGE_Webview.class);
            intent.putExtra("paramModule", "" + moduleName);
            intent.putExtra("paramPageURL", "" + objJSON_Shell.getJSONObject("APP").getString("sys_url"));
            intent.putExtra("paramPageTitle", objJSON_Shell.getJSONObject("APP").getString(
                    "sys_title"));

            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_toolbar")) {
                intent.putExtra("paramPageToolbar",
                        objJSON_Shell.getJSONObject("APP").getBoolean("sys_toolbar"));
            }
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_toolbar_back_button")) {
                intent.putExtra("paramPageToolbarBackButton",
                        objJSON_Shell.getJSONObject("APP").getBoolean("sys_toolbar_back_button"));
            }
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_toolbar_back_button_icon")) {
                intent.putExtra("paramPageToolbarBackButtonIcon",
                        objJSON_Shell.getJSONObject("APP").getString("sys_toolbar_back_button_icon"));
            }
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_toolbar_color")) {
                intent.putExtra("paramPageToolbarColor",
                        objJSON_Shell.getJSONObject("APP").getString("sys_toolbar_color"));
            }

            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_toolbar_refresh_button")) {
                intent.putExtra("paramPageToolbarRefreshButton",
                        objJSON_Shell.getJSONObject("APP").getBoolean("sys_toolbar_refresh_button"));
            }
            if (!objJSON_Shell.getJSONObject("APP").isNull("sys_progress_indicator")) {
                intent.putExtra("paramPageProgressIndicator",
                        objJSON_Shell.getJSONObject("APP").getBoolean("sys_progress_indicator"));
            }
            if (!objJSON_Shell.getJSONObject("APP").isNull(
                    "sys_is_post")) {
                intent.putExtra("paramPageIsPostRequest",
                        objJSON_Shell.getJSONObject("APP").getBoolean("sys_is_post"));
            }

            if (!objJSON_Shell.getJSONObject("APP").isNull(
                    "sys_post_params")) {
                intent.putExtra("paramPagePostRequestValue",
                        objJSON_Shell.getJSONObject("APP").getString("sys_post_params"));
            }

            if (!objJSON_Shell.getJSONObject("APP").isNull(
                    "sys_request_code")) {
                intent.putExtra("paramPageRequestCode",
                        objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"));
            }
            intent.putExtra("paramWithGET", true);
            startActivityForResult(intent, I_PAGE_WEBVIEW);
            // The same slide_left animation is used for both the incoming and the outgoing screen.
            overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads or writes the page's JSON value under bubble_shell_json, using the same GET and SET
     * scheme as handleAuthToken. SET writes the encoded value with a synchronous commit, then
     * replies with prefs.getString for that key. Failures reply 0 with an empty string, and any
     * other sys_type sends no reply.
     */
    @Override
    public void handleJsonStorage(JSONObject objJSON_Shell) {

        try {
            if (objJSON_Shell.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("GET")) {

                try {
                    postJsonStorageCallback(1,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "" + SYSTEM_Global.prefs.getString("bubble_shell_json", ""));
                } catch (Exception e) {
                    postJsonStorageCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "");
                }

            } else if (objJSON_Shell.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("SET")) {
                try {
                    String sys_value =
                            objJSON_Shell.getJSONObject("APP").getString("sys_value");
                    //Save to SharedPref
                    SecurePrefs prefs = SYSTEM_Global.prefs;
                    SharedPreferences.Editor editor = prefs.preferences.edit();
                    editor.putString("bubble_shell_json", prefs.encode(sys_value));
                    editor.commit();

                    postJsonStorageCallback(1,
                            objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "" + SYSTEM_Global.prefs.getString("bubble_shell_json", ""));
                } catch (Exception e) {
                    postJsonStorageCallback(0, objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                            "");
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether PermissionHandler finds the location permissions held: 0 and 'false' if not,
     * 1 and 'true' if so, through bsIsLocationPermissionEnableCallback 150 ms later. This method
     * does not prompt; requesting is done in onGeolocationPermissionsShowPrompt.
     */
    @Override
    public void checkLocationPermission(JSONObject objJSON_Shell) {

        try {

            int ret_value = 0;
            if (!(new PermissionHandler(PAGE_Webview.this)).hasPermissions(PermissionHandler.LOCATION_PERMISSIONS)) {
                ret_value = 0;
                postLocationCallback(ret_value,
                        objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                        false);

            } else {
                ret_value = 1;
                postLocationCallback(ret_value,
                        objJSON_Shell.getJSONObject("APP").getInt("sys_request_code"),
                        true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on sys_type, trimmed and upper-cased. Successful launches send no reply. The
     * Facebook, MAP, MAPWITHDIRECTION and APP branches report a failed launch with
     * postOpenAppCallback false. Failures in other branches only reach the outer catch, and an
     * unknown sys_type does nothing.
     */
    @Override
    public void openExternal(JSONObject obj) {

        try {
            if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("YOUTUBE")) {

                String url = obj.getJSONObject("APP").getString("sys_url");
                // Group 1 captures the video id: the text after the short-link host, watch?v=, v/,
                // embed/ or a user path, stopping at &, #, ? or a newline. Example: a watch URL
                // ending in ?v=abc123&t=5 yields abc123.
                Pattern compiledPattern = Pattern.compile("http(?:s)?:\\/\\/(?:m.)?(?:www\\.)?youtu(?:\\.be\\/|be\\.com\\/(?:watch\\?(?:feature=youtu.be\\&)?v=|v\\/|embed\\/|user\\/(?:[\\w#]+\\/)+))([^&#?\\n]+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledPattern.matcher(url);
                String id = null;
                if (matcher.find()) {
                    id = matcher.group(1);
                }

                // The app scheme is tried first; ActivityNotFoundException falls back to the web
                // watch page with the same id.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + id));
                try {
                    startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(webIntent);
                }

            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("BROWSER")) {

                String url = obj.getJSONObject("APP").getString("sys_url");
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.startActivity(browse);

            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("FACEBOOK")) {
                String url = obj.getJSONObject("APP").getString("sys_url");
                String id = obj.getJSONObject("APP").getString("sys_id");
                try {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    // getFacebookPageURL picks an app deep link or the plain web URL; any launch
                    // failure replies false.
                    facebookIntent.setData(Uri.parse(getFacebookPageURL(this, url, id)));
                    startActivity(facebookIntent);

                } catch (Exception e) {
                    boolean ret_value = false;
                    postOpenAppCallback(obj.getJSONObject("APP").getInt("sys_request_code"), ret_value);
                }


            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("MAP")) {
                String lat = obj.getJSONObject("APP").getString("sys_lat").trim();
                String lng = obj.getJSONObject("APP").getString("sys_lng").trim();

                try {
                    // Example: sys_lat 3.1 and sys_lng 101.6 give geo:3.1,101.6?q=3.1,101.6, which
                    // centers the map on a pin at that point. Because the package is set, a
                    // missing maps app makes startActivity throw, and the catch replies false.
                    Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);

                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    startActivity(mapIntent);
                } catch (Exception e) {
                    boolean ret_value = false;
                    postOpenAppCallback(obj.getJSONObject("APP").getInt("sys_request_code"), ret_value);
                }


            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("MAPWITHDIRECTION")) {
                String lat = obj.getJSONObject("APP").getString("sys_lat").trim();
                String lng = obj.getJSONObject("APP").getString("sys_lng").trim();

                try {
                    // Opens turn-by-turn navigation to the point; lat 3.1 and lng 101.6 give
                    // q=3.1,101.6. A missing maps app replies false through the catch.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);

                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    startActivity(mapIntent);
                } catch (Exception e) {
                    boolean ret_value = false;
                    postOpenAppCallback(obj.getJSONObject("APP").getInt("sys_request_code"), ret_value);
                }


            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("APPSTORE")) {
                String appPackageName = obj.getJSONObject("APP").getString("sys_app_android_id").trim();
                try {
                    // The store app's market scheme is tried first, with the web store page as the
                    // fallback when no activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            } else if (obj.getJSONObject("APP").getString("sys_type").trim().toUpperCase().equals("APP")) {
                String appPackageName = obj.getJSONObject("APP").getString("sys_app_android_id").trim();
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; startActivity then throws and the catch replies
                    // false.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
                    startActivity(intent);
                } catch (Exception e) {
                    postOpenAppCallback(obj.getJSONObject("APP").getInt("sys_request_code"), false);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Vibrates for 150 ms, using a one-shot VibrationEffect at default amplitude from API 26 and
     * the older duration overload before that. Errors are only logged.
     */
    @Override
    public void vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getFacebookPageURL(Context context, String url, String id) {
        String FACEBOOK_URL = url;
        String FACEBOOK_PAGE_ID = id;

        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean activated = packageManager.getApplicationInfo("com.facebook.katana", 0).enabled;
            if (!activated) {
                return FACEBOOK_URL;
            }
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * The boolean is embedded as a quoted string: option 1, request code 7 and true produce
     * javascript:bsIsNightModeEnableCallback(1, 7, 'true'), so the page receives the string
     * 'true', not a boolean.
     */
    public void postNightModeCallback(int option, int requestCode, Boolean boolValue) {

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:bsIsNightModeEnableCallback(" + option + ", " + requestCode + ", '" + boolValue + "')";
                webView.loadUrl(call);
            }
        }, 150);

    }

    /**
     * This method takes the flag before the request code, while BiometricRunnable takes the
     * request code before the flag.
     */
    public void postBiometricCallback(int option, boolean bolCanDo, int requestCode) {
        webView.postDelayed(new BiometricRunnable(this, option, requestCode, bolCanDo), 150);
    }

    /**
     * Same call format as postNightModeCallback, with the flag again passed as the string 'true'
     * or 'false'.
     */
    public void postLocationCallback(int option, int requestCode, Boolean boolValue) {

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:bsIsLocationPermissionEnableCallback(" + option + ", " + requestCode + ", '" + boolValue + "')";
                webView.loadUrl(call);
            }
        }, 150);

    }

    /**
     * openExternal calls this only with false, to report a launch that failed.
     */
    public void postOpenAppCallback(int requestCode, Boolean statusFound) {
        webView.postDelayed(new FallbackRunnable(this, requestCode, statusFound), 150);
    }

    /**
     * The token is escaped because it sits inside single quotes in a javascript: URL; an unescaped
     * quote in the value would end the string early.
     */
    public void postAuthTokenCallback(int ret_value, int requestCode, String authToken) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:bsAuthTokenCallback(" + ret_value + ", " + requestCode + ", '" + escapeForJs(authToken) + "')";
                webView.loadUrl(call);
            }
        }, 150);

    }

    /**
     * Same shape as postAuthTokenCallback, but for the stored JSON, whose quotes and backslashes
     * are escaped by escapeForJs.
     */
    public void postJsonStorageCallback(int ret_value, int requestCode, String prefValue) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:bsJSONStorageCallback(" + ret_value + ", " + requestCode + ", '" + escapeForJs(prefValue) + "')";
                webView.loadUrl(call);
            }
        }, 150);

    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     */
    private static String escapeForJs(String value) {
        // Backslashes are doubled first, so the backslashes added later for quotes and line breaks
        // are not doubled again. Example: a'b\c followed by a line break becomes a\'b\\c\n. A null
        // value becomes the text null.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Result
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the private request-code constants. Most branches read extras from data
        // without a null check, so the screens they start must return an intent even when
        // cancelled.
        if (requestCode == I_PAGE_WEBVIEW) {

            String sys_request_code = "" + data.getExtras().getInt("sys_request_code");

            // Let's do our stuff with returned param
            webView.postDelayed(new ReturnRunnable(this), 150);
        } else if (requestCode == I_FILE_CHOOSER) {

            Uri[] results = null;
            // Any result other than RESULT_OK leaves results null, which tells the page the pick
            // was cancelled.
            if (resultCode == RESULT_OK) {

                // With EXTRA_OUTPUT set, a camera commonly returns no data intent, so the prepared
                // photo URI is returned instead.
                if (data == null) {

                    if (cameraPhotoPath != null) {
                        results = new Uri[]{cameraPhotoUri};
                    }

                } else {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();

                    if (clipData != null || dataString != null) {

                        // ClipData holds multi-select results, one URI per item. A data string
                        // present as well replaces them, so three clip items plus a data string
                        // yield one URI.
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }

                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (cameraPhotoPath != null)
                            results = new Uri[]{cameraPhotoUri};
                    }

                }
            }
            // The callback is answered and cleared here, so the next onShowFileChooser finds no
            // open request.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;

        } else if (requestCode == I_QR_READER) {

            if(resultCode == RESULT_OK) {
                String sys_request_code = "" + data.getExtras().getInt("sys_request_code");
                // QR results are sent straight to loadUrl with no delay and with the result
                // escaped; a non-OK result sends status 0 and an empty string.
                webView.loadUrl("javascript:bsQRCodeReaderCallback(1, " + sys_request_code + ", '" + escapeForJs(data.getExtras().getString("result")) + "')");
            }else {
                String sys_request_code = "" + data.getExtras().getInt("sys_request_code");
                webView.loadUrl("javascript:bsQRCodeReaderCallback(0, " + sys_request_code + ", '')");
            }



        }else if (requestCode == I_BIOMETRIC_READER) {

            if(resultCode == RESULT_OK) {
                String sys_request_code = "" + data.getExtras().getInt("sys_request_code");
                // Same pattern for the biometric reader: 1 with the escaped result on success,
                // otherwise 0 and an empty value.
                webView.loadUrl("javascript:bsBiometricReaderCallback(1, " + sys_request_code + ", '" + escapeForJs(data.getExtras().getString("result")) + "')");
            }else {
                String sys_request_code = "" + data.getExtras().getInt("sys_request_code");
                webView.loadUrl("javascript:bsBiometricReaderCallback(0, " + sys_request_code + ", '')");
            }

        }else if (requestCode == I_QR_READER_FOR_RESULT) {

            if (resultCode == RESULT_OK) {

                int sys_request_code = data.getExtras().getInt("sys_request_code");
                // The result is escaped here, before QrResultRunnable builds its call, and the
                // reply is sent 150 ms later.
                webView.postDelayed(new QrResultRunnable(this, 1, sys_request_code,
                        escapeForJs(data.getExtras().getString("result"))), 150);
            } else {
                int sys_request_code = data.getExtras().getInt("sys_request_code");
                webView.postDelayed(new QrResultRunnable(this, 0, sys_request_code, ""), 150);
            }

        } else {
            // An update flow returning anything other than RESULT_OK shows an Update Cancel toast;
            // any other request code is ignored.
            if (requestCode ==
                    I_UPDATE) {
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, "Update Cancel", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only screens opened with paramPageINIT recheck the update on each resume and show the
        // install snackbar once a download has finished. Exceptions from the check are swallowed.
        if (this.initOnResume) {
            /**
             * InApp Update
             */
            AppUpdateManager appUpdateManager = this.appUpdateManager;
            if (appUpdateManager != null) {
                try {
                    appUpdateManager.getAppUpdateInfo()
                            .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                                @Override
                                public void onSuccess(AppUpdateInfo appUpdateInfo) {

                                    if (appUpdateInfo.installStatus()
                                            == InstallStatus.DOWNLOADED) {

                                        showUpdateSnackbar(PAGE_Webview.this);

                                    }
                                }
                            });
                } catch (Exception ex) {

                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {


        // The dialog, WebView and receiver steps below each catch their own exceptions, so one
        // failure does not skip the next, and the superclass runs last.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(updateListener);
        }

        try {
            // loadingDialog may be null here; the resulting exception is caught like any other
            // dismissal failure.
            loadingDialog.dismissAllowingStateLoss();
        } catch (Exception ex) {

        }

        try {
            if (webView != null) {
                webView.clearHistory();
                // destroy releases the WebView's resources, so no method may use webView after
                // this point.
                webView.destroy();
            }
        } catch (Exception ex) {

        }


        try {
            if (receiverManager != null) {
                MessageReceiver receiver = receiverManager.receiver;
                if (receiver != null) {
                    // Unregisters the receiver registered by bringToFront, using the manager's
                    // context. Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, which the catch absorbs.
                    receiverManager.context.unregisterReceiver(receiver);
                }
            }
        } catch (Exception ex) {

        }
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Request codes routed by onActivityResult in one if-chain, so their values must stay
     * distinct; I_UPDATE is checked in the final branch.
     */
    private static final int I_PAGE_WEBVIEW = 11111;

    private static final int I_QR_READER = 10001;

    private static final int I_BIOMETRIC_READER = 10002;

    private static final int I_QR_READER_FOR_RESULT = 10003;

    private static final int I_FILE_CHOOSER = 10000;

    private static final int I_UPDATE = 999;


    /**
     * Shows the install snackbar when a background update download finishes; onDestroy unregisters
     * it from appUpdateManager.
     */
    public InstallStateUpdatedListener updateListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar(PAGE_Webview.this);
        }
    };


}
