/*
 * Reuses Clock's editor unchanged, only under its own pair of extra names.
 */
package com.yw.gps.grpersonzx.activity;

/**
 * Edits the device's phone book: shows the value given in the extra "dhb" and, on confirm,
 * returns the edited text in the extra "dhbs" with RESULT_OK. Back returns nothing.
 */
public class PhoneBook extends Clock {
	public PhoneBook() {
		super("dhb", "dhbs");
	}
}
