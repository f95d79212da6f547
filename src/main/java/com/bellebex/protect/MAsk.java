/*
 * Shows a password prompt that must be passed before the package named by the "pkg" extra may be
 * used. An entry is checked through Setting.checkPassword, either by the Yes button or on every
 * edit when auto-key is on. A match goes to checkPass, which records the package, marks the lock
 * as free and sends an unlock intent to MService. A miss goes to checkFail, which clears the field
 * and shows the wrong-entry dialog. Back and Cancel both go to goHome, and the recovery button
 * opens a dialog whose Send action posts the stored password and email through MHttpGet on a
 * background thread.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MAsk extends Activity {

  /**
   * Default recovery endpoint; MHttpGet.post posts to the protect.recovery.url system property
   * instead when it is set.
   */
  private static final String URL = "https://mail.example/phpmailer/examples/test_smtp_advanced_protect.php";

  private String pkg;
  private EditText editT;
  private TextView hintT;
  private Button noB;
  private Button yesB;
  private Button emailB;
  private static final int DIALOG_ID_WRONG = 0;
  private static final int DIALOG_ID_EMAIL = 1;

  private Setting setter;
  /**
   * Written by checkFail before the wrong-entry dialog is rebuilt, and read by onCreateDialog to
   * put the rejected text into the dialog message.
   */
  private String oldPassword = "";

  /**
   * Both dialogs share this listener, and the button constant picks the action. BUTTON1 is only
   * set on the email dialog when an email exists, so sending starts only from there. BUTTON3 also
   * removes the wrong-entry dialog so that the next failure builds it again.
   */
  private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener () {
    public void onClick (DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON1: // YES
          dialog.cancel ();
          emailPassword ();
          break;
        case DialogInterface.BUTTON2: // Cancel
          dialog.cancel ();
          break;
        case DialogInterface.BUTTON3: // If no email or exception
          dialog.cancel ();
          removeDialog (DIALOG_ID_WRONG);
          break;
      }
    }
  };


  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    getWindow ().requestFeature (Window.FEATURE_NO_TITLE);
    setContentView (R.layout.ask);
    // The guarded package; checkPass compares it with this app's own package to decide where to go
    // after a match.
    pkg = getIntent ().getStringExtra ("pkg");
    setter = new Setting (this);

    editT = (EditText)findViewById (R.id.ask_edit);
    // Numeric mode switches to a phone keypad but keeps the characters masked through the password
    // transformation.
    if (setter.isNumKeyboard ()) {
      editT.setInputType (InputType.TYPE_CLASS_PHONE);
      editT.setTransformationMethod (PasswordTransformationMethod.getInstance ());
    }
    editT.setOnFocusChangeListener (new View.OnFocusChangeListener () {
      @Override
      public void onFocusChange (View view, boolean hasFocus) {
        // The keyboard is forced visible only once the field gains focus and afterFirst12 holds;
        // onPause sets the mode back.
        if (hasFocus && setter.afterFirst12 ()) {
          getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    // Each edit checks the whole current text, so a correct entry unlocks without pressing Yes. A
    // wrong entry is not reported here, only when Yes is pressed.
    if (setter.isAutoKey ()) {
      editT.addTextChangedListener (new TextWatcher () {
        public void afterTextChanged (Editable s) {
          String t = editT.getText ().toString ();
          if (t == null || t.length () < 1)
            t = "";
          if (setter.checkPassword (t)) {
            checkPass ();
          }
        }

        @Override
        public void beforeTextChanged (CharSequence s, int start, int count,
          int after)
        { }

        @Override
        public void onTextChanged (CharSequence s, int start,
          int before, int count) {
        }

      });
    }
    hintT = (TextView)findViewById (R.id.ask_hint);
    emailB = (Button)findViewById (R.id.ask_email);
    emailB.setOnClickListener (new View.OnClickListener () {
      public void onClick (View view) {
        showDialog (DIALOG_ID_EMAIL);
      }
    });

    yesB = (Button)findViewById (R.id.yes);
    yesB.setOnClickListener (new View.OnClickListener () {
      public void onClick (View view) {
        String t = editT.getText ().toString ();
        // An empty entry fails at once, without calling checkPassword.
        if (t == null || t.length () < 1) {
          checkFail ();
        } else {
          if (setter.checkPassword (t))
            checkPass ();
          else
            checkFail ();
        }
      }
    });

    noB = (Button)findViewById (R.id.cancel);
    noB.setOnClickListener (new View.OnClickListener () {
      public void onClick (View view) {
        goHome ();
      }
    });
    hintT.setText (setter.getHint ());
    // On first run the recovery button is hidden and the field gets a fixed hint.
    if (setter.isFirst1point5 ()) {
      emailB.setVisibility (View.INVISIBLE);
      editT.setHint ("enter 8888 here");
    }
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged (newConfig);
  }

  /**
   * Lists every activity that answers the HOME intent. With more than one, it keeps the last one
   * in list order whose package has preferred activities registered, starting from the first
   * entry. For example, with [A, B] where only B has a preference, B is launched. With one or
   * none, a plain HOME intent is sent. Either way this screen finishes.
   */
  private void goHome () {
    Intent mainIntent = new Intent (Intent.ACTION_MAIN, null);
    mainIntent.addCategory (Intent.CATEGORY_HOME);
    final PackageManager packageManager = getPackageManager ();
    List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities (mainIntent, 0);
    if (pkgAppsList.size () > 1) {
      ArrayList<ComponentName> componentList = new ArrayList<ComponentName> ();
      ArrayList<IntentFilter> intentFilterList = new ArrayList<IntentFilter> ();
      PackageManager mpm = getPackageManager ();
      ResolveInfo ri = pkgAppsList.get (0);
      for (int j=0; j<pkgAppsList.size (); j++) {
        // getPreferredActivities adds to the lists it is given, so they are cleared after each
        // package to keep one package's result from counting for the next.
        mpm.getPreferredActivities (intentFilterList, componentList, pkgAppsList.get(j).activityInfo.packageName);
        if(!componentList.isEmpty()){
          ri=pkgAppsList.get(j);
        }
        componentList.clear();
        intentFilterList.clear();
      }
      Intent homeIntent = new Intent ();
      homeIntent.setAction (Intent.ACTION_MAIN);
      homeIntent.addCategory (Intent.CATEGORY_HOME);
      homeIntent.setClassName (ri.activityInfo.packageName, ri.activityInfo.name);
      startActivity(homeIntent);
    } else {
      Intent i = new Intent ();
      i.setAction (Intent.ACTION_MAIN);
      i.addCategory (Intent.CATEGORY_HOME);
      startActivity (i);
    }
    finish ();
  }

  private void checkFail () {
    // keep the wrong entry to show it in the dialog
    oldPassword = editT.getText ().toString ();
    editT.setText ("");
    // Managed dialogs are cached by the Activity, so removing it first makes onCreateDialog run
    // again with the new oldPassword in the message.
    removeDialog (DIALOG_ID_WRONG);
    showDialog (DIALOG_ID_WRONG);
  }

  private void checkPass () {
    Intent i = new Intent (this, MService.class);
    i.putExtra ("stat", "unlock");
    // Both settings are written before startService, so they are already stored when the unlock
    // intent is sent.
    setter.setLastPkg (pkg);
    setter.setFree (true);

    // The service gets the unlock intent only while protection is enabled.
    if (setter.isEnable ())
      startService (i);
    // If the guarded package is this app, it opens Intro on first run or Main otherwise, both
    // without history. Any other package moves this task to the back. Both paths finish this
    // screen.
    if (pkg.equals (this.getPackageName ())) {
      if (setter.isFirst2 ())
        startActivity (new Intent (MAsk.this, Intro.class).setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY));
      else
        startActivity (new Intent (MAsk.this, Main.class).setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY));
      finish ();
    } else {
      moveTaskToBack (true);
      finish ();
    }
  }

  @Override
  public void onPause () {
    // Undoes the forced-visible mode set on focus and hides the keyboard, so it does not stay up
    // after leaving.
    getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow (editT.getWindowToken (), 0);
    super.onPause ();
  }

  @Override
  public void onBackPressed () {
    goHome ();
  }

  /**
   * Back is consumed and returns true after going home; any other key goes to the default
   * handling.
   */
  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event) {
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      goHome ();
    } else {
      result =  super.onKeyDown (keyCode, event);
    }
    return result;
  }

  /**
   * Needs an email that is set and longer than one character. The post runs on a new thread to
   * keep network work off the UI thread. The toast appears as soon as the thread starts, and the
   * response from post is never read.
   */
  private void emailPassword () {
    if (setter.hasEmail ()) {
      if (setter.getEmail ().length () > 1) {
        Thread t = new Thread (new Runnable () {
          @Override
          public void run () {
            MHttpGet.post (URL, setter.getPassword (), setter.getEmail ());
          }
        });
        t.start ();
        Toast.makeText (this, "Email Sent to " + setter.getEmail () + " It may take several minutes before you get it.", Toast.LENGTH_LONG).show ();
      } else
        Toast.makeText (this, "Email Not Set in Setting. Contact us for questions", Toast.LENGTH_LONG).show ();
    } else
      Toast.makeText (this, "Email Not Set in Setting. Contact us for questions", Toast.LENGTH_LONG).show ();
  }

  /**
   * The wrong-entry dialog embeds oldPassword in its message. The email dialog uses the same email
   * test as emailPassword to choose between Send and Cancel or a single OK. Any other id returns
   * null.
   */
  @Override
  protected AlertDialog onCreateDialog (int id) {
    AlertDialog dialog  = null;
    if (id == DIALOG_ID_WRONG) {
       AlertDialog.Builder builder  = new  AlertDialog.Builder (this);
       dialog = builder.create ();
       dialog.setButton (DialogInterface.BUTTON3, getString (R.string.ok), defaultListener);
       dialog.setTitle (getString (R.string.ask_wrong_password));
       dialog.setMessage (getString (R.string.ask_password_wrong1)+ " " + oldPassword + getString (R.string.ask_password_wrong2));
     } else if (id == DIALOG_ID_EMAIL) {
       AlertDialog.Builder builder  = new  AlertDialog.Builder (this);
       dialog = builder.create ();
       if (setter.hasEmail () && (setter.getEmail ().length () > 1)) {
         dialog.setButton (DialogInterface.BUTTON1, getString (R.string.send), defaultListener);
         dialog.setButton (DialogInterface.BUTTON2, getString (R.string.cancel), defaultListener);
         dialog.setMessage (getString (R.string.ask_sendemail) + setter.getEmail () + " ?");
       } else {
         dialog.setButton (DialogInterface.BUTTON3, getString (R.string.ok), defaultListener);
         dialog.setMessage (getString (R.string.ask_email_not_found));
       }
       dialog.setTitle (getString (R.string.ask_password_recovery));
     }
     return dialog;
  }
}
