package com.dalranix.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalranix.core.app.ExApplication;
import com.dalranix.core.utils.DtoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application's SQLite store of Dto rows. Each Dto class has a table named after its simple
 * name, created from its getCreateSQL on first use, with an integer id column.
 */
public class DBInterface {
    private static final String DB_NAME = "dalranix_core.db";

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<String> tables = new HashSet<String>();

    /** The database of the current application, with the table of clazz in it. */
    private static synchronized SQLiteDatabase db(Class<? extends Dto> clazz) {
        Context app = ExApplication.Get();
        if (helper == null || context != app) {
            if (helper != null) {
                helper.close();
            }
            context = app;
            tables.clear();
            helper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = clazz.getSimpleName();
        if (!tables.contains(table)) {
            Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[]{table});
            try {
                cursor.moveToFirst();
                if (cursor.getInt(0) == 0) {
                    db.execSQL(DtoUtil.newInstance(clazz).getCreateSQL());
                }
            } finally {
                cursor.close();
            }
            tables.add(table);
        }
        return db;
    }

    private static <T extends Dto> T toDto(Cursor cursor, Class<T> clazz) {
        HashMap<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            data.put(cursor.getColumnName(i), cursor.getString(i));
        }
        try {
            T dto = clazz.getConstructor(HashMap.class).newInstance(data);
            return dto.cursorToDto();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T extends Dto> List<T> query(Class<T> clazz, String suffix) {
        Cursor cursor = db(clazz).rawQuery("select * from " + clazz.getSimpleName() + suffix, null);
        List<T> result = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                result.add(toDto(cursor, clazz));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static <T extends Dto> List<T> readAll(Class<T> clazz) {
        return query(clazz, "");
    }

    /** The row with the highest id, or null when the table is empty. */
    public static <T extends Dto> T readByMaxId(Class<T> clazz) {
        List<T> rows = query(clazz, " order by id desc limit 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Inserts dto unless the row with the highest id equals it. Returns the new row id, or -1 when
     * nothing was inserted.
     */
    public static synchronized long insertWithoutEqualsMaxId(Dto dto) {
        Dto last = readByMaxId(dto.getClass());
        if (last != null && last.equals(dto)) {
            return -1;
        }
        return db(dto.getClass()).insert(dto.getClass().getSimpleName(), null, dto.getContentValues());
    }

    public static int getRowCount(Class<? extends Dto> clazz) {
        Cursor cursor = db(clazz).rawQuery("select count(*) from " + clazz.getSimpleName(), null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** Deletes the row with the lowest id; returns the rows removed. */
    public static int deleteByMinId(Class<? extends Dto> clazz) {
        String table = clazz.getSimpleName();
        return db(clazz).delete(table, "id=(select min(id) from " + table + ")", null);
    }

    public static int delete(Class<? extends Dto> clazz, int id) {
        return db(clazz).delete(clazz.getSimpleName(), "id=?", new String[]{String.valueOf(id)});
    }

    /** Deletes every row; returns the rows removed. */
    public static int deleteAll(Class<? extends Dto> clazz) {
        return db(clazz).delete(clazz.getSimpleName(), "1", null);
    }
}
