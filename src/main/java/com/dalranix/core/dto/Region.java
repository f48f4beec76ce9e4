/*
 * Models a region row with a parent id that is stored in the Region table through the Dto base
 * class. Parcel and ContentValues conversion go through reflection-style helpers in DtoUtil. A
 * pipe-delimited string form round-trips through ToString and ToRegion.
 */
package com.dalranix.core.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalranix.core.db.Dto;
import com.dalranix.core.utils.DtoUtil;

import java.util.HashMap;

public class Region extends Dto implements Parcelable,Cloneable{
    public Integer pid;
    public String title;
    public String pinyin;
    public Integer category;
    public String abb;
    public String code;
    public Integer state;

    public Region(HashMap<String, String> map) {
        super(map);
    }

    public Region() {

    }

    /**
     * Builds a new Region from the raw data map and then drops the map; a second call finds data
     * null and returns this, not the object built the first time.
     */
    @Override
    protected <T extends Dto> T cursorToDto() {
        if (data == null) return (T) this;
        T dto = (T) DtoUtil.readFromData(data,Region.class);
        //读取完成后释放原始数据
        data.clear();
        data = null;
        return dto;
    }

    @Override
    protected String getCreateSQL() {
        // id is not a field here; its column matches the id field inherited from Dto.
        return "CREATE TABLE Region(\n" +
                "  id integer PRIMARY KEY NOT NULL,\n" +
                "  pid integer NOT NULL,\n" +
                "  title varchar(100) NOT NULL,\n" +
                "  pinyin varchar(100) NOT NULL,\n" +
                "  category integer NOT NULL,\n" +
                "  abb varchar(45) NOT NULL,\n" +
                "  code varchar(45) NOT NULL,\n" +
                "  state varchar(45) NOT NULL\n" +
                ");";
    }

    @Override
    public ContentValues getContentValues() {
        return DtoUtil.convertToContentValues(this);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel source) {
            return DtoUtil.readFromParcel(source,Region.class);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        DtoUtil.writeToParcel(parcel,this);
    }

    @Override
    public String toString() {
        return "Region{" +
                "pid=" + pid +
                ", title='" + title + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", category=" + category +
                ", abb='" + abb + '\'' +
                ", code='" + code + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Wraps clone so callers need no checked exception; a CloneNotSupportedException becomes a
     * RuntimeException carrying only its message.
     */
    public Region copy() {
        try {
            return (Region) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Field order is id|pid|title|pinyin|category|abb|code|state, and string concatenation writes
     * a null field as the text "null".
     */
    public static String ToString(Region region) {
        return region.id + "|" + region.pid + "|" + region.title + "|" + region.pinyin + "|" + region.category + "|" + region.abb + "|" + region.code + "|" + region.state;
    }

    /**
     * Reads the positions ToString writes; only pinyin and abb turn "null" back into null, so
     * "5|1|A|null|2|null|C|1" gives pinyin and abb null, while "null" in a numeric column makes
     * Integer.valueOf throw. A '|' inside title shifts every later column.
     */
    public static Region ToRegion(String str) {
        String[] ss = str.split("\\|");
        Region region = new Region();
        region.id = Integer.valueOf(ss[0]);
        region.pid = Integer.valueOf(ss[1]);
        region.title = ss[2];
        region.pinyin = "null".equals(ss[3]) ? null : ss[3];
        region.category = Integer.valueOf(ss[4]);
        region.abb = "null".equals(ss[5]) ? null : ss[5];
        region.code = ss[6];
        region.state = Integer.valueOf(ss[7]);
        return region;
    }

    /**
     * True for any non-zero pid; a null pid throws NullPointerException on unboxing.
     */
    public boolean isLast() {
        return pid != 0;
    }

}
