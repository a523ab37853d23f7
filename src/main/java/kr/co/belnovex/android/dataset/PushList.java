/*
 * Carries one push-list entry as public fields; every constant except PUSHLIST is the key of the
 * matching field.
 */
package kr.co.belnovex.android.dataset;

/**
 * One entry of the push list (getPushList, getPushListPage); the constants are its JSON keys.
 */
public class PushList {
	
	/**
	 * Key of the array that holds the entries, not of a field within one entry.
	 */
	public static final String PUSHLIST = "pushList";
	public static final String MSGTAG = "tag";
	public static final String DATE = "date";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String OPENED = "opened";
	public static final String MODE = "mode";
	
	public String msgTag;
	public String date;
	public String title;
	public String content;
	public String type;
	/**
	 * The tests see "N" until checkPush marks the message, and then "Y", separately for each
	 * device.
	 */
	public String opened;
	public String mode;
}
