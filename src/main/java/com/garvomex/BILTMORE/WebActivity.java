package com.garvomex.BILTMORE;

import android.Manifest;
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
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebActivity extends ActionBarActivity {

	/**
	 * Set only when the application's site has a positive SiteID; openHome and the sitemap link
	 * read its SiteID.
	 */
	Site objSite;
	WebView webView;
	Setting objSetting = new Setting();
	ArrayList<MenuListItem> arrMenu = new ArrayList<MenuListItem>();
	/**
	 * Stack of menu levels: each entry is a cloned MenuListItem list, or a urlTypes entry pushed
	 * when a Page item opens, hence the Object element type.
	 */
	ArrayList<Object> arrMenuMaster = new ArrayList<Object>();
	ProgressDialog pDialog;
	/**
	 * Read in DownloadXML.onPostExecute, not when the task starts, so it must still hold
	 * "MenuListItem" or "Setting" for the right response when that task completes.
	 */
	String XMLName = "";
	String strURL = "http://a.sitehost.example/p/mweb_api.v2?id=";
	/**
	 * A site id is appended to fetch that site's global settings.
	 */
	String strURLSettings = "http://a.sitehost.example/p/mweb_api.global?id=";

	/**
	 * Written by doInBackground with the "data" elements, or null on any failure, and read by
	 * onPostExecute on the UI thread.
	 */
	NodeList nodelist;
	WebView webViewPop;
	ImageButton btnDismiss, btnBack;
	PopupWindow popupWindow;
	ListView lstSiteMenu;
	private DbAdapter dbhelper;
	View popupView;
	protected MenuItemsAdapter adapter;
	final int callbackId = 42;
	private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 1;
	private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 2;
	private static final int PERMISSIONS_REQUEST_CALL_PHONE = 3;
	/**
	 * Event values held while calendar permission is requested, inserted later by
	 * onRequestPermissionsResult.
	 */
	ContentValues cvPermission;
	String eventName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Leaves objSite null when the application's site has no positive id.
		if (((MyApplication) this.getApplication()).getSite().SiteID > 0) {
			objSite = ((MyApplication) this.getApplication()).getSite();
		}
		dbhelper = new DbAdapter(this);

		String url = (String) getIntent().getSerializableExtra("url");
		if (!url.contains("http://") && !url.contains("https://")) {
			url = "http://" + url;
		}
		Log.v("url", url);
		webView = (WebView) findViewById(R.id.wbvw);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("url click", url);
				// An empty URL is swallowed without navigation.
				if (url.length() < 1) {
					return true;
				}
				if (url.contains("app://nav")) {
					Log.v("navigation menu", url);
					// Clearing both lists starts a fresh menu stack, so the first level downloaded
					// makes arrMenuMaster size 1 and initiatePopupWindow builds a new popup.
					arrMenu.clear();
					arrMenuMaster.clear();
					loadNavigationMenu(url);
					return true;
				} else if (url.contains("app://home")) {
					openHome();
					return true;
				} else if (url.contains("app://call")) {
					openCall(url);
					return true;
				} else if (url.contains("app://site:")) {
					String[] s = url.split(":");
					XMLName = "Setting";
					new DownloadXML().execute(strURLSettings + s[2]);
					return true;
				} else if (url.contains("app://popup")) {
					return true;
				} else if (url.contains("app://event")) {
					confirmAddEvent(url);
					return true;
				} else if (url.contains("app://email")) {
					openEmail(url);
					return true;
				} else if (url.contains("app://search")) {
					return true;
				} else if (url.contains("app://close")) {
					String[] s = url.split(":");

					String closeURL = s[2];
					if (!closeURL.contains("http://")) {
						closeURL = "http://" + closeURL;
					}
					webView.loadUrl(closeURL);
					return true;
				} else if (url.contains("app://sitemap")) {
					// Relies on objSite having been set in onCreate, since its SiteID goes into
					// the request.
					String siteMapURL = "http://a.sitehost.example/p/mweb_api.sitemap?id="
							+ String.valueOf(objSite.SiteID)
							+ "&device=ANDROID&xlogin=NO";
					webView.loadUrl(siteMapURL);
					return true;
				} else if (url.contains("app://favorites")) {

					String[] s = url.split(":");
					if (s.length > 2) {
						if (s[2].toLowerCase().equals("add")) {
							// This local objSite shadows the field, so the activity's current site
							// is unchanged.
							Site objSite = new Site(s[4], Integer.parseInt(s[3]));
							Log.v("id", String.valueOf(objSite.SiteID));
							Log.v("site", objSite.SiteName);
							// A record is created only when none exists for that id, but the
							// confirmation dialog appears either way.
							if (dbhelper.FavoritefindbyId(String.valueOf(objSite.SiteID)) == null) {
								dbhelper.createfavoriteRecord(objSite);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
							builder.setMessage(s[4] + " added to favorites.");
							builder.setCancelable(true);
							builder.setPositiveButton("Done",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
					return true;
				}
				// Every other URL falls through to default handling, so the WebView loads it
				// itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
			}
		});

	}

	// Expects "app://event:" followed by "title,MM/dd/yyyy,HH:mm,HH:mm"
	private void addEvent(String url) {
		Log.v("urlEvent", url);
		Log.v("urlEvent substring", url.substring(12));
		String s = url.substring(12);
		String[] s2 = s.split(",");
		String[] s1 = s2[1].split("/");
		String[] s3 = s2[2].split(":");
		String[] s4 = s2[3].split(":");
		Log.v("s1[2]", s1[2]);
		Log.v("s1[0]", s1[0]);
		Log.v("s1[1]", s1[1]);
		Log.v("s1[2]", s3[0]);
		Log.v("s2[2]", s3[1]);
		// The URL month is one-based while Calendar's is zero-based, hence the -1; a time such as
		// "09:30" splits into hour 9 and minute 30, set as hour of day. Both times share one date,
		// and seconds and milliseconds keep their current values because set does not clear them.
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(Integer.parseInt(s1[2]), Integer.parseInt(s1[0]) - 1,
				Integer.parseInt(s1[1]), Integer.parseInt(s3[0]),
				Integer.parseInt(s3[1]));
		Calendar endTime = Calendar.getInstance();
		endTime.set(Integer.parseInt(s1[2]), Integer.parseInt(s1[0]) - 1,
				Integer.parseInt(s1[1]), Integer.parseInt(s4[0]),
				Integer.parseInt(s4[1]));
		try {
			// Create a ContentValues object.
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, beginTime.getTimeInMillis());
			values.put(Events.DTEND, endTime.getTimeInMillis());
			values.put(Events.TITLE, s2[0]);
			// Events always go into calendar id 1.
			values.put(Events.CALENDAR_ID, 1);
			// The event is stamped with the device's default time zone.
			values.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone()
					.getID());
			System.out.println(Calendar.getInstance().getTimeZone().getID());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				// Requests both calendar permissions under the write request code when either is
				// missing; the answer arrives later in onRequestPermissionsResult.
				checkPermission(
						PERMISSIONS_REQUEST_WRITE_CALENDAR,
						Manifest.permission.READ_CALENDAR,
						Manifest.permission.WRITE_CALENDAR);
				
				// Because the request is asynchronous, on first use this check still fails; the
				// values and title are kept and the method returns without a toast, leaving the
				// insert to the permission callback.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
					cvPermission = values;
					eventName = s2[0];
					return;
				}
				else
				{
					Uri uri = getApplicationContext().getContentResolver().insert(
							CalendarContract.Events.CONTENT_URI, values);
					//get the event ID that is the last element in the Uri
					long eventID = Long.parseLong(uri.getLastPathSegment());
					Log.v("eventID", String.valueOf(eventID));
				} 
			}
			else
			{
				Uri uri = getApplicationContext().getContentResolver().insert(
						CalendarContract.Events.CONTENT_URI, values);
				//get the event ID that is the last element in the Uri
				long eventID = Long.parseLong(uri.getLastPathSegment());
				Log.v("eventID", String.valueOf(eventID));
			}
			// Reached after an immediate insert on either branch.
			Toast.makeText(WebActivity.this, s2[0] + " Added to Calendar",
					Toast.LENGTH_SHORT).show();
		}

		catch (Exception e) {
			// Any failure, such as a missing field (ArrayIndexOutOfBoundsException) or a
			// non-numeric part (NumberFormatException), is only printed and no toast is shown.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Nothing is parsed until the user taps Add; url is final so the listener can pass it to
	 * addEvent.
	 */
	private void confirmAddEvent(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
		builder.setMessage("Add this event to your calendar?");
		builder.setCancelable(true);
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				addEvent(url);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * ANDs the grant states, so one missing permission triggers a request for every listed one
	 * using the callbackId parameter as request code; when all are granted nothing happens.
	 */
	private void checkPermission(int callbackId, String... permissionsId) {
		boolean permissions = true;
		for (String p : permissionsId) {
			permissions = permissions
					&& ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
		}

		if (!permissions)
			ActivityCompat.requestPermissions(this, permissionsId, callbackId);
	}
	
	
	/**
	 * The text after the final colon becomes the single recipient; the message/rfc822 type narrows
	 * the chooser to apps that handle email.
	 */
	private void openEmail(String url) {
		String[] s = url.split(":");
		String emails = s[s.length - 1];
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emails });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SiteGuide");

		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent,
				"Choose an email provider :"));
	}

	private void openCall(String url) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// The dial still proceeds right after this request, since ACTION_DIAL only
					// opens the dialer with the number filled in and needs no permission.
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.CALL_PHONE },
							PERMISSIONS_REQUEST_CALL_PHONE);
				}
				
				String[] s = url.split(":");
				String callNum = s[s.length - 1];
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + callNum));
				startActivity(callIntent);
			}
			else
			{
				String[] s = url.split(":");
				String callNum = s[s.length - 1];
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + callNum));
				startActivity(callIntent);
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only grantResults[0] is checked; for the calendar request that is the READ_CALENDAR
		// result, the first permission checkPermission was given.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_CALENDAR:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("permission granted", "permission granted");
				// Inserts the values addEvent kept in cvPermission and names the event from
				// eventName.
				Uri uri = getApplicationContext().getContentResolver().insert(
						CalendarContract.Events.CONTENT_URI, cvPermission);
				Log.v("eventID", String.valueOf(Long.parseLong(uri.getLastPathSegment())));
				Toast.makeText(WebActivity.this, eventName + " Added to Calendar",
						Toast.LENGTH_LONG).show();
			} else {
				Log.d("permission denied", "permission denied");
				Toast.makeText(WebActivity.this, "Calendar permission, event not added to calendar",
						Toast.LENGTH_LONG).show();
			}
			break;

		case PERMISSIONS_REQUEST_READ_CALENDAR:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("permission granted", "permission granted");
			} else {
				Log.d("permission denied", "permission denied");
			}
			break;
			
		case PERMISSIONS_REQUEST_CALL_PHONE:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("permission granted", "permission granted");
			} else {
				Log.d("permission denied", "permission denied");
			}
			break;
		}
	}

	/**
	 * Fetches settings for the current site; onPostExecute then loads HOME_URL into the main
	 * WebView when it is set.
	 */
	private void openHome() {
		XMLName = "Setting";
		new DownloadXML().execute(strURLSettings + String.valueOf(objSite.SiteID));
	}

	private void loadNavigationMenu(String url) {
		String[] s = url.split(":");
		Log.v("s url", s[s.length - 1]);
		arrMenu.clear();
		XMLName = "MenuListItem";
		new DownloadXML().execute("http://" + s[s.length - 1]);
	}

	/**
	 * Takes the text after the second colon, keeps it in strURL and loads it in the main WebView.
	 */
	private void openSiteURL(String url) {
		String[] s = url.split(":");
		strURL = s[2];
		if (!strURL.contains("http://")) {
			strURL = "http://" + strURL;
		}
		webView.loadUrl(strURL);
	}

	/**
	 * A stack of size 1 is the first level of a new menu, so the popup and its listeners are
	 * built; deeper levels only swap adapter content, and an empty stack does nothing.
	 */
	private void initiatePopupWindow() {
		try {
			if (arrMenuMaster.size() == 1) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				popupView = inflater.inflate(R.layout.popup_window, null);
				popupWindow = new PopupWindow(popupView,
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				btnBack = popupView.findViewById(R.id.back);
				// Back starts hidden and is shown once a list item is tapped.
				btnBack.setVisibility(View.GONE);
				btnBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Pops the top level and copies the new top into arrMenu in place, so the
						// adapter, which was built on arrMenu, sees the change; Back stays visible
						// only while more than one level remains.
						if (arrMenuMaster.size() > 1) {
							arrMenuMaster.remove(arrMenuMaster.size() - 1);
							if (arrMenuMaster.size() > 1) {
								btnBack.setVisibility(View.VISIBLE);
							} else {
								btnBack.setVisibility(View.GONE);
							}
							int lastIndex = arrMenuMaster.size() - 1;
							ArrayList<MenuListItem> arr = (ArrayList<MenuListItem>) ((ArrayList<MenuListItem>) arrMenuMaster
									.get(lastIndex)).clone();
							arrMenu.clear();
							arrMenu.addAll(arr);
						} else {
							arrMenu = (ArrayList<MenuListItem>) arrMenuMaster
									.get(0);
						}
						adapter.upDateEntries(arrMenu);
						// Back always returns to the list, hiding the page view.
						webViewPop.setVisibility(View.GONE);
						lstSiteMenu.setVisibility(View.VISIBLE);
					}
				});

				webViewPop = popupView.findViewById(R.id.wbvwPopup);
				webViewPop.setVisibility(View.GONE);
				WebSettings webSettings = webViewPop.getSettings();
				webSettings.setJavaScriptEnabled(true);
				// In the popup, close, site and search links dismiss it; any other non-app link is
				// loaded inside the popup's own WebView.
				webViewPop.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						Log.v("wbvw url", url);
						if (url.contains("app://close")) {
							openSiteURL(url);
							popupWindow.dismiss();
						} else if (url.contains("app://call")) {
							openCall(url);
						} else if (url.contains("app://site")) {
							String[] s = url.split(":");
							XMLName = "Setting";
							new DownloadXML().execute(strURLSettings + s[2]);
							popupWindow.dismiss();
						}  else if (url.contains("app://event")) {
							confirmAddEvent(url);
						} else if (url.contains("app://email")) {
							openEmail(url);
						} else if (url.contains("app://search")) {
							popupWindow.dismiss();
						} else {
							view.loadUrl(url);
							return false;
						}
						return true;
					}
				});

				btnDismiss = popupView.findViewById(R.id.dismiss);
				btnDismiss.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Emptying both lists lets the next menu start a new stack at size 1.
						arrMenuMaster.clear();
						arrMenu.clear();
						popupWindow.dismiss();
					}

				});

				lstSiteMenu = popupView.findViewById(R.id.lstSites);

				// The adapter is given arrMenu itself, which is why other code refills that list
				// in place.
				adapter = new MenuItemsAdapter(WebActivity.this, arrMenu);
				lstSiteMenu.setAdapter(adapter);

				lstSiteMenu.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> a, View v,
							int position, long id) {
						MenuListItem menuItem = arrMenu
								.get(position);
						Log.v("label", String.valueOf(menuItem.getLabel()));
						Log.v("Type", menuItem.getType());
						btnBack.setVisibility(View.VISIBLE);
						// Folder downloads the next level only when online; onPostExecute pushes
						// it and calls back here, reaching the size-above-1 branch.
						if (menuItem.getType().equals("Folder")) {
							String furl = menuItem.getUrl();
							if (!furl.contains("http://") && !furl.contains("https://")) {
								furl = "http://" + furl;
							}
							if (AppStatus.getInstance(WebActivity.this)
									.isOnline()) {
								XMLName = "MenuListItem";
								new DownloadXML().execute(furl);
							}
						} else if (menuItem.getType().equals("Page")) {
							String furl = menuItem.getUrl();
							if (!furl.contains("http://") && !furl.contains("https://")) {
								furl = "http://" + furl;
							}
							// A Page pushes a urlTypes entry so Back has a level to pop, then
							// swaps the list for the page view.
							arrMenuMaster.add(new urlTypes(furl,
									"Page"));
							lstSiteMenu.setVisibility(View.GONE);
							webViewPop.setVisibility(View.VISIBLE);
							// PDF addresses are also offered to an external viewer, and a toast
							// appears when none can open them; the popup view loads the address
							// regardless.
							if (furl.contains(".pdf")){
								try{
								          Intent intent = new Intent(Intent.ACTION_VIEW);
								          intent.setDataAndType(Uri.parse(furl), "application/pdf");
								          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
								          startActivity(intent);
								}catch(Exception e){
										      System.out.println(e);
										      Toast.makeText(WebActivity.this,"No PDF Viewer Installed", Toast.LENGTH_LONG).show();
										}
							}
							webViewPop.loadUrl(furl);
						} else if (menuItem.getType().equals("Link")) {
							String furl = menuItem.getUrl();
							if (!furl.contains("http://") && !furl.contains("https://")) {
								furl = "http://" + furl;
							}
							// A Link opens in the main WebView and closes the popup, leaving the
							// stack as it is.
							webView.loadUrl(furl);
							popupWindow.dismiss();
						}
					}
				});
				// Shown centred, shifted 20 pixels down.
				popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 20);
			} else if (arrMenuMaster.size() > 1) {
				// Deeper levels copy the top of the stack into the adapter's own data list and
				// refresh it.
				arrMenu = (ArrayList<MenuListItem>) ((ArrayList<MenuListItem>) arrMenuMaster
						.get(arrMenuMaster.size() - 1)).clone();
				adapter.getData().clear();
				adapter.getData().addAll(arrMenu);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground fetches and parses off
	 * it, and onPostExecute fills arrMenu or objSetting and dismisses the dialog.
	 */
	private class DownloadXML extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressbar
			pDialog = new ProgressDialog(WebActivity.this);
			pDialog.setTitle("SiteGuide");
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... Url) {
			try {
				URL url = new URL(Url[0]);
				Log.v("urrl", url.toString());
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Turns off entity expansion and external entities so parsing does not pull in
				// outside content; a parser lacking these features keeps its defaults.
				dbf.setExpandEntityReferences(false);
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					// not every parser supports these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();
				// Only elements named "data" are kept for onPostExecute.
				nodelist = doc.getElementsByTagName("data");

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				nodelist = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// On failure the dialog closes and arrMenu keeps its earlier contents.
			if (nodelist == null) {
				pDialog.dismiss();
				return;
			}
			// arrMenu is emptied for Setting responses as well as menu ones.
			arrMenu.clear();
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					if (XMLName.equals("MenuListItem")) {
						MenuListItem item = new MenuListItem();
						// Each child tag is optional; absent ones leave that field of the item
						// unset.
						if (e.getElementsByTagName("type").getLength() > 0) {
							item.setType(getNode("type", e));
						}
						if (e.getElementsByTagName("label").getLength() > 0) {
							item.setLabel(getNode("label", e));
						}
						if (e.getElementsByTagName("background").getLength() > 0) {
							item.setBackground(getNode("background", e));
						}
						if (e.getElementsByTagName("fontcolor").getLength() > 0) {
							item.setFcolor(getNode("fontcolor", e));
						}
						if (e.getElementsByTagName("url").getLength() > 0) {
							item.setUrl(getNode("url", e));
						}
						if (e.getElementsByTagName("backlink").getLength() > 0) {
							item.setBacklink(getNode("backlink", e));
						}
						if (e.getElementsByTagName("icon").getLength() > 0) {
							item.setIconUrl(getNode("icon", e));
						}
						arrMenu.add(item);

					} else if (XMLName.equals("Setting")) {
						// Each setting element names one setting and its value; known names are
						// copied into objSetting and others are ignored, with SITE_ID parsed as a
						// long.
						if (e.getElementsByTagName("setting").getLength() > 0) {
							Log.v("xmll", "Setting Found");
							Log.v("setting", getNode("setting", e));
							Log.v("value", getNode("value", e));
							if (getNode("setting", e).equals("API_URL")) {
								objSetting.setAPI_URL(getNode("value", e));
							} else if (getNode("setting", e).equals(
									"SITE_MAP_TYPE")) {
								objSetting.setSITE_MAP_TYPE(getNode("value", e));
							} else if (getNode("setting", e)
									.equals("HOME_PAGE")) {
								objSetting.setHOME_PAGE(getNode("value", e));
							} else if (getNode("setting", e).equals("HOME_URL")) {
								objSetting.setHOME_URL(getNode("value", e));
							} else if (getNode("setting", e)
									.equals("TABLET_URL")) {
								objSetting.setTABLET_URL(getNode("value", e));
							} else if (getNode("setting", e).equals("SITE_ID")) {
								objSetting.setSITE_ID(Long.parseLong(getNode(
										"value", e)));
							}
						}
					}
				}
			}
			// An empty menu response opens nothing; a non-empty one pushes a clone so later clears
			// of arrMenu leave the stored level intact.
			if (XMLName.equals("MenuListItem")) {
				if (arrMenu.size() > 0) {
					Log.v("count", String.valueOf(arrMenu.size()));
					arrMenuMaster.add(arrMenu.clone());
					initiatePopupWindow();
				}
			} else if (XMLName.equals("Setting")) {
				Log.v("Setting Url", String.valueOf(objSetting.getHOME_URL()));
				// objSetting is one shared instance, so values from an earlier response remain
				// when a later one omits them.
				if (objSetting.getHOME_URL() != null) {
					webView.loadUrl(objSetting.getHOME_URL());
				}
			}
			pDialog.dismiss();
		}
	}

	/**
	 * Returns the text of the first child of the first element named sTag beneath eElement; the
	 * menu branch checks that the tag exists before calling.
	 */
	private static String getNode(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0)
				.getChildNodes();
		Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
