/*
 * Builds a modal dialog with an HTML-formatted title and message and up to three buttons labelled
 * from btnLabels. Clicking a button reports its label to the listener, with passedValue appended
 * when it is non-null, and then dismisses the dialog.
 */
package com.alrorex.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dam.indonesia.R;
import com.alrorex.helper.CustomListener;

public class MessageDialog extends Dialog {
	public MessageDialog(Context context, String title, final CustomListener cl, String[] btnLabels, String message, final String passedValue) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		setCanceledOnTouchOutside(false);
		// Back and outside touches are both disabled, so the user must pick one of the buttons.
		setCancelable(false);
		((TextView) findViewById(R.id.title)).setText(Html.fromHtml(title));
		LinearLayout btnPanel = (LinearLayout)findViewById(R.id.btnPanel);
		((TextView) findViewById(R.id.message)).setText(Html.fromHtml(message));
		final LinearLayout[] btns = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.bt1),
				(LinearLayout)findViewById(R.id.bt2),
				(LinearLayout)findViewById(R.id.bt3)
		};
		for(int btnIndex =0; btnIndex<btns.length; btnIndex++){
			// Labels beyond three are ignored, and button slots without a label are removed from
			// the panel. For example, two labels keep bt1 and bt2 and drop bt3.
			if(btnIndex<btnLabels.length){
				((TextView)btns[btnIndex].getChildAt(0)).setText(btnLabels[btnIndex]);
				btns[btnIndex].setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(cl!=null){
							if(passedValue==null){
								cl.onActionCompleted(((TextView)((LinearLayout)v).getChildAt(0)).getText());
							}else{
								// Label and value are joined with no separator, so label "Yes"
								// with passedValue "7" reports "Yes7".
								cl.onActionCompleted(((TextView)((LinearLayout)v).getChildAt(0)).getText()+passedValue);
							}
						}
						dismiss();
						
					}
				});
			}else{
				btnPanel.removeView(btns[btnIndex]);
			}
		}
		
		
	}

}
