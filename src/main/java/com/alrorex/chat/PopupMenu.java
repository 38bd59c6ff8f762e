/*
 * Shows string items in a PopupWindow dropped below an anchor view, reports the tapped item to a
 * PopupMenuSelectListener and then closes. The constructor builds the window and list once, and
 * togglePopup shows or hides that same window. It reuses the R.layout.popup list layout with a
 * one-pixel dark gray divider.
 */
package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dam.indonesia.R;

public class PopupMenu {
	private Context context;
	private PopupMenuSelectListener nsl;
	private View anchorView;
	private PopupWindow popupWindow;
	private String[] items;
	private LayoutInflater layoutInflater;

	public PopupMenu(Context context, PopupMenuSelectListener nsl, View anchorView, String[] items) {
		this.context = context;
		this.nsl = nsl;
		this.anchorView = anchorView;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.initPopup();
	}

	@SuppressLint("InflateParams")
	private void initPopup() {
		View popupView = this.layoutInflater.inflate(R.layout.popup, null);
		this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with setOutsideTouchable lets a touch outside the window
		// close it.
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.popupWindow.setOutsideTouchable(true);
		ListView notificationsListView = (ListView) popupView.findViewById(R.id.popup_list);
		notificationsListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.DKGRAY, Color.DKGRAY, Color.DKGRAY}));
		notificationsListView.setDividerHeight(1);
		notificationsListView.setAdapter(new PopupMenuListAdapter(this.context, R.layout.popup_menu_row, this.items));
	}

	public void togglePopup() {
		if(this.popupWindow==null) {
			this.initPopup();
		}
		// Showing again while visible would not toggle, so the current state picks between
		// dropping down below the anchor and dismissing.
		if(!this.popupWindow.isShowing()) {
			this.popupWindow.showAsDropDown(this.anchorView);
		} else {
			this.popupWindow.dismiss();
		}
	}

	private class PopupMenuListAdapter extends ArrayAdapter<String> {
		private String[] itemList;
		/**
		 * One holder field is shared across calls and reassigned each time, so it is only valid
		 * inside the current getView call.
		 */
		private ViewHolder viewHolder;
		public PopupMenuListAdapter(Context context, int textViewResourceId, String[] notificationList) {
			super(context, textViewResourceId, notificationList);
			this.itemList = notificationList;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parentViewGroup) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.popup_menu_row, null);
				viewHolder = new ViewHolder();
				viewHolder.itemName = (TextView)convertView.findViewById(R.id.itemName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}


			// A null item skips binding, so a recycled row keeps its previous text and click
			// listener.
			if (this.itemList.length>0 && this.itemList[position] != null) {
				try {
					viewHolder.itemName.setText(this.itemList[position]);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener is replaced on each bind and captures that bind's
							// position, so it reports the item the row shows right now.
							nsl.onPopupMenuSelectListener(itemList[position]);
							popupWindow.dismiss();
						}
					});	
				} catch(Exception e) {

				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView itemName;
		}
	}
}
