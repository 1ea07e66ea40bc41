/*
 * Hosts the app's web front end in a WebView and serves as its native side. The page calls methods
 * on the bridge registered as "Android", and answers go back through window.* functions run with
 * evaluateJavascript on the UI thread. Work that waits on a permission prompt, another activity,
 * the sign-in launcher or the payment sheet is split in two. Its inputs are parked in activity
 * fields (download details, CSV payload, fee id, chooser callback) until a request code or
 * listener picks them up again. Offline files live under getFilesDir()/<client user id>/ in
 * Library and Course/<course id> folders, and the page decides which stale ones stay. A page load
 * error swaps the WebView for a native offline panel whose retry reloads the page.
 */
package com.gardanex.ingenium.yourcoaching;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.model.ReviewErrorCode;
import com.google.common.collect.ImmutableList;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implementing Razorpay's PaymentResultWithDataListener makes this activity the receiver of the
 * checkout opened by startRazorpayPayment, so onPaymentSuccess and onPaymentError below get its
 * outcome and forward it to the page.
 */
public class MainActivity extends AppCompatActivity  implements PaymentResultWithDataListener {
    /**
     * Despite the name this is only a permission request code: askContactPermissionAndFetch passes
     * it to requestPermissions, and the matching case in onRequestPermissionsResult starts the
     * contact loader.
     */
    private static final int RESULT_PICK_CONTACT = 101;
    /**
     * Static, so the inner clients, every bridge object and each posted callback reach the same
     * WebView; init reassigns it on every call, including the calls from onNewIntent.
     */
    private static WebView mWebView;
    /**
     * Read by MyWebViewClient.shouldOverrideUrlLoading on every page-initiated navigation; it
     * starts true and only setIsRedirectExternal changes it.
     */
    static boolean isExternalRedirect = true;
    /**
     * Callback of the file chooser now open. onShowFileChooser stores it, and onActivityResult
     * hands it the picked URIs or null and then clears it.
     */
    private static ValueCallback<Uri[]> file_path;
    /**
     * Used both as the chooser's activity request code and as the request code in file_permission;
     * onActivityResult handles it, while onRequestPermissionsResult has no case for it.
     */
    private final static int file_req_code = 1;

    private static String cam_file_data,cam_video_data,file_type="*/*";
    private static LinearLayout ll_offline;
    private static ValueCallback<Uri> file_data;
    CardView cv_course;
    CardView cv_library;
    Button button_retry;

    Gson gson = new Gson();
    DatabaseAdapter databaseAdapter;
    SharedPreferences sharedPreferences;

    /**
     * Filled by downloadFile so the request survives the storage permission prompt: case 123 of
     * onRequestPermissionsResult rebuilds the openProgressDialog call from these fields, and
     * downloadFromS3 reads the course ones.
     */
    String file_name_global,download_type_global,course_id_global,course_name_global;
    String is_course_global,original_file_name_global;
    /**
     * The "awsCredentials" sub-map sent by the page; downloadFromS3 reads bucket, path, key,
     * secret, region and three client settings from it.
     */
    Map awsCredentialsWithBucketConfig_global;
    /**
     * Names the per-user folder under getFilesDir(); the literal string "null" means no one is
     * logged in. It is loaded in init and refreshed by askAndroidToCheckOfflineAvailability, not
     * by saveClientUserId.
     */
    String client_user_id;
    /**
     * Set by startRazorpayPayment and sent back beside the payment data in onPaymentSuccess, since
     * Razorpay's callback does not carry it.
     */
    String user_fee_id;
    /**
     * Raw JSON of the latest CSV request, kept so downloadCSVAfterPermission can run later from
     * the code-11 permission result.
     */
    String createCSVAndDownloadObject;

    AppUpdateManager appUpdateManager;
    ActivityResultLauncher<Intent> someActivityResultLauncher;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * hasReadPermissions and requestReadAndWritePermissions overwrite this with version-specific
     * storage permissions, so its contents depend on which helper ran last.
     */
    String [] PERMISSIONS ={
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    static String ShowOrHideWebViewInitialUse = "show";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up the WebView, the offline panel
        // and the card views by id.
        setContentView(R.layout.activity_main);

        // A "url" extra on the launching intent replaces the default app URL as the first page.
        String url = getIntent().getStringExtra("url");
        init(url != null ? url : getString(R.string.app_url));

        checkForAppUpdate();
        // Registering here, during onCreate, keeps to the Activity Result rule that launchers be
        // registered before the activity starts; signInWithGoogle launches it much later.
        setRegisterForActivityResult();
    }

    /**
     * Sets up the SDKs, preferences, the WebView with its clients and the "Android" bridge for a
     * start URL. onNewIntent calls it again, which repeats the whole setup on the existing
     * activity.
     */
    public void init(String url) {
        FirebaseApp.initializeApp(getApplicationContext());
        Checkout.preload(getApplicationContext());
        databaseAdapter = new DatabaseAdapter(getApplicationContext());
        sharedPreferences = getSharedPreferences("Mydata",MODE_PRIVATE);
        // Read once here; a later saveClientUserId from the page changes preferences but not this
        // field.
        client_user_id = sharedPreferences.getString("client_user_id","null");

        mWebView = findViewById(R.id.activity_main_webview);
        ll_offline = findViewById(R.id.ll_offline);

        mWebView.loadUrl(url);
        mWebView.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the bridge and for every window.* call made through
        // evaluateJavascript in this class.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets page media start without a tap, e.g. autoplaying course video.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Hardware layer rendering is what full-screen video through
        // MyWebChromeClient.onShowCustomView draws on.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setWebChromeClient(new MyWebChromeClient(MainActivity.this));
        mWebView.setWebViewClient(new MyWebViewClient(MainActivity.this));

        // The page reaches WebAppInterface as window.Android; its @JavascriptInterface methods run
        // on a WebView background thread, which is why their UI work is posted to the main thread.
        mWebView.addJavascriptInterface(new WebAppInterface(this),"Android");

        offlineCards();
    }

    /**
     * The callback forwards a RESULT_OK account to handleSignInResult; a cancelled or failed
     * result is dropped here without telling the page.
     */
    public void setRegisterForActivityResult(){
        someActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                            handleSignInResult(task);
                        }
                    }
                });
    }

    /**
     * Lists the names directly inside getFilesDir()/<user>/Library/ and passes them to the
     * staleness check. A missing folder gives an empty list, which the check ignores.
     */
    public void checkOfflineDataAvailabilityLibrary()
    {
        String file_path = getFilesDir() + "/"+client_user_id+"/Library/";
        File directory = new File(file_path);
        ArrayList<String> fileList = new ArrayList<>();
        if (directory.exists()) {
            fileList = new ArrayList<String>(Arrays.asList(Objects.requireNonNull(directory.list())));
        }
        createFilesArrayToCheck(fileList,"Library","null");
    }

    /**
     * Each entry of getFilesDir()/<user>/Course/ is taken as a course id folder, and its files are
     * checked separately with that id, so any deletion the page asks for stays inside that
     * course's folder.
     */
    public void checkOfflineDataAvailabilityCourse()
    {
        String file_path = getFilesDir() + "/"+client_user_id+"/Course/";
        File directory = new File(file_path);
        ArrayList<String> fileList = new ArrayList<>();
        ArrayList<String> fileListInFolder = new ArrayList<>();
        if (directory.exists()) {
            fileList = new ArrayList<String>(Arrays.asList(Objects.requireNonNull(directory.list())));
        }

        for(int i=0; i<fileList.size();i++)
        {
            String course_id = fileList.get(i);
            file_path = getFilesDir() + "/"+client_user_id+"/Course/"+course_id+"/";
            directory = new File(file_path);
            if (directory.exists()) {
                fileListInFolder = new ArrayList<String>(Arrays.asList(Objects.requireNonNull(directory.list())));
            }
            createFilesArrayToCheck(fileListInFolder,"Course",course_id);
        }
    }

    /**
     * Selects files older than the offline validity period and, if any, asks the page which to
     * remove. Validity is a day count stored under "offline_data_validity", default "15". Worked
     * case: 15 days is 1,296,000,000 ms, so a file last changed 16 days ago (1,382,400,000 ms) is
     * selected, while one from 14 days ago is not.
     */
    public void createFilesArrayToCheck(ArrayList<String> fileListInFolder, String featureName, String course_id)
    {
        ArrayList<String> content_array_to_be_checked = new ArrayList<>();
        File file;
        Long current_time;
        Long last_modified_time;
        for(int j=0; j<fileListInFolder.size(); j++)
        {
            String file_name = fileListInFolder.get(j);
            if (featureName.equalsIgnoreCase("Course")) {
                file = new File(getFilesDir() +"/"+ client_user_id +"/Course/"+course_id+"/"+ file_name);
            }
            else {
                file = new File(getFilesDir() +"/"+ client_user_id +"/Library/"+ file_name);
            }
            current_time = System.currentTimeMillis();
            // lastModified returns 0 for a missing file, so such a name always counts as stale;
            // wrapping it in Date gives back the same milliseconds.
            last_modified_time = new Date(file.lastModified()).getTime();
            String currentOfflineDataValidity = sharedPreferences.getString("offline_data_validity","15");
            // The stored validity must parse as a whole number; any other text throws
            // NumberFormatException before the comparison.
            if (current_time - last_modified_time > TimeUnit.DAYS.toMillis(Long.parseLong(currentOfflineDataValidity))) {
                // File is older than the offline data validity period
                content_array_to_be_checked.add(file_name);
            }
        }
        // Nothing is sent to the page when no file has expired, so fresh folders cost no
        // JavaScript round trip.
        if (content_array_to_be_checked.size() > 0)
        {
            getFilesFromBackendToRemove(content_array_to_be_checked,featureName,course_id);
        }
    }

    /**
     * Sends the stale names as a JSON array plus the user id to
     * window.getFilesFromBackendToRemove. The script's reply must be a JSON object holding
     * "to_remove" and "to_retain" name arrays. It is posted because evaluateJavascript must run on
     * the UI thread.
     */
    public void getFilesFromBackendToRemove(ArrayList<String> content_array, String featureName, String course_id) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // get info from backend i.e filenames in array and remove from device accordingly
                mWebView.evaluateJavascript("window.getFilesFromBackendToRemove('" + gson.toJson(content_array) + "'" + ", '"+client_user_id+"');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
                        // evaluateJavascript returns the script result as JSON text; Gson maps a
                        // JSON object to a Map whose arrays come back as ArrayList, which the
                        // casts below rely on.
                        Map file_name_array_unsorted = gson.fromJson(result, Map.class);
                        ArrayList<String> content_array_to_remove = (ArrayList<String>) file_name_array_unsorted.get("to_remove");
                        Toast.makeText(MainActivity.this, "content_array_to_remove: " + content_array_to_remove.size(), Toast.LENGTH_SHORT).show();
                        for (int d = 0; d < content_array_to_remove.size(); d++) {
                            if (featureName.equalsIgnoreCase("Course")) {
                                File file_to_delete = new File(getFilesDir() +"/"+ client_user_id +"/Course/"+course_id+"/"+ content_array_to_remove.get(d));
                                // Each name is joined onto the folder path, so it is resolved and
                                // deleted only when it stays inside this course folder; a name
                                // such as "../other/x" is skipped.
                                if (isWithinDirectory(new File(getFilesDir() +"/"+ client_user_id +"/Course/"+course_id), file_to_delete)) {
                                    file_to_delete.delete();
                                }
                            }
                            else {
                                File file_to_delete = new File(getFilesDir() +"/"+ client_user_id +"/Library/"+ content_array_to_remove.get(d));
                                // The same containment check, applied to the Library folder.
                                if (isWithinDirectory(new File(getFilesDir() +"/"+ client_user_id +"/Library"), file_to_delete)) {
                                    file_to_delete.delete();
                                }
                            }

                        }
                        ArrayList<String> content_array_to_update_time = (ArrayList<String>) file_name_array_unsorted.get("to_retain");
                        Toast.makeText(MainActivity.this, "content_array_to_retain: " + content_array_to_update_time.size(), Toast.LENGTH_SHORT).show();
                        // Retained files get the current time as their modified time, which
                        // restarts their validity period so they are not sent again until it runs
                        // out once more.
                        Long current_time = System.currentTimeMillis();
                        for (int e = 0; e < content_array_to_update_time.size(); e++) {
                            if (featureName.equalsIgnoreCase("Course")) {
                                File file_to_update_time = new File(getFilesDir() + "/"+ client_user_id +"/Course/"+course_id+"/"+ content_array_to_update_time.get(e));
                                file_to_update_time.setLastModified(current_time);
                            }
                            else {
                                File file_to_update_time = new File(getFilesDir() + "/"+ client_user_id +"/Library/"+ content_array_to_update_time.get(e));
                                file_to_update_time.setLastModified(current_time);
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Styles the two offline feature cards: Picasso loads their icons, and each card gets its own
     * left-to-right two-colour gradient with square corners (radius 0).
     */
    public void offlineCards()
    {
        ImageView iv_library = findViewById(R.id.iv_library);
        ImageView iv_course = findViewById(R.id.iv_course);
        LinearLayout ll_course = findViewById(R.id.ll_feature_course);
        LinearLayout ll_library = findViewById(R.id.ll_feature_library);

        Picasso.get().load("https://assets.example/studyBin.png").into(iv_library);
        Picasso.get().load("https://assets.example/courses.png").into(iv_course);

        int colorLeft_one = Color.parseColor("#fbf2e1");
        int colorRight_one = Color.parseColor("#fac042");
        int colorLeft_two = Color.parseColor("#deebf1");
        int colorRight_two = Color.parseColor("#1e465f");
        GradientDrawable gradientDrawable_one = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {colorLeft_one,colorRight_one});
        GradientDrawable gradientDrawable_two = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {colorLeft_two,colorRight_two});

        float radius = 0f;
        gradientDrawable_one.setCornerRadius(radius);
        gradientDrawable_two.setCornerRadius(radius);

        ll_library.setBackground(gradientDrawable_one);
        ll_course.setBackground(gradientDrawable_two);


    }

    /**
     * Replaces the WebView with the native offline panel, showing the error text, error image and
     * retry button. The course and library cards are hidden, yet they still get click handlers
     * that open ActivityOfflineContent for their feature with individual_course "false".
     */
    public void showOfflineData()
    {
        mWebView.setVisibility(View.GONE);
        ll_offline.setVisibility(View.VISIBLE);
        TextView tv_error_message = findViewById(R.id.tv_error_message);
        ImageView iv_error = findViewById(R.id.imageView1);
        cv_course = findViewById(R.id.cv_course);
        cv_library = findViewById(R.id.cv_library);
        button_retry = findViewById(R.id.button_retry);
        tv_error_message.setVisibility(View.VISIBLE);
        cv_course.setVisibility(View.GONE);
        cv_library.setVisibility(View.GONE);
        button_retry.setVisibility(View.VISIBLE);
        iv_error.setVisibility(View.VISIBLE);

        tv_error_message.setText("There seems to be a problem right now, please try again later.");

        cv_course.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ActivityOfflineContent.class);
            intent.putExtra("feature_name","Course");
            intent.putExtra("individual_course","false");
            startActivity(intent);
        });
        cv_library.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ActivityOfflineContent.class);
            intent.putExtra("feature_name","Library");
            intent.putExtra("individual_course","false");
            startActivity(intent);
        });
        // Reloading triggers MyWebViewClient.onPageStarted, which hides this panel and shows the
        // WebView again; a new load error brings the panel back.
        button_retry.setOnClickListener(v -> {
            mWebView.reload();
        });

    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The added
     * separator makes base "/files/u1" reject "/files/u10/a" and the base folder itself. Any
     * IOException counts as outside. Example: "/files/u1/Library/../x" resolves to "/files/u1/x"
     * and fails for base "/files/u1/Library".
     */
    private static boolean isWithinDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when every listed permission is granted; a null context, a null array or an empty
     * array also give true because nothing is checked.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Uri[] results = null;
        // Only the chooser started by onShowFileChooser uses file_req_code; other request codes
        // pass through untouched.
        if (requestCode == file_req_code) {
            if (resultCode == Activity.RESULT_CANCELED) {
                file_path.onReceiveValue(null);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                if (null == file_path) {
                    return;
                }
                ClipData clipData;
                String stringData;
                // The intent can be null when only the camera ran, which makes these calls throw;
                // the catch turns that into "no data" so the camera branch below is tried.
                try {
                    clipData = intent.getClipData();
                    stringData = intent.getDataString();
                } catch (Exception e) {
                    clipData = null;
                    stringData = null;
                }
                // With no returned data the result must be a capture file. The photo is chosen
                // when its file has bytes or no video target exists, otherwise the video. Example:
                // both capture options were offered and the user recorded video; the photo temp
                // file has length 0, so cam_video_data is returned.
                if ((clipData == null && stringData == null) && (cam_file_data != null || cam_video_data != null)) {
                    boolean photoTaken = cam_file_data != null && new File(Uri.parse(cam_file_data).getPath()).length() > 0;
                    results = new Uri[]{Uri.parse(photoTaken || cam_video_data == null ? cam_file_data : cam_video_data)};
                } else if (clipData != null) {
                    // A multiple selection arrives as ClipData, one URI per picked item.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else {
                    // Covers a single pick and a camera that only returned a thumbnail. A "data"
                    // bitmap is saved to MediaStore and its URI replaces the data string. Without
                    // extras the exception is ignored and the original data string is used.
                    try {
                        Bitmap imageBitmap = (Bitmap) intent.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        stringData = MediaStore.Images.Media.insertImage(MainActivity.this.getContentResolver(), imageBitmap, null, null);
                    } catch (Exception ignored) {
                    }
                    if (stringData != null) {
                        results = new Uri[]{Uri.parse(stringData)};
                    }

                }
            }
            // A result code other than OK or CANCELED, or a failed thumbnail insert, delivers
            // null, which tells the page nothing was chosen; clearing the field ends this chooser
            // session.
            file_path.onReceiveValue(results);
            file_path = null;
        }
    }

    /**
     * Turns the finished sign-in into a JSON map of name, email, Google id, ID token and photo URL
     * and passes it to window.sendGoogleSignInDataToWeb. On ApiException, the exception serialized
     * by Gson goes to window.googleSingInFailed instead. Both payloads are placed inside single
     * quotes in the script text.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            final Map<String,String> signInData = new HashMap<String,String>();
            signInData.put("full_name",account.getDisplayName());
            signInData.put("email",account.getEmail());
            signInData.put("google_id",account.getId());
            // getIdToken is filled only because signInWithGoogle asked for an ID token with the
            // page's client id.
            signInData.put("access_token",account.getIdToken());
            signInData.put("photo_url",account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null);

            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("window.sendGoogleSignInDataToWeb('" + gson.toJson(signInData) + "'); ", null);
                }
            });

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("ContentValues", "signInResult:failed code=" + e.getStatusCode());
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("window.googleSingInFailed('" + gson.toJson(e) + "'); ", null);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when the page has no
        // earlier entry.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 34:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),"Notification permission allowed", Toast.LENGTH_SHORT).show();
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("window.setNotificationAllowed(); ",null);
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(),"Notification permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reads the payload stored earlier by createCSVAndDownload in
                    // createCSVAndDownloadObject.
                    downloadCSVAfterPermission();
                } else {
                    Toast.makeText(getApplicationContext(),"Storage permission denied", Toast.LENGTH_SHORT).show();
                }
                return;

            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A new bridge object is enough here because downloadFile parked every
                    // download detail in activity fields before the prompt appeared.
                    new WebAppInterface(this).openProgressDialog(file_name_global,download_type_global,awsCredentialsWithBucketConfig_global,original_file_name_global);
                } else {
                    Toast.makeText(getApplicationContext(),"Storage permission denied", Toast.LENGTH_SHORT).show();
                }
                return;

            case RESULT_PICK_CONTACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The page shows its loader first; ContactLoaderr later sends the
                            // contact list through window.updateContact.
                            mWebView.evaluateJavascript("window.openSyncLoader(); ",null);
                        }
                    });
                    final ContactLoaderr contactLoader = new ContactLoaderr();
                    contactLoader.execute();
                } else {
                    Toast.makeText(this, getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
                return;

            case 43: //Scanner permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("window.showScanner(); ",null);
                        }
                    });
                } else {
                    Toast.makeText(this, getString(R.string.access_denied_camera), Toast.LENGTH_SHORT).show();
                }
        }

    }

    /**
     * Returns true when storage read and write are already granted. Otherwise it requests the
     * version-specific set under code 11 and returns false, leaving the work to that branch of
     * onRequestPermissionsResult. On Android 13 and later the READ_MEDIA_* permissions stand in
     * for READ_EXTERNAL_STORAGE.
     */
    private  boolean requestReadAndWritePermissions() {
        if (!hasReadPermissions() || !hasWritePermissions()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PERMISSIONS = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            } else {
                PERMISSIONS = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            }

            ActivityCompat.requestPermissions(this, PERMISSIONS, 11);
            return false;
        }else
            return true;
    }
    // Check for permissions
    private  boolean hasReadPermissions() {

        // Rewrites PERMISSIONS with this version's read permissions before checking, so Android 13
        // and later needs all three media permissions granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }

        return hasPermissions(getApplicationContext(), PERMISSIONS);
    }
    private  boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Keeps the offline panel in step with page loads and decides whether navigations stay in the
     * WebView.
     */
    public  class MyWebViewClient extends WebViewClient {

        private Activity activity = null;

        public MyWebViewClient(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hidden at every page start, so a successful retry from showOfflineData brings the
            // WebView back.
            ll_offline.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // showOfflineData changes views, so it is posted to the WebView's thread rather than
            // run inline.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    showOfflineData();
                }
            });
        }

        /**
         * While isExternalRedirect is true, each navigation the page starts (links, redirects)
         * goes to an external app through ACTION_VIEW, and returning true stops the WebView
         * loading it. While false, the WebView loads it. Loads started by loadUrl or reload do not
         * come through here.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {

            if(isExternalRedirect) {
                Intent intent = new Intent( Intent.ACTION_VIEW, request.getUrl() );
                startActivity( intent );
                return true;
            }
            return false;
        }
    }

    /**
     * Handles full-screen video, web permission prompts and file inputs for the WebView; the
     * fields save window state while a custom view is up.
     */
    public  class MyWebChromeClient extends WebChromeClient {
        private View customView;
        private int originalSystemVisibility;
        Activity myActivity;
        private int originalOrientation;
        private CustomViewCallback customViewCallback;

        public MyWebChromeClient(Activity myActivity){
            this.myActivity = myActivity;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a custom view is up only dismisses the current one.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // System UI flags, orientation and callback are saved first so onHideCustomView can
            // put them back exactly.
            this.originalSystemVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive flags hide status and navigation bars while the custom view, added to the
            // decor view, covers the whole window.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            // Clearing the view lets the next onShowCustomView proceed normally, and
            // onCustomViewHidden tells the WebView to leave full screen.
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalSystemVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    if (Uri.parse(getString(R.string.app_url)).getHost().equals(request.getOrigin().getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if(!file_permission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            file_path = filePathCallback;
            // Clears capture paths from an earlier chooser so onActivityResult cannot mistake old
            // files for this result.
            cam_file_data = cam_video_data = null;
            boolean isCapture = false;
            boolean isImage = false;
            boolean isVideo = false;
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                for (String type : acceptType.split(", ?+")) {
                    switch(type) {
                        case "image/*": {
                            isCapture = true;
                            isImage = true;
                            break;
                        }
                        case "video/*": {
                            isCapture = true;
                            isVideo = true;
                            break;
                        }
                        case "*/*": {
                            isCapture = true;
                            isImage = true;
                            isVideo = true;
                            break;
                        }
                    }
                }
            }
            if (fileChooserParams.getAcceptTypes().length == 0)
            {
                isCapture = true;
                isImage = true;
                isVideo = true;
            }
            Intent imageIntent = null;
            if (isCapture && isImage) {
                imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity confirms some camera app can take the intent before a target
                // file is made.
                if (imageIntent.resolveActivity(myActivity.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = create_image();
                        imageIntent.putExtra("PhotoPath", cam_file_data);
                    } catch (IOException ex) {
                        Log.e("ContentValues", "Image file creation failed", ex);
                    }
                    // The camera gets a FileProvider content URI with authority "<package
                    // name>.fileprovider", while cam_file_data keeps the matching "file:" path
                    // that onActivityResult reads back. If the file cannot be created, the photo
                    // option is dropped.
                    if (photoFile != null) {
                        cam_file_data = "file:" + photoFile.getAbsolutePath();
                        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(myActivity, myActivity.getPackageName() + ".fileprovider", photoFile));
                    } else {
                        cam_file_data = null;
                        imageIntent = null;
                    }
                }
            }
            Intent videoIntent = null;
            if (isCapture && isVideo) {
                videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (videoIntent.resolveActivity(myActivity.getPackageManager()) != null) {
                    File videoFile = null;
                    try {
                        videoFile = create_video();
                    } catch (IOException ex) {
                        Log.e("ContentValues", "Video file creation failed", ex);
                    }
                    // Same pairing for video: a content URI goes to the recorder and the "file:"
                    // path stays in cam_video_data.
                    if (videoFile != null) {
                        cam_video_data = "file:" + videoFile.getAbsolutePath();
                        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(myActivity, myActivity.getPackageName() + ".fileprovider", videoFile));
                    } else {
                        cam_video_data = null;
                        videoIntent = null;
                    }
                }
            }
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType(file_type);
            Intent[] intentArray;
            if(imageIntent != null && videoIntent != null) {
                intentArray = new Intent[]{imageIntent, videoIntent};
            } else if (imageIntent != null) {
                intentArray = new Intent[]{imageIntent};
            } else if (videoIntent != null) {
                intentArray = new Intent[]{videoIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
            // Capture intents go into EXTRA_INITIAL_INTENTS so they appear as extra entries beside
            // the picker; an empty array leaves only the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            myActivity.startActivityForResult(chooserIntent, file_req_code);
            return true;
        }
        // Asks for the storage and camera permissions that are missing; the chooser opens either way
        public boolean file_permission() {
            // Request code 1 has no case in onRequestPermissionsResult, so a grant or denial here
            // is not followed by any further step.
            if (Build.VERSION.SDK_INT >= 23 && (myActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || myActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)) {
                ActivityCompat.requestPermissions(myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);        //Checking for Marshmallow
            }
            return true;
        }
        //Creating image file for upload
        private File create_image() throws IOException {
            // The name prefix comes from the current date and time to the second. createTempFile
            // adds a unique number, so two captures in the same second still get separate files in
            // the app-specific Pictures folder.
            @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String new_name = "img_"+file_name+"_";
            File sd_directory = myActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(new_name, ".jpg", sd_directory);
        }
        //Creating video file for upload
        private File create_video() throws IOException {

            // Video names use a year, minutes and seconds prefix with a ".3gp" suffix; uniqueness
            // again comes from createTempFile.
            @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
            String new_name = "file_"+file_name+"_";
            File sd_directory = myActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(new_name, ".3gp", sd_directory);
        }

    }

    /**
     * Bridge the page calls as window.Android. Values returned to JavaScript are strings, with
     * booleans as "true"/"false" and lists as JSON arrays; mContext is always this activity where
     * the bridge is created.
     */
    public class WebAppInterface {
        Context mContext;


        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void signInWithGoogle(String mapObject){
            // Expects JSON with a "clientId"; a missing id throws. Asking for an ID token for that
            // client id is what makes handleSignInResult's access_token non-null.
            Map map = gson.fromJson(mapObject, Map.class);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .requestIdToken(Objects.requireNonNull((String) map.get("clientId")))
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result comes back through the launcher registered in onCreate and then reaches
            // handleSignInResult.
            someActivityResultLauncher.launch(signInIntent);
        }

        @JavascriptInterface
        public void signOutFromGoogle(String mapObject){
            // Builds a client with the same options and signs out; the page is not told when
            // signing out finishes.
            Map map = gson.fromJson(mapObject, Map.class);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .requestIdToken(Objects.requireNonNull((String) map.get("clientId")))
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }

        @JavascriptInterface
        public void askForAppReview()
        {
            // Requests review info and, when it arrives, launches Play's in-app rating dialog;
            // neither the result nor an error code goes back to the page.
            ReviewManager manager = ReviewManagerFactory.create(mContext);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {

                    });
                } else {
                    // There was some problem, log or handle the error code.
                    @ReviewErrorCode int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                }
            });
        }

        @JavascriptInterface
        public void fetchContact(){
            // Does not check READ_CONTACTS itself; checkContactPermission and
            // askContactPermissionAndFetch cover the permission path.
            final ContactLoaderr contactLoader = new ContactLoaderr();
            contactLoader.execute();
        }
        @JavascriptInterface
        public String checkContactPermission(){
            String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};
            if (hasPermissions(mContext,PERMISSIONS)) {
                return "true";
            } else {
                return "false";
            }
        }
        @JavascriptInterface
        public void askContactPermissionAndFetch(){
            String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};
            // The grant result arrives under RESULT_PICK_CONTACT, where the page's loader is shown
            // and ContactLoaderr started; the cast works because the bridge is created with the
            // activity.
            ActivityCompat.requestPermissions( (Activity) mContext,PERMISSIONS , RESULT_PICK_CONTACT);
        }
        @JavascriptInterface
        public void startRazorpayPayment(String map){
            // Reads key_id, amount, currency_code, description, order_id, which_app, user_fee_id
            // and fee_account_id from the JSON; amount and which_app must be present or the call
            // throws. The amount is multiplied by 100, so "499.50" is sent as 49950.0.
            Map razorpay_details = gson.fromJson(map, Map.class);
            user_fee_id = (String) razorpay_details.get("user_fee_id");
            String which_app_is_opened = (String) razorpay_details.get("which_app");
            Checkout checkout = new Checkout();
            checkout.setKeyID((String)razorpay_details.get("key_id"));
            checkout.setImage(R.drawable.app_icon);

            String company_name = getResources().getString(R.string.app_name);

            float receive_amount = Float.parseFloat(Objects.requireNonNull((String) razorpay_details.get("amount")));

            try {
                JSONObject options = new JSONObject();
                options.put("amount", receive_amount*100);
                options.put("currency", (String)razorpay_details.get("currency_code"));
                options.put("name", company_name);
                options.put("contact","9000000000");
                options.put("description", (String) razorpay_details.get("description"));
                options.put("order_id",(String) razorpay_details.get("order_id"));

                // The fee account id is added only when which_app matches this fixed app name,
                // ignoring case.
                if(which_app_is_opened.equalsIgnoreCase("ingenium")) {
                    options.put("account_id", (String) razorpay_details.get("fee_account_id"));
                }
                checkout.open(MainActivity.this, options);
            } catch(Exception e) {
                Log.e("TAG", "Error in starting Razorpay Checkout", e);
            }
        }

        @JavascriptInterface
        public void viewOfflineData(String offlineDataMap){
            // Shows the native offline panel when the page asks; posted because it changes views.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    showOfflineData();
                }
            });
        }

        @JavascriptInterface
        public void setIsRedirectExternal(String status)
        {
            // Only "false", in any case, turns external redirects off; any other text, "no"
            // included, turns them back on.
            if (status.equalsIgnoreCase("false")) {
                isExternalRedirect = false;
            }
            else {
                isExternalRedirect = true;
            }
        }

        @JavascriptInterface
        public String checkNotificationAllowed(){
            // POST_NOTIFICATIONS is a runtime permission only above API 32, so older versions
            // report "true" without a check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                // Permission is not granted
                if (ActivityCompat.checkSelfPermission(
                        mContext, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return "false";
                }
                else {
                    return "true";
                }
            }
            else {
                return "true";
            }
        }

        @JavascriptInterface
        public void getNotificationPermission() {
            // On Android 13 and later, asks for POST_NOTIFICATIONS under code 34 when it is not
            // yet granted; a grant makes onRequestPermissionsResult call
            // window.setNotificationAllowed. Exceptions from the request are dropped.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 &&
                    !shouldShowRequestPermissionRationale("112")) {
                try {
                    // Permission is not granted
                    if (ActivityCompat.checkSelfPermission(
                            mContext, Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 34);
                    }
                } catch (Exception e) {
                }
            }
        }

        @JavascriptInterface
        public void getScannerPermission(){
            // With the camera already granted, the page's scanner opens at once; otherwise code 43
            // makes onRequestPermissionsResult open it after the grant.
            if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("window.showScanner(); ",null);
                    }
                });
            }else{
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 43);
            }
        }

        @JavascriptInterface
        public void setScreenOrientation(String screenOrientation){
            // "portrait" in any case locks portrait; any other value returns orientation to the
            // system with UNSPECIFIED.
            if(screenOrientation.equalsIgnoreCase("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        @JavascriptInterface
        public void saveClientUserId(String currentClientUserId)
        {
            // Persists the logged-in id that offline folders use; the activity's client_user_id
            // field keeps its old value until init or askAndroidToCheckOfflineAvailability reloads
            // it.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("client_user_id",currentClientUserId);
            editor.apply();
        }

        @JavascriptInterface
        public void removeClientUserId()
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stores the string "null" instead of removing the key, matching the default each
            // reader uses; openProgressDialog then treats in-app downloads as a lapsed session.
            editor.putString("client_user_id","null");
            editor.apply();
        }

        @JavascriptInterface
        public void share(String title, String body){
            // The title serves both as the message subject and as the chooser's heading.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(sendIntent, title));
        }

        @JavascriptInterface
        public void copyToClipboard(String text){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copy", text);
            clipboard.setPrimaryClip(clip);
        }

        @JavascriptInterface
        public void subscribeForNotification(String topics_stringified){
            // Deletes the current messaging token, then subscribes to each topic from a JSON array
            // such as ["a","b"]. The listener runs whether the deletion worked or failed, since
            // the task is not checked.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    ArrayList<String> topics_parsed = gson.fromJson(topics_stringified,
                            new TypeToken<ArrayList<String>>(){}.getType());
                    for(int i = 0; i<topics_parsed.size();i++){
                        FirebaseMessaging.getInstance().subscribeToTopic(topics_parsed.get(i));
                    }
                }
            });
        }

        @JavascriptInterface
        public void unsubscribeForNotification() {
            // Only deletes the messaging token; its completion is not reported to the page.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });
        }

        @JavascriptInterface
        public void disableScreenshot(){
            // FLAG_SECURE must be changed on the UI thread, so a main-looper Handler applies it;
            // the message carries nothing.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            };
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void enableScreenshot(){
            // Clears FLAG_SECURE by the same main-looper route.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            };
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public String checkOfflineAvailability(String filesArrayStringified)
        {
            // Takes a JSON array of paths relative to the user folder, e.g.
            // ["Library/a.mp4","Course/7/b.pdf"]. Returns a JSON array of those that exist inside
            // getFilesDir()/<user>/, leaving out any that escape it. The id is read from
            // preferences on each call, not from the field.
            Log.d("filesArray_stringified",filesArrayStringified);
            ArrayList<String> filesArray = gson.fromJson(filesArrayStringified,
                    new TypeToken<ArrayList<String>>(){}.getType());
            ArrayList<String> filesOfflineAvailable = new ArrayList<>();

            String client_user_id = sharedPreferences.getString("client_user_id","null");

            for(int i=0; i<filesArray.size();i++) {
                File file = new File(mContext.getFilesDir() + "/"+ client_user_id +"/" + filesArray.get(i));
                if(isWithinDirectory(new File(mContext.getFilesDir() + "/"+ client_user_id), file) && file.exists()){
                    filesOfflineAvailable.add(filesArray.get(i));
                }
            }
            return gson.toJson(filesOfflineAvailable);
        }

        @JavascriptInterface
        public void deleteOfflineFile(String fileName)
        {
            // Deletes a path relative to the user folder only when it resolves inside it; the
            // toast appears only if the file existed.
            String client_user_id = sharedPreferences.getString("client_user_id","null");
            File file = new File(mContext.getFilesDir() + "/"+ client_user_id +"/" + fileName);
            if (!isWithinDirectory(new File(mContext.getFilesDir() + "/"+ client_user_id), file)) {
                return;
            }
            if(file.exists()){
                file.delete();
                Toast.makeText(mContext, "Offline file deleted.", Toast.LENGTH_SHORT).show();
            }
            else {
                file.delete();
            }
        }

        @JavascriptInterface
        public void playOfflineFile(String fileName)
        {
            // Plays an existing in-folder file by passing its absolute path to
            // ActivityExoPlayerLatest; a missing or outside path only shows a toast.
            String client_user_id = sharedPreferences.getString("client_user_id","null");
            File file = new File(mContext.getFilesDir() + "/"+ client_user_id +"/" + fileName);
            if(isWithinDirectory(new File(mContext.getFilesDir() + "/"+ client_user_id), file) && file.exists()){
                Toast.makeText(mContext, "Playing offline", Toast.LENGTH_SHORT).show();
                Intent intent = ActivityExoPlayerLatest.getStartIntent(mContext, file.getAbsolutePath(),"studybin");
                startActivity(intent);
            }
            else {
                Toast.makeText(mContext, "File does not exist.", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void askAndroidToCheckOfflineAvailability(String filesArrayStringified)
        {
            // The field is refreshed first because both checks build their paths from it; Library
            // runs before the course folders, and each may call the page.
            client_user_id = sharedPreferences.getString("client_user_id","null");
            checkOfflineDataAvailabilityLibrary();
            checkOfflineDataAvailabilityCourse();
        }

        @JavascriptInterface
        public void createCSVAndDownload(String items)
        {
            // The payload is saved because below Android 13 the write may wait for the code-11
            // storage grant; on Android 13 and later it is written at once without asking.
            createCSVAndDownloadObject = items;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                downloadCSVAfterPermission();
            } else {
                if(requestReadAndWritePermissions()) {
                    downloadCSVAfterPermission();
                }
            }
        }

        @JavascriptInterface
        public void downloadFile (String mapObject) {
            // Expects isCourse, fileName, originalFileName, downloadType and awsCredentials, plus
            // courseId and courseName when isCourse is "true"; isCourse must be present. Values go
            // into activity fields so the code-123 permission path can rebuild the call.
            Map map_object = gson.fromJson(mapObject, Map.class);
            is_course_global = (String) map_object.get("isCourse");
            if (is_course_global.equalsIgnoreCase("true")) {
                course_id_global = (String) map_object.get("courseId");
                course_name_global = (String) map_object.get("courseName");
            }
            file_name_global = (String) map_object.get("fileName");
            original_file_name_global = (String) map_object.get("originalFileName");
            download_type_global = (String) map_object.get("downloadType");

            // The confirmation dialog has to be built on the main thread, while this bridge method
            // runs on the WebView's thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void handleMessage(Message msg) {
                    awsCredentialsWithBucketConfig_global = (Map) map_object.get("awsCredentials");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // "inapp" means the app's private folder; every other type gets the Downloads
                    // wording.
                    if (download_type_global.equalsIgnoreCase("inapp")) {
                        builder.setMessage("File will be downloaded internally, you can view it offline form application. Are you sure?");
                    } else {
                        builder.setMessage("File will be downloaded in your downloads directory. Are you sure?");
                    }

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Without write permission, Android 13 and later go ahead anyway, and
                            // older versions ask under code 123, whose grant calls
                            // openProgressDialog with the same stored fields. With permission, the
                            // download starts directly.
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    openProgressDialog(file_name_global, download_type_global, awsCredentialsWithBucketConfig_global,original_file_name_global);
                                } else {
                                    ActivityCompat.requestPermissions((MainActivity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},123);
                                }
                            } else {
                                openProgressDialog(file_name_global, download_type_global, awsCredentialsWithBucketConfig_global,original_file_name_global);
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Button colours are set in the show listener because AlertDialog creates its
                    // buttons only when the dialog is shown.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                        }

                    });
                    dialog.show();

                }
            };
            handler.sendEmptyMessage(1);
        }

        /**
         * Views of the current progress dialog, shared with the transfer listener in
         * downloadFromS3; opening another dialog on the same bridge object repoints them.
         */
        TextView tvValue, tvUpload;
        Button btnClose;
        /**
         * Shows a full-screen, non-cancelable progress dialog with the display name and a percent
         * label, then starts the S3 download. In-app downloads need a logged-in id: a stored
         * "null" closes the dialog with a session message, while "external" downloads still go
         * ahead.
         */
        public void openProgressDialog(String file, String download_type, Map awsCredentialsWithBucketConfig, String original_file_name) {

            final Dialog dialog = new Dialog(MainActivity.this, R.style.AppTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_upload_dialog);
            tvUpload =  dialog.findViewById(R.id.tvUpload);
            tvUpload.setText("Downloading File...");

            btnClose = dialog.findViewById(R.id.btnClose);
            LinearLayout llMain = dialog.findViewById(R.id.llMain);
            LayoutInflater inflaterTextView = LayoutInflater.from(MainActivity.this);
            View viewTextView = inflaterTextView.inflate(R.layout.layout_text_view, llMain, false);
            AppCompatTextView tvFileName =  viewTextView.findViewById(R.id.tvFileName);
            tvValue = viewTextView.findViewById(R.id.tvValue);
            llMain.addView(viewTextView);
            tvFileName.setText(original_file_name);

            // The close button is the only way out of this non-cancelable dialog; the transfer
            // listener makes it visible on completion or error.
            btnClose.setOnClickListener(v -> dialog.dismiss());
            dialog.show();

            String currentClientUserId = sharedPreferences.getString("client_user_id","null");
            if(currentClientUserId.equalsIgnoreCase("null") && !download_type.equalsIgnoreCase("external")){
                showToast("Your session has expired, please login again to download offline.");
                dialog.dismiss();
            }
            else{
                downloadFromS3(file, awsCredentialsWithBucketConfig, download_type,original_file_name);
            }
        }

        /**
         * Builds an S3 client from the page-supplied credentials and settings and records display
         * names. It then resolves the destination and starts a TransferUtility download whose
         * listener updates the dialog.
         */
        public void downloadFromS3(String file_name, Map awsCredentialsWithBucketConfig, String download_type, String original_file_name) {
            AWSMobileClient.getInstance().initialize(MainActivity.this).execute();


            String bucket_name = (String) awsCredentialsWithBucketConfig.get("bucket");
            String download_url = (String) awsCredentialsWithBucketConfig.get("path");
            // Order matters: "+" becomes a space before "%2B" becomes "+", so "my+notes%2Bv2.mp4"
            // gives "my notes+v2.mp4"; in the other order the restored plus would turn into a
            // space.
            download_url = download_url.replace("+"," ").replace("%2B","+");  // '+' stands for a space, %2B for a literal plus sign
            String access_key = (String) awsCredentialsWithBucketConfig.get("key");
            String secret_key = (String) awsCredentialsWithBucketConfig.get("secret");
            String region = (String) awsCredentialsWithBucketConfig.get("region");
            // These three arrive as numeric strings; a missing one throws NullPointerException and
            // a non-numeric one NumberFormatException. The two timeouts are in milliseconds.
            int max_error_retry = Integer.parseInt(Objects.requireNonNull((String) awsCredentialsWithBucketConfig.get("max_error_retry")));
            int connection_timeout = Integer.parseInt(Objects.requireNonNull((String) awsCredentialsWithBucketConfig.get("connection_timeout")));
            int socket_timeout = Integer.parseInt(Objects.requireNonNull((String) awsCredentialsWithBucketConfig.get("socket_timeout")));


            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setMaxErrorRetry(max_error_retry);
            clientConfiguration.setConnectionTimeout(connection_timeout);
            clientConfiguration.setSocketTimeout(socket_timeout);

            BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(access_key, secret_key);
            AmazonS3Client s3Client = new AmazonS3Client(basicAWSCredentials,clientConfiguration);
            // The region must be a name Regions.fromName knows, such as "ap-south-1"; an unknown
            // name throws IllegalArgumentException.
            s3Client.setRegion(Region.getRegion(Regions.fromName(region)));

            TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
            // A single transfer thread runs downloads one after another, and the service check
            // interval is 30,000 ms.
            transferUtilityOptions.setTransferThreadPoolSize(1);
            transferUtilityOptions.setTransferServiceCheckTimeInterval(30000);

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(getApplicationContext())
                            .s3Client(s3Client)
                            .transferUtilityOptions(transferUtilityOptions)
                            .defaultBucket(bucket_name)
                            .build();
            // Saves the display name under the stored file name, and the course name under the
            // course id, so they can be found later from those keys. This is saved before the
            // transfer starts, so the entries remain even if it fails.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(file_name, original_file_name);
            if(is_course_global.equalsIgnoreCase("true")) {
                editor.putString(course_id_global,course_name_global);
            }
            editor.apply();

            File sdCardPath = null;
            String currentClientUserId = sharedPreferences.getString("client_user_id","null");
            // "inapp" targets getFilesDir()/<user>/ and "external" the public Downloads folder;
            // file_name is resolved under it and may include subfolders.
            if (download_type.equalsIgnoreCase("inapp")) {
                sdCardPath = new File(mContext.getFilesDir() + "/"+ currentClientUserId +"/");

            }
            else if (download_type.equalsIgnoreCase("external")) {

                sdCardPath = new File((Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)),"");

            }
            if (!sdCardPath.exists())
                sdCardPath.mkdirs();

            File destinationFile = new File(sdCardPath,file_name);
            // A page-supplied name such as "../x.mp4" that leaves the target folder stops the
            // download; only the close button and a toast appear.
            if (!isWithinDirectory(sdCardPath, destinationFile)) {
                btnClose.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, "Invalid file name.", Toast.LENGTH_LONG).show();
                return;
            }

            TransferObserver downloadObserver =
                    transferUtility.download(download_url,destinationFile);


            downloadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED updates the dialog here; failures arrive through onError
                    // below.
                    if (TransferState.COMPLETED == state) {
                        btnClose.setVisibility(View.VISIBLE);
                        tvUpload.setText("Download Completed");
                        Toast.makeText(mContext, "Download Complete", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgressChanged(int id, long current_progress, long total_file_size) {
                    // Percent is bytes so far over the total, truncated toward zero: 2,500,000 of
                    // 10,000,000 bytes shows "25%", and 2,599,999 still shows "25%".
                    float percentDonef = ((float) current_progress / (float) total_file_size) * 100;
                    int percentDone = (int)percentDonef;
                    tvValue.setText(percentDone+"%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    btnClose.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, "" + ex.toString(), Toast.LENGTH_LONG).show();
                    Log.d("download_url",ex.toString());
                }
            });

        }
    }

    public void downloadCSVAfterPermission()
    {
        // Parses {"fileName": ..., "array": [[...], ...]} and writes each inner array as one CSV
        // row in the public Downloads folder. Cells go through toArray into String[], so they must
        // be JSON strings, and a file name leaving Downloads is refused with a toast.
        Map csv_download_details = gson.fromJson(createCSVAndDownloadObject, Map.class);
        String file_name = (String) csv_download_details.get("fileName");
        ArrayList<ArrayList<String>> dataString = (ArrayList<ArrayList<String>>) csv_download_details.get("array");
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String file = downloadsDirectory.toString()+ "/" + file_name;
        if (!isWithinDirectory(downloadsDirectory, new File(file))) {
            Toast.makeText(this, "Error downloading file.", Toast.LENGTH_SHORT).show();
            return;
        }
        // try-with-resources closes the writer on failure too; FileWriter replaces any existing
        // file with the same name.
        try (CSVWriter writer = new CSVWriter(new FileWriter(file))) {
            List<String[]> data = new ArrayList<String[]>();
            for (int i = 0; i < (Objects.requireNonNull(dataString).size()); i++) {
                String[] stringArr = new String[dataString.get(i).size()];
                data.add(dataString.get(i).toArray(stringArr));
            }
            writer.writeAll(data); //data is adding to csv
            writer.close();
            Toast.makeText(this,file_name+" "+"is downloaded in you downloads directory.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error downloading file." + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        // Forwards Razorpay's payment data as JSON, together with the user_fee_id saved by
        // startRazorpayPayment, to window.razorpaySuccess.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("window.razorpaySuccess('" + gson.toJson(paymentData) + "', '" + user_fee_id + "'); ",null);
            }
        });
    }

    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        // Only the payment data reaches window.razorpayFailure; the error code and response text
        // are not passed on.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("window.razorpayFailure('" + gson.toJson(paymentData) + "'); ",null);
            }
        });
    }
    /**
     * Reads contacts through DatabaseAdapter on a background thread and, on the main thread, sends
     * them to window.updateContact as JSON inside single quotes; an empty list sends nothing.
     */
    public  class ContactLoaderr extends AsyncTask<Void, Void, List<SelectUserModel>> {

        @Override
        protected List<SelectUserModel> doInBackground(Void... params) {

            return databaseAdapter.getData();
        }

        @Override
        protected void onPostExecute(List<SelectUserModel> contacts) {
            if (!contacts.isEmpty()) {
                String jsonContacts = new Gson().toJson(contacts);
                Log.d("contacts.example", jsonContacts);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("window.updateContact('" + jsonContacts + "'); ",null);
                    }
                });

            }
        }

    }

    /**
     * Runs on each onCreate. The listener fires only when the info query succeeds, and the
     * immediate flow starts only when an update is available and the immediate type is allowed.
     */
    public void checkForAppUpdate() {
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                null,
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                                        .build());
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                this,
                                56);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras != null){
            String url = extras.getString("url");
            if (url != null) {
                init(extras.getString("url"));
            } else {
                init(getString(R.string.app_url));
            }
        }
        else
        {
            init(getString(R.string.app_url));
        }
    }

    /**
     * Connects to Play Billing, queries one fixed in-app product and launches its purchase flow,
     * toasting the debug message of the launch or of a failed setup. Purchase updates and
     * disconnects reach empty handlers. The query must return at least one product, since the
     * first one is taken.
     */
    public void googlePlayIAB()
    {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

            }
        };
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


// Establish a connection to Google Play.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Start setting up for querying product details:
                    String PRODUCT_ID = "android.test.purchased";
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(PRODUCT_ID)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

// Now query Google Play for products available:
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            // Process the result.
                            ImmutableList productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                    .setProductDetails(productDetailsList.get(0))
                                                    .build()
                                    );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

// Launch the billing flow
                            BillingResult billingResult1 = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            Toast.makeText(MainActivity.this, billingResult1.getDebugMessage(), Toast.LENGTH_SHORT).show();

                        }
                    });
                }
                else{

                    Toast.makeText(MainActivity.this, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }



}
