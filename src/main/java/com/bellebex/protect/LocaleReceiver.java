/*
 * Applies a saved Locale setting when the host fires it. The broadcast must pass these checks in
 * order: the expected action, outer extras unparcelled, nested BUNDLE present and unparcelled, and
 * protect_action present and non-empty. A failure at any step is logged and the method returns
 * without changing anything. The action string then updates Setting flags and starts MService with
 * update set to true. A string matching none of the four constants changes nothing and starts no
 * service.
 */
package com.bellebex.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class LocaleReceiver extends BroadcastReceiver{
    
    /**
     * @param context The context the fire setting is running in.
     * @param intent The Intent containing the Bundle extra to fire the setting with.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        /*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            Log.e(LocaleConstants.LOG_TAG, String.format("Received unexpected Intent action %s", intent.getAction())); //$NON-NLS-1$
            return;
        }
        
        /*
         * Touch the extras so that any custom Serializable inside them is unparcelled here.
         */
        try
        {
            final Bundle extras = intent.getExtras();
            if (null != extras)
            {
                // containsKey forces the lazy unparcel, so an unloadable class fails here inside
                // the try rather than at a later read.
                extras.containsKey(null);
            }
        }
        catch (Exception e)
        {
            Log.e(LocaleConstants.LOG_TAG, "Custom serializable attack detected; do not send custom Serializable subclasses to this receiver", e); //$NON-NLS-1$
            return;
        }
        
        final Bundle forwardedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        
        if (null == forwardedBundle)
        {
            Log.e(LocaleConstants.LOG_TAG, "Received null BUNDLE"); //$NON-NLS-1$
            return;
        }
        
        /*
         * Defend against Serializable attack
         */
        try
        {
            // The nested Bundle is unparcelled separately from the outer one, so it is touched
            // again.
            forwardedBundle.containsKey(null);
        }
        catch (Exception e)
        {
            Log.e(LocaleConstants.LOG_TAG, "Custom serializable attack detected; do not send custom Serializable subclasses to this receiver", e); //$NON-NLS-1$
            return;
        }
        
        if (!forwardedBundle.containsKey(LocaleConstants.LOCALE_ACTION))
        {
            Log.e(LocaleConstants.LOG_TAG, "Missing ACTION param in Bundle"); //$NON-NLS-1$
            return;
        }
        
        final String action = forwardedBundle.getString(LocaleConstants.LOCALE_ACTION);
        // isEmpty catches both null, as when the key holds a non-string value, and a zero-length
        // string.
        if (TextUtils.isEmpty(action))
        {
            Log.e(LocaleConstants.LOG_TAG, "LOCALE_ACTION was empty"); //$NON-NLS-1$
            return;
        }
        
        final Setting setter = new Setting(context);
        final Intent onStartIntent = new Intent(context, MService.class);
        // The same Intent, carrying update=true, is passed to startService by each of the four
        // branches.
        onStartIntent.putExtra("update", true);
        // Each branch clears free and sets enable; for example protect_always gives enable true,
        // free false and alwaysLock true, then starts MService. Unlock is the only branch that
        // turns enable off, and protect_enable leaves alwaysLock as it was.
        if (action.equals(LocaleConstants.LOCALE_ACTION_ENABLE))
        {
            setter.setEnable(true);
            setter.setFree(false);
            context.startService(onStartIntent);
        } else if (action.equals(LocaleConstants.LOCALE_ACTION_SET_ALWAYS))
        {
            setter.setEnable(true);
            setter.setFree(false);
            setter.setAlwaysLock(true);
            context.startService(onStartIntent);
        } else if (action.equals(LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS))
        {
            setter.setEnable(true);
            setter.setFree(false);
            setter.setAlwaysLock(false);
            context.startService(onStartIntent);
        } else if (action.equals(LocaleConstants.LOCALE_ACTION_UNLOCK))
        {
            setter.setEnable(false);
            setter.setFree(false);
            context.startService(onStartIntent);
        }
        
    }
    
}
