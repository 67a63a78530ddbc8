/*
 * Mutable holder with public fields and no behaviour of its own.
 */
package com.yw.gps.model;

import android.view.View;

/** One cell of Home's menu grid; a title of 0 marks a blank cell. */
public class HomeItem {
	public int icon;
	public int title;
	public View.OnClickListener listener;
}
