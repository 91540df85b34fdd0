package com.lorriro.helper;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog; setMessage takes a string resource or a text.
 */
public class ShowProgress extends ProgressDialog {

	public ShowProgress(Context context) {
		super(context);
	}

	public void setMessage(int resId) {
		setMessage(getContext().getString(resId));
	}
}
