package com.dalranix.core.db;

import android.content.ContentValues;

import java.util.HashMap;

/**
 * A row stored by DBInterface in the table its getCreateSQL makes (named after the class).
 * data holds the raw row, column name to text, until cursorToDto turns it into fields.
 */
public abstract class Dto {
    public Integer id;

    protected HashMap<String, String> data;

    public Dto() {
    }

    public Dto(HashMap<String, String> data) {
        this.data = data;
    }

    /**
     * Reads data into a filled Dto (this or a new one) and releases data.
     */
    protected abstract <T extends Dto> T cursorToDto();

    protected abstract String getCreateSQL();

    /**
     * The columns to insert, without id when the table assigns it.
     */
    protected abstract ContentValues getContentValues();
}
