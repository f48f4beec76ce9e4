/*
 * Checks PlayAudio two ways. A Parcel round trip must bring back an equal object, with its lyric
 * path, its lyric text and its title-as-toString intact. Separately, pipe-separated lyric text
 * must parse into LrcSentence rows, and the test expects only the timed rows to survive. It also
 * expects getLrcSentences to hand back one cached list whose selection is reset on each call.
 */
package com.dalranix.core.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioTest {

	@Test
	public void parcelRoundTripKeepsEveryField() {
		PlayAudio audio = PlayAudio.RemotePlayAudio("Lesson 1", "http://127.0.0.1/a.mp3");
		audio.setLocalPath("/sdcard/a.mp3");
		audio.setLocalLrc("/sdcard/a.lrc");
		audio.setLrcContent("00:01|Hello");
		Parcel parcel = Parcel.obtain();
		audio.writeToParcel(parcel, 0);
		// Rewinding is required because after writing, the read position sits at the end, so
		// createFromParcel would read nothing.
		parcel.setDataPosition(0);
		PlayAudio back = PlayAudio.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// The lyric path and text are asserted on their own besides equality, and toString is
		// expected to return the title.
		assertEquals(audio, back);
		assertEquals("/sdcard/a.lrc", back.getLocalLrc());
		assertEquals("00:01|Hello", back.getLrcContent());
		assertEquals("Lesson 1", back.toString());
	}

	@Test
	public void lyricLinesSkipHeadersAndBadRowsAndResetSelection() {
		PlayAudio audio = PlayAudio.LocalPlayAudio("Lesson 1", "/sdcard/a.mp3");
		// Of the six rows, only the two that start with a time are expected to survive; the header
		// row, the row without a pipe, the question row and the four-column row are all dropped.
		audio.setLrcContent("headline|Title\n00:01|Hello|你好\nno columns\n00:02|World\nquestion|Q|A\na|b|c|d");
		List<LrcSentence> lines = audio.getLrcSentences();
		assertEquals(2, lines.size());
		assertEquals("00:01", lines.get(0).time);
		assertEquals("Hello", lines.get(0).sentence);
		assertEquals("你好", lines.get(0).translation);
		assertEquals("World", lines.get(1).sentence);
		// A row with no third column gets an empty translation, not null.
		assertEquals("", lines.get(1).translation);

		// After a row is selected, fetching again returns the very same list with that selection
		// back at false, so selection state does not outlive a fresh read.
		lines.get(1).setSelected(true);
		assertSame(lines, audio.getLrcSentences());
		assertFalse(lines.get(1).selected);

		// With no lyric text set, the list is empty rather than null.
		assertTrue(PlayAudio.LocalPlayAudio("x", "y").getLrcSentences().isEmpty());
	}
}
