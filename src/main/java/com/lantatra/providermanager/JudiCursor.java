/*
 * Presents one id as a one-row, one-column cursor named judi. The provider returns it, and the
 * resolver reads it with getString(0).
 */
package com.lantatra.providermanager;

import android.database.AbstractCursor;

public class JudiCursor extends AbstractCursor {
    private final String judi;

    public JudiCursor(final String judi) {
        this.judi = judi;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"judi"};
    }

    @Override
    public String getString(int column) {
        // Column 0 is the only column, so any other index returns null.
        if (column == 0) {
            return judi;
        }
        return null;
    }

    /**
     * The numeric getters return zero because the single value is a string.
     */
    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        return 0;
    }

    @Override
    public long getLong(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    /**
     * Always reports non-null, because the provider builds this cursor only after checking that
     * the id is not null.
     */
    @Override
    public boolean isNull(int column) {
        return false;
    }
}
