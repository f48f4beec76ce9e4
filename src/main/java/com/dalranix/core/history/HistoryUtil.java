/*
 * Stores, lists and reopens screen histories through DBInterface. recordHistory asks an ExActivity
 * for its History and saves it on a background thread, trimming the table once it passes 120 rows.
 * readHistories returns all rows with the newest saveTime first. intoLastHistory loads the row
 * with the largest id and starts its activity with the saved extras. checkAndIntoLastHistory does
 * this only when the "auto_into_last_learn" preference is on, which it is by default.
 */
package com.dalranix.core.history;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.db.DBInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryUtil {

    public static List<History> readHistories(Context context) {
        // Returns null, not an empty list, when readAll gives null; otherwise the same list comes
        // back sorted in place.
        List<History> histories = DBInterface.readAll(History.class);

        List<History> result = null;
        if (histories != null) {
            result = sort(histories);
        }
        return result;
    }

    public static void recordHistory(final ExActivity context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // getHistory runs on the background thread, so a null result throws inside that
                // thread and never reaches the caller.
                History history = context.getHistory();
                if (history != null) {
                    DBInterface.insertWithoutEqualsMaxId(history);
                    int cnt = DBInterface.getRowCount(History.class);
                    // deleteByMinId is called once per record, so at most one call trims the table
                    // each time a history is saved.
                    if (cnt > 120) {
                        DBInterface.deleteByMinId(History.class);
                    }
                } else {
                    throw new RuntimeException(
                            "You must rewrite the ExActivity's method getHistory to support history function");
                }

            }
        });
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static List<History> sort(List<History> histories) {
        // newest first, null entries last
        Collections.sort(histories, new Comparator<History>() {

            @Override
            public int compare(History lhs, History rhs) {

                int result = 0;
                // Example: saveTime 2000 against 1000 gives -1, so 2000 sorts first; equal times
                // keep their relative order.
                if (lhs != rhs) {
                    if (lhs == null) {
                        result = 1;
                    } else if (rhs == null) {
                        result = -1;
                    } else {
                        long _lhs = lhs.saveTime;
                        long _rhs = rhs.saveTime;

                        if (_lhs > _rhs) {
                            result = -1;
                        } else if (_lhs < _rhs) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }
                }

                return result;
            }
        });

        return histories;
    }

    public static int remove(int id) {
        return DBInterface.delete(History.class, id);
    }

    public static int removeAll() {
        return DBInterface.deleteAll(History.class);
    }

    public static History getLastHistory() {
        // "Last" here means the largest id, which can differ from the first entry of
        // readHistories, since that list is ordered by saveTime.
        return DBInterface.readByMaxId(History.class);
    }

    public static boolean checkAndIntoLastHistory(Context context) {
        boolean auto = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_into_last_learn", true);

        boolean into = false;
        if (auto) {
            into = intoLastHistory(context);
        }

        return into;
    }

    public static boolean intoLastHistory(Context context) {
        boolean into = false;

        History history = getLastHistory();
        if (history != null) {
            Intent intent = new Intent();
            intent.setClass(context, history.clazz);
            history.putDataToIntent(intent);

            // Returns true only after the launch call; with no stored row nothing starts and false
            // is returned.
            context.startActivity(intent);

            into = true;
        }
        return into;
    }
}
