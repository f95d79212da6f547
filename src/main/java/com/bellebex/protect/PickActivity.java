/*
 * Lists installed applications with checkboxes and stores the user's choices as package names
 * through DBHelper. On create it reads the stored package list and shows a progress dialog. It
 * then loads two sorted app lists on a background thread and posts back to the main thread, which
 * binds an AppAdapter for either all apps or launcher apps, chosen by filterNumber. Tapping a row
 * toggles its checkbox, adds or removes the package through DBHelper, then refills the shared
 * protectList in place so the bound adapter sees the change. Every pause starts MService with an
 * "update" extra and finishes the activity.
 */
package com.bellebex.protect;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PickActivity extends ListActivity {

	private Setting setter;
	private static final int DIALOG_ID_FIRST = 0;
	private static final int DIALOG_ID_HELP = 1;
	private static final int DIALOG_ID_GALLERY = 2;
	private static final int DIALOG_ID_LOAD = 3;
	private static final int DIALOG_ID_FILTER = 4;
	private Button doneB;
	private Button helpB;
	private Button filterB;
	/**
	 * Filter index: 0 binds allAppList and any other value binds mainAppList. These match the item
	 * order in the filter dialog, so launchable apps are shown first.
	 */
	private int filterNumber = 1;
	/**
	 * Both lists are written by the loader thread and only read on the main thread after the
	 * posted runnable runs.
	 */
	private List<ApplicationInfo> allAppList;
	private ArrayList<ApplicationInfo> mainAppList;
	private ApplicationInfo galleryInfo;
	private DBHelper mDBHelper;
	private ArrayList<String> protectList;
	private PackageManager pm;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * loader thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private AppAdapter allAppAdapter;
	private AppAdapter mainAppAdapter;
	/**
	 * Captured once; the help, first-run and gallery dialogs pick their asset folder by comparing
	 * against it.
	 */
	private Locale mLocale = Locale.getDefault();
	private Locale esLocale = new Locale("es");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setter = new Setting(this);

		// requestFeature must come before setContentView, or the window rejects it.
		if (!setter.isShowTitle()) {
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.pick);

		Log.d("carrot", "called in OnCreat");

		doneB = (Button) findViewById(R.id.pick_done);
		doneB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PickActivity.this, Main.class));
				PickActivity.this.finish();
			}
		});

		helpB = (Button) findViewById(R.id.pick_help);
		helpB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_HELP); // 1: help
			}
		});

		filterB = (Button) findViewById(R.id.pick_fileter);
		filterB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_FILTER); // 4: filter
			}
		});

		mDBHelper = new DBHelper(PickActivity.this);
		// Read before loading so both adapters can mark protected packages from the start.
		protectList = mDBHelper.getPkgList();

		pm = getPackageManager();

		// Shown before the thread starts and removed only by the runnable the thread posts when it
		// finishes.
		showDialog(DIALOG_ID_LOAD);
		loadList();
	}

	private void loadList() {

		Thread t = new Thread(new Runnable() {
			public void run() {

				// 加载所有程序
				allAppList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				ApplicationInfo.DisplayNameComparator comparator = new ApplicationInfo.DisplayNameComparator(pm);
				// Sorts by the label the PackageManager reports, so the list order follows display
				// names, not package names.
				Collections.sort(allAppList, comparator);

				// 加载启动程序
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
				mainAppList = new ArrayList<ApplicationInfo>();
				Set<String> listed = new HashSet<String>();
				// HashSet.add returns false for a package already seen. A package with two
				// launcher activities is therefore listed once, using the ApplicationInfo of the
				// first activity returned.
				for (ResolveInfo ri : apps) {
					// One package can own several launcher activities; it is listed once.
					if (listed.add(ri.activityInfo.packageName))
						mainAppList.add(ri.activityInfo.applicationInfo);
				}

				Collections.sort(mainAppList, comparator);

				// The placeholder is inserted at index 0 after sorting, so it stays the top row in
				// both lists. Its packageName is the sentinel that getView and onListItemClick
				// test for.
				if (!setter.isHasGallery()) {

					galleryInfo = new ApplicationInfo();
					galleryInfo.descriptionRes = 0;
					galleryInfo.packageName = "gallery_packageName";
					allAppList.add(0, galleryInfo);
					mainAppList.add(0, galleryInfo);
				}

				// Binding the adapter and removing the dialog touch views, so they run through the
				// handler on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						load(filterNumber);
						removeDialog(DIALOG_ID_LOAD);
						// A screen left during the load has finished; the first-run dialog waits for
						// the next visit.
						if (!isFinishing() && setter.isFirst3()) {
							showDialog(DIALOG_ID_FIRST);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Each call builds a fresh adapter over the chosen list, and both adapters share the current
	 * protectList.
	 */
	private void load(int filter) {

		if (filter == 0) {
			allAppAdapter = new AppAdapter(PickActivity.this, allAppList, pm, protectList);
			setListAdapter(allAppAdapter);
		} else {
			mainAppAdapter = new AppAdapter(PickActivity.this, mainAppList, pm, protectList);
			setListAdapter(mainAppAdapter);
		}
	}

	private void reload(int filter) {

		// Choosing the filter already in use does nothing. Otherwise the stored list is read again
		// before the new adapter is built, so it shows the latest saved state.
		if (filterNumber != filter) {
			filterNumber = filter;
			protectList = mDBHelper.getPkgList();
			load(filterNumber);
		}

	}

	/**
	 * Supplies the preselected radio item of the filter dialog.
	 */
	private int getFilterNumber() {
		return filterNumber;
	}

	/**
	 * Runs on every pause, including when a dialog's host is covered. The screen is never resumed,
	 * so the next visit recreates it and reloads everything.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Intent i = new Intent(PickActivity.this, MService.class);
		i.putExtra("update", true);
		startService(i);
		Log.d("carrot", "called in onPause");
		this.finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {

		Log.d("carrot", "to call onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	public void onBackPressed() {
		startActivity(new Intent(PickActivity.this, Main.class));
		this.finish();
	}

	/**
	 * Back is consumed on key-down: Main is started and this screen finished, the same as in
	 * onBackPressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(PickActivity.this, Main.class));
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** Called when an item in the ListView is selected. */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItem returns the package name. A row whose name is null or is the gallery sentinel
		// takes the else branch and opens the gallery dialog instead of toggling.
		if (l.getItemAtPosition(position) != null && !l.getItemAtPosition(position).equals("gallery_packageName")) {
			// The checkbox is toggled first, and its new state decides the write. An unchecked row
			// that is tapped becomes checked and is added; a checked row becomes unchecked and is
			// removed.
			CheckBox scb = (CheckBox) v.findViewById(R.id.pick_row_check);
			scb.toggle();

			String name = ((TextView) v.findViewById(R.id.pick_row_text)).getText().toString();

			if (scb.isChecked()) {
				mDBHelper.add((String) l.getItemAtPosition(position));
				Toast.makeText(PickActivity.this, name + " added to Protection", Toast.LENGTH_SHORT).show();

			} else {
				mDBHelper.remove((String) l.getItemAtPosition(position));
				Toast.makeText(PickActivity.this, name + " removed from Protection", Toast.LENGTH_SHORT).show();

			}
			// Refilled in place rather than reassigned, because the bound adapter holds this same
			// list object. A new list would leave getView marking rows from stale data.
			protectList.clear();
			protectList.addAll(mDBHelper.getPkgList());
		}

		else {
			showDialog(DIALOG_ID_GALLERY);
		}

	}

	/**
	 * Managed dialogs are built once per id and cached until removeDialog. The load and filter
	 * dialogs are removed explicitly, so the filter dialog is rebuilt each time with the current
	 * filterNumber preselected.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == DIALOG_ID_FIRST) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv1 = new WebView(this);
			// These are exact locale matches, so "fr_CA" matches neither FRANCE nor FRENCH and
			// gets the default asset. Spanish instead checks the language code, so "es_MX"
			// matches.
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv1.loadUrl("file:///android_asset/ko/pick_first.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv1.loadUrl("file:///android_asset/fr/pick_first.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv1.loadUrl("file:///android_asset/de/pick_first.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv1.loadUrl("file:///android_asset/es/pick_first.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv1.loadUrl("file:///android_asset/ja/pick_first.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv1.loadUrl("file:///android_asset/zh/pick_first.html");
			} else {
				wv1.loadUrl("file:///android_asset/pick_first.html");
			}
			wv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setView(wv1);
			dialog = builder.create();
			// The positive button is handled in defaultListener by closing this dialog and opening
			// the help dialog.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.pick_showhelp), defaultListener);
			dialog.setTitle(getString(R.string.pick_firsttime));
		} else if (id == DIALOG_ID_HELP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv = new WebView(this);
			if (mLocale.equals(Locale.KOREAN) || mLocale.equals(Locale.KOREA)) {
				wv.loadUrl("file:///android_asset/ko/pick_help.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv.loadUrl("file:///android_asset/fr/pick_help.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv.loadUrl("file:///android_asset/de/pick_help.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv.loadUrl("file:///android_asset/es/pick_help.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv.loadUrl("file:///android_asset/ja/pick_help.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv.loadUrl("file:///android_asset/zh/pick_help.html");
			} else {
				wv.loadUrl("file:///android_asset/pick_help.html");
			}
			wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setView(wv);
			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
			dialog.setTitle(getString(R.string.help));
		}

		else if (id == DIALOG_ID_GALLERY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			WebView wv2 = new WebView(this);
			if (mLocale.equals(Locale.KOREA) || mLocale.equals(Locale.KOREAN)) {
				wv2.loadUrl("file:///android_asset/ko/pick_gallery.html");
			} else if (mLocale.equals(Locale.FRANCE) || mLocale.equals(Locale.FRENCH)) {
				wv2.loadUrl("file:///android_asset/fr/pick_gallery.html");
			} else if (mLocale.equals(Locale.GERMAN) || mLocale.equals(Locale.GERMANY)) {
				wv2.loadUrl("file:///android_asset/de/pick_gallery.html");
			} else if (mLocale.getLanguage().contains("es")) {
				wv2.loadUrl("file:///android_asset/es/pick_gallery.html");
			} else if (mLocale.equals(Locale.JAPAN) || mLocale.equals(Locale.JAPANESE)) {
				wv2.loadUrl("file:///android_asset/ja/pick_gallery.html");
			} else if (mLocale.equals(Locale.TAIWAN) || mLocale.equals(Locale.TRADITIONAL_CHINESE)) {
				wv2.loadUrl("file:///android_asset/zh/pick_gallery.html");
			} else {
				wv2.loadUrl("file:///android_asset/pick_gallery.html");
			}
			wv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setView(wv2);
			dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
			dialog.setTitle(getString(R.string.pick_gallery));
		}

		else if (id == DIALOG_ID_LOAD) {
			ProgressDialog pd = new ProgressDialog(PickActivity.this);
			pd.setTitle(getString(R.string.pick_loading));
			pd.setMessage(getString(R.string.pick_loading) + "...");
			// Non-cancelable, so Back cannot dismiss it while the lists are still loading.
			pd.setCancelable(false);

			dialog = pd;
		}

		else if (id == DIALOG_ID_FILTER) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] items = { getString(R.string.pick_all), getString(R.string.pick_launchable) };
			builder.setTitle(getString(R.string.pick_selectfilter));
			// The tap takes effect at once: the filter is applied, then the dialog is removed so
			// it is not reused with a stale selection.
			builder.setSingleChoiceItems(items, getFilterNumber(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked on a radio button do some stuff */
					if (whichButton == 0) {
						reload(0);
					} else {
						reload(1);
					}
					PickActivity.this.removeDialog(DIALOG_ID_FILTER);
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), defaultListener);

			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Shared by every AlertDialog button here. Negative and neutral only cancel. Positive, set
	 * only on the first-run dialog, cancels and then shows help.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				dialog.cancel();
				showDialog(DIALOG_ID_HELP);

				break;
			}
		}
	};

	/** Adapter class to inflate the ListView with data. */
	private class AppAdapter extends BaseAdapter {

		/**
		 * Constructor that takes in:
		 * 
		 * - Context - List<ApplicationInfo> - List of Application info for
		 * installed packages - PackageManager - pm
		 */

		public AppAdapter(Context context, List<ApplicationInfo> appList, PackageManager pm, List<String> protectList) {
			super();
			mContext = context;
			// Keeps the caller's list by reference; counts and rows follow whichever list the
			// activity passed in.
			mAppList = appList;
			mPm = pm;
			// The same object as the activity's protectList at construction, which is why the
			// click handler refills that list instead of replacing it.
			mProList = protectList;
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			// Returns the package name string, not the ApplicationInfo; onListItemClick casts the
			// item to String and passes it to DBHelper.
			return mAppList.get(position).packageName;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View thisView;

			// Recycled rows keep their old icon, text and check state, so both branches below set
			// all three.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				thisView = li.inflate(R.layout.pick_row, parent, false);
			} else {
				thisView = convertView;
			}

			ImageView iv = (ImageView) thisView.findViewById(R.id.pick_row_image);
			TextView tv = (TextView) thisView.findViewById(R.id.pick_row_text);
			CheckBox cb = (CheckBox) thisView.findViewById(R.id.pick_row_check);

			// The placeholder row gets a fixed icon and text and is always unchecked, because its
			// click opens a dialog rather than writing to the database.
			if (mAppList.get(position).packageName != null
					&& !mAppList.get(position).packageName.equals("gallery_packageName")) {
				iv.setImageDrawable(mPm.getApplicationIcon(mAppList.get(position)));
				tv.setText(mPm.getApplicationLabel(mAppList.get(position)));
				// The check state comes from the protect list, which each tap re-reads from the
				// database after writing to it.
				cb.setChecked(mProList.contains(mAppList.get(position).packageName));
			}

			else {
				iv.setImageResource(R.drawable.galleryquestion);
				tv.setText("Gallery???");
				cb.setChecked(false);
			}

			return thisView;
		}

		private Context mContext;
		private List<ApplicationInfo> mAppList;
		private PackageManager mPm;
		private List<String> mProList;

	}
}
