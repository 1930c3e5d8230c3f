/*
 * Mutable table of column names and string rows, built fluently because each setter and addRow
 * returns this; CommandUrlCheck fills one and passes it to ctx.tables.
 */
package com.velbetec.acilia.commands;

import java.util.ArrayList;
import java.util.List;

public class TableOutput {

    private List<String> columnNames = new ArrayList<>();
    private List<List<String>> rows = new ArrayList<>();

    public List<String> getColumnNames() {
        return columnNames;
    }

    public TableOutput setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
        return this;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public TableOutput setRows(List<List<String>> rows) {
        this.rows = rows;
        return this;
    }

    /**
     * Appends to whatever list setRows last installed, so that list must accept additions.
     */
    public TableOutput addRow(List<String> row) {
        rows.add(row);
        return this;
    }

}
