package com.soldara.raven.beans.customfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class StepsTableBean {
    private List<String[]> rows;

    public StepsTableBean() {
    }

    public StepsTableBean(List<String[]> rows) {
        this.rows = rows;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public void setRows(List<String[]> rows) {
        this.rows = rows;
    }

    public static StepsTableBean empty() {
        return new StepsTableBean(new ArrayList<>());
    }

    /**
     * A table whose rows list is null counts as having no rows.
     */
    public int getRowSize() {
        return rows == null ? 0 : rows.size();
    }

    /**
     * Out-of-range indexes and null rows both give an empty Optional rather than throwing.
     */
    public Optional<String[]> getRow(int index) {
        return index >= 0 && index < getRowSize() ? Optional.ofNullable(rows.get(index)) : Optional.empty();
    }

    /**
     * Flattens the table into one entry per cell, row by row; a null row adds nothing. E.g. rows
     * [a, b] and [c] give (0,0,a), (0,1,b), (1,0,c).
     */
    public List<StepValue> getStepFieldValues() {
        List<StepValue> values = new ArrayList<>();
        for (int row = 0; row < getRowSize(); row++) {
            String[] cells = rows.get(row);
            for (int column = 0; cells != null && column < cells.length; column++) {
                values.add(new StepValue(row, column, cells[column]));
            }
        }
        return values;
    }

    public static class StepValue {
        private final int rowIndex;
        private final int columnIndex;
        private final String value;

        public StepValue(int rowIndex, int columnIndex, String value) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
            this.value = value;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public String getValue() {
            return value;
        }
    }
}
