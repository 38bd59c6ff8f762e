/*
 * Lets the user pick one of three expertise levels with radio buttons. The selection starts from
 * Config.EXPERTISE_LEVEL. Save copies the first checked index back into Config and persists both
 * PLAY_SOUND and EXPERTISE_LEVEL through Util.setKeyValue before closing, while Cancel only
 * closes.
 */
package com.alrorex.customdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.dam.indonesia.R;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;

public class SettingsDialog extends Dialog {
	private RadioButton[] levels = new RadioButton[3];
	private Activity parent;

	public SettingsDialog(final Activity context) {
		super(context);
		parent = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_settings);
		levels[0] = (RadioButton) findViewById(R.id.radioLevel0);
		levels[1] = (RadioButton) findViewById(R.id.radioLevel1);
		levels[2] = (RadioButton) findViewById(R.id.radioLevel2);
		for (int i = 0; i < levels.length; i++) {
			levels[i].setChecked(false);
			// Each click unchecks the other two buttons by hand, so at most one level stays
			// selected.
			levels[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RadioButton selectedRd = (RadioButton) v;
					for (int i = 0; i < levels.length; i++) {
						if (selectedRd != levels[i]) {
							levels[i].setChecked(false);
						}
					}
				}
			});
		}
		if (Config.PLAY_SOUND == 1) {

		} else {

		}

		// EXPERTISE_LEVEL must be 0, 1 or 2 here, or indexing the array throws.
		levels[Config.EXPERTISE_LEVEL].setChecked(true);
		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onBackPressed();
					}
				});

		findViewById(R.id.btnSave).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// When nothing is checked the loop sets nothing, and the previous level is
						// saved unchanged.
						for (int i = 0; i < levels.length; i++) {
							if (levels[i].isChecked()) {
								Config.EXPERTISE_LEVEL = i;
								break;
							}
						}
						Util.getInstance().setKeyValue(parent, 0, "PLAY_SOUND",
								"" + Config.PLAY_SOUND);
						Util.getInstance().setKeyValue(parent, 0,
								"EXPERTISE_LEVEL", "" + Config.EXPERTISE_LEVEL);
						onBackPressed();
					}
				});

	}

	public void onBackPressed() {
		// Both Cancel and Save end here, and dismiss follows the default back handling.
		super.onBackPressed();
		dismiss();
	}
}
