/*
 * Imports the options of option custom fields. Each row must carry an id, field id, rank and
 * value. Its field id is translated through the mapping that FieldImport registered for the fields
 * it created, and options of fields not created in this import are skipped with a debug message.
 * Each option that gets created is recorded under customFieldOptionTableName, mapping the backup
 * option id to the new one.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = OptionFieldOpt.class)
@RavenComponent
public class OptionFieldOptImport extends AbstractEntityImport {

  private static final Logger logger = LoggerFactory.getLogger(OptionFieldOptImport.class);

  /**
   * Mapping key built from the table name of OptionFieldOpt; backup option ids are registered
   * under it.
   */
  static final String customFieldOptionTableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(OptionFieldOpt.class)
      + "-customFieldOption";

  private final CustomFieldInserter customFieldInserter;

  public OptionFieldOptImport(final CustomFieldInserter customFieldInserter) {
    super(OptionFieldOpt.class);
    this.customFieldInserter = customFieldInserter;
  }

  @Override
  public void handleEntity(final String entityName, final Map<String, Object> entityValues) throws ParseException, AbortImportException {
    if (!handlesEntity(entityName)) {
      return;
    }

    final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
    final Long fieldId = ClassUtil.safeCast(entityValues.get("FIELD_ID"), Long.class).orElse(null);
    final Long rank = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
    final String value = ClassUtil.safeCast(entityValues.get("VALUE"), String.class).orElse(null);

    // Any null here skips the row, including a missing value; an empty string value still passes.
    if (Stream.of(id, fieldId, rank, value).anyMatch(Objects::isNull)) {
      logger.error("Incorrect entry: {} {} {} {}", id, fieldId, rank, value);
      return;
    }
    
    // Only fields that FieldImport created and registered under newFieldKey resolve here.
    Optional<Long> mappedFieldId = findMappedId(FieldImport.newFieldKey, fieldId);
    
    if(!mappedFieldId.isPresent()){
      logger.debug("Option with backup id={} and with optionId={} will not be created because Option Field was no created in the current project import",id,fieldId);
      return;
    }
      

    // The field id is narrowed to int. When insertOption returns empty, no mapping is registered
    // and nothing is logged.
    this.customFieldInserter.insertOption(value, mappedFieldId.get().intValue(), rank.longValue())
        .ifPresent(opt -> registerMapping(customFieldOptionTableName, id, opt.getID()));
  }
}
