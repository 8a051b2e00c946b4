/*
 * SwitchPreference subclass that adds no behaviour; its three constructors pass context, XML
 * attributes and default style straight to the superclass, so it can be inflated from preference
 * XML.
 */
package com.torreren.simlock;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class CustomSwitchPreference extends SwitchPreference {
	
	public CustomSwitchPreference(Context context) {
		super(context);
	}
	
	public CustomSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
