package com.soldara.raven.dao.impl;

import com.soldara.raven.dao.CustomFieldDAO;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.bean.FieldValueRecord;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads every stored value of one custom field, one record per row, sorted by the id of the entity
 * that holds it.
 */
public class CustomFieldDAOImpl implements CustomFieldDAO {

    private final DAOContext daoContext;

    public CustomFieldDAOImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    private String column(String name) {
        return daoContext.getColumnName(name);
    }

    private List<FieldValueRecord> readValues(ResultSet rs) throws SQLException {
        List<FieldValueRecord> records = new ArrayList<>();
        while (rs.next()) {
            // Column 1 is the entity id and column 2 the text. optionId stays null to mark a data
            // value.
            records.add(new FieldValueRecord(rs.getInt(1), null, rs.getString(2)));
        }
        return records;
    }

    private List<FieldValueRecord> readOptions(ResultSet rs) throws SQLException {
        List<FieldValueRecord> records = new ArrayList<>();
        while (rs.next()) {
            // getInt turns an SQL NULL option into 0. value stays null to mark an option value.
            records.add(new FieldValueRecord(rs.getInt(1), rs.getInt(2), null));
        }
        return records;
    }

    @Override
    public List<FieldValueRecord> findDataValues(int fieldId) {
        StringBuilder query = new StringBuilder("SELECT ").append(column(DataFieldValue.ENTITY_ID)).append(", ")
                .append(column(DataFieldValue.VALUE))
                .append(" FROM ").append(daoContext.getTableName(DataFieldValue.class))
                .append(" WHERE ").append(column(DataFieldValue.FIELD_ID)).append(" = ?")
                .append(" ORDER BY ").append(column(DataFieldValue.ENTITY_ID));
        // On an SQL error the query context logs it, and this returns an empty list, the same as a
        // field with no values.
        return daoContext.executeQuery(query, this::readValues, Collections.<FieldValueRecord>emptyList(), fieldId);
    }

    @Override
    public List<FieldValueRecord> findOptionValues(int fieldId) {
        StringBuilder query = new StringBuilder("SELECT ").append(column(OptionFieldValue.ENTITY_ID)).append(", ")
                .append(column(OptionFieldValue.OPTION_FIELD_OPT_ID))
                .append(" FROM ").append(daoContext.getTableName(OptionFieldValue.class))
                .append(" WHERE ").append(column(OptionFieldValue.FIELD_ID)).append(" = ?")
                .append(" ORDER BY ").append(column(OptionFieldValue.ENTITY_ID));
        return daoContext.executeQuery(query, this::readOptions, Collections.<FieldValueRecord>emptyList(), fieldId);
    }

    @Override
    public List<FieldValueRecord> findTestRunDataValues(int fieldId) {
        // The test run of each value is found through its memento row, so the record carries the
        // test run id, not the memento id.
        StringBuilder query = new StringBuilder("SELECT m.").append(column(TestRunCfMemento.TEST_RUN))
                .append(", v.").append(column(TestRunCfValue.VALUE))
                .append(" FROM ").append(daoContext.getTableName(TestRunCfValue.class)).append(" v")
                .append(" JOIN ").append(daoContext.getTableName(TestRunCfMemento.class)).append(" m")
                .append(" ON m.").append(column(TestRunCfMemento.ID)).append(" = v.")
                .append(column(TestRunCfValue.TEST_RUN_CF_MEMENTO_ID))
                .append(" WHERE m.").append(column(TestRunCfMemento.FIELD_ID)).append(" = ?")
                .append(" ORDER BY m.").append(column(TestRunCfMemento.TEST_RUN));
        return daoContext.executeQuery(query, this::readValues, Collections.<FieldValueRecord>emptyList(),
                String.valueOf(fieldId));
    }
}
