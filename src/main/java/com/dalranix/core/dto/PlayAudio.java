/*
 * Holds one audio item's display text, its local file path or remote URL, and its lyric data, and
 * can be passed between Android components as a Parcelable. The two static factories build a local
 * or a remote item, and the CREATOR reads the fields back in the order writeToParcel writes them.
 * getLrcSentences parses lrcContent into LrcSentence rows once and caches them. The CharSequence
 * methods delegate to display so the item can be used wherever text is expected.
 */
package com.dalranix.core.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlayAudio implements Parcelable,CharSequence{

    /**
     * The read order display, localPath, localLrc, lrcContent, remoteUrl must match writeToParcel
     * exactly, or values land in the wrong fields; sentences is not parcelled, so a recreated item
     * parses its lyrics again on first use.
     */
    public static final Creator<PlayAudio> CREATOR = new Creator<PlayAudio>() {
        public PlayAudio createFromParcel(Parcel in) {
            PlayAudio playAudio = new PlayAudio();
            playAudio.display = in.readString();
            playAudio.localPath = in.readString();
            playAudio.localLrc = in.readString();
            playAudio.lrcContent = in.readString();
            playAudio.remoteUrl = in.readString();
            return playAudio;
        }

        public PlayAudio[] newArray(int size) {
            return new PlayAudio[size];
        }
    };

    private String display;
    private String remoteUrl;
    private String localPath;
    private String localLrc;
    private String lrcContent;

    /**
     * Parsed lyrics, null until getLrcSentences first succeeds; later changes to lrcContent do not
     * reset it.
     */
    private ArrayList<LrcSentence> sentences;

    public static PlayAudio LocalPlayAudio(String display, String localPath) {
        PlayAudio playAudio = new PlayAudio();
        playAudio.display = display;
        playAudio.localPath = localPath;
        return playAudio;
    }

    public static PlayAudio RemotePlayAudio(String display,String remoteUrl) {
        PlayAudio playAudio = new PlayAudio();
        playAudio.display = display;
        playAudio.remoteUrl = remoteUrl;
        return playAudio;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalLrc() {
        return localLrc;
    }

    public void setLocalLrc(String localLrc) {
        this.localLrc = localLrc;
    }

    public String getLrcContent() {
        return lrcContent;
    }

    public void setLrcContent(String lrcContent) {
        this.lrcContent = lrcContent;
    }

    /**
     * Only display, localPath and remoteUrl take part, so two items that differ only in lyrics are
     * equal; hashCode mixes the same three fields to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayAudio)) return false;

        PlayAudio playAudio = (PlayAudio) o;

        if (display != null ? !display.equals(playAudio.display) : playAudio.display != null) return false;
        if (localPath != null ? !localPath.equals(playAudio.localPath) : playAudio.localPath != null) return false;
        if (remoteUrl != null ? !remoteUrl.equals(playAudio.remoteUrl) : playAudio.remoteUrl != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = display != null ? display.hashCode() : 0;
        result = 31 * result + (localPath != null ? localPath.hashCode() : 0);
        result = 31 * result + (remoteUrl != null ? remoteUrl.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(display);
        parcel.writeString(localPath);
        parcel.writeString(localLrc);
        parcel.writeString(lrcContent);
        parcel.writeString(remoteUrl);
    }

    /**
     * Each line of lrcContent is split on '|' and kept only with 2 or 3 columns whose first is
     * neither "headline" nor "question"; "a|b" becomes LrcSentence("a","b",""), while "a|b|c|d" is
     * dropped. A null lrcContent throws inside the try, an empty new list is returned and the
     * cache stays null, so the next call parses again.
     */
    public List<LrcSentence> getLrcSentences() {
        try {
            if(sentences == null) {
                ArrayList<LrcSentence> parsed = new ArrayList<>();
                String[] rows = getLrcContent().split("\n");
                for (String row : rows) {
                    String[] columns = row.split("\\|");
                    if (columns.length != 2 && columns.length != 3) {
                        continue;
                    }

                    if("headline".equals(columns[0]) || "question".equals(columns[0])) {
                        continue;
                    }

                    if(columns.length == 2) {
                        parsed.add(new LrcSentence(columns[0], columns[1],""));
                    } else {
                        parsed.add(new LrcSentence(columns[0], columns[1],columns[2]));
                    }
                }
                sentences = parsed;
            }

            // Every call clears the selected flag on the cached objects, so all callers share one
            // list and each call starts with nothing selected.
            for(LrcSentence ls : sentences) {
                ls.setSelected(false);
            }

            return sentences;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * A null display acts as empty text of length 0.
     */
    @Override
    public int length() {
        return display != null ? display.length() : 0;
    }

    @Override
    public char charAt(int index) {
        return display != null ? display.charAt(index) : 0;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return display != null ? display.subSequence(start, end) : "";
    }

    @Override
    public String toString() {
        // Returns display itself, so this can be null.
        return display;
    }
}
