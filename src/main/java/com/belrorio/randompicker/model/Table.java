package com.belrorio.randompicker.model;

/**
 * A table name with the columns that DBHelper.checkDbIsValid expects in it.
 */
public class Table {

    private final String name;
    private final String[] columns;

    public Table(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }
}
