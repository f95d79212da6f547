/*
 * Starts the app and routes the user to an unlock prompt. On the first run it shows a progress
 * dialog that cannot be cancelled. A worker thread then scans installed apps and home launchers
 * and records what it finds through DBHelper and Setting. It then posts back to the main thread to
 * dismiss the dialog and continue. Later runs skip the scan. Both paths end in normalStart, which
 * may start MService and then opens MAskPattern or MAsk and finishes this activity.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Window;

import java.util.List;

public class EntryView extends Activity{
    
    
    private PackageManager pm;
    private List<ApplicationInfo> appList;
    /**
     * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    private final int DIALOG_ID_INI = 0;
    private Setting setter;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it from
     * the scan thread run on the UI thread, where dismissDialog and startActivity belong.
     */
    private Handler mHandler = new Handler();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView; calling it afterwards makes the
        // platform throw.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.entryview);
        
        // We use async way to load the init.
        
        setter = new Setting(this);
        if (setter.isFirst()) {
            showDialog(DIALOG_ID_INI);
            // Build.VERSION.SDK is the API level as a string, so setRunningNotShow is only called
            // on levels 8 and up.
            if (Integer.parseInt(Build.VERSION.SDK) > 7) {
                setter.setRunningNotShow();
            }
            // The package scan runs off the UI thread; the dialog stays up until the posted
            // runnable below dismisses it.
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    DBHelper mDBHelper = new DBHelper(EntryView.this);
                    pm = EntryView.this.getPackageManager();
                    appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (int i = 0; i < appList.size(); i++) {
                        ApplicationInfo ai = appList.get(i);
                        String name = pm.getApplicationLabel(ai).toString();
                        // Matching is by substring of the visible label, so a label such as "Pro
                        // Task Killer" is added, while Gallery needs an exact, case-sensitive
                        // match.
                        if (name.contains("Task Manager") || name.contains("TasKiller") || name.contains("Task Killer") ) {
                            mDBHelper.add(ai.packageName);
                        } else if (name.equals("Gallery")) {
                            setter.setHasGallery(true);
                        }
                    }
                    // These three packages are added on every first run, whether or not the scan
                    // matched anything.
                    mDBHelper.add("com.android.settings");
                    mDBHelper.add("com.android.mms");
                    mDBHelper.add("com.android.packageinstaller");
                    // check for samsung launcher.
                    PackageManager pm = EntryView.this.getPackageManager();
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    // MAIN plus HOME resolves to every installed launcher, not only the default
                    // one, so any matching launcher sets the flag.
                    List<ResolveInfo> ilist = pm.queryIntentActivities(i, 0);
                    for (int j = 0; j < ilist.size(); j++) {
                        String pkgresult = ilist.get(j).activityInfo.packageName;
                        if (pkgresult.contains("twlauncher") || pkgresult.contains("com.sec.android.app.launcher")) {
                            setter.setSamsungLauncher(true);
                        }
                    }
                    
                    // Runs 100 ms after the scan ends; the dialog is dismissed before normalStart
                    // finishes this activity.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismissDialog(DIALOG_ID_INI);
                            normalStart();
                        }
                    }, 100);
                   
                }

            });
            t.start();
        } else {
            // Later runs call initPasswordNew and go straight on without a dialog.
            setter.initPasswordNew();
            // Ready and program will go to next activity.
            normalStart();
        }
        
    }
    
    /**
     * Starts MService when Setting.isEnable is true, then, 450 ms later, opens the pattern or text
     * prompt with this app's own package name and finishes, so back does not return here.
     */
    private void normalStart() {
        if (setter.isEnable()) {
            Intent onStartIntent = new Intent(EntryView.this, MService.class);
            startService(onStartIntent);
        }
        if (setter.isUsePattern()) {
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    // NO_HISTORY keeps the prompt off the back stack once the user leaves it.
                    EntryView.this.startActivity(new Intent(EntryView.this, MAskPattern.class).
                            putExtra("pkg", getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    EntryView.this.finish();
                }
            }, 450);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    EntryView.this.startActivity(new Intent(EntryView.this, MAsk.class).
                            putExtra("pkg", getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    EntryView.this.finish();
                }
            }, 450);
        }
    }
    
    
    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        // Only DIALOG_ID_INI is built; any other id returns null.
        if (id == DIALOG_ID_INI) {
            dialog = new ProgressDialog(this);
            dialog.setTitle("Initializing");
            dialog.setMessage(Html.fromHtml("Please wait...<br><br>"));
            dialog.setCancelable(false);
        }
        return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
}
