/*
 * Holds only the JSON key of the tag list and has no fields.
 */
package kr.co.belnovex.android.dataset;

/**
 * JSON key of the tag list that getTagList hands over.
 */
public class TagList {
	
	public static final String TAGLIST = "tagList";
}
