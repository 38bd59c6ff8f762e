/*
 * Single callback through which dialogs and AppUpdater report a finished action, such as a tapped
 * button's label.
 */
package com.alrorex.helper;

public interface CustomListener 
{ 
	public void onActionCompleted(Object item); 
}
