package com.soldara.raven.datatable.column;

/**
 * Columns of the plug-in's data tables that are not items of a column layout, with their id (the key of
 * the column in sort and search options) and their fixed position, where they have one (-1 otherwise).
 */
public enum DataTableColumn {

    /**
     * Rank always comes first and the key second; -1 marks a column with no fixed place.
     */
    RANK("rank", 0),
    KEY("issuekey", 1),
    STATUS("status", -1),
    START_DATE("testrun_started", -1),
    FINISH_DATE("testrun_finished", -1),
    TOTAL("total", -1),
    OK("ok", -1),
    NOK("nok", -1),
    NOT_RUN("notrun", -1),
    COMPLETENESS("completeness", -1);

    private final Column column;

    DataTableColumn(String id, int position) {
        this.column = new Column(id, position);
    }

    public Column getColumn() {
        return column;
    }

    /**
     * The id and position of a column; its name in sort options is its id.
     */
    public static final class Column {

        private final String id;
        private final int position;

        private Column(String id, int position) {
            this.id = id;
            this.position = position;
        }

        public String getId() {
            return id;
        }

        /**
         * The name is the id, the key under which sort options name the column.
         */
        public String getName() {
            return id;
        }

        public int getPosition() {
            return position;
        }
    }
}
