package com.garvomex.BILTMORE;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps its state in plain fields shared between WebView callbacks, popup listeners and AsyncTask
 * callbacks. Apart from nodelist, these fields are touched only on the main thread.
 */
public class SiteActivity extends ActionBarActivity {

    Boolean API_URLFound;
    Boolean HOME_PAGEFound;
    Boolean HOME_URLFound;
    Boolean SITE_IDFound;
    Boolean SITE_MAP_TYPEFound;
    Boolean TABLET_URLFound;
    /**
     * Taken from the application only when its SiteID is positive and stays null otherwise; the
     * sitemap link and openMenu read its SiteID to build their request URLs.
     */
    Site objSite;
    Toolbar tool;
    /**
     * Filled record by record by DownloadXML in "Setting" mode; its HOME_URL is loaded into the
     * main WebView once parsing ends.
     */
    Setting objSetting = new Setting();
    String strURL = "http://a.portal.example/p/cm.android?version="+android.os.Build.VERSION.SDK_INT + "&id=";
    String strURLSettings = "http://a.portal.example/p/mweb_api.global?id=";
    String menuURL = "";
    WebView webView;
    WebView webViewPop;
    /**
     * Written by DownloadXML.doInBackground on the worker thread and read by onPostExecute on the
     * main thread; null there means the download or parse failed.
     */
    NodeList nodelist;
    /**
     * The menu level currently shown in the popup list, as MenuListItem objects; cleared and
     * refilled at each navigation step.
     */
    ArrayList  arrMenu  = new ArrayList();
    ArrayList  arrURL  = new ArrayList();
    /**
     * Stack of menu levels, with the root at index 0. Each menu level is pushed as a clone of
     * arrMenu, and opening a Page pushes a urlTypes entry so that back can leave the page.
     */
    ArrayList  arrMenuMaster  = new ArrayList();
    ProgressDialog pDialog;
    ListView lstSiteMenu;
    ImageButton btnBack;
    ImageButton btnDismiss;
    PopupWindow popupWindow;
    View popupView;
    /**
     * Selects how DownloadXML.onPostExecute reads the records. Only its value at the moment
     * onPostExecute runs matters, so the last assignment before that wins.
     */
    String XMLName = "";
    /**
     * Key in the "MyPref" preferences; while it is present, every finished page load reports the
     * user id cookie for this device.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private DbAdapter dbhelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is why this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_site);
       if(((MyApplication) this.getApplication()).getSite().SiteID>0){
           objSite = ((MyApplication) this.getApplication()).getSite();
       }
        dbhelper = new DbAdapter(this);
        XMLName = "Setting";
        tool = (Toolbar)findViewById(R.id.toolbar);
        // Same rule as showHideNavBar: the toolbar is hidden when the starting URL contains
        // cm.site, cm.android or cm.apple.
        if(((MyApplication) this.getApplication()).getSiteURL().contains("cm.site") || ((MyApplication) this.getApplication()).getSiteURL().contains("cm.android") || ((MyApplication) this.getApplication()).getSiteURL().contains("cm.apple") ) {
            tool.setVisibility(View.GONE);
        }

        webView  = (WebView) findViewById(R.id.wbvw);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(((MyApplication) this.getApplication()).getSiteURL());

        // force links to open in the current WebView
        webView.setWebViewClient(new WebViewClient() {

            // After each page load, flushes cookies and, if a registration id is stored, extracts
            // the TABLETUSER cookie and sends it with the device id to the update endpoint.
            public void onPageFinished(WebView view, String url) {
                // Syncs the cookie store so the getCookie call below sees cookies set by the page
                // that just finished.
                CookieSyncManager.getInstance().sync();
                try {
                    URL siteURL = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                String cookie = CookieManager.getInstance().getCookie(url);
                System.out.println("All COOKIES " + cookie);
                Log.v("cookie",String.valueOf(cookie));
                try{
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                    // The whole update step is skipped until a registration id has been saved
                    // under PROPERTY_REG_ID.
                    if(prefs.contains(PROPERTY_REG_ID)){
                        String[] temp;
                        String delimiter = ";";
                        // The cookie header is split at ";". For example "sid=9;
                        // TABLETUSER=123,abc" yields " TABLETUSER=123,abc", which becomes
                        // "123,abc" after "=" and "123" after ",". A null cookie makes split
                        // throw, and the catch below absorbs it.
                        temp = cookie.split(delimiter);
                        String userid = null;
                        for (String aTemp : temp) {
                            // If several segments match, the last one wins. If none match, userid
                            // stays null and the string "null" goes into the request.
                            if (aTemp.contains("TABLETUSER")) {
                                userid = aTemp.split("=")[1].split(",")[0];
                            }
                        }
                        String urlUpdate = "http://a.portal.example/p/xs.update_user?device="+ prefs.getString(PROPERTY_REG_ID, "") +"&userid="+userid;
                        Log.v("update userid",urlUpdate);
                        // The request runs on an AsyncTask worker, because the main thread must
                        // not do network I/O.
                        new updateUserID().execute(urlUpdate);
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("url click",url);
                // An empty URL is consumed and nothing loads.
                if(url.length()<1){
                    return  true;
                }
                if(isURLMatching("app://nav",url)){
                    Log.v("navigation menu",url);
                    // Clearing both lists makes the menu about to download the new root, so its
                    // stack size is 1 and initiatePopupWindow builds a fresh popup.
                    arrMenu.clear();
                    arrMenuMaster.clear();
                    loadNavigationMenu(url);
                    return true;
                }else if(isURLMatching("app://file",url)){
                    String[] parts = url.split(":");
                    int lastObject = parts.length - 1;
                    String[] FileId = parts[lastObject].split("~");
                    Log.v("fileid",FileId[0]);
                    Intent intent = new Intent(SiteActivity.this, FileUploadActivity.class);
                    intent.putExtra("fileid",FileId[0]);
                    startActivity(intent);
                    return true;
                }else if(isURLMatching("app://home",url)){
                    showHideNavBar(url);
                    openHome();
                    return true;
                }else if(isURLMatching("app://call",url)){
                    openCall(url);
                    return true;
                }
                else if(isURLMatching("app://site:",url)){
                    showHideNavBar(url);
                    String[] parts = url.split(":");
                    XMLName = "Setting";
                    new DownloadXML().execute(strURLSettings + parts[2]);
                    return true;
                }else if(isURLMatching("app://win",url)){
                    openWindow(url);
                    return true;
                }else if(url.contains("app://qrc")){
                    openQRCode(url);
                    return true;
                }else if(isURLMatching("app://popup",url)){
                    openPopup(url);
                    return true;
                }else if(isURLMatching("app://event",url)){
                    addEvent(url);
                    return true;
                }else if(isURLMatching("app://email",url)){
                    openEmail(url);
                    return true;
                }
                else if(isURLMatching("app://search",url)){
                    return true;
                }
                else if(isURLMatching("app://sitemap",url)){
                    // The sitemap address is built from objSite.SiteID and loaded in the main
                    // WebView, with the toolbar set to match it first.
                    String siteMapURL = "http://a.portal.example/p/mweb_api.sitemap?id="+ String.valueOf(objSite.SiteID) + "&device=ANDROID&xlogin=NO";
                    showHideNavBar(siteMapURL);
                    webView.loadUrl(siteMapURL);
                    return true;
                }else if(isURLMatching("app://favorites",url)){
                    String[] parts = url.split(":");
                    if(parts.length>2) {
                        if (parts[2].toLowerCase().equals("add") && parts.length > 4) {
                            // This local objSite hides the field of the same name only inside this
                            // branch.
                            Site objSite = new Site(parts[4],Integer.parseInt(parts[3]));
                            Log.v("id",String.valueOf(objSite.SiteID));
                            Log.v("site",objSite.SiteName);
                            // The record is inserted only when no favorite with this id exists,
                            // but the confirmation dialog appears in both cases.
                            if (dbhelper.FavoritefindbyId(String.valueOf(objSite.SiteID)) == null) {
                                dbhelper.createfavoriteRecord(objSite);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SiteActivity.this);
                            builder.setMessage(parts[4] +" added to favorites.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("Done", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                    return true;
                }else{
                    // Pages whose URL contains cm.site_ count as detail pages, so that back
                    // reloads the site home instead of closing the activity. Everything else is
                    // left to the default handling.
                    if(url.contains("cm.site_")){
                        isDetailPageOpen = true;
                    }else{
                        isDetailPageOpen = false;
                    }
                    return super.shouldOverrideUrlLoading(view,url);
                }

            }
        });
    }
    final int callbackId = 42;
        /**
         * Checks the dynamically-controlled permissions and requests missing permissions from end user.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CALENDAR:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
                    // cvPermission and eventName were set by addEvent just before it returned
                    // early; the last path segment of the returned Uri is the new event's row id.
                    Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, cvPermission);
                    Log.v("eventID",String.valueOf(Long.parseLong(newEvent.getLastPathSegment())));
                    Toast.makeText(SiteActivity.this, eventName + " Added to Calendar", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("permission denied", "permission denied");
                    Toast.makeText(SiteActivity.this, "Calendar permission, event not added to calendar", Toast.LENGTH_LONG).show();
                }
                return;
            case PERMISSIONS_REQUEST_READ_CALENDAR:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");
                } else {
                    Log.d("permission denied", "permission denied");
                }
                return;

            case PERMISSIONS_REQUEST_CALL_PHONE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission granted", "permission granted");
                } else {
                    Log.d("permission denied", "permission denied");
                }
                return;
        }
    }
    private  static String[] PERMISSIONS_CALENDAR = {
            "android.permission.WRITE_CALENDAR"
    };
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 1;
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 2;
    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 3;
    /**
     * Title of the event waiting for calendar permission, used in the toast after the deferred
     * insert.
     */
    String eventName;

    /**
     * Event values kept while the calendar permission dialog is open, so the insert can happen in
     * onRequestPermissionsResult.
     */
    ContentValues cvPermission;
    /**
     * Returns the value of the first child node of the first descendant element with this tag. A
     * missing tag or an element with no children leaves a null to dereference, which is why the
     * MenuListItem fields check getElementsByTagName first.
     */
    private static String getNode(String tag, Element element)
    {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    @Override
    public void onBackPressed() {
        Log.v("backpress", "onBackPressed");
            if(isNavMenuOpen) {
                // Example: with three levels on the stack, the top is removed and two remain, so
                // the back button stays visible and the level at index 1 is shown again.
                if(arrMenuMaster.size()>1){
                    int lastObject;
                        arrMenuMaster.remove(arrMenuMaster.size() - 1);

                        if(arrMenuMaster.size() > 1){
                            btnBack.setVisibility(View.VISIBLE);
                        }else{
                            btnBack.setVisibility(View.GONE);
                        }
                        lastObject = arrMenuMaster.size() - 1 ;
                        // The stored level is cloned before arrMenu is cleared, because arrMenu
                        // may be the very list held at index 0 (see the root case), and clearing
                        // it would empty the stored root.
                        ArrayList arrPreviousMenu = (ArrayList)((ArrayList) arrMenuMaster.get(lastObject)).clone();
                        arrMenu.clear();
                        arrMenu.addAll(arrPreviousMenu);
                    adapter.upDateEntries(arrMenu);
                    webViewPop.setVisibility(View.GONE);
                    lstSiteMenu.setVisibility(View.VISIBLE);
                }else{
                    isNavMenuOpen = false;
                    // At the root, arrMenu becomes the stored root list itself rather than a copy.
                    arrMenu =(ArrayList) arrMenuMaster.get(0);
                    popupWindow.dismiss();
                }

            }else if(isDetailPageOpen) {
                isDetailPageOpen = false;
                webView.loadUrl(((MyApplication) this.getApplication()).getSiteURL());
            }else {
                finish();
            }
    }
    /**
     * Hides the toolbar for URLs containing cm.site, cm.android or cm.apple anywhere, and shows it
     * for all others.
     */
    private void showHideNavBar(String url){
        if(url.contains("cm.site") || url.contains("cm.android") || url.contains("cm.apple")){
            tool.setVisibility(View.GONE);
        }else{
            tool.setVisibility(View.VISIBLE);
        }
    }
    private void updateUserID(String url){

        Log.v("update url","http://a.portal.example/p/xs.update_user?device=%@&userid=%@");
    }
    /**
     * Drops any menu history and reloads the application's site URL, setting the toolbar to match
     * that URL.
     */
    private void openHome(){
        arrMenu.clear();
        arrMenuMaster.clear();
        showHideNavBar(((MyApplication) this.getApplication()).getSiteURL());
        webView.loadUrl(((MyApplication) this.getApplication()).getSiteURL());
    }
    private void openQRCode(String url){
        Log.v("popup url",url);
        String[] parts = url.split(":");
        int lastObject = parts.length -1;
        Intent intent = new Intent(SiteActivity.this, QRScannerActivity.class);
        intent.putExtra("url",parts[lastObject]);
        startActivity(intent);
    }
    private void addEvent(String url){
        Log.v("urlEvent",url);
        String[] url_arr = url.substring(12).split(",");
        Log.v("urlEvent substring",url.substring(12));
        String[] s1 = url_arr[1].split("/");
        String[] s2 = url_arr[2].split(":");
        String[] s3 = url_arr[3].split(":");
        Log.v("s1[2]",s1[2]);
        Log.v("s1[0]",s1[0]);
        Log.v("s1[1]",s1[1]);
        Log.v("s1[2]",s2[0]);
        Log.v("s2[2]",s2[1]);

        Calendar startTime = Calendar.getInstance();
        // The month is reduced by one because Calendar months start at 0, so "01" becomes January.
        // Seconds and milliseconds keep the current time's values because set does not touch them.
        startTime.set(Integer.parseInt(s1[2]),Integer.parseInt(s1[0]) -1 ,Integer.parseInt(s1[1]),Integer.parseInt(s2[0]),Integer.parseInt(s2[1]));
        Calendar endTime = Calendar.getInstance();
        endTime.set(Integer.parseInt(s1[2]),Integer.parseInt(s1[0]) -1 ,Integer.parseInt(s1[1]),Integer.parseInt(s3[0]),Integer.parseInt(s3[1]));
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART,startTime.getTimeInMillis());
            values.put(CalendarContract.Events.DTEND,endTime.getTimeInMillis());
            values.put(CalendarContract.Events.TITLE, url_arr[0]);
            // Events always go to the calendar with id 1, in the device's current time zone.
            values.put(CalendarContract.Events.CALENDAR_ID,1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance()
                    .getTimeZone().getID());
            System.out.println(Calendar.getInstance().getTimeZone().getID());
            long eventID;

            // From Android M on, calendar access is a runtime permission. If it is not yet
            // granted, the values are stashed and the method returns, and the insert runs in
            // onRequestPermissionsResult if the user allows it. Older versions grant it at install
            // and insert directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             checkPermission(PERMISSIONS_REQUEST_WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

                if(((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED))){
                    cvPermission = values;
                    eventName = url_arr[0];
                    return;
                }else{
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    // The new event's id is the last path segment of the Uri returned by insert; a
                    // null Uri throws here and is caught below.
                    eventID =  Long.parseLong(newEvent.getLastPathSegment());
                    Log.v("eventID",String.valueOf(eventID));
                }
            } else {
                ContentResolver cr = getApplicationContext().getContentResolver();
                Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                eventID =  Long.parseLong(newEvent.getLastPathSegment());
                Log.v("eventID",String.valueOf(eventID));
            }
            Toast.makeText(SiteActivity.this, url_arr[0] + " Added to Calendar", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void openEmail(String url){
        String[] parts = url.split(":");
        int lastObject = parts.length -1;
        Intent email = new Intent(Intent.ACTION_SEND);
// prepare the email
// recipient
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{parts[lastObject]});
// subject
        email.putExtra(Intent.EXTRA_SUBJECT, "Siteview");
        // The message/rfc822 type limits the chooser to apps that handle email.
        email.setType("message/rfc822");
// prompts email clients only
        startActivity(Intent.createChooser(email, "Choose an email provider :"));
    }
    private void openCall(String url){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // The permission request does not block: the dial intent below starts right
                    // away. ACTION_DIAL only prefills the dialer and does not need CALL_PHONE.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                }
                String[] parts = url.split(":");
                int lastObject = parts.length -1;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + parts[lastObject]));
                startActivity(intent);
            }else{
                String[] parts = url.split(":");
                int lastObject = parts.length -1;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + parts[lastObject]));
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Opens the text after the last colon in WebviewActivity with "win" set to true; openPopup
     * below differs only in setting it false.
     */
    private void openWindow(String url){
        Log.v("popup url",url);
        String[] parts = url.split(":");
        int lastObject = parts.length -1;
        Intent intent = new Intent(SiteActivity.this, WebviewActivity.class);
        intent.putExtra("url", parts[lastObject]);
        intent.putExtra("win", true);
        SiteActivity.this.startActivity(intent);
    }
    private void openPopup(String url){
        Log.v("popup url",url);
        String[] parts = url.split(":");
        int lastObject = parts.length -1;
        Intent intent = new Intent(SiteActivity.this, WebviewActivity.class);
        intent.putExtra("url", parts[lastObject]);
        intent.putExtra("win", false);
        SiteActivity.this.startActivity(intent);
    }
    private void loadNavigationMenu(String url){
        String[] parts = url.split(":");
        int lastObject = parts.length -1;
        Log.v("s url",parts[lastObject]);
        arrMenu.clear();
        XMLName = "MenuListItem";
        new DownloadXML().execute( "http://" + parts[lastObject]);
    }
    private void openSiteURL(String url){
        String[] parts = url.split(":");
        strURL = parts[2];
        if( isURLMatching("http://",strURL)==false){
        strURL = "http://" + parts[2];
        }
        showHideNavBar(strURL);
        webView.loadUrl(strURL);
    }
    /**
     * True while the menu popup is open. The popup's dismiss listener resets it, so back then
     * falls through to the page rules.
     */
    Boolean isNavMenuOpen = false;
    boolean isDetailPageOpen = false;


    /**
     * Called after each menu download. When the stack holds only the root, it inflates the popup
     * and wires all its listeners; for deeper levels it only swaps the adapter's contents for the
     * top level.
     */
    private void initiatePopupWindow() {

        try {
            isNavMenuOpen = true;
            // A stack size of exactly 1 means the menu just pushed is the root, so the popup has
            // to be created.
            if(arrMenuMaster.size() == 1) {
                LayoutInflater inflater = (LayoutInflater) SiteActivity.this.getBaseContext().getSystemService(SiteActivity.this.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.popup_window, null);

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Any way of closing the popup, including dismiss() calls elsewhere, clears the
                // open flag here.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        isNavMenuOpen = false;
                    }
                });
                btnBack = popupView.findViewById(R.id.back);
                btnBack.setVisibility(View.GONE);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pop logic as onBackPressed: remove the top level, show back only if
                        // more than one level remains, and refill arrMenu from a clone of the new
                        // top.
                        if (arrMenuMaster.size() > 1) {
                            arrMenuMaster.remove(arrMenuMaster.size() - 1);

                            if (arrMenuMaster.size() > 1) {
                                btnBack.setVisibility(View.VISIBLE);
                            } else {
                                btnBack.setVisibility(View.GONE);
                            }
                            int lastObject = arrMenuMaster.size() - 1;
                            ArrayList arrPreviousMenu = (ArrayList) ((ArrayList) arrMenuMaster.get(lastObject)).clone();
                            arrMenu.clear();
                            arrMenu.addAll(arrPreviousMenu);
                        } else {
                            arrMenu =(ArrayList) arrMenuMaster.get(0);
                        }
                        adapter.upDateEntries(arrMenu);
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
                    if (isURLMatching("app://close", url)) {
                        openSiteURL(url);
                        popupWindow.dismiss();
                    }
                    else if (isURLMatching("app://call", url)) {
                        openCall(url);
                    }
                    else if (isURLMatching("app://site", url)) {
                        String[] parts = url.split(":");
                        XMLName = "Setting";
                        showHideNavBar(((MyApplication) SiteActivity.this.getApplication()).getSiteURL());
                        webView.loadUrl(((MyApplication) SiteActivity.this.getApplication()).getSiteURL());
                        popupWindow.dismiss();
                    }
                    else if (isURLMatching("app://event", url)) {
                        addEvent(url);
                    }
                    else if (isURLMatching("app://email", url)) {
                        openEmail(url);
                    }
                    else if (isURLMatching("app://search", url)) {
                        popupWindow.dismiss();
                    }else {
                        // Any other link is loaded in the popup's own WebView.
                        view.loadUrl(url);
                        return false;
                    }
                    return true;
                    }
                });

                btnDismiss = popupView.findViewById(R.id.dismiss);
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing with this button forgets the whole menu history, so the next
                        // menu download starts a new root.
                        arrMenuMaster.clear();
                        arrMenu.clear();
                        popupWindow.dismiss();
                    }
                });
                lstSiteMenu = popupView.findViewById(R.id.lstSites);
                // The adapter wraps the arrMenu list that exists now; later levels reach the list
                // through upDateEntries or getData rather than through a new adapter.
                adapter = new MenuItemsAdapter(SiteActivity.this, arrMenu);
                lstSiteMenu.setAdapter(adapter);
                lstSiteMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {

                        // Acts on the item type. A type2 of "Popup" takes precedence, and an item
                        // whose type2 is set to anything else does nothing. Otherwise Folder,
                        // Popup, Page and Link are checked against type.
                        MenuListItem objMenu = (MenuListItem) arrMenu.get(position);
                        Log.v("label",String.valueOf(objMenu.getLabel()));
                        Log.v("Type",objMenu.getType());
                        Log.v("objMenu",objMenu.toString());
                        btnBack.setVisibility(View.VISIBLE);
                        if(objMenu.getType2()!=null) {
                            if (objMenu.getType2().equals("Popup")) {
                                btnBack.setVisibility(View.GONE);
                                String url = objMenu.getUrl();
                                if (isURLMatching("http://", url) == false) {
                                    url = "http://" + objMenu.getUrl();
                                }

                                openPopup(url);
                            }
                        }else if(objMenu.getType().equals("Folder")){

                            // A Folder fetches its submenu XML. The result is pushed as a new
                            // level, which makes the stack larger than 1 and takes the refresh
                            // branch below.
                            String url = objMenu.getUrl();
                            if( isURLMatching("http://",url)==false && isURLMatching("https://",url)==false) {
                                url =  "http://" + url ;
                            }
                            // Offline, no request is made, and the list stays as it is with the
                            // back button already shown.
                            if(AppStatus.getInstance(SiteActivity.this).isOnline()) {
                                XMLName = "MenuListItem";
                                new DownloadXML().execute(url);
                            }

                        }else if(objMenu.getType().equals("Popup")){
                            btnBack.setVisibility(View.GONE);
                            String url = objMenu.getUrl();
                            if( isURLMatching("http://",url)==false) {
                                url =  "http://" + url;
                            }
                            openPopup(url);
                        }else if(objMenu.getType().equals("Page")){
                            String url = objMenu.getUrl();
                            if( isURLMatching("http://",url)==false && isURLMatching("https://",url)==false) {
                                url =  "http://" + url;
                            }
                            // Pushing a Page marker lets the back button and back key hide the
                            // page and show the list again.
                            arrMenuMaster.add(new urlTypes(url,"Page"));
                            lstSiteMenu.setVisibility(View.GONE);
                            webViewPop.setVisibility(View.VISIBLE);
                            // URLs containing .pdf are also offered to an external PDF viewer; the
                            // popup WebView still loads the URL afterwards.
                            if(url.contains(".pdf")) {
                                try {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                                catch (Exception e) {
                                    System.out.println(e);
                                    Toast.makeText(SiteActivity.this, "No PDF Viewer Installed",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            webViewPop.loadUrl(url);
                        }
                        else if(objMenu.getType().equals("Link")){
                            // A Link replaces the main page and closes the menu.
                            String url = objMenu.getUrl();
                            if( isURLMatching("http://",url)==false && isURLMatching("https://",url)==false) {
                                url =  "http://" + url;
                            }

                            showHideNavBar(url);
                            webView.loadUrl(url);
                            popupWindow.dismiss();
                        }


                    }
                });

                // The popup fills the window and is shown centered with a vertical offset of 20.
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 20);
            }else{
                if(arrMenuMaster.size() > 1){
                    int lastObject = arrMenuMaster.size() - 1 ;
                     // Deeper levels: arrMenu becomes a clone of the top level, and the adapter's
                     // own data list is refilled from it before the list is redrawn.
                     arrMenu=(ArrayList)((ArrayList)arrMenuMaster.get(lastObject)).clone();
                    adapter.getData().clear();
                    adapter.getData().addAll(arrMenu);
                    adapter.notifyDataSetChanged();
                }
            }


        }catch (Exception ex){
            ex.printStackTrace();
        }


    }
    protected boolean isURLMatching(String type, String source) {

        return source.indexOf(type) == 0;
    }
    /**
     * Takes a View so it can serve as a click handler, and returns to the site home.
     */
    public void viewHomeActivity(View view) {

        openHome();
    }
    public void viewFavoritesActivity(View view) {
    }
    /**
     * Starts a new root menu for the current site by clearing the history and fetching its
     * navigation XML.
     */
    public void openMenu(View view) {
        arrMenu.clear();
        arrMenuMaster.clear();
        XMLName = "MenuListItem";
        new DownloadXML().execute("http://a.portal.example/p/nsec.nav?xid=" + String.valueOf(objSite.SiteID));
    }
    protected MenuItemsAdapter adapter;
    /**
     * Shows a progress dialog, downloads and parses the XML off the main thread, then builds the
     * menu or settings on the main thread according to XMLName.
     */
    private class DownloadXML extends AsyncTask<String, Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SiteActivity.this);
            // The dialog title is the name of the application's current site.
            pDialog.setTitle(((MyApplication) SiteActivity.this.getApplication()).getSite().SiteName);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);

            pDialog.show();
        }
        @Override
        protected Void doInBackground(String... Url) {


            try{
                URL url = new URL (Url[0]);
                Log.v("urrl",url.toString());
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                // entity references from the downloaded document are not expanded
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(url.openStream()));
                // normalize merges adjacent text nodes, so the single first child that getNode
                // reads holds an element's full text.
                doc.getDocumentElement().normalize();
                // Each data element is one record, either a menu entry or a setting/value pair.
                nodelist = doc.getElementsByTagName("data");


            }catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                nodelist = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // On failure the dialog closes and the menu and page stay as they were.
            if(nodelist == null){
                pDialog.dismiss();
                return;
            }
            // arrMenu is cleared in both modes, before the records are read.
            arrMenu.clear();
            for (int i = 0; i < nodelist.getLength(); i++) {

                Node node = nodelist.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element) node;

                    // Each child tag is optional; absent ones leave that property of the item
                    // unset.
                    if(XMLName.equals("MenuListItem")){
                        MenuListItem item = new MenuListItem();

                        //Menu Item 2
                        if(fstElmnt.getElementsByTagName("type2").getLength() > 0) {
                            item.setType2(getNode("type2", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("type").getLength() > 0) {
                            item.setType(getNode("type", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("label").getLength() > 0) {
                         item.setLabel(getNode("label", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("background").getLength() > 0) {
                            item.setBackground(getNode("background", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("fontcolor").getLength() > 0) {
                            item.setFcolor(getNode("fontcolor", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("url").getLength() > 0) {
                            item.setUrl(getNode("url", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("backlink").getLength() > 0) {
                            item.setBacklink(getNode("backlink", fstElmnt));
                        }
                        if(fstElmnt.getElementsByTagName("icon").getLength() > 0) {
                            item.setIconUrl(getNode("icon", fstElmnt));
                        }
                        arrMenu.add(item);
                    }else if(XMLName.equals("Setting")){
                        // A record counts as a setting only if it has a setting child. Its value
                        // child is read without a presence check, and setting names other than
                        // those listed are ignored.
                        if(fstElmnt.getElementsByTagName("setting").getLength() > 0) {
                            Log.v("xmll", "Setting Found");
                            Log.v("setting", getNode("setting", fstElmnt));
                            Log.v("value", getNode("value", fstElmnt));
                            if (getNode("setting", fstElmnt).equals("API_URL")) {
                                objSetting.setAPI_URL(getNode("value", fstElmnt));
                            } else if (getNode("setting", fstElmnt).equals("SITE_MAP_TYPE")) {
                                objSetting.setSITE_MAP_TYPE(getNode("value", fstElmnt));
                            } else if (getNode("setting", fstElmnt).equals("HOME_PAGE")) {
                                objSetting.setHOME_PAGE(getNode("value", fstElmnt));
                            } else if (getNode("setting", fstElmnt).equals("HOME_URL")) {
                                objSetting.setHOME_URL(getNode("value", fstElmnt));
                            } else if (getNode("setting", fstElmnt).equals("TABLET_URL")) {
                                objSetting.setTABLET_URL(getNode("value", fstElmnt));
                            } else if (getNode("setting", fstElmnt).equals("SITE_ID")) {
                                // SITE_ID is the only setting stored as a number; its value is
                                // parsed as a long.
                                objSetting.setSITE_ID(Long.parseLong(getNode("value", fstElmnt)));
                            }
                        }
                    }


                }
            }
            // An empty menu pushes nothing and opens no popup; otherwise the new level is stored
            // as a clone, so later clears of arrMenu leave it intact.
            if(XMLName.equals("MenuListItem")){
                if(arrMenu.size()>0) {
                    Log.v("count", String.valueOf(arrMenu.size()));
                    arrMenuMaster.add(arrMenu.clone());
                    pDialog.dismiss();
                    initiatePopupWindow();
                }
            }else if(XMLName.equals("Setting")){
                Log.v("Setting Url",String.valueOf(objSetting.getHOME_URL()));
                // In settings mode the page switches to the HOME_URL just parsed.
                webView.loadUrl(objSetting.getHOME_URL());
            }
            pDialog.dismiss();
        }

    }

    /**
     * Sends the user id update as an HTTP GET and collects the response body, joining lines with
     * the platform line separator.
     */
    private class updateUserID extends AsyncTask<String, Void, String> {
        private final HttpClient Client = new DefaultHttpClient();
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... Url) {
            // Stays empty when the URL is malformed or the request fails, so onPostExecute always
            // receives a string.
            String registrationStatus = "";
            try {
                URL url = new URL(Url[0]);
                Log.v("token register url",url.toString());

                HttpGet request = new HttpGet(url.toString());
                HttpResponse response = null;
                response = Client.execute(request);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                StringBuffer strB = new StringBuffer("");
                String LINE_SEPARATOR = System.getProperty("line.separator");
                while ((line = rd.readLine()) != null) {
                    strB.append(line + LINE_SEPARATOR);
                }
                rd.close();
                registrationStatus = strB.toString() ;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return  registrationStatus;
        }

        @Override
        protected void onPostExecute(String result){
            // The server's answer is only logged.
            Log.v("result",result);


        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_site, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
    private void reloadAllData() {


    }
}
