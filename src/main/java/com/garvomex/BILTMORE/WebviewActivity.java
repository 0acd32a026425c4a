package com.garvomex.BILTMORE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garvomex.BILTMORE.adapter.MenuItemsAdapter;
import com.garvomex.BILTMORE.helper.AppStatus;
import com.garvomex.BILTMORE.helper.DbAdapter;
import com.garvomex.BILTMORE.helper.MyApplication;
import com.garvomex.BILTMORE.modal.MenuListItem;
import com.garvomex.BILTMORE.modal.Setting;
import com.garvomex.BILTMORE.modal.Site;
import com.garvomex.BILTMORE.modal.urlTypes;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pub.devrel.easypermissions.EasyPermissions;

public class WebviewActivity extends ActionBarActivity {

    /**
     * Stays null unless the application's site has a SiteID above zero; openHome and the sitemap
     * link both read SiteID from it.
     */
    Site objSite;
    ProgressDialog pDialog;
    /**
     * Filled field by field when a "Setting" download completes, and kept across downloads, so a
     * setting missing from a later response keeps its earlier value.
     */
    Setting objSetting = new Setting();
    WebView webView, webViewPop;
    /**
     * arrMenu is the list the popup adapter shows; arrMenuMaster is the popup's history, where
     * each level is pushed as a cloned snapshot of arrMenu and opened pages are pushed as urlTypes
     * entries.
     */
    ArrayList arrMenu = new ArrayList();
    ArrayList arrMenuMaster = new ArrayList();
    /**
     * Read in onPostExecute, not when the task starts, so whichever value was set last decides how
     * a finished download is interpreted.
     */
    String XMLName = "";
    ListView lstSiteMenu;
    protected MenuItemsAdapter adapter;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
     * all DownloadXML instances share it.
     */
    NodeList nodelist;
    /**
     * Base addresses to which a site id is appended; onCreate and the list click handler declare
     * local strURL variables that hide this field, and only openSiteURL writes it.
     */
    String strURL = "http://api.siteservice.example/p/mweb_api.v2?id=";
    String strURLSettings = "http://api.siteservice.example/p/mweb_api.global?id=";
    PopupWindow popupWindow;
    View popupView;
    ImageButton btnDismiss, btnBack;
    /**
     * Pending chooser callbacks: the single-Uri form comes from the openFileChooser overloads and
     * the array form from onShowFileChooser; onActivityResult answers each one and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Holds a "file:" URI for the last temp photo, used when the camera returns no data because it
     * wrote to EXTRA_OUTPUT.
     */
    private String mCameraPhotoPath;
    /**
     * REQUEST_CODE_LOLIPOP and PERMISSIONS_REQUEST_WRITE_CALENDAR are both 1 without conflict,
     * because one comes back through onActivityResult and the other through
     * onRequestPermissionsResult.
     */
    private static final int RESULT_CODE_ICE_CREAM = 2;
    /**
     * cvPermission and eventName hold a calendar event built by addEvent while the calendar
     * permission prompt is open; the WRITE_CALENDAR branch of onRequestPermissionsResult inserts
     * it.
     */
    ContentValues cvPermission;
    String eventName;
    final int callbackId = 42;
    /**
     * Request codes that onRequestPermissionsResult switches on.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 1;
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 2;
    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 3;

    private String [] galleryPermissions= {Manifest.permission.READ_EXTERNAL_STORAGE};
    private String [] cameraPermissions = {Manifest.permission.CAMERA};
    private String [] writeExternalStoragePermissions= {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static String[] PERMISSIONS_CALENDAR = { Manifest.permission.WRITE_CALENDAR };
    public static final int REQUEST_CODE_LOLIPOP = 1;
    private DbAdapter dbhelper;

    /**
     * The order in onCreate matters: window features go before setContentView, and the defaults
     * method runs before the custom clients so that its plain WebViewClient is replaced.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);
        if (((MyApplication) this.getApplication()).getSite().SiteID > 0) {
            objSite = ((MyApplication) this.getApplication()).getSite();
        }
        dbhelper = new DbAdapter(this);

        LinearLayout topbar = (LinearLayout) findViewById(R.id.topbar);
        // The launching intent must carry an extras bundle; "win" true hides the top bar, and a
        // missing key reads as false.
        if (getIntent().getExtras().getBoolean("win")) {
            topbar.setVisibility(View.GONE);
        }

        String strURL = (String) getIntent().getSerializableExtra("url");
        if (!strURL.contains("http://") && !strURL.contains("https://"))
            strURL = "http://" + strURL;
        Log.v("url", strURL);
        webView = (WebView) findViewById(R.id.wbvw);
        // This installs a plain WebViewClient, which the custom client set a few lines below
        // replaces.
        setUpWebViewDefaults(webView);
        webView.loadUrl(strURL);
        webView.setWebChromeClient(new WebChromeClient() {
            private String TAG;

            // None of the openFileChooser overloads has @Override, since none is part of the
            // public WebChromeClient API; each stores the single-Uri callback and opens a picker
            // whose result comes back under RESULT_CODE_ICE_CREAM.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), RESULT_CODE_ICE_CREAM);
            }

            // Unlike the other two overloads, this one accepts any MIME type.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), RESULT_CODE_ICE_CREAM);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), RESULT_CODE_ICE_CREAM);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Camera capture is offered only when some app can handle the capture intent.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix makes Uri.parse in onActivityResult produce a file
                        // URI for the photo.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        // A null intent drops the camera option when the temp file could not be
                        // created, and the chooser then lists only gallery pickers.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // EXTRA_INITIAL_INTENTS puts the camera entry next to the gallery apps in the same
                // chooser.
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, REQUEST_CODE_LOLIPOP);

                // Returning true tells the WebView that mFilePathCallback will be invoked later,
                // from onActivityResult.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("url click",url);
                // An empty URL is consumed and nothing loads.
                if (url.length() < 1)
                    return true;
                // Both lists are cleared so the menu that loads next becomes level one, which
                // makes initiatePopupWindow build a new popup.
                if (url.contains("app://nav")) {
                    Log.v("navigation menu", url);
                    arrMenu.clear();
                    arrMenuMaster.clear();
                    loadNavigationMenu(url);
                    return true;
                } else if (url.contains("app://file")) {
                    String[] arURL = url.split(":");
                    String fileID = arURL[arURL.length -1].split("~")[0];
                    Log.v("fileid",fileID);
                    Intent uploadFileActivity = new Intent(WebviewActivity.this, FileUploadActivity.class);
                    uploadFileActivity.putExtra("fileid", fileID);
                    startActivity(uploadFileActivity);
                    return true;
                } else if (url.contains("app://home")) {
                    openHome();
                    return true;
                } else if (url.contains("app://call")) {
                    openCall(url);
                    return true;
                } else if (url.contains("app://site:")) {
                    String[] arURL = url.split(":");
                    XMLName = "Setting";
                    new DownloadXML().execute(strURLSettings + arURL[2]);
                    return true;
                } else if (url.contains("app://win")) {
                    openWindow(url);
                    return true;
                } else if (url.contains("app://popup")) {
                    openPopup(url);
                    return true;
                }  else if (isURLMatching("app://qrc", url)) {
                    openQRCode(url);
                    return true;
                } else if (url.contains("app://event")) {
                    addEvent(url);
                    return true;
                } else if (url.contains("app://email")) {
                    openEmail(url);
                    return true;
                } else if (url.contains("app://search")) {
                    return true;
                } else if (url.contains("app://cancel")) {
                    // This branch has no return, so after going back it falls through to the
                    // default handling at the end.
                    onBackPressed();
                } else if (url.contains("app://close")) {
                    String[] surl = url.split(":");
                    if(surl.length > 2) {
                        url = surl[2];
                    } else {
                        onBackPressed();
                        return true;
                    }
                    if (!url.contains("http://"))
                        url = "http://" + url;
                    webView.loadUrl(url);
                    return true;
                } else if (url.contains("app://sitemap")) {
                    // Built from the current site's id with fixed device and login parameters.
                    String strSitemapURL = "http://api.siteservice.example/p/mweb_api.sitemap?id=" + String.valueOf(objSite.SiteID) + "&device=ANDROID&xlogin=NO";
                    webView.loadUrl(strSitemapURL);
                    return true;
                } else if (url.contains("app://favorites")) {
                    String[] surl = url.split(":");
                    if (surl.length > 2) {
                        if (surl[2].toLowerCase().equals("add")) {
                            Site objSite = new Site(surl[4], Integer.parseInt(surl[3]));
                            Log.v("id" ,String.valueOf(objSite.SiteID));
                            Log.v("site" ,objSite.SiteName);
                            if (dbhelper.FavoritefindbyId(String.valueOf(objSite.SiteID)) == null) {
                                dbhelper.createfavoriteRecord(objSite);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                            builder.setMessage(surl[4] + " added to favorites.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    return true;
                }
                // URLs not matched above get the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Each of the three requests is made only when its permission is missing, and all three
        // share one request code through EasyPermissions.
        if (!EasyPermissions.hasPermissions(WebviewActivity.this, cameraPermissions)) {
            EasyPermissions.requestPermissions(WebviewActivity.this, "Please grant access for camera", 103, cameraPermissions);
        }
        if (!EasyPermissions.hasPermissions(WebviewActivity.this, galleryPermissions)) {
            EasyPermissions.requestPermissions(WebviewActivity.this, "Please grant access for gallery access", 103, galleryPermissions);
        }
        if (!EasyPermissions.hasPermissions(this, writeExternalStoragePermissions)) {
            EasyPermissions.requestPermissions(this, "Please grant access for writing to phone storage", 103, writeExternalStoragePermissions);
        }
    }
    /**
     * createTempFile appends a unique suffix to the timestamped prefix, so two photos taken in the
     * same second still get different files in the public Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile( imageFileName,  ".jpg",  storageDir);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

// Enable responsive layout
        settings.setUseWideViewPort(true);
// Zoom out if the content width is greater than the width of the viewport
        settings.setLoadWithOverviewMode(true);
        // Pinch zoom comes from the built-in controls; on versions above HONEYCOMB the on-screen
        // zoom buttons are hidden, and pinch zoom keeps working.
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls
            settings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT) {
            // This is a static switch that turns on remote debugging for every WebView in the
            // process on KitKat and later.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOLIPOP:
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A camera shot saved to EXTRA_OUTPUT comes back with no data string, so the
                    // stored photo path is used in its place.
                    if (data == null || data.getDataString() == null) {
                        // If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;

                break;
            case RESULT_CODE_ICE_CREAM:
                // data is null or has no Uri when the picker was cancelled, and the page then
                // receives null.
                Uri result = null;
                if (data != null) {
                    result = data.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;

                break;
        }

    }

    public void backToSite(View view) {
        onBackPressed();
    }
    protected boolean isURLMatching(final String match, String url) {
        return url.indexOf(match) == 0;
    }

    /**
     * The last colon-separated part becomes the URL of a new instance of this activity; "win" true
     * hides its top bar, and its onCreate adds the missing scheme.
     */
    private void openWindow(String url) {
        Log.v("popup url", url);
        String[] arURL = url.split(":");
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", arURL[arURL.length - 1]);
        intent.putExtra("win", true);
        startActivity(intent);
    }
    /**
     * Same as openWindow except that "win" is false, so the new instance keeps its top bar.
     */
    private void openPopup(String url) {
        Log.v("popup url",url);
        String[] arURL = url.split(":");
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", arURL[arURL.length -1]);
        intent.putExtra("win",false);
        startActivity(intent);
    }
    /**
     * Passes the last colon-separated part to the scanner screen as "url".
     */
    private void openQRCode(String url) {
        Log.v("popup url",url);
        String[] arURL = url.split(":");
        Intent intent = new Intent(this, QRScannerActivity.class);
        intent.putExtra("url", arURL[arURL.length -1]);
        startActivity(intent);
    }


    private void addEvent(String url) {
        Log.v("urlEvent",url);
        Log.v("urlEvent substring",url.substring(12));
        String urlEvent = url.substring(12);
        String[] arEvent= urlEvent.split(",");

        String[] s1 = arEvent[1].split("/");
        String[] s2 = arEvent[2].split(":");
        String[] s3 = arEvent[3].split(":");

        Log.v("s1[2]",s1[2]);
        Log.v("s1[0]",s1[0]);
        Log.v("s1[1]",s1[1]);
        Log.v("s1[2]", s2[0]);
        Log.v("s2[2]", s2[1]);

        Calendar beginTime = Calendar.getInstance();
        // Calendar months are zero-based, so month field 1 becomes index 0. set() leaves seconds
        // and milliseconds at the current clock values from getInstance.
        beginTime.set(Integer.parseInt(s1[2]), Integer.parseInt(s1[0]) - 1, Integer.parseInt(s1[1]), Integer.parseInt(s2[0]), Integer.parseInt(s2[1]));
        Calendar endTime = Calendar.getInstance();
        endTime.set(Integer.parseInt(s1[2]), Integer.parseInt(s1[0]) - 1, Integer.parseInt(s1[1]), Integer.parseInt(s3[0]), Integer.parseInt(s3[1]));
        // The parsing above sits outside this try; only the work of building the values and
        // inserting them is caught here.
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
            values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
            values.put(CalendarContract.Events.TITLE, arEvent[0]);
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            System.out.println(Calendar.getInstance().getTimeZone().getID());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission request does not block, so the check below still sees the state
                // from before the user answers; when either calendar permission is missing, the
                // event is parked and inserted later from onRequestPermissionsResult.
                checkPermission(PERMISSIONS_REQUEST_WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                    cvPermission = values;
                    eventName = arEvent[0];
                    return;
                } else {
                    Uri uri = getApplicationContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    // The provider returns the new event's URI, and its last path segment is the
                    // row id.
                    long eventId = Long.parseLong(uri.getLastPathSegment());
                    Log.v("eventID", String.valueOf(eventId));
                }
            } else {
                Uri uri = getApplicationContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                long eventId = Long.parseLong(uri.getLastPathSegment());
                Log.v("eventID", String.valueOf(eventId));
            }
            // Shown only after an immediate insert; the deferred path returned at 450 and shows
            // its own toast later.
            Toast.makeText(this, arEvent[0] + " Added to Calendar", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Combines all checks with AND and, if any permission is missing, requests the whole set under
     * the given code; the parameter hides the callbackId field.
     */
    private void checkPermission(int callbackId, String... permissionsId) {
        boolean permissions = true;
        for (String p : permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }


        if (!permissions)
            ActivityCompat.requestPermissions(this, permissionsId, callbackId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Runs when the user answers a prompt from checkPermission or openCall. grantResults
        // follows the order the permissions were requested in.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");

                } else {
                    Log.d("permission denied", "permission denied");
                }
                return;
            }

            // addEvent requests READ_CALENDAR first, so grantResults[0] here is the read
            // permission's result.
            case PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");

                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
                    // Inserts the event that addEvent parked, then shows the name it saved.
                    Uri uri = getApplicationContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cvPermission);
                    long eventId = Long.parseLong(uri.getLastPathSegment());
                    Log.v("eventID", String.valueOf(eventId));
                    Toast.makeText(this, eventName + " Added to Calendar", Toast.LENGTH_LONG).show();

                } else {
                    Log.d("permission denied", "permission denied");
                    Toast.makeText(this, "Calendar permission, event not added to calendar", Toast.LENGTH_LONG).show();

                }
                return;
            }

            // Only logged; openCall has already started the dialer whether or not the prompt is
            // answered.
            case PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");


                } else {
                    Log.d("permission denied", "permission denied");
                }
                return;
            }
        }
    }
    /**
     * The last colon-separated part becomes the only recipient; the message/rfc822 type limits the
     * chooser to mail apps.
     */
    private void openEmail(String url) {
        String[] arURL = url.split(":");
        Intent intent = new Intent(Intent.ACTION_SEND);
        String strTo[]={arURL[arURL.length -1]};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, strTo);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sample Company");
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Choose an email provider :"));
    }

    private void openCall(String url) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            PERMISSIONS_REQUEST_CALL_PHONE);
                }
                String[] arURL = url.split(":");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + arURL[arURL.length - 1]));
                startActivity(callIntent);

            } else {
                String[] arURL = url.split(":");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + arURL[arURL.length - 1]));
                startActivity(callIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the current site's settings; onPostExecute then loads HOME_URL into the main
     * WebView.
     */
    private void openHome() {
        XMLName = "Setting";
        new DownloadXML().execute(strURLSettings + String.valueOf(objSite.SiteID));
    }

    private void loadNavigationMenu(String url) {
        String[] arURL = url.split(":");
        Log.v("s url", arURL[arURL.length - 1]);
        arrMenu.clear();
        XMLName = "MenuListItem";
        new DownloadXML().execute("http://" + arURL[arURL.length - 1]);
    }

    /**
     * Loads the third colon-separated part in the main WebView and stores it in the strURL field;
     * the popup's close link calls it.
     */
    private void openSiteURL(String url) {
        String[] arURL = url.split(":");
        strURL = arURL[2];
        if (!strURL.contains("http://"))
            strURL = "http://" + strURL;
        webView.loadUrl(strURL);
    }

    /**
     * Runs after each non-empty menu has been pushed. At history size 1 it builds and shows a new
     * popup; at larger sizes it only refreshes the adapter from the newest snapshot.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initiatePopupWindow() {
        try {
//We need to get the instance of the LayoutInflater
            if (arrMenuMaster.size() == 1) {
                LayoutInflater inflater = (LayoutInflater) WebviewActivity.this
                        .getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.popup_window,
                        null);
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                btnBack = popupView.findViewById(R.id.back);
                btnBack.setVisibility(View.GONE);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Drops the newest history entry and copies the one below it into arrMenu;
                        // the button stays visible while more than one level remains.
                        if (arrMenuMaster.size() > 1) {
                            arrMenuMaster.remove(arrMenuMaster.size() - 1);
                            if (arrMenuMaster.size() > 1)
                                btnBack.setVisibility(View.VISIBLE);
                            else
                                btnBack.setVisibility(View.GONE);
                            int lastVal = arrMenuMaster.size() - 1;
                            ArrayList arrPreviousMenu = (ArrayList) ((ArrayList) arrMenuMaster.get(lastVal)).clone();
                            arrMenu.clear();
                            arrMenu.addAll(arrPreviousMenu);
                        } else {
                            // With one level or fewer left, arrMenu is made to point at the root
                            // snapshot itself instead of a copy.
                            arrMenu = (ArrayList) arrMenuMaster.get(0);
                        }
                        adapter.upDateEntries(arrMenu);
                        // Going back always returns from the page view to the list.
                        webViewPop.setVisibility(View.GONE);
                        lstSiteMenu.setVisibility(View.VISIBLE);
                    }
                });
                webViewPop = popupView.findViewById(R.id.wbvwPopup);
                webViewPop.setVisibility(View.GONE);
                webViewPop.getSettings().setJavaScriptEnabled(true);
                webViewPop.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.v("wbvw url", url);
                        if (url.contains("app://close")) {
                            openSiteURL(url);
                            popupWindow.dismiss();
                            return true;
                        } else if (url.contains("app://call")) {
                            openCall(url);
                            return true;
                        } else if (url.contains("app://site")) {
                            String[] arURL = url.split(":");
                            XMLName = "Setting";
                            new DownloadXML().execute(strURLSettings + arURL[2]);
                            popupWindow.dismiss();
                            return true;
                        } else if (url.contains("app://event")) {
                            addEvent(url);
                            return true;
                        } else if (url.contains("app://email")) {
                            openEmail(url);
                            return true;
                        } else if (url.contains("app://search")) {
                            popupWindow.dismiss();
                            return true;
                        } else {
                            view.loadUrl(url);
                            return false;
                        }
                    }
                });
                btnDismiss = popupView.findViewById(R.id.dismiss);
                btnDismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Clearing both lists means the next menu starts at level one and builds a
                        // new popup.
                        arrMenuMaster.clear();
                        arrMenu.clear();
                        popupWindow.dismiss();
                    }
                });
                lstSiteMenu = popupView.findViewById(R.id.lstSites);
                // The adapter is built on the arrMenu list as it is at this moment; later
                // refreshes go through upDateEntries or the adapter's own data list.
                adapter = new MenuItemsAdapter(this, arrMenu);
                lstSiteMenu.setAdapter(adapter);
                lstSiteMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v,
                                            int position, long id) {
                        MenuListItem objMLI = (MenuListItem) arrMenu.get(position);
                        Log.v("label", String.valueOf(objMLI.getLabel()));
                        Log.v("Type", objMLI.getType());

                        // The back button is shown after any item click, before the item type is
                        // checked.
                        btnBack.setVisibility(View.VISIBLE);

                        // Folder items fetch a sub-menu, but only while online; the finished
                        // download pushes it and refreshes the list through the else branch of
                        // this method.
                        if (objMLI.getType().equals("Folder")) {
                            String strURL = objMLI.getUrl();
                            if (!strURL.contains("http://") && !strURL.contains("https://"))
                                strURL = "http://" + strURL;
                            if (AppStatus.getInstance(WebviewActivity.this).isOnline()) {
                                XMLName = "MenuListItem";
                                new DownloadXML().execute(strURL);
                            }
                        } else if (objMLI.getType().equals("Page")) {
                            String strPageURL = objMLI.getUrl();
                            if (!strPageURL.contains("http://") && !strPageURL.contains("https://"))
                                strPageURL = "http://" + strPageURL;
                            // Page items push a urlTypes entry so that Back returns from the page
                            // to the list.
                            arrMenuMaster.add(new urlTypes(strPageURL, "Page"));
                            lstSiteMenu.setVisibility(View.GONE);
                            webViewPop.setVisibility(View.VISIBLE);
                            // PDFs are also handed to an external viewer, with a toast if none can
                            // open them; the page is loaded in the popup either way.
                            if(strPageURL.contains(".pdf")) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setDataAndType(Uri.parse(strPageURL), "application/pdf");
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                } catch (Exception e) {
                                    System.out.println(e);
                                    Toast.makeText(WebviewActivity.this, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                                }

                            }
                            webViewPop.loadUrl(strPageURL);

                        } else if (objMLI.getType().equals("Link")) {
                            String strPageURL = objMLI.getUrl();
                            if (!strPageURL.contains("http://") && !strPageURL.contains("https://"))
                                strPageURL = "http://" + strPageURL;
                            webView.loadUrl(strPageURL);
                            popupWindow.dismiss();
                        }


                    }
                });

                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 20);
            } else {
                // Deeper levels copy the newest snapshot into the adapter's own list and notify
                // it, so the ListView refreshes without a new adapter.
                if (arrMenuMaster.size() > 1) {
                    int lastVal = arrMenuMaster.size() - 1;
                    arrMenu = (ArrayList) ((ArrayList) arrMenuMaster.get(lastVal)).clone();
                    adapter.getData().clear();
                    adapter.getData().addAll(arrMenu);
                    adapter.notifyDataSetChanged();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the text of the first element with the tag, for example "Home" from
     * <label>Home</label>. The tag must exist and have a child node; menu fields are checked with
     * getLength first.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Fetches one URL, parses the XML and keeps its <data> elements; onPostExecute builds menu
     * items or settings from them according to XMLName. Each run creates a new progress dialog and
     * stores it in the shared pDialog.
     */
    private class DownloadXML extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(WebviewActivity.this);
            // Set progressdialog title
            pDialog.setTitle("Sample Client");
            // Set progressdialog message
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            // Show progressdialog
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... Url) {
            try {
                URL url = new URL(Url[0]);
                Log.v("urrl", url.toString());

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse document type declarations so no external entities get resolved
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Runs only when the parser rejects the disallow-doctype feature; entity
                    // expansion is turned off in its place.
                    dbf.setExpandEntityReferences(false);
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                // openStream does blocking network I/O, which is why parsing happens in
                // doInBackground.
                Document doc = db.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Locate the Tag Name
                nodelist = doc.getElementsByTagName("data");

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // null signals failure; onPostExecute then only closes the dialog, leaving the
                // current page and menu unchanged.
                nodelist = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (nodelist == null) {
                pDialog.dismiss();
                return;
            }
            // Cleared for both kinds of download, so a settings load also empties the current menu
            // list.
            arrMenu.clear();
            for (int i = 0; i < nodelist.getLength(); i++) {
                Node nNode = nodelist.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    if (XMLName.equals("MenuListItem")) {
                        MenuListItem objMLI = new MenuListItem();
                        if (eElement.getElementsByTagName("type").getLength() > 0)
                            objMLI.setType(getNode("type", eElement));
                        if (eElement.getElementsByTagName("label").getLength() > 0)
                            objMLI.setLabel(getNode("label", eElement));
                        if (eElement.getElementsByTagName("background").getLength() > 0)
                            objMLI.setBackground(getNode("background", eElement));
                        if (eElement.getElementsByTagName("fontcolor").getLength() > 0)
                            objMLI.setFcolor(getNode("fontcolor", eElement));
                        if (eElement.getElementsByTagName("url").getLength() > 0)
                            objMLI.setUrl(getNode("url", eElement));
                        if (eElement.getElementsByTagName("backlink").getLength() > 0)
                            objMLI.setBacklink(getNode("backlink", eElement));
                        if (eElement.getElementsByTagName("icon").getLength() > 0)
                            objMLI.setIconUrl(getNode("icon", eElement));
                        arrMenu.add(objMLI);
                    } else if (XMLName.equals("Setting")) {
                        // A settings row is a <data> element with a <setting> name and a <value>;
                        // six names are recognised, and SITE_ID is parsed as a long.
                        if (eElement.getElementsByTagName("setting").getLength() > 0) {
                            Log.v("xmll", "Setting Found");
                            Log.v("setting", getNode("setting", eElement));
                            Log.v("value", getNode("value", eElement));
                            if (getNode("setting", eElement).equals("API_URL"))
                                objSetting.setAPI_URL(getNode("value", eElement));
                            else if (getNode("setting", eElement).equals("SITE_MAP_TYPE"))
                                objSetting.setSITE_MAP_TYPE(getNode("value", eElement));
                            else if (getNode("setting", eElement).equals("HOME_PAGE"))
                                objSetting.setHOME_PAGE(getNode("value", eElement));
                            else if (getNode("setting", eElement).equals("HOME_URL"))
                                objSetting.setHOME_URL(getNode("value", eElement));
                            else if (getNode("setting", eElement).equals("TABLET_URL"))
                                objSetting.setTABLET_URL(getNode("value", eElement));
                            else if (getNode("setting", eElement).equals("SITE_ID"))
                                objSetting.setSITE_ID(Long.parseLong(getNode("value", eElement)));


                        }
                    }
                }
            }
            if (XMLName.equals("MenuListItem")) {
                if (arrMenu.size() > 0) {
                    Log.v("count", String.valueOf(arrMenu.size()));
                    // A clone is pushed so that later changes to arrMenu leave the history entry
                    // unchanged; an empty menu is never pushed and opens nothing.
                    arrMenuMaster.add(arrMenu.clone());
                    initiatePopupWindow();
                }
            } else if (XMLName.equals("Setting")) {
                Log.v("Setting Url", String.valueOf(objSetting.getHOME_URL()));
                // Loaded only when HOME_URL is set; because objSetting lasts across downloads,
                // this can be a value from an earlier response.
                if (objSetting.getHOME_URL() != null)
                    webView.loadUrl(objSetting.getHOME_URL());
            }
            pDialog.dismiss();
        }
    }
}
