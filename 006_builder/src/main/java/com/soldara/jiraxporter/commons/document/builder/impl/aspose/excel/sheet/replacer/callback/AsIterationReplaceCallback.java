/*
 * Expands one "#{for ...}" iteration block in an Aspose Cells worksheet into one copy of its
 * template rows per collection item. process hands the zone to buildIterationZone, which
 * normalises the loop header, works out the loop variable and item count (from the mapping
 * manager, or by running a JQL query), and then calls either addRows or deleteZone. addRows
 * inserts and fills one copy of the template for each item, runs a StaticZoneProcessor over each
 * copy, honours filter, sortby, break and continue, and finally removes the begin and end tag
 * rows. Loop state is shared through the ProcessParameters (nesting level, iterator variables,
 * break/continue flags and row) and through the mapping manager's issue map. Every path returns a
 * ZoneProcessed whose row and column deltas let the caller shift the zones that follow.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import static java.lang.Character.isUpperCase;
import static java.util.regex.Pattern.quote;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Color;
import com.aspose.cells.Font;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterProcessingException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.utils.SortUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reuses the template-copy helper and the mapping, data and parameter accessors of
 * AsCodeBlockReplaceCallback.
 */
public class AsIterationReplaceCallback extends AsCodeBlockReplaceCallback implements AsCallback {

  /**
   * Length of the "Count" suffix, removed when the loop header already names a count key.
   */
  private static final int NUMBER_5 = 5;

  private static final Logger LOGGER = LoggerFactory.getLogger(AsIterationReplaceCallback.class);
  /**
   * Length of the "#{for " prefix, so the loop statement starts right after it.
   */
  private static final int FOR_DEF_START_POSITION = 6;

  public AsIterationReplaceCallback(
      MappingManager mappingManager,
      Map<String, Object> dataFromContext,
      Map<String, Object> data,
      Map<String, Object> sharedVariables,
      ProcessParameters processParameters) {
    super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
  }

  @Override
  public ZoneProcessed process(Worksheet sheet, ComponentContainer componentContainer, Zone zone)
      throws ProcessException {
    // The whole expansion, including deleting the block when it has no items, happens in
    // buildIterationZone.
    return buildIterationZone(sheet, componentContainer, zone);
  }

  /**
   * Rewrites the built-in collection keywords into the explicit "variable=countKey" form, always
   * naming the variable n. For example "#{for comments|filter=...}" becomes "#{for
   * n=CommentsCount|filter=...}", with the text after the keyword kept. Each pattern is quoted, so
   * it is matched literally and only as a prefix of the header.
   */
  private String transformForStatment(String forStatment) {
    String newForStatment = forStatment;
    newForStatment = newForStatment.replaceAll(quote("#{for subtasks"), "#{for n=SubtasksCount");
    newForStatment = newForStatment.replaceAll(quote("#{for links"), "#{for n=LinksCount");
    newForStatment = newForStatment.replaceAll(quote("#{for comments"), "#{for n=CommentsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for worklogs"), "#{for n=WorklogsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for jqlissues"), "#{for n=JQLIssuesCount");
    // Must run before the "#{for tests" rule below, because "teststeps" starts with "tests" and
    // would otherwise become "TestsCountteps".
    newForStatment = newForStatment.replaceAll(quote("#{for teststeps"), "#{for n=TestStepsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for preconditions"), "#{for n=PreConditionsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for components"), "#{for n=ComponentsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for images"), "#{for n=ImagesCount");
    newForStatment =
        newForStatment.replaceAll(
            quote("#{for statusTransitions"), "#{for n=StatusTransitionsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for testruns"), "#{for n=TestRunsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for testPlans"), "#{for n=TestPlansCount");
    newForStatment = newForStatment.replaceAll(quote("#{for tests"), "#{for n=TestsCount");
    newForStatment =
        newForStatment.replaceAll(
            quote("#{for testExecutions"), "#{for n=TestExecutionsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for attachments"), "#{for n=AttachmentsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for sprints"), "#{for n=SprintsCount");
    newForStatment =
        newForStatment.replaceAll(
            quote("#{for activityEntries"), "#{for n=ActivityEntriesCount");
    newForStatment = newForStatment.replaceAll(quote("#{for labels"), "#{for n=LabelsCount");
    newForStatment =
        newForStatment.replaceAll(
            quote("#{for projectVersions"), "#{for n=ProjectVersionsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for commits"), "#{for n=CommitsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for pullRequests"), "#{for n=PullRequestsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for branches"), "#{for n=BranchesCount");
    newForStatment = newForStatment.replaceAll(quote("#{for builds"), "#{for n=BuildsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for reviews"), "#{for n=ReviewsCount");
    newForStatment = newForStatment.replaceAll(quote("#{for children"), "#{for n=ChildrenCount");
    newForStatment = newForStatment.replaceAll(quote("#{for approvals"), "#{for n=ApprovalsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for usersApprovals"), "#{for n=UsersApprovalsCount");
    newForStatment =
        newForStatment.replaceAll(quote("#{for historyEntries"), "#{for n=HistoryEntriesCount");
    // Only the bare form with the closing brace is rewritten here, so "#{for parameters|...}" is
    // left for the custom-field path.
    newForStatment =
        newForStatment.replaceAll(quote("#{for parameters}"), "#{for n=ParametersCount}");
    // When no keyword matched, the result equals the input, and buildIterationZone uses that
    // equality to decide whether to look further.
    return newForStatment;
  }

  /**
   * Returns the row delta of the expanded block, or a removed-zone result when the count is zero,
   * unparsable, or over the JQL issue limit.
   */
  private ZoneProcessed buildIterationZone(
      Worksheet sheet, ComponentContainer componentContainer, Zone currZone)
      throws ProcessException {
    String variableName = null;
    String uuid = null;
    String jql = null;
    // Stays 0 when the header has no "=", when the count value is missing or empty, or when any
    // exception is caught below, and each of those cases deletes the block.
    int countExpressionValue = 0;
    String initialPameters = currZone.getParameters();
    String transformedParameters = transformForStatment(initialPameters);
    String regexParameters = initialPameters;
    String countExpression = null;
    // Applies only when no built-in keyword matched. The match is the header text before the first
    // '|' on the line, or before the first '}' if there is no '|'.
    if (transformedParameters.equals(initialPameters)) {
      Matcher matcher =
          Pattern.compile(".+?(?=\\|)|.+?(?=\\})").matcher(transformedParameters); // $NON-NLS-1$
      if (matcher.find()) {
        regexParameters = matcher.group();
        // For "#{for j=LinksCount}" the match is "#{for j=LinksCount", which is cut to "#{for
        // j=Links". The check below then finds "#{for j=LinksCount" and skips the custom-field
        // rewrite.
        if (regexParameters.contains("Count")) {
          regexParameters =
              regexParameters.substring(0, regexParameters.length() - NUMBER_5); // $NON-NLS-1$
        }
      }
    }

    LOGGER.debug("Lets check if we have a custom field loop or not");

    // A header without an explicit count key, such as "#{for myField}", is treated as a loop over
    // a custom field.
    if (transformedParameters.equals(initialPameters)
        && !transformedParameters.contains(regexParameters + "Count")) { // $NON-NLS-1$
      // custom field mapping
      LOGGER.debug("We have a custom field for loop, lets transform it");
      String[] sp = transformedParameters.split(" ");
      // Capitalises the field name, but the capitalised form is kept only when the issue map has a
      // matching "...Count" key. Otherwise the original spelling is used.
      if ((sp.length > 1) && (!isUpperCase(sp[1].charAt(0)))) {
        sp[1] = sp[1].substring(0, 1).toUpperCase(Locale.ENGLISH) + sp[1].substring(1);
        String join = String.join(" ", sp);
        if (getMappingManager().getIssueMap().containsKey(sp[1].split("[|}]")[0] + "Count")) {
          transformedParameters = join;
        }
      }
      // Turns "#{for MyField}" into "#{for n=MyFieldCount}": everything up to the last '}' is
      // replaced by the prefix, "n=", the field name and "Count".
      transformedParameters =
          transformedParameters.replaceAll(
              quote(
                  transformedParameters.substring(
                      0, transformedParameters.lastIndexOf('}'))),
              transformedParameters.substring(
                      0, transformedParameters.indexOf(' ') + 1)
                  + "n="
                  + transformedParameters.substring(
                      transformedParameters.indexOf(' ') + 1,
                      transformedParameters.lastIndexOf('}'))
                  + "Count");
    }
    // The statement ends at the first '}' unless a '|' option separator comes earlier.
    int curlyCloseIndex = transformedParameters.indexOf('}');
    int pipeIndex = transformedParameters.indexOf('|');
    int cutIndex = curlyCloseIndex;

    String filterValue = null;
    if ((pipeIndex > 0) && (pipeIndex < curlyCloseIndex)) {
      cutIndex = pipeIndex;
    }
    if (transformedParameters.contains("|".concat("filter"))) {
      filterValue = XporterBuilderUtils.getAttributeValue("filter", transformedParameters);
    }

    // For "#{for n=MyFieldCount|filter=...}" this gives "n=MyFieldCount".
    String forStatement =
        transformedParameters
            .substring(transformedParameters.indexOf("#{for") + FOR_DEF_START_POSITION, cutIndex)
            .trim();

    if (forStatement.contains("=")) {
      try {
        variableName = forStatement.substring(0, forStatement.indexOf('=')).trim();
        countExpression = forStatement.substring(forStatement.indexOf('=') + 1).trim();
        // The count key goes through XporterBuilderUtils.replaceIterations with the mapping
        // manager before it is looked up.
        countExpression = XporterBuilderUtils.replaceIterations(countExpression, getMappingManager());
        if (!("JQLIssuesCount".equals(countExpression))) {

          // Only a non-null, non-empty mapping value is parsed. A non-numeric value throws
          // NumberFormatException, which the catch below logs, leaving the count at 0.
          if (getMappingManager().getValue(countExpression) != null
              && !("")
                  .equals(
                      getMappingManager()
                          .getValue(countExpression))) { // $NON-NLS-1$
            countExpressionValue =
                Integer.parseInt(
                    getMappingManager().getValue(countExpression).toString());
          }
        } else {
          // For JQL loops the query comes from the "clause" attribute of the original,
          // untransformed header.
          jql =
              XporterBuilderUtils.getAttributeValue(
                  "clause", currZone.getParameters(), true); // $NON-NLS-1$
          // collect the field mappings used inside the JQL clause

          List<String> fieldsOnText = new ArrayList<>();

          // Collects every "${...}" mapping in the clause so that they can be resolved before the
          // query runs. The index jumps to each mapping's end so that nested text is not scanned
          // twice.
          for (int tempIndex = 0; tempIndex < jql.length(); tempIndex++) {
            if ((jql.charAt(tempIndex) == '$')
                && (jql.charAt(tempIndex + 1) == '{')) { // $NON-NLS-1$
              int end = XporterBuilderUtils.getMappingEnd(jql, tempIndex + 2);
              if (end > -1) {
                String fieldName = jql.substring(tempIndex, end);
                fieldsOnText.add(fieldName);
                tempIndex = end;
              }
            }
          }

          // The clause is only rewritten when it contains mappings, because resolving them needs a
          // temporary workbook.
          if (!fieldsOnText.isEmpty()) {
            jql = getJqlIssuesMappings(componentContainer, fieldsOnText, sheet, jql);
          }

          // The matching issues are counted first, so an oversized result is reported without its
          // issues being fetched.
          long numberOfIssues = componentContainer.getJqlResolver().count(jql);

          if (getProcessParameters().getSettings().getMaximumNumberIssues() < numberOfIssues) {

            // The begin-tag row is reused for a red, bold warning. Yi is moved down one row so
            // that deleteZone starts below the warning and keeps it.
            Cell cell = sheet.getCells().get(currZone.getYi() - 1, currZone.getXi());
            currZone.setYi(currZone.getYi() + 1);

            Style style = cell.getStyle();
            Font font = style.getFont();
            font.setColor(Color.getRed());
            font.setBold(true);

            cell.setStyle(style);
            // The message pattern receives, in this order, the issue count, the configured maximum
            // and the executed JQL.
            String message =
                MessageFormat.format(
                    componentContainer
                        .getMessages()
                        .get("jiraexporter.user.automatedreports.message.maximumexceeded"),
                    numberOfIssues,
                    getProcessParameters().getSettings().getMaximumNumberIssues(),
                    jql);
            cell.setValue(message);
            // remove zone definition
            return deleteZone(sheet, currZone);
          }

          // Issues are fetched only after the limit check passes. They are also registered under
          // the loop variable as clause issues.
          Map<String, Map<String, Object>> jqlIssueResultMap =
              componentContainer.getJqlResolver().getIssuesMapping(jql, getProcessParameters());
          getMappingManager().addToClauseIssues(variableName, jqlIssueResultMap);
          int index = 0;
          // clear all mappings from previous jql issues
          uuid = XporterBuilderUtils.generateUuid();
          // Removes every issue-map key that starts with "JQLIssues", including earlier indexed
          // entries and count keys, so that results from a previous JQL loop cannot leak into this
          // one.
          getMappingManager()
              .getIssueMap()
              .keySet()
              .removeAll(
                  getMappingManager().getIssueMap().keySet().stream()
                      .filter(key -> key.startsWith("JQLIssues"))
                      .collect(Collectors.toList()));
          // Flattens the results into keys such as "JQLIssues[0].summary", numbered by position in
          // the result map.
          for (Map<String, Object> currIssueMap : jqlIssueResultMap.values()) {
            for (Map.Entry<String, Object> entry : currIssueMap.entrySet()) {
              getMappingManager()
                  .getIssueMap()
                  .put("JQLIssues[" + index + "]." + entry.getKey(), entry.getValue());
            }
            index++;
          }
          // The count is stored under a key with a fresh uuid suffix, and the loop uses the local
          // index directly.
          getMappingManager().getIssueMap().put("JQLIssuesCount" + uuid, String.valueOf(index));
          countExpressionValue = index;
        }
      } catch (Exception ex) {
        // Any failure while resolving the count is only logged. The count then stays at its
        // current value, which is 0 unless parsing had already succeeded.
        LOGGER.error("Error building Iteration Zone", ex);
      }
    }

    // A zero or negative count means no rows to produce, so the whole block, including both tag
    // rows, is removed.
    if (countExpressionValue > 0) {
      return addRows(
          currZone,
          sheet,
          super.getDataFromContext(),
          super.getData(),
          countExpressionValue,
          variableName,
          componentContainer,
          filterValue,
          countExpression);
    } else {
      LOGGER.debug("deleting zone: {}", currZone);
      return deleteZone(sheet, currZone);
    }
  }

  /**
   * Removes the begin and end tag rows after a successful expansion. After the first deletion
   * everything moves up one row, so the old Yi-1 position now holds the first generated row, or
   * the end tag if nothing was generated.
   */
  private void deleteForDefenitionRows(
      Worksheet sheet, Zone currZone, int countExpressionValue, int totalRows) {
    Cells cells = sheet.getCells();
    boolean skip = false;
    // remove the begin tag row
    cells.deleteRow(currZone.getYi() - 1);
    // When the end tag already sits directly below the deleted begin tag, it is deleted too, and
    // the static index is flagged to decrement.
    if ((null != cells.get(currZone.getYi() - 1, currZone.getXi()))
        && cells
            .get(currZone.getYi() - 1, currZone.getXi())
            .getStringValue()
            .contains("#{end}")) {
      cells.deleteRow(currZone.getYi() - 1);
      getProcessParameters().setDecrementStaticIndex(true);
      skip = true;
    }
    if (!skip) {
      // Otherwise the end tag follows the totalRows generated rows, at Yi - 1 + totalRows after
      // the shift.
      if (countExpressionValue > 0) {
        cells.deleteRow(currZone.getYi() + totalRows - 1);
      } else {
        cells.deleteRow(currZone.getYi() + currZone.getHeight());
      }
    }
  }

  /**
   * Used when every item was filtered out: the template cells inside the zone are blanked, so
   * their rows stay, and only the two tag rows are deleted.
   */
  private ZoneProcessed deleteFullForDefenitionRows(Worksheet sheet, Zone currZone) {
    Cells cells = sheet.getCells();
    // remove zone
    for (int i = currZone.getYi(); i < (currZone.getYf() + 1); i++) {
      for (int j = currZone.getXi(); j < (currZone.getXf() + 1); j++) {
        cells.get(i, j).setValue(null);
      }
    }
    // remove begin tag

    cells.deleteRow(currZone.getYi() - 1);

    // remove end tag
    cells.deleteRow(currZone.getYi() + currZone.getHeight() - 1);

    // The end tag was at Yi + height, and the deletion above has moved it up by one row.
    return ZoneProcessed.builder().withTotalRows(-XporterEngineConstants.DEF_ROWS_COUNT.intValue()).build();
  }

  /**
   * Deletes the begin tag, the height template rows and the end tag together. For example, a 3-row
   * zone removes 5 rows and reports -5.
   */
  private ZoneProcessed deleteZone(Worksheet sheet, Zone currZone) {
    Cells cells = sheet.getCells();

    cells.deleteRows(currZone.getYi() - 1, currZone.getHeight() + 2);

    ZoneProcessed processedZone =
        ZoneProcessed.builder().withTotalRows((currZone.getHeight() + 2) * -1).build();
    processedZone.setRemoved(true);
    return processedZone;
  }

  /**
   * Produces countExpressionValue copies of the template rows, each processed with the loop
   * variable bound to its index. Returns the net row and column change, with the tag rows already
   * removed.
   */
  private ZoneProcessed addRows(
      Zone zone,
      Worksheet sheet,
      Map<String, Object> dataFromContext,
      Map<String, Object> data,
      int countExpressionValue,
      String variableName,
      ComponentContainer componentContainer,
      String filterValue,
      String countExpression)
      throws ProcessException {
    ZoneProcessed result = ZoneProcessed.builder().build();
    Cells cells = sheet.getCells();
    int totalAddedLinesCount = 0;
    int processedCount = 0;
    boolean filter = true;
    Map<String, Object> lastUsedData = null;
    // Raises the nesting level for the duration of this loop. It is lowered again after the loop,
    // on every path that reaches the end of this method.
    getProcessParameters().incrementForLevel();
    // Takes a copy of the first list element of the first data entry, so that changes made while
    // processing the iterations can be undone afterwards.
    if ((super.getData().entrySet().iterator().next().getValue() instanceof List)
        && (null
            != ((List)
                    data.entrySet()
                        .iterator()
                        .next()
                        .getValue())
                .get(0))) { // $NON-NLS-1$
      lastUsedData =
          new HashMap<>(
              (Map<String, Object>)
                  ((List)
                          data.entrySet()
                              .iterator()
                              .next()
                              .getValue())
                      .get(0));
    }
    // currRow always points at the block for the current iteration. The block for the next
    // iteration is inserted below it in advance.
    int currRow = zone.getYi();
    int yWindow = zone.getHeight();
    int xwindow = zone.getWidth();

    if (zone.getParameters().contains("sortby=")) {
      // Group 2 holds the sort spec after "|sortby=", made of letters, spaces and commas. The
      // issue map is reordered for this count key before any rows are filled.
      Matcher matcher =
          Pattern.compile("(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*))")
              .matcher(zone.getParameters()); // $NON-NLS-1$
      if (matcher.find()) {
        Map<String, Boolean> sortBy = SortUtils.getSortBy(matcher.group(2));
        SortUtils.sortMap(
            getMappingManager().getIssueMap(),
            sortBy,
            countExpressionValue,
            countExpression,
            getProcessParameters());
      }
    }

    MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();

    // Once a break flag is set, any remaining iterations do nothing.
    for (int iteration = 0; iteration < countExpressionValue; iteration++) {
      if (!getProcessParameters().isToBreak()) {
        // Binds the loop variable to the current index, so that nested processing can read its
        // value.
        getProcessParameters().getIteratorVars().put(variableName, iteration);
        String cond = filterValue;

        // filtering of tests
        if (cond != null) {
          // The filter value is unwrapped by dropping its first two and last characters, and it is
          // wrapped again as "%{...}" before it is evaluated.
          cond = cond.substring(2, cond.length() - 1);
          Matcher fieldsMatcher =
              Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(cond); // $NON-NLS-1$
          int count = 0;
          while (fieldsMatcher.find()) {
            count++;
          }

          // References such as "[n]" are turned into the concrete index, for example "[2]", before
          // the macros are resolved.
          cond = applyIndex(cond, variableName, iteration);

          // When the filter contains no macros, filter keeps its initial true value, and every
          // item passes.
          if (count > 0) {
            fieldsMatcher =
                Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(cond); // $NON-NLS-1$
            while (fieldsMatcher.find()) {
              String value;
              try {
                value =
                    mappingProcessorLookup
                        .lookup(
                            fieldsMatcher.group(), getMappingManager(), componentContainer)
                        .resolve()
                        .toString();
              } catch (InvalidFilterException e) {
                LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                // A macro that cannot be resolved is replaced by an empty string, so the condition
                // is still evaluated.
                value = "";
              }
              // replaceFirst with a quoted pattern replaces exactly the macro just matched, and
              // quoteReplacement keeps '$' or '\' in resolved values literal.
              cond = cond.replaceFirst(quote(fieldsMatcher.group()), Matcher.quoteReplacement(value));
            }
            filter =
                XporterBuilderUtils.evaluate(
                    "%{"
                        + cond
                        + '}',
                    getMappingManager(),
                    componentContainer);
          }
        }

        if ((filterValue != null) && !filter) {
          // delete last Inserted Row in order to delete values from previous iteration
          if ((iteration == (countExpressionValue - 1))
              && (processedCount > 0)) { // If the last filter fails we need to delete the last row
            // An earlier iteration inserted a spare template block at currRow for this item. If
            // the last item is filtered out, nothing will fill that block, so it is deleted.
            cells.deleteRows(currRow, yWindow);
          }
          continue;
        }

        // next item in collection
        getMappingManager().getIssueMap().put(variableName, iteration);
        // A new block is inserted only while more items follow, so the last iteration fills the
        // block already in place and no spare is left behind.
        if (iteration < (countExpressionValue - 1)) {
          cells.insertRows(currRow + yWindow, yWindow);
          super.copyTemplate(cells, currRow, zone.getXi(), xwindow, zone);
        }
        // Replaces the loop variable inside the row's cells with the iteration index, covering
        // columns Xi to Xi + xwindow + 1.
        for (int i = currRow; i < currRow + yWindow; i++) {
          for (int j = zone.getXi(); j <= zone.getXi() + xwindow + 1; j++) {
            applyRowValue(cells, i, j, iteration, variableName);
          }
        }

        // process Zone
        Zone zoneToProcess =
            new BasicZone(
                zone.getXi(),
                zone.getXi() + xwindow,
                currRow,
                (yWindow < 1) ? currRow : (currRow + (yWindow - 1)));
        // Each filled block is processed as a static zone, which can itself grow or shrink rows
        // and columns.
        StaticZoneProcessor staticZoneProcessor =
            StaticZoneProcessor.createStaticInsideIterProcessor(
                sheet,
                zoneToProcess,
                dataFromContext,
                componentContainer,
                super.getSharedVariables(),
                super.getMappingManager(),
                data,
                getProcessParameters(),
                false);
        ZoneProcessed currZoneProcessed = staticZoneProcessor.process();

        if (currZoneProcessed != null) {
          // The cursor moves past this block and any rows the inner processing added or removed.
          // For example, a 2-row block that grows by 3 moves currRow down 5 rows.
          totalAddedLinesCount = totalAddedLinesCount + yWindow + currZoneProcessed.getTotalRows();
          currRow = currRow + yWindow + currZoneProcessed.getTotalRows();
          xwindow = xwindow + currZoneProcessed.getAddedColumns();
          processedCount++;
          // if continue command write has occurred
          if (getProcessParameters().isToForContinue()) {
            // A continue drops the rows from the continue row to the end of the processed block.
            // For example, Yf 10, no added rows and continue row 9 delete 2 rows.
            int zoneToDelete =
                zoneToProcess.getYf()
                    + currZoneProcessed.getTotalRows()
                    + 1
                    - getProcessParameters().getBreakContinueRow();
            cells.deleteRows(getProcessParameters().getBreakContinueRow(), zoneToDelete, true);
            currRow -= zoneToDelete;
            totalAddedLinesCount -= zoneToDelete;
            getProcessParameters().setIsToForContinue(false);
            getProcessParameters().setBreakContinueRow(0);
          }
          // if break command write has occurred
          else if (getProcessParameters().isToBreak()) {
            int zoneToDelete;
            // means that not is the last zone
            if (iteration < (countExpressionValue - 1)) {
              // Before the last item, the pre-inserted next block starts right after the break
              // row, so the block height plus 1 rows are removed.
              zoneToDelete = zone.getHeight() + 1;
              totalAddedLinesCount--;
            } else {
              zoneToDelete =
                  zoneToProcess.getYf()
                      + currZoneProcessed.getTotalRows()
                      + 1
                      - getProcessParameters().getBreakContinueRow();
              totalAddedLinesCount -= zoneToDelete;
            }
            // The loop stops here, and the break flag stays set until it is cleared after the
            // loop.
            cells.deleteRows(getProcessParameters().getBreakContinueRow(), zoneToDelete);
            break;
          }
        }
      }
    }

    // Restores the first data element to the snapshot taken before the loop.
    if ((super.getData().entrySet().iterator().next().getValue() instanceof List)
        && (lastUsedData != null)) {
      ((Map<String, Object>)
              ((List)
                      super.getData()
                          .entrySet()
                          .iterator()
                          .next()
                          .getValue())
                  .get(0))
          .clear();
      ((Map<String, Object>)
              ((List)
                      super.getData()
                          .entrySet()
                          .iterator()
                          .next()
                          .getValue())
                  .get(0))
          .putAll(lastUsedData);
    }
    getProcessParameters().getIteratorVars().remove(variableName);
    getProcessParameters().decrementForLevel();
    // The break flag is cleared only when at least one item was processed.
    if (processedCount > 0) {
      getProcessParameters().setIsToBreak(false);
    }
    if (processedCount == 0) {
      deleteFullForDefenitionRows(sheet, zone);
      // Only the two tag rows were deleted, so the net change is -2.
      result.setTotalRows(-2);
    } else {
      deleteForDefenitionRows(sheet, zone, countExpressionValue, totalAddedLinesCount);
      // For example, 3 items of a 2-row zone with no inner changes add 6 rows. The original 4 rows
      // (zone plus tags) are replaced by 6, so the result is +2.
      result.setTotalRows(totalAddedLinesCount - (yWindow + 2));
      result.setAddedColumns(xwindow - zone.getWidth());
    }

    return result;
  }

  /**
   * Turns every "[variable]" into "[index]", for example "[n]" into "[3]" for index 3.
   */
  private String applyIndex(String parameter, String variableName, int index) {
    return parameter.replaceAll("\\[" + variableName + "\\]", "[" + index + "]");
  }

  /**
   * Formula cells get their formula text rewritten, and all other cells get their value rewritten.
   */
  private void applyRowValue(Cells cells, int currRow, int currCol, int index, String variableName) {
    if (cells.get(currRow, currCol).isFormula()) {

      cells
          .get(currRow, currCol)
          .setFormula(
              (String)
                  generateIndex(cells.get(currRow, currCol).getFormula(), index, variableName));

    } else {
      cells
          .get(currRow, currCol)
          .setValue(generateIndex(cells.get(currRow, currCol).getValue(), index, variableName));
    }
  }

  /**
   * Only String values are changed. Text containing a "${" mapping gets "[variableName=n;3]", so
   * that the mapping sees both the variable and the index, and other text gets a plain "[3]".
   */
  private Object generateIndex(Object value, int index, String variableName) {
    if (value instanceof String) {
      String result = (String) value;
      if (result.contains("${")) {
        return result.replaceAll(
            "\\[" + variableName + "\\]",
            "\\["
                + "variableName"
                + "="
                + variableName
                + ";"
                + index
                + "\\]");
      } else {
        return result.replaceAll("\\[" + variableName + "\\]", "\\[" + index + "\\]");
      }
    }
    return value;
  }

  /**
   * Resolves the function-based mappings in a JQL clause on a temporary in-memory cell, then
   * applies the remaining mappings to the resulting text.
   */
  private String getJqlIssuesMappings(
      ComponentContainer componentContainer,
      List<String> fieldsOnText,
      Worksheet sheet,
      String jql)
      throws ExecutionException {

    // A separate workbook keeps the processors away from the report sheet.
    Workbook workbook = new Workbook();
    Worksheet tempSheet = workbook.getWorksheets().get(0);
    Cell tempCell = tempSheet.getCells().get(0, 0);
    String tempJQl = jql;
    if (tempJQl != null) {
      tempCell.setValue(tempJQl);
    }

    FieldProcessor fieldProcessor = null;
    ProcessorLookup processorLookup = new ProcessorLookup();

    for (String field : fieldsOnText) {
      FunctionField functionField = XporterBuilderUtils.getFunction(field);
      // Fields without a function are skipped here and are handled by applyMappings at the end.
      if (functionField == null) {
        continue;
      }
      fieldProcessor =
          processorLookup.lookup(
              field, tempSheet, tempCell, componentContainer, super.getMappingManager(), null);
      try {
        fieldProcessor.execute();
      } catch (InvalidFilterException e) {
        LOGGER.error("Invalid Filter {}", e.getFilter(), e);
        // An invalid filter stops the resolution and returns a fixed text, which is then counted
        // and run as the JQL.
        return "Xporter Invalid JQL";
      } catch (XporterProcessingException e) {
        LOGGER.error("Exporter processing exception", e);
      }
    }

    // The cell text, with any function fields already processed, is what receives the remaining
    // mappings. If the cell has no text, the original clause is returned.
    if (null != tempCell && null != tempCell.getStringValue()) {
      tempJQl = XporterBuilderUtils.applyMappings(tempCell.getStringValue(), getMappingManager());
    }
    return tempJQl;
  }
}
