/*
 * Reads Zephyr attachment records for a batch of schedule IDs, stages each record against the
 * given Jira issue and moves its file to a new storage path. Step-result attachments come from a
 * hand-built SQL join that runs through Jdbi on a connection from the Active Objects provider.
 * Execution attachments come from Active Objects queries that are streamed row by row into
 * saveExecutionAttachment. Both paths split the schedule IDs into IN-clause batches, and both
 * finish each row through stagingAreaService and moveAttachmentFile.
 */
package com.soldara.raven.zephyrimport.stagingarea.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.zephyrimport.storage.AttachmentPathBuilder;
import com.soldara.raven.zephyrimport.model.ZephyrAttachment;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.service.ZephyrAttachmentFileLocator;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.IssueLinker;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;

import org.apache.commons.lang3.tuple.Pair;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZepyhrAttachmentExtractorImpl implements IssueLinker {

  private static final Logger logger = LoggerFactory.getLogger(ZepyhrAttachmentExtractorImpl.class);

  private final ZephyrAttachmentFileLocator attachmentFileService;
  private final ImportStagingArea stagingAreaService;
  private final DAOContext daoContext;
  private final ActiveObjects activeObjects;

  public ZepyhrAttachmentExtractorImpl(
      ZephyrAttachmentFileLocator attachmentFileService,
      ImportStagingArea stagingAreaService,
      DAOContext daoContext,
      ActiveObjects activeObjects) {
    this.attachmentFileService = attachmentFileService;
    this.stagingAreaService = stagingAreaService;
    this.daoContext = daoContext;
    this.activeObjects = activeObjects;
  }

  @Override
  public void extractStepResultAttachments(Collection<Long> schedules, Issue issue) {
    // Start time, read only by the final debug log to report how long the extraction took in
    // milliseconds.
    final long initNanos = System.nanoTime();
    logger.debug(
        "     ~^~^~^~^ #### Extracting Step Result Attachments info in batches for {} Schedules",
        schedules.size());

    // With no entity manager or provider the method logs and returns before any batch runs, so
    // nothing is staged or moved.
    final DatabaseProvider provider =
        Optional.ofNullable(ActiveObjectsUtil.getEntityManager(activeObjects))
            .map(EntityManager::getProvider)
            .orElse(null);

    if (provider == null) {
      logger.error("Error getting DatabaseProvider");
      return;
    }

    // The schedule IDs are split into IN-clause strings on SCHEDULE_ID, and each string becomes
    // one SQL query.
    final Set<String> inClauses = ActiveObjectsUtil.generateInClauses(activeObjects, "SCHEDULE_ID", schedules);

    inClauses.stream()
        .map(in -> buildStepResultQuery(in, provider))
        .forEach(
            sql -> {
              // Each batch opens its own handle. An SQLException is caught here per batch, so a
              // failing batch is logged and the remaining batches still run.
              try (Handle handle = Jdbi.open(provider.getConnection())) {
                try (Query query = handle.createQuery(sql)) {
                  // reduceRows is used only to visit every row. The accumulator is a dummy object
                  // that the callback returns unchanged, and all the work is side effects.
                  query.reduceRows(
                      new Object(),
                      (total, rowView) -> {
                        // Column indexes 1 to 8 follow the SELECT order in buildStepResultQuery,
                        // so the two must be changed together.
                        Integer id = rowView.getColumn(1, Integer.class);
                        String author = rowView.getColumn(2, String.class);
                        Timestamp dateCreated = rowView.getColumn(3, Timestamp.class);
                        Long entityId = rowView.getColumn(4, Long.class);
                        String fileName = rowView.getColumn(5, String.class);
                        String type = rowView.getColumn(6, String.class);
                        Integer scheduleId = rowView.getColumn(7, Integer.class);
                        String mimetype = rowView.getColumn(8, String.class);

                        Map<String, Object> attachmentValues = new HashMap<>();
                        attachmentValues.put("ID", id);
                        attachmentValues.put("AUTHOR", author);
                        // The JDBC Timestamp is turned into a plain Date so the staged
                        // DATE_CREATED matches the type used on the execution-attachment path.
                        attachmentValues.put("DATE_CREATED", new Date(dateCreated.getTime()));
                        attachmentValues.put("ENTITY_ID", entityId);
                        attachmentValues.put("FILE_NAME", fileName);
                        attachmentValues.put("TYPE", type);
                        attachmentValues.put("MIMETYPE", mimetype);
                        // The row is staged under the schedule ID taken from the step-result
                        // table, with the step result as entity. Staging happens before the move,
                        // and a failed move is only logged, so the record stays staged even when
                        // its file is not moved.
                        stagingAreaService.stageStepResultAttachment(
                            issue.getId(), scheduleId, entityId, attachmentValues);
                        moveAttachmentFile(
                            ZephyrAttachment.AttachmentKind.TEST_STEP_RESULT,
                            entityId,
                            id,
                            issue);
                        return total;
                      });
                }
              } catch (SQLException ex) {
                logger.error("Error executing SQL select statement", ex);
              }
            });
    logger.debug(
        "Finished extracting Step Result Attachments info. Elapsed time in ms : {}",
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - initNanos));
  }

  @Override
  public void extractExecutionAttachments(Collection<Long> schedules, Issue issue) {
    final long initNanos = System.nanoTime();
    logger.debug(
        "     ~^~^~^~^ #### Extracting Execution Attachments info in batches for {} Schedules",
        schedules.size());

    // SCHEDULE_ID is not selected here because, for execution attachments, ENTITY_ID is itself the
    // schedule ID and the IN clause filters on it.
    String columns =
        String.join(",", "ID", "AUTHOR", "COMMENT", "DATE_CREATED", "ENTITY_ID",
            "FILE_NAME", "FILESIZE", "PREVIEW_URL", "TYPE","MIMETYPE");
    Set<String> inClauses = ActiveObjectsUtil.generateInClauses(activeObjects, "ENTITY_ID", schedules);

    // The TYPE filter is passed as a bound parameter. Each query is streamed, and
    // saveExecutionAttachment runs once per matching row.
    inClauses.stream()
        .map(
            inClause ->
                net.java.ao.Query.select(columns)
                    .from(ZephyrKeyType.ATTACHMENT.getKey())
                    .where(
                        inClause
                            + " AND "
                            + "TYPE"
                            + " = ?", ZephyrAttachment.AttachmentKind.SCHEDULE.getKeyName()))
        .collect(Collectors.toSet())
        .forEach(
            sql ->
                activeObjects.stream(
                    ZephyrAttachment.class, sql, obj -> saveExecutionAttachment(obj, issue)));

    logger.debug(
        "Finished extracting Execution Attachments info. Elapsed time in ms : {}",
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - initNanos));
  }

  /**
   * Builds the same keyed map as the step-result path. Here the file is moved before staging,
   * which is the opposite order to the step-result rows.
   */
  private void saveExecutionAttachment(ZephyrAttachment zephyrAttachment, Issue issue) {
    Map<String, Object> attachValues = new HashMap<>();
    attachValues.put("ID", zephyrAttachment.getID());
    attachValues.put("AUTHOR", zephyrAttachment.getAuthor());
    attachValues.put("DATE_CREATED", zephyrAttachment.getDateCreated());
    attachValues.put("ENTITY_ID", zephyrAttachment.getEntityId());
    attachValues.put("FILE_NAME", zephyrAttachment.getFileName());
    attachValues.put("TYPE", zephyrAttachment.getType());
    attachValues.put("MIMETYPE", zephyrAttachment.getMimetype());

    moveAttachmentFile(ZephyrAttachment.AttachmentKind.SCHEDULE, zephyrAttachment.getEntityId(),
        zephyrAttachment.getID(), issue);

    stagingAreaService.stageExecutionAttachment(
        issue.getId(), zephyrAttachment.getEntityId(), attachValues);
  }

  /**
   * Joins attachments to step results on attachment ENTITY_ID = step result ID, keeping only
   * TEST_STEP_RESULT attachments. The kind name is inlined as a quoted literal. The IN clause is
   * appended after "s.", so it must begin with the column name and then filters on the step
   * result's SCHEDULE_ID.
   */
  private String buildStepResultQuery(String inClause, DatabaseProvider provider) {
    return new StringBuilder()
        .append("SELECT")
        .append(" a." + daoContext.getColumnName("ID"))
        .append(", a." + daoContext.getColumnName("AUTHOR"))
        .append(", a." + daoContext.getColumnName("DATE_CREATED"))
        .append(", a." + daoContext.getColumnName("ENTITY_ID"))
        .append(", a." + daoContext.getColumnName("FILE_NAME"))
        .append(", a." + daoContext.getColumnName("TYPE"))
        .append(", s." + daoContext.getColumnName("SCHEDULE_ID"))
        .append(", a." + daoContext.getColumnName("MIMETYPE"))
        .append(" FROM ")
        .append(daoContext.getTableName(ZephyrKeyType.ATTACHMENT.getKey()))
        .append(" a")
        .append(" JOIN ")
        .append(daoContext.getTableName(ZephyrKeyType.STEP_RESULT.getKey()))
        .append(" s")
        .append(" ON ")
        .append(" a." + daoContext.getColumnName("ENTITY_ID") + " = s." + daoContext.getColumnName("ID"))
        .append(" WHERE ")
        .append(" a." + daoContext.getColumnName("TYPE") + " = ")
        .append("'" +  ZephyrAttachment.AttachmentKind.TEST_STEP_RESULT.getKeyName() + "'")
        .append(" AND s." + inClause)
        .toString();
  }

  /**
   * Locates the current file, builds the destination path from entity ID, attachment ID, file name
   * and kind, creates missing parent directories and renames the file there. Every failure is
   * logged and the method returns normally, so callers never see an exception from here.
   */
  private void moveAttachmentFile(
      ZephyrAttachment.AttachmentKind attachmentKind,
      Long attachEntityId,
      Integer attachId,
      Issue issue){
    Optional<Pair<String, File>> pairOptional =
        attachmentFileService.findAttachmentFile(attachEntityId, attachId.longValue(), attachmentKind, issue, false);

    if (!pairOptional.isPresent()) {
      logger.error("Couldn't find the attachment of type {}", attachmentKind.getKeyName());
      return;
    }

    String fileName = pairOptional.get().getLeft();
    File currentAttachment = pairOptional.get().getRight();
    String filePath = AttachmentPathBuilder.buildPath(attachEntityId, attachId.longValue(), fileName, attachmentKind, true);
    File newAttachment = new File(filePath);
    File parentDir = newAttachment.getParentFile();

    // If the directories cannot be created the move is skipped, and the source file stays where it
    // was.
    if (!parentDir.exists() && !parentDir.mkdirs()) {
      logger.error("Error creating directories: {}", parentDir.getAbsolutePath());
      return;
    }

    // File.renameTo reports failure by returning false instead of throwing, and the source file
    // then remains in its old location.
    if (!currentAttachment.renameTo(newAttachment)) {
      logger.error("Failed to move file to: {}", newAttachment.getAbsolutePath());
    } else {
      logger.debug("Attachment moved to: {}", newAttachment.getAbsolutePath());
    }
  }
}
