/*
 * Loads the localized UI strings for the convert view into public static fields when the class is
 * loaded. The static initializer passes the bundle name and this class to NLS.initializeMessages,
 * which assigns each field from the bundle entry whose key matches the field's name. Callers read
 * the fields directly, and reading any of them first triggers class initialization, so the bundle
 * is loaded before the first value is used.
 */
package org.welsalor.atools.message;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Resolves to the messages properties files in the org/welsalor/atools/message package. NLS picks
	 * the locale-specific variant from there.
	 */
	private static final String BUNDLE_NAME = "org.welsalor.atools.message.messages"; //$NON-NLS-1$

	/**
	 * NLS binds by reflection on field names, so each field name must match its bundle key
	 * exactly, including spellings such as MASSAGE and COMMAMD; renaming a field without renaming
	 * its key leaves that field unbound.
	 */
	public static String ConvertView_SOURCE_FILE_LABEL;
	public static String ConvertView_FILE_DIALOG_SOURCE_FILES;
	public static String ConvertView_TARGET_LABEL_NAME;
	public static String ConvertView_FILE_DIALOG_TARGET_FILES;
	public static String ConvertView_FILE_DIALOG_BUTTON;
	public static String ConvertView_STATUS_LABEL;
	public static String ConvertView_STATUS_LABEL_ERR_SOURCE_FILE_MUST_BE_SPECIFIED;
	public static String ConvertView_STATUS_LABEL_ERR_TARGET_FILE_MUST_BE_SPECIFIED;
	public static String ConvertView_STATUS_LABEL_ERR_TARGET_FILE_ALREADY_EXISTS;
	public static String ConvertView_AUTOMODE_LABEL;
	public static String ConvertView_AUTOMODE_TOOLTIP_LABEL;
	public static String ConvertView_AUTOMODE_BUTTON;
	public static String ConvertView_AUTOMODE_BUTTON_NOW_ON_QUEUEING_SYSTEM;
	public static String ConvertView_AUTOMODE_BUTTON_NOW_OFF;
	public static String ConvertView_AUTOMODE_TOOLTIP_LABEL_TOOLTIP_LABEL;
	public static String ConvertView_COMMAND_CONVERT_BUTTON;
	public static String ConvertView_COMMAND_LABEL_PRE_CONVERT;
	public static String ConvertView_COMMAND_LABEL_POST_CONVERT;
	public static String ConvertView_COMMAMD_STATUS_LABEL;
	public static String ConvertView_ACTION_SHOW_MASSAGE;
	public static String ConvertView_ACTION_MASSAGE_LABEL;
	public static String ConvertView_ACTION_MASSAGE_TOOLTIP_LABEL;
	public static String ConvertView_DOUBLE_CLICK_ACTION_SHOW_MASSAGE;
	public static String ConvertView_ACTION_SHOW_TITLE;
	public static String ConvertView_SCALE_MENU_LABEL;
	public static String ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_LABEL;
	public static String ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_TOOLTIP_LABEL;
	public static String ConvertView_SCALE_TO_FULLHD_ACTION_MASSAGE_LABEL;
	public static String ConvertView_SCALE_TO_FULLHD_ACTION_MASSAGE_TOOLTIP_LABEL;
	public static String ConvertView_SCALE_TO_HD_ACTION_MASSAGE_LABEL;
	public static String ConvertView_SCALE_TO_HD_ACTION_MASSAGE_TOOLTIP_LABEL;
	public static String ConvertView_SCALE_TO_VGA_ACTION_MASSAGE_LABEL;
	public static String ConvertView_SCALE_TO_VGA_ACTION_MASSAGE_TOOLTIP_LABEL;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Everything is reached through static fields, so no instance is ever needed.
	 */
	private Messages() {
	}
}
