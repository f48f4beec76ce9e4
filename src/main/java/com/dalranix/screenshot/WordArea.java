package com.dalranix.screenshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rectangle of the screen in raw screen pixels: the area the user selected, sent from
 * ScreenshotActivity to iScreenshotService in the "area" extra.
 */
public class WordArea implements Parcelable {
	public int x;
	public int y;
	public int width;
	public int height;

	public WordArea() {
	}

	private WordArea(Parcel in) {
		x = in.readInt();
		y = in.readInt();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<WordArea> CREATOR = new Parcelable.Creator<WordArea>() {
		public WordArea createFromParcel(Parcel in) {
			return new WordArea(in);
		}

		public WordArea[] newArray(int size) {
			return new WordArea[size];
		}
	};
}
