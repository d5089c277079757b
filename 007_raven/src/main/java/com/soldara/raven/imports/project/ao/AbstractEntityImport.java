package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.ao.handler.PluggableImportAoEntityHandler;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.soldara.raven.imports.project.ImportEntityTypes;
import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the handlers that import the rows of one Active Objects table of a project backup.
 * Old ids are mapped to new ones in named id mappers of the project import, so that later tables
 * can find the rows they point to.
 */
public abstract class AbstractEntityImport implements PluggableImportAoEntityHandler {

    /**
     * Every handler uses this one key, so all handlers of a project share one ImportEntityTypes in
     * its overview.
     */
    private static final String ENTITY_TYPES_KEY = "com.soldara.plugins.xray-import-entity-types";
    /**
     * Separates the several new ids kept for one old id in a single mapper value, e.g. "12,15,20".
     */
    private static final String ID_SEPARATOR = ",";

    private final ImportTableType tableType;

    /**
     * Several fields hold the same object under different names. Each setter below assigns all of
     * its group together.
     */
    protected BackupProject backupProject;
    protected BackupProject importContext;
    protected BackupProject projectContext;
    protected BackupProject issueMapping;
    protected BackupProject importedIssueCache;
    protected BackupProject ravenTestsPresentCache;
    protected ProjectImportMapper projectImportMapper;
    protected ProjectImportMapper importMapping;
    protected ProjectImportMapper backupMappers;
    protected ProjectImportMapper mapperProvider;
    protected ProjectImportMapper mapperContext;
    protected ProjectImportResults importResults;
    protected ProjectImportResults projectImportResults;
    protected BackupSystemInformation backupSystemInformation;
    protected BackupSystemInformation issueKeyResolver;
    protected BackupSystemInformation issueKeyMapper;

    protected AbstractEntityImport(final Class<? extends RawEntity<?>> entityClass) {
        this.tableType = ImportTableType.fromEntityClass(entityClass);
    }

    @Override
    public boolean handlesEntity(final String tableName) {
        // Null-safe: a null table name is compared, not dereferenced.
        return StringUtils.equals(tableType.getTableName(), tableName);
    }

    public Long getEntityWeight(final String tableName) {
        return tableType.tableWeight(tableName);
    }

    @Override
    public void startDocument() {
    }

    @Override
    public abstract void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException;

    @Override
    public void endTable(final String tableName) {
    }

    @Override
    public void setBackupProject(final BackupProject backupProject) {
        // All these fields must stay the same object, which this one setter guarantees.
        this.backupProject = backupProject;
        this.importContext = backupProject;
        this.projectContext = backupProject;
        this.issueMapping = backupProject;
        this.importedIssueCache = backupProject;
        this.ravenTestsPresentCache = backupProject;
    }

    @Override
    public void setBackupSystemInformation(final BackupSystemInformation backupSystemInformation) {
        this.backupSystemInformation = backupSystemInformation;
        this.issueKeyResolver = backupSystemInformation;
        this.issueKeyMapper = backupSystemInformation;
    }

    @Override
    public void setProjectImportMapper(final ProjectImportMapper projectImportMapper) {
        this.projectImportMapper = projectImportMapper;
        this.importMapping = projectImportMapper;
        this.backupMappers = projectImportMapper;
        this.mapperProvider = projectImportMapper;
        this.mapperContext = projectImportMapper;
    }

    @Override
    public void setProjectImportResults(final ProjectImportResults projectImportResults) {
        this.importResults = projectImportResults;
        this.projectImportResults = projectImportResults;
    }

    /**
     * The new id that the named mapper holds for the old id.
     */
    protected Optional<Long> findMappedId(final String mapperName, final Object oldId) {
        // Gives empty, not an error, when there is no old id or no mapper has been set yet.
        if (oldId == null || projectImportMapper == null) {
            return Optional.empty();
        }
        // A missing mapper, a missing entry or a value that is not all digits gives empty. A value
        // holding several ids, such as "12,15", is therefore not read here; findMappedIds reads
        // it. A minus sign also fails isNumeric, so negative ids never map.
        return Optional.ofNullable(projectImportMapper.getNamedIdMapper(mapperName))
                .map(mapper -> mapper.getMappedId(String.valueOf(oldId)))
                .filter(StringUtils::isNumeric)
                .map(Long::valueOf);
    }

    protected Optional<Long> findNewId(final String mapperName, final Object oldId) {
        return findMappedId(mapperName, oldId);
    }

    protected Optional<Long> findMapping(final String mapperName, final Object oldId) {
        return findMappedId(mapperName, oldId);
    }

    protected Optional<Long> getImportedId(final String mapperName, final Object oldId) {
        return findMappedId(mapperName, oldId);
    }

    /**
     * Records the new id of the old id in the named mapper, creating the mapper when needed.
     */
    protected void storeMappedId(final String mapperName, final Object oldId, final Object newId) {
        // Requires the project import mapper to be set. The named mapper is made on the first
        // write under its name.
        ProjectImportIdMapper mapper = projectImportMapper.getNamedIdMapper(mapperName);
        if (mapper == null) {
            mapper = new SimpleProjectImportIdMapperImpl();
            projectImportMapper.putNamedIdMapper(mapperName, mapper);
        }
        // Both ids are stored as text, so a null id is stored as "null", which readers then drop
        // as not numeric.
        mapper.mapValue(String.valueOf(oldId), String.valueOf(newId));
    }

    protected void addMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void saveMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void registerMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void mapNewId(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void putMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void recordMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    protected void saveIdMapping(final String mapperName, final Object oldId, final Object newId) {
        storeMappedId(mapperName, oldId, newId);
    }

    /**
     * Adds a new id to those already mapped to the old id, for old ids that map to several rows.
     */
    protected synchronized void addMappedId(final String mapperName, final Object oldId, final Object newId) {
        // Read, append, write back. This is synchronized so two calls on this handler cannot drop
        // each other's id. With "12,15" stored, adding 20 stores "12,15,20".
        List<Long> ids = new ArrayList<>(findMappedIds(mapperName, oldId));
        // newId must print as a whole number, or NumberFormatException is thrown.
        ids.add(Long.valueOf(String.valueOf(newId)));
        storeMappedId(mapperName, oldId, ids.stream().map(String::valueOf).collect(Collectors.joining(ID_SEPARATOR)));
    }

    protected List<Long> findMappedIds(final String mapperName, final Object oldId) {
        if (oldId == null || projectImportMapper == null) {
            return Collections.emptyList();
        }
        // split skips empty pieces, and pieces that are not all digits are dropped, so "12,,x,15"
        // gives [12, 15]. A single id, as storeMappedId writes it, gives a list of one.
        return Optional.ofNullable(projectImportMapper.getNamedIdMapper(mapperName))
                .map(mapper -> mapper.getMappedId(String.valueOf(oldId)))
                .map(ids -> Arrays.stream(StringUtils.split(ids, ID_SEPARATOR)).filter(StringUtils::isNumeric).map(Long::valueOf)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * The key on this system of a dataset owner named in the backup: the imported test, test plan
     * link, test run or test call, with its imported test version when the backup gives one.
     * Empty when the owner or its version was not imported.
     */
    protected Optional<DatasetKey> resolveEntityKey(final Long entityId, final DatasetEntityType entityType, final Long subEntityId) {
        // No owner, no kind, or no mapper set yet gives empty.
        if (entityId == null || entityType == null || projectImportMapper == null) {
            return Optional.empty();
        }
        final Optional<Long> newEntityId;
        switch (entityType) {
            case TEST:
                // Tests are issues, so they go through Jira's issue mapper, not a named one.
                newEntityId = Optional.ofNullable(projectImportMapper.getIssueMapper().getMappedId(String.valueOf(entityId)))
                        .filter(StringUtils::isNumeric)
                        .map(Long::valueOf);
                break;
            case TEST_TP:
                // Found only if the test plan links were imported, under this mapper key, before
                // this table.
                newEntityId = findMappedId(AbstractIssueLinkImport.linkMapperKey(TestPlanTestLink.class), entityId);
                break;
            case TEST_RUN:
                newEntityId = findMappedId(TestRunImport.testRunMapperKey, entityId);
                break;
            // Any other kind is taken to be a test call.
            default:
                newEntityId = findMappedId(TestCallImport.testCallMapperName, entityId);
                break;
        }
        // With no version in the backup, the key carries none. An owner that was not imported
        // stays empty either way.
        if (!newEntityId.isPresent() || subEntityId == null) {
            return newEntityId.map(id -> DatasetKey.of(id, entityType));
        }
        // With a version in the backup, a version that was not imported empties the whole key,
        // never yielding a key without its version.
        return findMappedId(TestVersionImport.NEW_TEST_VERSION_KEY, subEntityId)
                .flatMap(versionId -> newEntityId.map(id -> DatasetKey.of(id, entityType, versionId)));
    }

    /**
     * What the import must bring along from outside the backup project, gathered by the checks
     * that ran before the import.
     */
    protected ImportEntityTypes getEntityTypes() {
        // Also makes this project's overview the current one, as forProject does on every call.
        return OverviewHandler.forProject(backupProject).get(ENTITY_TYPES_KEY, ImportEntityTypes.class);
    }

    protected ImportEntityTypes getEntityTracker() {
        return getEntityTypes();
    }

    protected boolean isReferencedBy(final EntityType type, final Long issueId) {
        return issueId != null && getEntityTypes().isReferenced(type, issueId);
    }

    protected boolean isIssueReferenced(final Long issueId) {
        return issueId != null && getEntityTypes().isReferenced(issueId);
    }

    /**
     * True for issues of the backup project and for issues of other projects that its data
     * points to.
     */
    protected boolean isIssueInScope(final Long issueId) {
        // Needs setBackupProject to have been called. The backup project is looked up by the id as
        // text.
        return issueId != null && (backupProject.containsIssue(String.valueOf(issueId)) || isIssueReferenced(issueId));
    }

    protected boolean belongsToStepImport(final String projectKey) {
        // Besides the backup project, step data accepts projects recorded as outward, and run
        // data, below, projects recorded as inward.
        return isBackupProject(projectKey) || getEntityTypes().isOutwardProject(projectKey);
    }

    protected boolean belongsToRunImport(final String projectKey) {
        return isBackupProject(projectKey) || getEntityTypes().isInwardProject(projectKey);
    }

    private boolean isBackupProject(final String projectKey) {
        // A null key never matches the backup project.
        return projectKey != null && projectKey.equals(backupProject.getProject().getKey());
    }

}
