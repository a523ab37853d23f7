/*
 * Carries one push message as public fields filled from JSON; each constant names the key of the
 * matching field.
 */
package kr.co.belnovex.android.dataset;

/**
 * The "push" object of getPushContent; the constants are its JSON keys.
 */
public class PushContent {
	
	public static final String MSGTAG = "tag";
	public static final String DATE = "date";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String IMGURL = "imgurl";
	public static final String LINK = "link";
	public static final String MODE = "mode";
	public static final String LNGT = "lngt_message";
	
	public String msgTag;
	public String date;
	public String title;
	public String content;
	public String type;
	/**
	 * The tests expect this to be a full URL on WEB_Domain already, the same as in the raw JSON
	 * object.
	 */
	public String imgUrl;
	public String link;
	public String mode;
	public String lngt_message;
}
