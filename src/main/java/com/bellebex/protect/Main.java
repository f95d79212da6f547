/*
 * Main screen of an app-protection tool: it shows the protected packages stored by DBHelper in a
 * grid, lets the user long-press one to remove it, and opens the pick, preferences, tutorial,
 * feedback, share and store screens. onCreate reads Setting flags and queues dialogs by id, and
 * onCreateDialog builds each one with listeners that close it and may call buy, showTutorial or
 * share. onResume loads the package list and builds the adapter over that same list, which the
 * context menu indexes by position. onPause asks MService to refresh when protection is on, then
 * finishes, so each return to this screen runs onCreate again.
 */
package com.bellebex.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Main extends Activity {
    
    private Handler mHandler = new Handler();
    private Button passwordButton;
    private Button proListButton;
    private GridView grid;
    private TextView versionT;
    /**
     * Package names loaded from DBHelper; the adapter keeps this same list object, so removing
     * from it and calling notifyDataSetChanged updates the grid without a new adapter.
     */
    private ArrayList<String> proList;
    private AppGridAdapter adapter;
    
    private Setting setter;
    private PackageManager pm;
    private DBHelper mDBHelper;
    /**
     * Set only when the share dialog is first built in onCreateDialog and read by shareListener;
     * null until DIALOG_ID_SHARE has been shown once.
     */
    private EditText sharetext;
    
    /**
     * Options-menu item ids that onOptionsItemSelected switches on.
     */
    private static final int MENU_FEEDBACK = 0;
    private static final int MENU_HELP = 1;
    private static final int MENU_RATE = 2;
    private static final int MENU_TUTORIAL = 3;
    private static final int MENU_BUY = 4;
    private static final int MENU_LOCALE = 7;
    private static final int MENU_AGREEMENT = 8;
    private static final int MENU_SHARE = 9;
    private static final int MENU_DEVICE = 10;
    
    /**
     * Context-menu item id for removing a package, handled in onContextItemSelected.
     */
    private static final int REMOVE_ID = 11;
    
    /**
     * Dialog ids passed to showDialog and matched one by one in onCreateDialog.
     */
    private static final int DIALOG_ID_VERSION = 1;
    private static final int DIALOG_ID_EXPIRE = 2;
    private static final int DIALOG_ID_DISABLE = 3;
    private static final int DIALOG_ID_FIRST = 4;
    private static final int DIALOG_ID_BUY = 5;
    private static final int DIALOG_ID_LICENSE_ALLOW = 12;
    private static final int DIALOG_ID_LICENSE_NOALLOW = 13;
    private static final int DIALOG_ID_VERSION_OUT = 14;
    private static final int DIALOG_ID_AGREEMENT = 15;
    private static final int DIALOG_ID_SHARE = 16;
    private static final int DIALOG_ID_DEVICEADMIN = 17;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setter = new Setting(this);
        
        // requestFeature must run before setContentView; calling it after the content is set
        // throws.
        if(!setter.isShowTitle()){
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.main);
        
        grid = (GridView) findViewById(R.id.main_grid);
        versionT = (TextView) findViewById(R.id.main_text3);
       
        proListButton = (Button)findViewById(R.id.main_protection);
        // NO_HISTORY keeps the opened screen out of the back stack once the user leaves it.
        proListButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                startActivity(new Intent(Main.this, PickActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }
        });
        
        passwordButton = (Button)findViewById(R.id.main_password);
        passwordButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                startActivity(new Intent(Main.this, Pref.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }
        });
        pm = getPackageManager();
        mDBHelper = new DBHelper(this);
        
        // Registered users never see the version text; for others it stays visible, and an expired
        // demo also gets the expire dialog and red text.
        if(setter.isRegister()){
            versionT.setVisibility(View.INVISIBLE);
        }else{
            versionT.setVisibility(View.VISIBLE);
            if(setter.isExpire()){
                showDialog(DIALOG_ID_EXPIRE);
                versionT.setText(getString(R.string.main_expire_text));
                // Fully opaque red: alpha 255, red 255, green 20, blue 20.
                versionT.setTextColor(Color.argb(255,255,20,20));
            }
        }
        
        // Each check below is independent, so one launch can queue several dialogs.
        if(setter.isFirstV()){
            showDialog(DIALOG_ID_FIRST);
        }
        
        //new version
        if(setter.isNewVersion()){
            // A new version turns usage statistics on before showing the version notes.
            setter.setUseStatistics(true);
           
            showDialog(DIALOG_ID_VERSION);
            // Build.VERSION.SDK is the API level as a string; above 7 means API level 8 or later.
            if (Integer.parseInt(Build.VERSION.SDK) > 7) {
                setter.setRunningNotShow();
            }
        }
        
        //protect off
        if(!setter.isEnable()){
            showDialog(DIALOG_ID_DISABLE);
        }
        
        //Samsung launcher: ask for device admin if it is not active
        if(setter.isSamsungLauncher()){
            // Builds the component for AdminReceiver and asks DevicePolicyManager whether it is an
            // active device admin; if not, the dialog's OK button leads to SetDeviceAdmin.
            ComponentName mDeviceAdmin = new ComponentName (this, AdminReceiver.class);
            DevicePolicyManager mDPM =(DevicePolicyManager)getSystemService (Context.DEVICE_POLICY_SERVICE);
            boolean active = mDPM.isAdminActive(mDeviceAdmin);
            if(!active){
                showDialog(DIALOG_ID_DEVICEADMIN);
            }
        }
    }    
    
    
      
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onDestroy(){
       super.onDestroy();
    }
    
    @Override
    public void onResume(){
        super.onResume();
       
        // Reloaded from the database and wrapped in a new adapter, so the grid and the context
        // menu always index the same fresh list.
        proList = mDBHelper.getPkgList();
        
        adapter = new AppGridAdapter(Main.this, pm, proList);
        grid.setAdapter(adapter);
        // Registering the grid makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo carrying the item position.
        registerForContextMenu(grid);
        
    }
    
    @Override
    public void onPause(){
        super.onPause();        
        //update protected apps
        if(setter.isEnable()){
            // MService gets an intent with update=true only while protection is enabled; otherwise
            // no service call is made.
            Intent i = new Intent(this, MService.class);
            i.putExtra("update", true);
            startService(i);
        }
       
        // Finishing on every pause destroys this screen whenever another activity or the home
        // screen comes to front, so the next visit starts again in onCreate.
        this.finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because only the grid, an AdapterView, is registered for this menu;
        // position indexes proList in adapter order.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        
        try {
            // The header shows the app label; if the package is no longer installed the lookup
            // throws and the title falls back to "Action".
            menu.setHeaderTitle(pm.getApplicationLabel(
                pm.getApplicationInfo(proList.get(position), PackageManager.GET_META_DATA)));
        } catch (NameNotFoundException e) {
            menu.setHeaderTitle("Action");
            Log.e("carrot","Main->CreateContextMenu",e);
        }
        menu.add(0, REMOVE_ID, 0, "Remove");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        boolean returnValue = true;
        String pname;
        
        switch (item.getItemId()) {
        case REMOVE_ID:
            try {
                // The label is looked up before anything is removed, because the toast needs it;
                // on failure the name is empty and the toast reads " removed from Protection".
                pname = pm.getApplicationLabel(
                    pm.getApplicationInfo(proList.get(position), PackageManager.GET_META_DATA)).toString();
            } catch (NameNotFoundException e) {
                pname="";
                Log.e("carrot","Main->ContextItemSelected",e);
            }
            // The database entry must be removed before the list entry: with list [a, b, c] and
            // position 1, this deletes b from the database and then the list becomes [a, c]; in
            // the other order, c would be deleted from the database.
            mDBHelper.remove(proList.get(position));
            proList.remove(position);
            adapter.notifyDataSetChanged();
            Toast.makeText(this, pname+" removed from Protection", Toast.LENGTH_SHORT).show();
            break;

        default:
            // Ids other than REMOVE_ID go to the default handling, and its result is returned.
            returnValue = super.onContextItemSelected(item);
            break;
        }
        return returnValue;
   }
    
    
    /**
     * Used by the device-admin dialog: the positive OK button closes it and opens SetDeviceAdmin,
     * kept out of recent tasks; the neutral Cancel and any negative button only close it.
     */
    private android.content.DialogInterface.OnClickListener deviceListener = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
           switch(which){
           case Dialog.BUTTON_POSITIVE: 
               dialog.cancel();
               Main.this.startActivity(new Intent(Main.this, SetDeviceAdmin.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
               break;
           case Dialog.BUTTON_NEGATIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEUTRAL: 
               dialog.cancel();
               break;
           default: break;
           }
        }
    };
    
    /**
     * The positive Share button takes the text currently in sharetext and hands it to share(); the
     * other buttons only close the dialog.
     */
    private android.content.DialogInterface.OnClickListener shareListener = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
           switch(which){
           case Dialog.BUTTON_POSITIVE: 
               String msg = sharetext.getText().toString();
               dialog.cancel();
               share(msg);
               break;
           case Dialog.BUTTON_NEGATIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEUTRAL: 
               dialog.cancel();
               break;
           default: break;
           }
        }
    };
    
    /**
     * Used by the version-notes dialog: the positive Tutorial button opens Intro via showTutorial,
     * and the neutral OK button only closes.
     */
    private android.content.DialogInterface.OnClickListener updateListener = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
           switch(which){
           case Dialog.BUTTON_POSITIVE: 
               dialog.cancel();
               showTutorial();
               break;
           case Dialog.BUTTON_NEGATIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEUTRAL: 
               dialog.cancel();
               break;
           default: break;
           }
        }
    };
    
    /**
     * Used by the license-error dialog: only the neutral Buy now button opens the store through
     * buy(); the other buttons only close the dialog.
     */
    private android.content.DialogInterface.OnClickListener licenseListener = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
           switch(which){
           case Dialog.BUTTON_POSITIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEGATIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEUTRAL: 
               buy();
               dialog.cancel();
               break;
           default: break;
           }
        }
    };
    
    /**
     * Shared by most dialogs: any positive button opens the store page from buy(), including the
     * "Update" button of DIALOG_ID_VERSION_OUT; negative and neutral buttons only close.
     */
    private android.content.DialogInterface.OnClickListener defaultListener = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which){
           switch(which){
           case Dialog.BUTTON_POSITIVE: 
               dialog.cancel();
               buy();
               break;
           case Dialog.BUTTON_NEGATIVE: 
               dialog.cancel();
               break;
           case Dialog.BUTTON_NEUTRAL: 
               dialog.cancel();
               break;
           default: break;
           }
        }
    };
    
    
    /**
     * Activity calls this the first time each id is passed to showDialog and keeps the returned
     * dialog for later calls with that id; an id with no branch returns null.
     */
    @Override
    protected AlertDialog onCreateDialog(int id){
    		AlertDialog dialog=null;
    		if (id == DIALOG_ID_VERSION) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			// Buttons, message and title are set on the created AlertDialog rather than on the
    			// builder; this works because it has not been shown yet.
    			dialog = builder.create();
    			
                dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.ok), updateListener);
                dialog.setButton(Dialog.BUTTON_POSITIVE,  getString(R.string.tutorial), updateListener);
                // Html.fromHtml turns the <br> and &nbsp; tags into line breaks and spaces in the
                // message.
                dialog.setMessage(Html.fromHtml("Reinstall if you have trouble with update!&nbsp;Restart is necessary for some phones.<br><br>"
                	    +"<br>Contact us if you have questions.<br>"));
                dialog.setTitle(getString(R.string.versionnote));
            }
    		else if(id==DIALOG_ID_FIRST){
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
    			
                // The only button is a negative OK, so defaultListener just closes this dialog.
                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.ok), defaultListener);
                dialog.setMessage(getString(R.string.main_first_dialog));
                dialog.setTitle(getString(R.string.main_first_dialog_title));
    		}
    		else if(id == DIALOG_ID_EXPIRE) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
        			
        		dialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.buynow), defaultListener);
        		dialog.setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.cancel), defaultListener);
        		dialog.setMessage(getString(R.string.main_expire_dialog));
        		dialog.setTitle(getString(R.string.demoexpired));
            }
    		else if(id == DIALOG_ID_DISABLE) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
        			
        		dialog.setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.cancel), defaultListener);
        		dialog.setMessage(getString(R.string.main_protect_off));
        		dialog.setTitle(getString(R.string.protectionoff));
            }
    		else if(id == DIALOG_ID_BUY){
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
			
	    		dialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.buynow), defaultListener);
	    		dialog.setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.cancel), defaultListener);
	    		dialog.setMessage(getString(R.string.main_buy_dialog));
	    		dialog.setTitle(getString(R.string.main_buy_dialog_s));
            }
    		else if(id == DIALOG_ID_LICENSE_NOALLOW) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
        			
        		dialog.setButton(Dialog.BUTTON_POSITIVE,"Re-Try", licenseListener);
        		dialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.buynow), licenseListener);
        		dialog.setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.cancel), licenseListener);
        		dialog.setMessage("This app is not licensed. Please retry the license check with a good internet connection. Or buy the app in Android Market.");
        		dialog.setTitle("License Error");
            }
    		else if(id == DIALOG_ID_LICENSE_ALLOW) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
        			
        		dialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
        		dialog.setMessage("License checks OK! Thank you! You may need to restart this application.");
        		dialog.setTitle("Success");
            }
    		else if(id == DIALOG_ID_VERSION_OUT) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
        			
        		dialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
        		dialog.setButton(Dialog.BUTTON_POSITIVE,"Update", defaultListener);
        		dialog.setMessage("Please update to the latest version in the Market! "
        				+"This old version is expired.\n\nThis update is reguired for all users.");
        		dialog.setTitle("Expired");
            }
    		else if(id == DIALOG_ID_AGREEMENT) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			// The agreement is an HTML file in the app's assets, shown in a WebView that fills
    			// the width; the view is set on the builder before create, unlike the other
    			// dialogs.
    			WebView wv = new WebView(this);
    			wv.loadUrl("file:///android_asset/agreement.html");
    			wv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    			
    			builder.setView(wv);
    			dialog = builder.create();
    			dialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.ok), defaultListener);
    			dialog.setTitle("End User Licensing Agreement");
            }
    		else if(id == DIALOG_ID_SHARE) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
    			LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           	 	// Inflated without a parent; because the dialog is kept and reused, sharetext
           	 	// keeps pointing at this one EditText, and text the user types stays there when
           	 	// the dialog is reopened.
           	 	View view = factory.inflate(R.layout.sharedialog, null,false);
           	 	sharetext = (EditText)view.findViewById(R.id.sharedialog_edit);
           	 	sharetext.setText(R.string.sharedialog_intro_msg);
           	 	dialog.setView(view);
           	 	
        		dialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.share),shareListener);
        		dialog.setTitle(getString(R.string.share));
            }
    		else if(id == DIALOG_ID_DEVICEADMIN) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			dialog = builder.create();
    			
    			// Neutral Cancel only closes; positive OK goes through deviceListener to
    			// SetDeviceAdmin.
    			dialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.cancel), deviceListener);
        		dialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.ok), deviceListener);
        		dialog.setMessage(getString(R.string.samsungdevice_msg));
        		dialog.setTitle(getString(R.string.samsungdevice_title));
            }
    	return dialog;
    }
    
    /**
     * Opens the Intro tutorial without leaving it in the back stack.
     */
    private void showTutorial(){
    	startActivity(new Intent(this, Intro.class)
    		.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
    }
    
    /**
     * Opens the store URI from the market_buy string resource with ACTION_VIEW;
     * CLEAR_WHEN_TASK_RESET drops the opened screen from this task when the task is reset from the
     * home screen.
     */
    private void buy(){
    	Intent buyI = new Intent();
		buyI.setAction(android.content.Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_buy)));
		buyI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		buyI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(buyI);
    }
    
    // ---- Menu items ----
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Six items are added, each with group 0 and order 0; their ids are matched in
        // onOptionsItemSelected.
        menu.add(0, MENU_FEEDBACK, 0, getString(R.string.more)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MENU_HELP, 0, getString(R.string.help)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, MENU_BUY, 0, getString(R.string.buy)).setIcon(R.drawable.star);
        
        menu.add(0, MENU_TUTORIAL, 0, getString(R.string.tutorial)).setIcon(R.drawable.tutorial);
        menu.add(0, MENU_AGREEMENT, 0, "Agreement").setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, MENU_SHARE, 0, getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case MENU_FEEDBACK:
                startActivity(new Intent(this, Feedback.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                break;
            case MENU_HELP:
                startActivity(new Intent(this, TroubleView.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                break;
            case MENU_RATE:
                rate();
                break;
            case MENU_BUY:
            	showDialog(DIALOG_ID_BUY);
                break;
            case MENU_TUTORIAL:
            	startActivity(new Intent(this, Intro.class)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                break;
            case MENU_LOCALE:
            	startActivity(new Intent(this, LocaleEditActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                break;
            case MENU_AGREEMENT:
            	showDialog(DIALOG_ID_AGREEMENT);
                break;
            case MENU_SHARE:
            	showDialog(DIALOG_ID_SHARE);
            	break;
            case MENU_DEVICE:
            	startActivity(new Intent(this, SetDeviceAdmin.class));
            	break;
            default:
                // Unknown ids return false so the system keeps looking for a handler.
                returnValue = false;
                break;
        }
        return returnValue;
    }
    
    /**
     * Same pattern as buy(), but with the market_rate URI and the two flags applied in the other
     * order.
     */
    private void rate() {
        Intent rateI = new Intent();
		rateI.setAction(android.content.Intent.ACTION_VIEW);
		rateI.setData(Uri.parse(getString(R.string.market_rate)));
		rateI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		rateI.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(rateI);
    }
    
    
    /**
     * Sends the message as plain text with a fixed subject through a chooser, so the user picks
     * the target app each time.
     */
    private void share(String msg) {
    	
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.sharedialog_subject));
		i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		startActivity(Intent.createChooser(i, getString(R.string.share)));
    }
    
    
    
    
    
    /**
     * Grid adapter over package names: each cell shows the installed app's icon and label, and an
     * item's id is just its position.
     */
    private class AppGridAdapter extends BaseAdapter{

        private Context mContext;
        private PackageManager mPm;
        private List<String> mProList;
          
        public AppGridAdapter(Context context, PackageManager pm, List<String> protectList) {
            mContext = context;
            mPm = pm;
            mProList = protectList;
        }
        
        public int getCount() {return mProList.size();}
        public Object getItem(int position) {return mProList.get(position);}
        public long getItemId(int position) {return position;}
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View thisView;
            // A recycled cell is reused when the grid passes one; a new cell is inflated only when
            // convertView is null.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                thisView = inflater.inflate(R.layout.grid_single, parent, false);
            }else thisView = convertView;
            ImageView iv = (ImageView) thisView.findViewById(R.id.grid_image);
            TextView tv = (TextView) thisView.findViewById(R.id.grid_text);
            try {
                // A package that is no longer installed makes the lookup throw, so the cell shows
                // default_icon instead.
                Drawable d = mPm.getApplicationIcon(mProList.get(position));
                iv.setImageDrawable(d);
            } catch (Exception e) {
                iv.setImageResource(R.drawable.default_icon);
            }
            try {
                CharSequence s = mPm.getApplicationLabel(mPm.getApplicationInfo(mProList.get(position), PackageManager.GET_META_DATA));
                tv.setText(s);
            } catch (Exception e) {
                // If the label lookup fails, the raw package name is shown instead.
                tv.setText(mProList.get(position));
            }
            return thisView;
        }
    }
}
