/*
 * Persists one screen visit as a database row and turns it back into a launch Intent.
 * getContentValues writes the name, the activity class name, a text block of the extras map and a
 * save time. cursorToDto reads that row back from the raw column map the Dto holds. Each extra
 * becomes one "key=value" line, with '=' and newlines in keys and values replaced by tokens.
 * Values are typed as "[type][text]" by getValue and parsed back by getObject, so only null and
 * boxed primitives or Strings can be stored. putDataToIntent copies the restored values onto an
 * Intent.
 */
package com.dalranix.core.history;

import android.content.ContentValues;
import android.content.Intent;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.db.Dto;

import java.util.HashMap;
import java.util.Set;

public class History extends Dto {
    /**
     * Escape tokens written in place of characters that would break the line format: dy replaces
     * '=', hh replaces a newline, and zzkh and yzkh replace '[' and ']' inside typed values.
     */
    public static final String dy = "#dy!";

    public static final String hh = "#hh!";

    public static final String zzkh = "#zzkh!";

    public static final String yzkh = "#yzkh!";

    public String name;


    /**
     * Stored by its fully qualified name and resolved again with Class.forName when loaded.
     */
    public Class<? extends ExActivity> clazz;

    /**
     * Only null, String, Boolean, Character and the boxed numeric types can be saved; any other
     * value makes getContentValues throw.
     */
    public HashMap<String, Object> datas = new HashMap<String, Object>();

    /**
     * Milliseconds since the epoch; 0 or less means not yet saved and is filled in on the first
     * save.
     */
    public long saveTime;

    public History() {
    }

    public History(HashMap<String, String> data) {
        super(data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends Dto> T cursorToDto() {
        // id and saveTime are parsed with valueOf, so a missing or non-numeric column throws
        // NumberFormatException, which is not caught here.
        try {
            if (data != null) {
                id = Integer.valueOf(data.get("id"));
                name = data.get("name");
                // If the class no longer resolves, the catch swallows it, clazz stays null, and
                // saveTime, datas and the clearing of data are all skipped.
                clazz = (Class<? extends ExActivity>) Class.forName(data
                        .get("clazz").trim());
                saveTime = Long.valueOf(data.get("saveTime"));

                String _datas = data.get("datas");
                if (_datas == null) {
                    _datas = "";
                }
                // An empty column yields one empty line, and lines without '=' are skipped, so
                // datas stays empty.
                String[] lines = _datas.split("\n");

                for (String line : lines) {
                    if (line.contains("=")) {
                        // Splitting at the first '=' works because saving turned every '=' inside
                        // keys and values into dy. Example: key "a=b" with Integer 5 is saved as
                        // "a#dy!b=[int][5]", which splits into "a#dy!b" and "[int][5]", giving key
                        // "a=b" and Integer 5.
                        String key = line.substring(0, line.indexOf("="))
                                .replace(dy, "=").replace(hh, "\n");
                        String value = line.substring(line.indexOf("=") + 1)
                                .replace(dy, "=").replace(hh, "\n");

                        datas.put(key, getObject(value));
                    }
                }


                // gc(assist manual)
                data.clear();
                // Once data is null, a later call skips parsing and returns the object unchanged.
                data = null;
            }
        } catch (ClassNotFoundException e) {
        }

        return (T) this;
    }

    @Override
    protected String getCreateSQL() {
        // The table is named after the runtime simple class name, and saveTime is kept as text
        // rather than an integer.
        return "create table "
                + this.getClass().getSimpleName()
                + " (id integer PRIMARY KEY AUTOINCREMENT NOT NULL,name varchar(200) ,clazz varchar(300) ,datas text,saveTime varchar(15));";
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // clazz must be set before saving or getName throws.
        values.put("clazz", clazz.getName());

        StringBuilder saveDatas = new StringBuilder();
        // Each entry becomes "escapedKey=typedValue" plus a newline; an unsupported value type
        // throws from getValue and aborts the whole save.
        for (String key : datas.keySet()) {
            String value = getValue(datas.get(key));
            saveDatas.append(key.replace("\n", hh).replace("=", dy)).append("=")
                    .append(value.replace("\n", hh).replace("=", dy))
                    .append("\n");// 此处存取并没有过滤hh和dy,虽然不严谨但效率高些并且基本不可能存在这2个字段，所以采用该方式

        }
        values.put("datas", saveDatas.toString());

        // Stamped only on the first save and kept on the object, so saving the same instance again
        // keeps its original time.
        if (0 >= saveTime) {
            saveTime = System.currentTimeMillis();
        }
        values.put("saveTime", String.valueOf(saveTime));

        return values;
    }

    @SuppressWarnings("deprecation")
    private static String getValue(Object val) {
        // Encodes a value as "[type][text]" with brackets in the text replaced by tokens.
        // Examples: Boolean true gives "[boolean][true]", String "x[1]" gives
        // "[string][x#zzkh!1#yzkh!]", and null gives the bare word NULL.
        String value = null;
        if (val == null) {
            value = "NULL";
        } else {
            String _val = val.toString();
            _val = _val.replace("[", zzkh).replace("]", yzkh);
            if (val instanceof String) {
                value = "[string][" + _val + "]";
            } else if (val instanceof Boolean) {
                value = "[boolean][" + _val + "]";
            } else if (val instanceof Character) {
                value = "[char][" + _val + "]";
            } else if (val instanceof Float) {
                value = "[float][" + _val + "]";
            } else if (val instanceof Double) {
                value = "[double][" + _val + "]";
            } else if (val instanceof Integer) {
                value = "[int][" + _val + "]";
            } else if (val instanceof Byte) {
                value = "[byte][" + _val + "]";
            } else if (val instanceof Long) {
                value = "[long][" + _val + "]";
            } else if (val instanceof Short) {
                value = "[short][" + _val + "]";
            } else {
                throw new RuntimeException("not support type["
                        + val.getClass().getName() + "] for store");
            }
        }
        return value;
    }

    @SuppressWarnings("deprecation")
    private static Object getObject(String val) {
        // Reverses getValue by its prefix, skipping the tag plus its opening bracket and dropping
        // the final ']'. Example: "[int][42]" takes substring(6, 8) = "42". Bracket tokens are
        // restored only for string and char. A bad number throws NumberFormatException; an unknown
        // tag throws RuntimeException.
        Object obj = null;
        if ("NULL".equals(val)) {
            obj = null;
        } else if (val.startsWith("[string]")) {
            obj = val.substring(8 + 1, val.length() - 1).replace(zzkh, "[")
                    .replace(yzkh, "]");
        } else if (val.startsWith("[boolean]")) {
            obj = Boolean.valueOf(val.substring(9 + 1, val.length() - 1));
        } else if (val.startsWith("[char]")) {
            // Keeps only the first character, so an empty payload throws.
            obj = val.substring(6 + 1, val.length() - 1).replace(zzkh, "[").replace(yzkh, "]").charAt(0);
        } else if (val.startsWith("[float]")) {
            obj = Float.valueOf(val.substring(7 + 1, val.length() - 1));
        } else if (val.startsWith("[double]")) {
            obj = Double.valueOf(val.substring(8 + 1, val.length() - 1));
        } else if (val.startsWith("[int]")) {
            obj = Integer.valueOf(val.substring(5 + 1, val.length() - 1));
        } else if (val.startsWith("[byte]")) {
            obj = Byte.valueOf(val.substring(6 + 1, val.length() - 1));
        } else if (val.startsWith("[long]")) {
            obj = Long.valueOf(val.substring(6 + 1, val.length() - 1));
        } else if (val.startsWith("[short]")) {
            obj = Short.valueOf(val.substring(7 + 1, val.length() - 1));
        } else {
            throw new RuntimeException("cannot format value[" + val + "]");
        }
        return obj;
    }

    /**
     * Null values match no branch and are left out. Characters and numbers go in as their
     * primitive extras, under the unescaped keys.
     */
    public void putDataToIntent(Intent optDestIntent) {
        Set<String> keys = datas.keySet();
        for (String key : keys) {
            Object val = datas.get(key);
            if (val instanceof String) {
                optDestIntent.putExtra(key, (String) val);
            } else if (val instanceof Boolean) {
                optDestIntent.putExtra(key, (Boolean) val);
            } else if (val instanceof Character) {
                optDestIntent.putExtra(key, (Character) val);
            } else if (val instanceof Float) {
                optDestIntent.putExtra(key, (Float) val);
            } else if (val instanceof Double) {
                optDestIntent.putExtra(key, (Double) val);
            } else if (val instanceof Integer) {
                optDestIntent.putExtra(key, (Integer) val);
            } else if (val instanceof Byte) {
                optDestIntent.putExtra(key, (Byte) val);
            } else if (val instanceof Long) {
                optDestIntent.putExtra(key, (Long) val);
            } else if (val instanceof Short) {
                optDestIntent.putExtra(key, (Short) val);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both use only name, so two histories with the same name are equal
        // whatever their class, data or time.
        if (this == o)
            return true;
        else {
            if (!(o instanceof History)) {
                return false;
            } else {
                History other = (History) o;

                if (name != null ? !name.equals(other.name) : other.name != null) {
                    return false;
                } else {
                    return true;
                }
            }
        }

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

}
