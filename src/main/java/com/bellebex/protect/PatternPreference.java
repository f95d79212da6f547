/*
 * Checkbox preference used as a button: a tap that checks it opens SetPattern, and it is then
 * always reset to unchecked.
 */
package com.bellebex.protect;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class PatternPreference extends CheckBoxPreference {
    
	/**
	 * Kept from the constructor so onClick can start SetPattern.
	 */
	private Context mContext;
        
        public PatternPreference(Context context, AttributeSet attrs, int defStyle){
                super(context,attrs,defStyle);
                mContext=context;
                
        }
        
        public PatternPreference(Context context, AttributeSet attrs){
                super(context,attrs);
                mContext=context;
                
        }
        
        public PatternPreference(Context context){
                super(context);
                mContext=context;
                
        }
       
        @Override
        protected void onClick() {
                // super.onClick flips the box, so isChecked is true only when it was unchecked
                // before the tap; setChecked(false) restores that state, so the next tap opens
                // SetPattern again.
                super.onClick();
                if (isChecked()) {
                	mContext.startActivity(new Intent(mContext, SetPattern.class));
                }
                setChecked(false);
        }
}
