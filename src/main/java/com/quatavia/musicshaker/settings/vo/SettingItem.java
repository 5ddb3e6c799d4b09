/*
 * Data holder for one settings row, with empty text and both flags true by default.
 */
package com.quatavia.musicshaker.settings.vo;

public class SettingItem {

	public String title = "";
	public String details = "";
	public boolean clickable = true;
	public boolean enabled = true;
}
