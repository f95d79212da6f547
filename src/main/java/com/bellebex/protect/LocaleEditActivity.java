/*
 * Edit screen of a Locale plug-in, where the user picks one of four actions and saving returns it
 * to the host. Each saved action goes into the nested BUNDLE extra as a protect_action string,
 * with a BLURB caption and RESULT_OK. Choosing unlock first requires the app password, checked
 * through Setting. On first creation the radio group is set from the bundle the host sends back.
 * Incoming extras are unparcelled inside try blocks before use. finish() falls back to
 * RESULT_CANCELED unless save or cancel already set a result.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.twofortyfouram.locale.BreadCrumber;

public class LocaleEditActivity extends Activity{
    
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final static int DIALOG_ID_PW_WRONG = 0;
    private final static int DIALOG_ID_HELP = 1;
    private RadioGroup radiobutton;
    private EditText editpassword;
    private Button saveButton;
    private Button cancelButton;
    private Button helpButton;
    
    /**
     * Set by msave and mcancel just before finish, telling finish() that a result is already in
     * place.
     */
    private boolean mIsHandled = false;
    
    /**
     * Each button only cancels the dialog; both dialogs attach this as their neutral OK button.
     */
    private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.cancel();
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                    break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Touch the extras so that any custom Serializable inside them is unparcelled here; if that fails,
         * the extras are dropped.
         */
       try
       {
           final Bundle extrasBundle = getIntent().getExtras();
           if (null != extrasBundle)
           {
               // containsKey with any key forces the Bundle to unparcel, so a class that cannot be
               // loaded throws inside this try rather than at a later read.
               extrasBundle.containsKey(null);
           }
       }
       catch (Exception e)
       {
           Log.e(LocaleConstants.LOG_TAG, "Custom serializable attack detected; do not send custom Serializable subclasses to this Activity", e); //$NON-NLS-1$
           // With the extras dropped, later getBundleExtra calls return null and the screen opens
           // with nothing preselected.
           getIntent().replaceExtras((Bundle)null);
       }
       /*
        * The nested plugin Bundle is checked the same way.
        */
       try
       {
           final Bundle nestedExtrasBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
           if (null != nestedExtrasBundle)
           {
               nestedExtrasBundle.containsKey(null);
           }
       }
       catch (Exception e)
       {
           Log.e(LocaleConstants.LOG_TAG, "Custom serializable attack detected; do not send custom Serializable subclasses to this Activity", e); //$NON-NLS-1$
           // Only the nested bundle is cleared here; the outer extras, which the breadcrumb reads,
           // are kept.
           getIntent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", (Bundle)null);
       }
       
        setContentView(R.layout.locale_edit);
        // The title is a breadcrumb built from the calling Intent plus the plug-in name.
        setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(),
                getIntent(), getString(R.string.plugin_name))) ;
        radiobutton = (RadioGroup) findViewById(R.id.localeedit_group);
        editpassword = (EditText) findViewById(R.id.localeedit_password);
        editpassword.setText("");
        helpButton = (Button) findViewById(R.id.localeedit_button_help);
        helpButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
               showDialog(DIALOG_ID_HELP);
            }
        });
        saveButton = (Button) findViewById(R.id.localeedit_button_save);
        saveButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                msave();
            }
        });
        cancelButton = (Button) findViewById(R.id.localeedit_button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                mcancel();
            }
        });
        // savedInstanceState is null only on first creation; after recreation the RadioGroup
        // restores its own checked button, so the forwarded value is not applied again.
        if (null == savedInstanceState)
        {
            /*
             * First start: restore the previously saved action, if Locale forwarded one.
             */
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            
            if (null != forwardedBundle)
            {
               final String text = forwardedBundle.getString(LocaleConstants.LOCALE_ACTION);

                if (null != text)
                {
                	// A string matching none of the four constants leaves nothing checked.
                	if (text.equals(LocaleConstants.LOCALE_ACTION_ENABLE))
                	{
                		radiobutton.check(R.id.localeedit_action_enable);
                	}else if (text.equals(LocaleConstants.LOCALE_ACTION_SET_ALWAYS))
                	{
                		radiobutton.check(R.id.localeedit_action_always);
                	}else if (text.equals(LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS))
                	{
                		radiobutton.check(R.id.localeedit_action_not_always);
                	}else if (text.equals(LocaleConstants.LOCALE_ACTION_UNLOCK))
                	{
                		radiobutton.check(R.id.localeedit_action_unlock);
                	}
                }
            }
        }
    }
    
    private void msave()
    {
    	// With no button checked the id is -1, no branch matches, and the screen stays open
    	// without setting a result.
    	int actionid = radiobutton.getCheckedRadioButtonId();
    	// Example: choosing unlock with a wrong password shows DIALOG_ID_PW_WRONG and keeps the
    	// screen open; the other three actions save without a password.
    	if (actionid == R.id.localeedit_action_unlock) // need to check password
    	{
    		if (isPWRight())
    		{
    			final Intent returnIntent = new Intent();
                final Bundle storeAndForwardExtras = new Bundle();
                // The host stores this bundle and hands it back when the setting fires, where
                // LocaleReceiver reads protect_action from it; BLURB is the short text describing
                // the saved setting.
                storeAndForwardExtras.putString(LocaleConstants.LOCALE_ACTION, LocaleConstants.LOCALE_ACTION_UNLOCK);
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.localeedit_unlock));
                setResult(RESULT_OK, returnIntent);
                // Set before finish() so the override there leaves RESULT_OK in place.
                mIsHandled = true;
                finish();
    		}else {
    			showDialog(DIALOG_ID_PW_WRONG);
    		}
    		
    	} else if (actionid == R.id.localeedit_action_always)
    	{
    		final Intent returnIntent = new Intent();
            final Bundle storeAndForwardExtras = new Bundle();
            storeAndForwardExtras.putString(LocaleConstants.LOCALE_ACTION, LocaleConstants.LOCALE_ACTION_SET_ALWAYS);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.localeedit_always));
            setResult(RESULT_OK, returnIntent);
            mIsHandled = true;
            finish();
    	} else if (actionid == R.id.localeedit_action_enable)
    	{
    		final Intent returnIntent = new Intent();
            final Bundle storeAndForwardExtras = new Bundle();
            storeAndForwardExtras.putString(LocaleConstants.LOCALE_ACTION, LocaleConstants.LOCALE_ACTION_ENABLE);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.localeedit_enable));
            setResult(RESULT_OK, returnIntent);
            mIsHandled = true;
            finish();
    	} else if (actionid == R.id.localeedit_action_not_always)
    	{
    		final Intent returnIntent = new Intent();
            final Bundle storeAndForwardExtras = new Bundle();
            storeAndForwardExtras.putString(LocaleConstants.LOCALE_ACTION, LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.localeedit_not_always));
            setResult(RESULT_OK, returnIntent);
            mIsHandled = true;
            finish();
    	}
    }
    
    private void mcancel()
    {
    	// Cancel sets its result explicitly and marks it handled, so finish() does not set it
    	// again.
    	setResult(RESULT_CANCELED);
    	mIsHandled = true;
        finish();
    }
    
    private boolean isPWRight()
    {
    	// Compares the typed text with the stored password through Setting.checkPassword.
    	Setting setter = new Setting(getApplicationContext());
    	return setter.checkPassword(editpassword.getEditableText().toString());
    }
    
    @Override
    public void finish() {
        // Any other way out, such as the back key, arrives here unhandled and reports
        // RESULT_CANCELED so the host saves nothing.
        if (!mIsHandled) {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }
    
    
    @Override
    protected AlertDialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused; an unknown id returns null.
        AlertDialog dialog = null;
        if (id == DIALOG_ID_PW_WRONG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
            dialog.setMessage(getString(R.string.localeedit_password_wrong_msg));
            dialog.setTitle(getString(R.string.localeedit_password_wrong));
        } else if (id == DIALOG_ID_HELP) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
            dialog.setMessage(getString(R.string.localeedit_help_msg));
            dialog.setTitle(getString(R.string.help));
        }
        return dialog;
    }
    
    
    
}
