/*
 * Reads one announcement from a JSON object into fixed fields. Missing keys become 0, 1 for
 * showCount, or empty strings rather than errors.
 */
package com.dalranix.core.dto;

import org.json.JSONObject;

/** An announcement from the app server, shown up to getShowCount() times; each button opens its URI. */
public class UserToKnow {

	private final int id;
	private final int showCount;
	private final String title;
	private final String content;
	private final String[] btnTexts = new String[3];
	private final String[] btnUris = new String[3];

	public UserToKnow(JSONObject json) {
		id = json.optInt("id");
		// A missing showCount defaults to 1.
		showCount = json.optInt("showCount", 1);
		title = json.optString("title");
		content = json.optString("content");
		// Index i reads the keys btnOneText and btnOneUri, then Two and Three, so index 0 is
		// button one.
		String[] names = { "One", "Two", "Three" };
		for (int i = 0; i < 3; i++) {
			btnTexts[i] = json.optString("btn" + names[i] + "Text");
			btnUris[i] = json.optString("btn" + names[i] + "Uri");
		}
	}

	public int getId() {
		return id;
	}

	public int getShowCount() {
		return showCount;
	}

	public String getTitle() {
		return title;
	}

	/** The text, in HTML. */
	public String getContent() {
		return content;
	}

	public String getBtnOneText() {
		return btnTexts[0];
	}

	public String getBtnOneUri() {
		return btnUris[0];
	}

	/**
	 * optString gives an empty string for a missing key, so a button counts as present only when
	 * its text is non-empty; button one has no such check.
	 */
	public boolean hasBtnTwo() {
		return btnTexts[1].length() > 0;
	}

	public String getBtnTwoText() {
		return btnTexts[1];
	}

	public String getBtnTwoUri() {
		return btnUris[1];
	}

	public boolean hasBtnThree() {
		return btnTexts[2].length() > 0;
	}

	public String getBtnThreeText() {
		return btnTexts[2];
	}

	public String getBtnThreeUri() {
		return btnUris[2];
	}
}
