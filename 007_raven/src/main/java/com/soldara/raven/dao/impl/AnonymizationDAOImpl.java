/*
 * Replaces one stored user value with another, or counts where it occurs, across test runs,
 * activity history, attachments and custom-field data. Most methods build SQL text from table and
 * column names resolved by daoContext. They then bind values through executeUpdate or
 * executeCount, which share getEntityManager, bindParameters and the -1 result when no
 * EntityManager is available. Update methods escape the old value so LIKE matches it literally,
 * while count methods bind it as given. Custom-field mementos hold serialized field sets, so they
 * are streamed through ActiveObjects, parsed, edited in memory and written back one row at a time.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.UnarchivedLinks;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.RavenCustomFieldUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class AnonymizationDAOImpl implements UnarchivedLinks {

  private static final Logger logger = LoggerFactory.getLogger(AnonymizationDAOImpl.class);
  /**
   * Appended after each LIKE placeholder in the update queries. It declares '!' as the escape
   * character that escapeLike puts before !, % and _.
   */
  private static final String LIKE_ESCAPE = " ESCAPE '!'";

  private ActiveObjects activeObjects;

  private final DAOContext daoContext;

  /**
   * Set only by create. When it is null, getEntityManager looks a manager up from activeObjects on
   * every call.
   */
  private EntityManager entityManager;

  /**
   * Returned by executeUpdate and executeCount, and so by the methods built on them, when no
   * EntityManager can be obtained.
   */
  private final int errorCode = -1;

  public AnonymizationDAOImpl(ActiveObjects activeObjects,
                              DAOContext daoContext) {
    this.activeObjects = activeObjects;
    this.daoContext = daoContext;
  }

  /**
   * Builds an instance around an EntityManager the caller already holds, with no ActiveObjects.
   * getEntityManager then uses that manager for the SQL methods.
   */
  public static AnonymizationDAOImpl create(EntityManager entityManager,
                                            DAOContext daoContext) {
    AnonymizationDAOImpl anonymizationDAO = new AnonymizationDAOImpl(null, daoContext);
    anonymizationDAO.entityManager = entityManager;
    return anonymizationDAO;
  }

  /**
   * The new value is passed first because the SET placeholder comes before the WHERE placeholder.
   * The result is the number of test-run rows changed.
   */
  @Override
  public int updateTestRunUser(String oldUser, String newUser) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(TestRun.class));
    query.append(" set ").append(daoContext.getColumnName("USER")).append(" = ");
    query.append("?");
    query.append(" where ").append(daoContext.getColumnName("USER")).append(" = ");
    query.append("?");

    return executeUpdate(query, newUser, oldUser);
  }

  @Override
  public int updateTestRunAssignee(String oldAssignee, String newAssignee) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(TestRun.class));
    query.append(" set ").append(daoContext.getColumnName("ASSIGNEE")).append(" = ");
    query.append("?");
    query.append(" where ").append(daoContext.getColumnName("ASSIGNEE")).append(" = ");
    query.append("?");

    return executeUpdate(query, newAssignee, oldAssignee);
  }

  @Override
  public int updateActivityAuthor(String oldAuthor, String newAuthor) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(ActivityEntry.class));
    query.append(" set ").append(daoContext.getColumnName("AUTHOR")).append(" = ");
    query.append("?");
    query.append(" where ").append(daoContext.getColumnName("AUTHOR")).append(" = ");
    query.append("?");

    return executeUpdate(query, newAuthor, oldAuthor);
  }

  /**
   * Only activity items whose FIELD column is the literal 'Assignee' are changed.
   */
  @Override
  public int updateUserPickerNewValue(String oldValue, String newValue) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(ActivityItem.class));
    query.append(" set ").append(daoContext.getColumnName("NEW_VALUE")).append(" = ");
    query.append("?");
    // % and _ in oldValue are escaped, so LIKE matches it exactly.
    query.append(" where ").append(daoContext.getColumnName("NEW_VALUE")).append(" LIKE ");
    query.append("?").append(LIKE_ESCAPE);
    query.append(" AND ").append(daoContext.getColumnName("FIELD")).append(" = ");
    query.append("'").append("Assignee").append("'");

    return executeUpdate(query, newValue, escapeLike(oldValue));
  }

  /**
   * Mirrors updateUserPickerNewValue for the OLD_VALUE column, with the same 'Assignee'
   * restriction.
   */
  @Override
  public int updateUserPickerOldValue(String oldValue, String newValue) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(ActivityItem.class));
    query.append(" set ").append(daoContext.getColumnName("OLD_VALUE")).append(" = ");
    query.append("?");
    query.append(" where ").append(daoContext.getColumnName("OLD_VALUE")).append(" LIKE ");
    query.append("?").append(LIKE_ESCAPE);
    query.append(" AND ").append(daoContext.getColumnName("FIELD")).append(" = ");
    query.append("'").append("Assignee").append("'");

    return executeUpdate(query, newValue, escapeLike(oldValue));
  }

  /**
   * Runs two separate updates and adds their row counts. An item whose old and new values both
   * match is therefore counted twice.
   */
  @Override
  public int updateUserPickerValues(String oldValue, String newValue) {
    int valuesUpdated = updateActivityItemValues("OLD_VALUE", oldValue, newValue);
    valuesUpdated += updateActivityItemValues("NEW_VALUE", oldValue, newValue);
    return valuesUpdated;
  }

  @Override
  public int updateAttachmentAuthor(String oldAuthor, String newAuthor) {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(daoContext.getTableName(Attachment.class));
    query.append(" set ").append(daoContext.getColumnName("AUTHOR")).append(" = ");
    query.append("?");
    query.append(" where ").append(daoContext.getColumnName("AUTHOR")).append(" = ");
    query.append("?");

    return executeUpdate(query, newAuthor, oldAuthor);
  }

  /**
   * Changes only data field values whose Field row, found through FIELD_ID in the correlated
   * EXISTS subquery, belongs to a test step and has the user-picker type.
   */
  @Override
  public int updateTestStepUserPickerValue(String oldValue, String newValue) {
    StringBuilder query = new StringBuilder();

    String dataFieldValueTableName = daoContext.getTableName(DataFieldValue.class);
    String fieldTableName = daoContext.getTableName(Field.class);
    query.append("UPDATE ").append(dataFieldValueTableName).append(" SET ")
        .append(daoContext.getColumnName("VALUE")).append(" = ");
    query.append("?")
        .append(" WHERE ").append("EXISTS (SELECT 1 ")
        .append(" FROM ").append(fieldTableName).append(" WHERE ")
        .append(fieldTableName).append(".").append(daoContext.getColumnName("ID")).append(" = ")
        .append(dataFieldValueTableName).append(".").append(daoContext.getColumnName("FIELD_ID"))
        .append(" AND ").append(fieldTableName).append(".").append(daoContext.getColumnName("ENTITY")).append(" = ")
        .append("'").append(FieldEntity.TEST_STEP.name()).append("'")
        .append(" AND ").append(fieldTableName).append(".").append(daoContext.getColumnName("TYPE")).append(" = ")
        .append("'").append(CustomFieldType2.USER_PICKER.name()).append("') ")
        .append(" AND ").append(daoContext.getColumnName("VALUE")).append(" LIKE ")
        .append("?").append(LIKE_ESCAPE);

    return executeUpdate(query, newValue, escapeLike(oldValue));
  }

  /**
   * Uses the same entity and type filter as updateTestStepUserPickerValue, but through a JOIN. The
   * value is bound unescaped, so any % or _ in it acts as a LIKE wildcard.
   */
  @Override
  public int countTestStepUserPickers(String value) {
    StringBuilder query = new StringBuilder();

    String dataFieldValueTableName = daoContext.getTableName(DataFieldValue.class);
    String fieldTableName = daoContext.getTableName(Field.class);

    query.append("SELECT COUNT(*) ")
        .append(" FROM ").append(dataFieldValueTableName).append(" dfv ")
        .append(" JOIN ").append(fieldTableName).append(" f ")
        .append(" ON dfv.").append(daoContext.getColumnName("FIELD_ID")).append(" = f.").append(daoContext.getColumnName("ID"))
        .append(" WHERE ").append("f.").append(daoContext.getColumnName("ENTITY")).append(" = ")
        .append("'").append(FieldEntity.TEST_STEP.name()).append("'")
        .append(" AND ").append("f.").append(daoContext.getColumnName("TYPE")).append(" = ")
        .append("'").append(CustomFieldType2.USER_PICKER.name()).append("' ")
        .append(" AND ").append("dfv.").append(daoContext.getColumnName("VALUE")).append(" LIKE ")
        .append("?");

    return executeCount(query, value);
  }

  /**
   * Counts test-run custom-field values whose memento has the user-picker type and whose VALUE
   * matches the pattern. The value is not escaped.
   */
  @Override
  public int countTestRunUserPickers(String value) {
    StringBuilder query = new StringBuilder();

    String testRunCfValueTableName = daoContext.getTableName(TestRunCfValue.class);
    String testRunCfMementoTableName = daoContext.getTableName(TestRunCfMemento.class);

    query.append("SELECT COUNT(*) ")
        .append(" FROM ").append(testRunCfValueTableName).append(" trcv ")
        .append(" JOIN ").append(testRunCfMementoTableName).append(" trcm ")
        .append(" ON trcv.").append(daoContext.getColumnName("TEST_RUN_CF_MEMENTO_ID")).append(" = trcm.").append(daoContext.getColumnName("ID"))
        .append(" WHERE ").append("trcm.").append(daoContext.getColumnName("TYPE")).append(" = ")
        .append("'").append(CustomFieldType2.USER_PICKER.name()).append("' ")
        .append(" AND ").append("trcv.").append(daoContext.getColumnName("VALUE")).append(" LIKE ")
        .append("?");

    return executeCount(query, value);
  }

  @Override
  public int countActivityUserPickers(String value) {
    int countValue = countActivityItems("OLD_VALUE", value);
    countValue += countActivityItems("NEW_VALUE", value);
    return countValue;
  }

  /**
   * Reads through activeObjects directly rather than getEntityManager. It counts mementos whose
   * serialized value merely contains both the user-picker type name and the value, so it can
   * include mementos that updateCustomFieldMementos leaves unchanged.
   */
  @Override
  public int countCustomFieldMementos(String value) {
    Query countUserPickerQuery = buildUserPickerQuery(value);
    return activeObjects.count(CustomFieldMemento.class, countUserPickerQuery);
  }

  /**
   * Follows the same pattern as updateTestStepUserPickerValue, but links each value to its
   * TestRunCfMemento through TEST_RUN_CF_MEMENTO_ID.
   */
  @Override
  public int updateTestRunUserPickerValue(String oldValue, String newValue) {
    StringBuilder query = new StringBuilder();

    String testRunCfValueTableName = daoContext.getTableName(TestRunCfValue.class);
    String testRunCfMementoTableName = daoContext.getTableName(TestRunCfMemento.class);

    query.append("UPDATE ").append(testRunCfValueTableName).append(" SET ")
        .append(daoContext.getColumnName("VALUE")).append(" = ");
    query.append("?")
        .append(" WHERE ").append("EXISTS (SELECT 1 ")
        .append(" FROM ").append(testRunCfMementoTableName).append(" WHERE ")
        .append(testRunCfMementoTableName).append(".").append(daoContext.getColumnName("ID")).append(" = ")
        .append(testRunCfValueTableName).append(".").append(daoContext.getColumnName("TEST_RUN_CF_MEMENTO_ID"))
        .append(" AND ").append(testRunCfMementoTableName).append(".").append(daoContext.getColumnName("TYPE")).append(" = ")
        .append("'").append(CustomFieldType2.USER_PICKER.name()).append("') ")
        .append(" AND ").append(daoContext.getColumnName("VALUE")).append(" LIKE ")
        .append("?").append(LIKE_ESCAPE);

    return executeUpdate(query, newValue, escapeLike(oldValue));
  }

  /**
   * The LIKE query only narrows the candidates. Each streamed memento is written back only if one
   * of its user-picker data fields equals oldValue exactly, and only those writes are counted.
   */
  @Override
  public int updateCustomFieldMementos(String oldValue, String newValue) {

    // A mutable holder is needed because the streaming lambda cannot assign a local int.
    AtomicInteger mementoCount = new AtomicInteger();
    mementoCount.set(0);

    Query countUserPickerQuery = buildUserPickerQuery(oldValue);
    activeObjects.stream(CustomFieldMemento.class, countUserPickerQuery, memento -> anonymizeMemento(memento, oldValue, newValue, mementoCount));

    return mementoCount.get();
  }

  /**
   * Selects only ID and VALUE, the two columns anonymizeMemento reads. For example, value "u1"
   * gives the patterns "%USER_PICKER%" and "%u1%".
   */
  private Query buildUserPickerQuery(String value) {
    return Query.select("ID,VALUE")
        .from(CustomFieldMemento.class)
        .where("VALUE LIKE ? AND VALUE LIKE ?", "%" + CustomFieldType2.USER_PICKER.name() + "%", "%" + value + "%");
  }

  /**
   * Each early return leaves both the row and the counter untouched: a null memento, a VALUE that
   * does not parse into a FieldValuesBean, or no field holding oldValue.
   */
  private void anonymizeMemento(@Nullable CustomFieldMemento memento, String oldValue, String newValue,
                                AtomicInteger mementoCount) {
    if (memento == null) {
      return;
    }

    Optional<FieldValuesBean> optionalFieldValuesBean = RavenCustomFieldUtil.mapToFieldValuesBean(memento.getValue());
    if (!optionalFieldValuesBean.isPresent()) {
      return;
    }

    FieldValuesBean fieldValuesBean = optionalFieldValuesBean.get();
    if (!replaceUserInFields(fieldValuesBean, oldValue, newValue)) {
      return;
    }

    // The counter rises only when the edited bean serializes back. If map yields nothing, the
    // fields were changed in memory but the row is not written.
    RavenCustomFieldUtil.map(fieldValuesBean).ifPresent(value -> {
      updateMementoValue(memento.getID(), value);
      mementoCount.incrementAndGet();
    });
  }

  /**
   * Writes the serialized field set back to the memento row with the given ID. The updated-row
   * count is discarded.
   */
  private void updateMementoValue(int mementoID, String newValue) {
    StringBuilder query = new StringBuilder();

    String fieldTableName = daoContext.getTableName(CustomFieldMemento.class);

    query.append("UPDATE ").append(fieldTableName).append(" SET ")
            .append(daoContext.getColumnName("VALUE")).append(" = ");
    query.append("?")
            .append(" WHERE ").append(fieldTableName).append(".").append(daoContext.getColumnName("ID")).append(" = ")
            .append("'").append(mementoID).append("'");

    executeUpdate(query, newValue);
  }

  /**
   * Replaces only DataCustomFieldValueBean fields of user-picker type whose value equals oldValue.
   * StringUtils.equals is null-safe, so a null oldValue matches fields with a null value. The
   * AtomicBoolean records, from inside the lambda, whether any field changed.
   */
  private boolean replaceUserInFields(FieldValuesBean fieldValuesBean, String oldValue, String newValue) {
    final AtomicBoolean valueReplaced = new AtomicBoolean(false);
    fieldValuesBean.getFields().stream()
        .filter(fieldValueBean -> fieldValueBean instanceof DataCustomFieldValueBean)
        .filter(fieldValueBean -> fieldValueBean.getCustomField().getType() == CustomFieldType2.USER_PICKER)
        .map(fieldValueBean -> (DataCustomFieldValueBean)fieldValueBean)
        .filter(dataCustomFieldValueBean -> StringUtils.equals(dataCustomFieldValueBean.getValue(), oldValue))
        .forEach(userPickerTestStepField -> {
          userPickerTestStepField.setValue(newValue);
          valueReplaced.set(true);
        });

    return valueReplaced.get();
  }

  /**
   * columnName is OLD_VALUE or NEW_VALUE, as passed by updateUserPickerValues. Only items whose
   * entry has the UPDATE_CUSTOM_FIELD action on a USER_PICKER sub-element are rewritten.
   */
  private int updateActivityItemValues(String columnName, String oldValue, String newValue) {
    StringBuilder query = new StringBuilder();

    String activityItemTableName = daoContext.getTableName(ActivityItem.class);
    String activityEntryTableName = daoContext.getTableName(ActivityEntry.class);

    query.append("UPDATE ").append(activityItemTableName).append(" SET ")
        .append(daoContext.getColumnName(columnName)).append(" = ");
    query.append("?")
        .append(" WHERE ").append("EXISTS (SELECT 1 ")
        .append(" FROM ").append(activityEntryTableName).append(" WHERE ")
        .append(activityEntryTableName).append(".").append(daoContext.getColumnName("ID")).append(" = ")
        .append(activityItemTableName).append(".").append(daoContext.getColumnName("ACTIVITY_ENTRY_ID"))
        .append(" AND ").append(activityEntryTableName).append(".").append(daoContext.getColumnName("ACTION")).append(" = ")
        .append("'").append(TestRunActivityType.UPDATE_CUSTOM_FIELD.name()).append("'")
        .append(" AND ").append(activityEntryTableName).append(".").append(daoContext.getColumnName("SUB_ELEMENT")).append(" = ")
        .append("'").append(CustomFieldType2.USER_PICKER.name()).append("') ")
        .append(" AND ").append(daoContext.getColumnName(columnName)).append(" LIKE ")
        .append("?").append(LIKE_ESCAPE);

    return executeUpdate(query, newValue, escapeLike(oldValue));
  }

  /**
   * Counts the same kind of items that updateActivityItemValues rewrites, using a JOIN and binding
   * the value without LIKE escaping.
   */
  private int countActivityItems(String columnName, String value) {
    StringBuilder query = new StringBuilder();

    String activityItemTableName = daoContext.getTableName(ActivityItem.class);
    String activityEntryTableName = daoContext.getTableName(ActivityEntry.class);

    query.append("SELECT COUNT(*) ")
        .append(" FROM ").append(activityItemTableName).append(" item ")
        .append(" JOIN ").append(activityEntryTableName).append(" entry ")
        .append(" ON item.").append(daoContext.getColumnName("ACTIVITY_ENTRY_ID")).append(" = entry.").append(daoContext.getColumnName("ID"))
        .append(" WHERE ").append("entry.").append(daoContext.getColumnName("SUB_ELEMENT"))
        .append(" = '").append(CustomFieldType2.USER_PICKER.name()).append("'")
        .append(" AND ").append("entry.").append(daoContext.getColumnName("ACTION"))
        .append(" ='").append(TestRunActivityType.UPDATE_CUSTOM_FIELD.name()).append("'")
        .append(" AND ").append("item.").append(daoContext.getColumnName(columnName)).append(" LIKE ")
        .append("?");

    return executeCount(query, value);
  }

  // query text holds only internal table and column names; values are bound as parameters
  @SuppressWarnings("squid:S2077")
  private int executeUpdate(StringBuilder query, String... parameters) {
    // Without an EntityManager nothing runs and errorCode is returned instead of an exception.
    EntityManager em = getEntityManager();
    if (em == null) {
      return errorCode;
    }

    logger.debug("Query to update TestRuns for Anonymization: {}", query.toString());

    // try-with-resources closes the statement and then the connection, also when binding or
    // execution fails.
    try(Connection conn = em.getProvider().getConnection();
        PreparedStatement statement = em.getProvider().preparedStatement(conn, query)) {

      bindParameters(statement, parameters);
      // Returns the number of rows the database reports as changed.
      return statement.executeUpdate();

    } catch (SQLException sqle) {
      logger.error("Error executing SQL update statement", sqle);
      // The checked SQLException is wrapped, so callers get an unchecked failure instead of a
      // count.
      throw new RuntimeException(sqle);
    }
  }

  private int executeCount(StringBuilder query, String... parameters) {
    EntityManager em = getEntityManager();
    if (em == null) {
      return errorCode;
    }

    logger.debug("Query to count Test Step User Picker CFs for Anonymization: {}", query.toString());

    try (Connection conn = em.getProvider().getConnection();
        PreparedStatement statement = em.getProvider().preparedStatement(conn, query)) {

      bindParameters(statement, parameters);
      ResultSet resultSet = statement.executeQuery();
      // COUNT(*) yields one row, whose first column is the result.
      if (resultSet.next()) {
        return resultSet.getInt(1);
      }

    } catch (SQLException sqle) {
      logger.error("Error executing SQL update statement", sqle);
      throw new RuntimeException(sqle);
    }

    // Reached only if the query returned no row.
    return 0;
  }

  /**
   * JDBC parameter indexes start at 1, so parameters[0] binds the first '?'. The varargs order
   * must therefore follow the placeholder order in the query text.
   */
  private static void bindParameters(PreparedStatement statement, String... parameters) throws SQLException {
    for (int i = 0; i < parameters.length; i++) {
      statement.setString(i + 1, parameters[i]);
    }
  }

  /**
   * '!' is doubled first so the escapes added for % and _ are not escaped again. For example,
   * "a_b%!" becomes "a_b%!!", then "a_b!%!!", then "a!_b!%!!". A null value is returned as null.
   */
  private static String escapeLike(String value) {
    return value == null ? null : value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
  }

  /**
   * Prefers the manager given to create, otherwise asks ActiveObjectsUtil each time. The result
   * may still be null.
   */
  private EntityManager getEntityManager() {
    return Optional.ofNullable(entityManager).orElseGet(() -> ActiveObjectsUtil.getEntityManager(activeObjects));
  }
}
