/*
 * Callback that PopupMenu invokes with the tapped item's text just before closing.
 */
package com.alrorex.chat;

public interface PopupMenuSelectListener {
	void onPopupMenuSelectListener(String selectedItem);
}
