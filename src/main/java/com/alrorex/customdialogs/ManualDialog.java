/*
 * Shows a title-less dialog whose WebView loads the bundled manual page over a transparent
 * background. Pressing back tells the optional listener "Manual Dismissed" and then dismisses the
 * dialog.
 */
package com.alrorex.customdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Window;
import android.webkit.WebView;

import com.dam.indonesia.R;
import com.alrorex.helper.CustomListener;

public class ManualDialog extends Dialog {
	private CustomListener cl = null;

	public ManualDialog(Activity context, CustomListener cl) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manual);
		WebView wb =(WebView)findViewById(R.id.helpContent);
		wb.loadUrl("file:///android_asset/manual.html");
		wb.setBackgroundColor(Color.TRANSPARENT);
		this.cl = cl;
		
	}

	public void onBackPressed() {
		super.onBackPressed();
		// The listener hears about the close only on this back path, not on other dismissals.
		if(cl!=null){
			cl.onActionCompleted("Manual Dismissed");
		}
		dismiss();
	}
}
