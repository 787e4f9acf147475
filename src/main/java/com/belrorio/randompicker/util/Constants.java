/*
 * Holds app-wide constant values shared across the code: preference file names and keys, store,
 * support and privacy links, the ad publisher id, button drawable style names, default color
 * styles, a model limit, view alpha values, in-app product ids and broadcast action strings. All
 * values are compile-time constants.
 */
package com.belrorio.randompicker.util;

public class Constants {

	/**
	 * Name of the general preferences file, kept apart from the in-app purchase preferences file
	 * below.
	 */
	public static final String GENERAL_XML_FILENAME = "preferences";

	public static final String INAPP_XML_FILENAME = "inapp";

	/**
	 * The first link opens the app in the store app through the market scheme, the second opens
	 * the same page in a browser.
	 */
	public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.randompicker";

	public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.randompicker";

	public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";

	public static final String SUPPORT_EMAIL = "support@mail.example";

	public static final String PRIVACY_LINK = "https://policy.example/p/privacy-policy-general.html";

	/**
	 * Preference key under which the EEA-or-unknown flag is stored.
	 */
	public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";

	public static final String ADS_PUBLISHER_IDS = "pub-XXXXXXXXXXXXXXXX";

	public static final String BUTTON_ROUNDED_SQUARE_STYLE = "500_rounded_square_drawable";

	public static final String BUTTON_SQUARE_STYLE = "500_square_drawable";

	public static final String BUTTON_CIRCLE_STYLE = "500_circle_drawable";

	/**
	 * Default increment button style, the same value as BUTTON_SQUARE_STYLE.
	 */
	public static final String INCREMENT_BUTTON_STYLE_DEFAULT = BUTTON_SQUARE_STYLE;

	public static final String STYLE_DEFAULT = "blue";

	public static final String STYLE_USERS_VIEW = "amber";

	public static final int MAX_MODELS = 1000;

	/**
	 * Opacity values in the range 0 to 1; 0.3 dims a view shown as disabled, 1.0 shows it fully.
	 */
	public static final float ALPHA_DISABLED = 0.3f;

	public static final float ALPHA_ENABLED = 1.0f;

	public static final String BACKUP_DATABASE_NAME = "random_picker_backup";

	public static final String APP_PACKAGE_NAME = "com.belrorio.randompicker";

	/**
	 * Android's reserved test product id, which the billing library accepts for test purchases
	 * without a real charge.
	 */
	public static final String ITEM_SKU_TEST = "android.test.purchased";

	public static final String ITEM_SKU_PREMIUM = "com.belrorio.randompicker.inapp.premium";

	/**
	 * Every action string starts with the app package name, the same value as APP_PACKAGE_NAME,
	 * which keeps these actions apart from other apps' broadcasts.
	 */
	public static final String BROADCAST_ACTION_EDIT_TEMPLATE = "com.belrorio.randompicker.EDIT_TEMPLATE";

	public static final String BROADCAST_ACTION_SELECTION_STATUS_CHANGED = "com.belrorio.randompicker.SELECTION_STATUS_CHANGED";

	public static final String BROADCAST_ACTION_READ_STATUS_CHANGED = "com.belrorio.randompicker.READ_STATUS_CHANGED";

	public static final String BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED = "com.belrorio.randompicker.TEMPLATES_SORTING_CHANGED";

	public static final String BROADCAST_ACTION_GROUPS_SORTING_CHANGED = "com.belrorio.randompicker.GROUPS_SORTING_CHANGED";

	public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.randompicker.SERVICE_STATUS_CHANGED";

	public static final String BROADCAST_ACTION_TEMPLATE_PREVIEW = "com.belrorio.randompicker.TEMPLATE_PREVIEW";

	public static final String BROADCAST_ACTION_TEMPLATE_EXTRA_OPTIONS = "com.belrorio.randompicker.TEMPLATE_EXTRA_OPTIONS";

	public static final String BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED = "com.belrorio.randompicker.TEMPLATE_TO_MOVE_SELECTED";

	public static final String BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED = "com.belrorio.randompicker.GROUP_TO_MOVE_SELECTED";
}
