/*
 * Runs in the background and puts a password or pattern prompt over any app on the protected list
 * when that app comes to the front. onStart reacts to the "stat" and "update" extras or starts
 * monitoring. startRun loads the list, goes foreground, starts a periodic check on mHandler and
 * starts a thread that reads logcat. That thread only posts work through mHandler, so protect()
 * runs on the thread that created the handler in onCreate. The "free" and unlock-time state lives
 * in Setting and is shared with the prompt activities; onDestroy cancels handler callbacks and
 * kills logcat, which ends the thread.
 */
package com.bellebex.protect;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MService extends Service {
	
	/**
	 * Parameter types for looking up startForeground, stopForeground and setForeground by
	 * reflection in onCreate, so the service still loads on platforms that lack one of them.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	
	/**
	 * NOTI_EMPTY_ID carries the blank notification that puts the service in the foreground even
	 * when the running notification is hidden.
	 */
	private static final int NOTI_UNLOCK_ID = 1;
	private static final int NOTI_RUNNING_ID = 2;
	private static final int NOTI_LICENSE_ID = 3;
	private static final int NOTI_EMPTY_ID = 4;
	
	/**
	 * Set by the log thread in readLog and destroyed by onDestroy, which unblocks the pending
	 * readLine.
	 */
	private Process mLogcatProc = null;
	private Process mCleanProc = null;
	private BufferedReader reader = null;
	private NotificationManager nm;
	private ActivityManager am;
	private Listener mReceiver;
	/**
	 * Null until startRun or an "update" start loads it from DBHelper; protect() and
	 * removeNoteOnScreen read it.
	 */
	private ArrayList<String> protectedList;
	private Thread t;
	/**
	 * Milliseconds between runs of delay_protect's loop, passed to postDelayed; reloaded on
	 * "update" and used from the next reschedule.
	 */
	private long interval;
	private DBHelper mDBHelper;
	private Setting setter;
	private boolean isuseintervallock;
	private Handler mHandler;
	private int sdk;
	private boolean isShowUnlockStat;
	private boolean isLockWithScreen;
	private boolean isAlwaysLocking;
	private boolean isDelayRelock;
	private boolean isRunning;
	/**
	 * Volatile because the log thread reads it in its loop while onStart and onDestroy write it on
	 * the main thread.
	 */
	private volatile boolean isEnabled;
	private boolean lastFromLog;
	
	private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call instead of being built each time.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		setter = new Setting(this);
		setter.setFree(false); // reset free=false in case of crash just happened!
		interval = setter.getInterval();
		mHandler = new Handler();
		isShowUnlockStat = setter.isShowUnlockStatus();
		isLockWithScreen = setter.isLockWithScreen();
		isAlwaysLocking = setter.isAlwaysLock();
		isDelayRelock = setter.isDelayRelock();
		mDBHelper = new DBHelper(this);
		
		// Build.VERSION.SDK is a string, so a parse failure falls back to 5.
		try {
			sdk = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			sdk = 5;
		}
		
		// If either newer method is missing, both stay null and the compat methods use
		// setForeground instead.
		try {
	        mStartForeground = getClass().getMethod("startForeground",
	                mStartForegroundSignature);
	        mStopForeground = getClass().getMethod("stopForeground",
	                mStopForegroundSignature);
	    } catch (NoSuchMethodException e) {
	        // Running on an older platform.
	        mStartForeground = mStopForeground = null;
	    }
	    // Looked up separately, so mSetForeground can be set even when startForeground exists.
	    try {
	        mSetForeground = getClass().getMethod("setForeground",
	                mSetForegroundSignature);
	    } catch (NoSuchMethodException e) {
	    	Log.e("carrot", "OS doesn't have Service.startForeground OR Service.setForeground!");
	    }			
		
		isRunning = false;
		Log.i("carrot", "MService is created");
		
		// Session starts only when statistics are on; onDestroy ends it under the same check.
		if(setter.isUseStatistics())
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	
			
		isEnabled =  setter.isEnable();	
		
	} // end of onCreate
	
	@Override
	public void onDestroy() {
		// Read again so updateWidget shows the setting as it is now, not as it was at creation.
		isEnabled =  setter.isEnable();
		setter.setFree(false);
		removeRunningNot();
		removeUnlockNot();		
		// The mReceiver check covers the case where an "update" start turned screen locking off
		// and already unregistered it.
		if(isLockWithScreen && mReceiver != null)			
			unregisterReceiver(mReceiver);
		
		// stopForegroundCompat ignores the id; stopForeground(true) drops the foreground
		// notification, whichever one it is.
		stopForegroundCompat(NOTI_EMPTY_ID); // stop
		if(!setter.isHideRunningNot())
			stopForegroundCompat(NOTI_RUNNING_ID); // stop
		
		updateWidget(); // on/off Widget
		
		if(setter.isUseStatistics())
			FlurryAgent.onEndSession(this); // report			
		// Removing all callbacks ends delay_protect's self-rescheduling loop and drops any
		// protect() posts still queued by the log thread.
		mHandler.removeCallbacksAndMessages(null); 
		// Ending logcat ends the log thread's read, so neither outlives the service.
		if(mLogcatProc != null)
			mLogcatProc.destroy();
		Log.i("carrot", "MService is stopping");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isEnabled =  setter.isEnable();
		// A null intent, as on a system restart, starts monitoring only if the service is still
		// enabled.
		if(intent == null) {
			if(isEnabled)
				startRun();
			else
				stopSelf();
		}
		else if(intent.hasExtra("stat") && isRunning) {
			String stat = intent.getStringExtra("stat");
			if(stat.equals("unlock")) {
				// The unlock notification is shown and the unlock time recorded whenever the
				// status display is wanted or always-lock is off.
				if(isShowUnlockStat || !setter.isAlwaysLock()) {
					showUnlockNot();
					setter.setUnlockTime();
				}
			}
			else if(stat.equals("relock")) { // from the unlock notification
				removeUnlockNot();
			}
			else if(stat.equals("screen")) {
				removeNoteOnScreen();
			}
			else 
				Log.e("carrot", "stat in intent wrong");
		}
		else if (intent.hasExtra("update") && isRunning) {
			// refresh Setting
			if(isEnabled) {
				// Clearing the unlock first means the new list and settings apply from a locked
				// state.
				removeUnlockNot();
				protectedList = mDBHelper.getPkgList();
				isShowUnlockStat = setter.isShowUnlockStatus();
				isLockWithScreen = setter.isLockWithScreen();
				isAlwaysLocking = setter.isAlwaysLock();
				isDelayRelock = setter.isDelayRelock();
				isuseintervallock = setter.isDelayMode();
				interval = setter.getInterval();
				
				// Adds or removes the screen-on receiver to match the new setting, so at most one
				// is ever registered.
				if(isLockWithScreen && mReceiver == null){
					IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
					mReceiver = new Listener();
					registerReceiver(mReceiver, filter);
				}
				else if(!isLockWithScreen && mReceiver != null) {
					unregisterReceiver(mReceiver);
					mReceiver = null;
				}
				
				// isRunning is true on this branch, so startRun does nothing; the reassigned
				// fields are what take effect.
				startRun();
			}
			else
				stopSelf();
		}
		else {
			if (isEnabled)
				startRun();
			else 
				stopSelf();
		}
	}
	
	
	private void startRun() {
		
		// The guard keeps repeated start commands from spawning a second log thread or a second
		// delay loop.
		if(!isRunning) {
			protectedList = mDBHelper.getPkgList();
			isRunning = true;
			
			if(isLockWithScreen) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				mReceiver = new Listener();
				registerReceiver(mReceiver, filter);
			}			
						
			// set self on foreground
			startForegroundCompat(NOTI_EMPTY_ID, new Notification());
			if(!setter.isHideRunningNot())
				startForegroundCompat(NOTI_RUNNING_ID, getRunningNot());
			
			isuseintervallock = setter.isDelayMode();
			// The loop always keeps rescheduling, but it only calls protect() while delay mode is
			// on.
			delay_protect();
			// readLine blocks, so the log is read off the main thread.
			t = new Thread(new Runnable() {// read log
				@Override
				public void run() {
					MService.this.readLog();
				}
			});
			t.start();
				
	        // update Widget
			updateWidget();
		}
	}
	
	private void readLog(){
		String line;
		try {
			// Clearing the buffer and waiting for it to finish keeps old start entries from
			// triggering prompts as soon as reading begins.
			mCleanProc = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
			mCleanProc.waitFor();
			// Only ActivityManager lines at Info level or above get through; every other tag is
			// silenced.
			mLogcatProc = Runtime.getRuntime().exec(new String[]{ "logcat", "ActivityManager:I *:S"});			

			InputStreamReader isr = new InputStreamReader(mLogcatProc.getInputStream());
			reader=new BufferedReader(isr);
			
			// Exits once isEnabled is false, checked after each logcat line, or when onDestroy ends
			// logcat.
			while ((line = reader.readLine()) != null && isEnabled) {
				// Matching is case-insensitive, so a line holding "START" or "Displayed" triggers
				// a check; the check is posted, not run here.
				if(line.toLowerCase().contains("start")||line.toLowerCase().contains("display")){
					protect_handler();
				}
			}
		}
		catch (Exception e) {
			Log.e("carrot", "error in Mservice", e);
		}
		finally {		
			// Whenever reading ends, because isEnabled went false, logcat closed or an exception
			// was thrown, the service relocks and stops itself.
			removeRunningNot();
			setter.setFree(false);
			stopSelf();
		}
	}
	
	private void protect() {
			if(am == null)
				am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						
			// getRunningTasks(1) returns the front task first; get(0) expects at least one task.
			ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
			String pkgName = taskInfo.topActivity.getPackageName();
					
			
			// While unlocked, a prompt is shown again only if the user switched tasks in
			// always-lock mode, or if the relock delay has expired when always-lock is off; every
			// other case returns with no prompt.
			if(setter.isFree()) { // is user free to use?
				if(setter.isDiffTask(pkgName) && setter.isAlwaysLock()) { // Multitask! user has switch to another task
					// removeUnlockNot also clears the free flag, so the user stays locked even if
					// the front app is not protected.
					removeUnlockNot();
					if(protectedList.contains(pkgName)) {
						if(setter.isUsePattern()) {
							Intent i = new Intent(this, AskPattern.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						}
						else {
							Intent i = new Intent(this, Ask.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						}
					}
					return;
				}
				else if(!setter.isAlwaysLock() && isDelayRelock &&
						setter.isDelayExpire()) {					
					removeUnlockNot();
					if(protectedList.contains(pkgName)) {
						if(setter.isUsePattern()) {
							Intent i = new Intent(this, AskPattern.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						}
						else {
							Intent i = new Intent(this, Ask.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						}
					}
					return;
				}
				else
					return;
			}
			// While locked, any protected package at the front gets a prompt; the "pkg" extra
			// tells the prompt which app it guards.
			if(protectedList.contains(pkgName)) {
				// prompt for login here!
				if(setter.isUsePattern()) {
					Intent i = new Intent(this, AskPattern.class);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
					// context.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					i.putExtra("pkg", pkgName);
					startActivity(i);
				}
				else {
					Intent i = new Intent(this, Ask.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					i.putExtra("pkg", pkgName);
					startActivity(i);
				}

			}
			
	} // end of protect()

	/**
	 * On newer platforms this calls startForeground(id, notification); otherwise
	 * setForeground(true), which ignores both arguments.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(MService.this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("carrot", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("carrot", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    try {
	    	mSetForeground.invoke(this, mSetForegroundArgs);
	    } catch (IllegalArgumentException e) {
	        Log.w("carrot", "Unable to invoke startForeground", e);
	    } catch (IllegalAccessException e) {
	        // Should not happen.
	        Log.w("carrot", "Unable to invoke startForeground", e);
	    } catch (InvocationTargetException e) {
            Log.w("carrot", "Unable to invoke startForeground", e);		
		} 
	}

	/**
	 * Calls stopForeground(true) or setForeground(false); neither path uses id.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(MService.this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("carrot", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("carrot", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    try {
	        mSetForeground.invoke(this, mSetForegroundArgs);
	    } catch (IllegalArgumentException e) {
	        Log.w("carrot", "Unable to invoke stopForeground", e);
	    } catch (IllegalAccessException e) {
	        // Should not happen.
	        Log.w("carrot", "Unable to invoke stopForeground", e);
	    } catch (InvocationTargetException e) {
            Log.w("carrot", "Unable to invoke stopForeground", e);			
		}
	}
	
	private void showUnlockNot() {
		int icon = R.drawable.ic_stat_lock;
		CharSequence tickerText = "Unlocked";
		long when = System.currentTimeMillis();

		Notification noti = new Notification(icon, tickerText, when);
		// FLAG_NO_CLEAR keeps the user from dismissing it; tapping sends "stat"="relock" back to
		// onStart, which relocks.
		noti.flags |= Notification.FLAG_NO_CLEAR;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "Click here or lock screen to re-lock ";
		Intent notificationIntent = new Intent(this, MService.class);
		notificationIntent.putExtra("stat", "relock");
		// PendingIntent.getService delivers the tap to this service rather than to an activity.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);		
		
		nm.notify(NOTI_UNLOCK_ID, noti);
	}
	
	private void removeUnlockNot() {
		// The free flag and the notification are cleared together, so the notification shows only
		// while unlocked.
		setter.setFree(false);
		nm.cancel(NOTI_UNLOCK_ID);
	}
	
	/**
	 * Handles the "screen" stat: relocks, then sends the user home if a protected app is at the
	 * front, so it is not left on screen.
	 */
	private void removeNoteOnScreen() {
		removeUnlockNot();
		if(am == null)
			am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for two tasks but uses only the front one.
		ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(2).get(0);
		String pkgName = taskInfo.topActivity.getPackageName();
		try {
			if(protectedList.contains(pkgName))
				goHome();
		} catch (Exception e) {
			goHome();
		}
	}
	
	private void removeRunningNot() {		
		nm.cancel(NOTI_RUNNING_ID);
	}
	
	private Notification getRunningNot() {
		int icon = R.drawable.lock32;
		CharSequence tickerText = "App Protector";
		long when = System.currentTimeMillis();

		
		Notification noti = new Notification(icon, tickerText, when);
		
		// Ongoing and no-clear, so it stays for as long as monitoring runs; tapping opens
		// EntryView.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		noti.flags |= Notification.FLAG_NO_CLEAR;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "Click to launch";
		Intent notificationIntent = new Intent(this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			
		noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		return noti;
	}
	
	private void goHome(){
		// Same effect as pressing the Home key: starts the launcher's main activity in a new task.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	private void showLicenseNot() {
		int icon = R.drawable.yellowlock;
		CharSequence tickerText = "License Error";
		long when = System.currentTimeMillis();

		// Without FLAG_NO_CLEAR the user can dismiss it; tapping opens EntryView.
		Notification noti = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "License Error Info";
		Intent notificationIntent = new Intent(this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			
		noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		nm.notify(NOTI_LICENSE_ID, noti);
	}
		
	
	private void updateWidget() {
		Intent intent = new Intent(this, WidgetService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		RemoteViews views;
		// The layout follows isEnabled, and both layouts route their button to WidgetService.
		if(isEnabled) {
			views = new RemoteViews(getPackageName(), R.layout.widget2);
			views.setOnClickPendingIntent(R.id.widget2_button, pendingIntent);
		}
		else {
			views = new RemoteViews(getPackageName(), R.layout.widget);
		views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		}
		// Updates every instance of WidgetProvider at once.
		ComponentName widgetname = new ComponentName(this, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Log.i("carrot", "widget update in MService!");
		manager.updateAppWidget(widgetname, views);
	}
	
	private void protect_handler(){
		// mHandler was created in onCreate on the main thread, so protect() runs there, one check
		// at a time.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MService.this.protect();
			}
		});
		
	}
	
	private void delay_protect(){
		// Reschedules itself after every run; for example, with interval 2000 and delay mode on,
		// protect() runs every two seconds until onDestroy removes the callback.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isuseintervallock)
					protect();
				delay_protect();
			}
		},interval);
	}
} // end of class MService
