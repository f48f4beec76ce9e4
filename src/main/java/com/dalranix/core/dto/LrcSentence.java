package com.dalranix.core.dto;

/**
 * One lyric line of a PlayAudio: the three '|' columns of its row, and whether it is the line
 * being played.
 */
public class LrcSentence {
    public final String time;
    public final String sentence;
    public final String translation;
    public boolean selected;

    public LrcSentence(String time, String sentence, String translation) {
        this.time = time;
        this.sentence = sentence;
        this.translation = translation;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
