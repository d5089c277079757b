package com.soldara.raven.service.testversion.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestVersionRepository;
import com.soldara.raven.repository.parameterizedtests.EntityDatasetRepository;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test versions on the TestVersion table. Deleted versions are never returned; the default version of an
 * issue is created on first use.
 */
public class TestVersionManagerImpl implements TestVersionManager {
    private static final Logger logger = LoggerFactory.getLogger(TestVersionManagerImpl.class);
    /**
     * Prefixed by the value of the issue's test type option when there is one: an option valued
     * "Manual" gives "Manual v1.0".
     */
    private static final String INITIAL_VERSION_NAME = "v1.0";
    /**
     * Caps the bind parameters of one IN query. For example, 1,200 issue ids run as queries of
     * 500, 500 and 200.
     */
    private static final int IN_CLAUSE_SIZE = 500;

    private final ActiveObjects activeObjects;
    private final TestVersionRepository testVersionRepository;
    private final TestRunRepository testRunRepository;
    private final EntityDatasetRepository entityDatasetRepository;
    private final CustomTestTypeManager customTestTypeManager;
    private final IssueManager issueManager;
    private final OptionsManager optionsManager;

    public TestVersionManagerImpl(ActiveObjects activeObjects, TestVersionRepository testVersionRepository,
            TestRunRepository testRunRepository, EntityDatasetRepository entityDatasetRepository,
            CustomTestTypeManager customTestTypeManager, IssueManager issueManager,
            OptionsManager optionsManager) {
        this.activeObjects = activeObjects;
        this.testVersionRepository = testVersionRepository;
        this.testRunRepository = testRunRepository;
        this.entityDatasetRepository = entityDatasetRepository;
        this.customTestTypeManager = customTestTypeManager;
        this.issueManager = issueManager;
        this.optionsManager = optionsManager;
    }

    @Override
    public Optional<TestVersion> create(Issue issue, String name, boolean isDefault) {
        if (issue == null) {
            return Optional.empty();
        }
        // Prefers the default version's type so that a new version matches it. The issue field is
        // read only when the issue has no version.
        String testType = findDefault(issue.getId()).map(TestVersion::getTestType).orElseGet(() -> issueTestType(issue));
        return Optional.of(newVersion(name, issue.getId(), testType, currentUserKey(), isDefault));
    }

    @Override
    public Optional<TestVersion> createVersion(String name, Long issueId, String testType) {
        if (issueId == null) {
            return Optional.empty();
        }
        // isDefault is false, but newVersion still makes the version default when the issue has
        // none.
        return Optional.of(newVersion(name, issueId, testType, currentUserKey(), false));
    }

    @Override
    public int createInitialVersion(Long issueId) {
        return resolveVersionId(issueId);
    }

    @Override
    public Optional<TestVersion> copy(Long issueId, Integer fromVersionId, String name, boolean isDefault) {
        // Only the test type is copied. Name, creator, rank and dates are new, and nothing else of
        // the source is copied here.
        return findById(fromVersionId)
                .filter(source -> Objects.equals(source.getEntityId(), issueId))
                .map(source -> newVersion(name, issueId, source.getTestType(), currentUserKey(), isDefault));
    }

    @Override
    public Optional<TestVersion> findOrCreate(String name, long issueId, Long testTypeId, String creator) {
        // A deleted version of that name counts as free, so a new row is created beside it.
        Optional<TestVersion> existing = testVersionRepository.findByName(issueId, name).filter(v -> !v.getIsDeleted());
        if (existing.isPresent()) {
            return existing;
        }
        return Optional.of(newVersion(name, issueId, testTypeId == null ? null : String.valueOf(testTypeId), creator, false));
    }

    @Override
    public void delete(int versionId) {
        // Deleting the default version leaves no flagged default. findDefault then falls back to
        // the first non-archived version.
        TestVersion version = activeObjects.get(TestVersion.class, versionId);
        if (version != null) {
            activeObjects.delete(version);
        }
    }

    @Override
    public boolean exists(Integer versionId) {
        return findById(versionId).isPresent();
    }

    @Override
    public boolean existsByName(Long issueId, String name) {
        return issueId != null && testVersionRepository.findByName(issueId, name).filter(v -> !v.getIsDeleted()).isPresent();
    }

    @Override
    public int countVersions(long issueId) {
        // Deleted versions are left out, archived ones are counted.
        return activeObjects.count(TestVersion.class, Query.select()
                .where("ENTITY_ID = ? AND IS_DELETED = ?", issueId, false));
    }

    @Override
    public int countByIssueId(Long issueId) {
        return issueId == null ? 0 : countVersions(issueId);
    }

    @Override
    public int countTestTypeUsage(Long testTypeId) {
        if (testTypeId == null) {
            return 0;
        }
        // The test type is stored as the option id in text form, so it is matched as a string.
        return activeObjects.count(TestVersion.class, Query.select()
                .where("TEST_TYPE = ? AND IS_DELETED = ?", String.valueOf(testTypeId), false));
    }

    @Override
    public Optional<TestVersion> findById(Integer versionId) {
        if (versionId == null) {
            return Optional.empty();
        }
        // Deleted rows look missing to every lookup built on findById.
        return Optional.ofNullable(activeObjects.get(TestVersion.class, versionId)).filter(v -> !v.getIsDeleted());
    }

    @Override
    public Optional<TestVersion> findVersion(long versionId) {
        return versionId > Integer.MAX_VALUE ? Optional.empty() : findById((int) versionId);
    }

    @Override
    public Optional<TestVersion> findTestVersionById(int versionId) {
        return findById(versionId);
    }

    @Override
    public Optional<TestVersion> findTestVersion(Integer versionId) {
        return findById(versionId);
    }

    @Override
    public Optional<TestVersion> findTestVersion(Long issueId) {
        return findDefault(issueId);
    }

    @Override
    public Optional<TestVersion> findTestVersion(Issue issue, String versionName) {
        if (issue == null || versionName == null) {
            return Optional.empty();
        }
        return testVersionRepository.findByName(issue.getId(), versionName).filter(v -> !v.getIsDeleted());
    }

    @Override
    public List<TestVersion> findByIssueId(Long issueId) {
        return getTestVersions(issueId);
    }

    @Override
    public Optional<TestVersion> findCurrentVersion(Long issueId) {
        return findDefault(issueId);
    }

    @Override
    public Optional<TestVersion> findDefaultVersion(Long issueId) {
        return findDefault(issueId);
    }

    @Override
    public Integer findTestVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public Integer findVersionId(Long issueId) {
        return defaultId(issueId);
    }

    /**
     * The default version when it is of the given type, else the first active version of that type.
     */
    @Override
    public Optional<Integer> findVersionId(Issue issue, TestType testType) {
        if (issue == null || testType == null) {
            return Optional.empty();
        }
        // Compares kinds, so any type of the same kind as the requested one matches.
        Predicate<TestVersion> ofType = version -> getTestType(version).getKind() == testType.getKind();
        Optional<TestVersion> defaultVersion = findDefault(issue.getId()).filter(ofType);
        if (defaultVersion.isPresent()) {
            // The default version is returned even when it is archived.
            return defaultVersion.map(TestVersion::getID);
        }
        // The first non-archived match in rank order, then id order.
        return getTestVersions(issue.getId()).stream()
                .filter(version -> !version.getIsArchived())
                .filter(ofType)
                .map(TestVersion::getID)
                .findFirst();
    }

    @Override
    public Optional<TestVersion> getVersion(int versionId) {
        return findById(versionId);
    }

    @Override
    public TestVersion getVersion(Integer versionId, Long issueId) {
        // A null issue id accepts a version of any issue. The fallback is null when the issue has
        // no usable version.
        return findById(versionId)
                .filter(version -> issueId == null || Objects.equals(version.getEntityId(), issueId))
                .orElseGet(() -> getDefaultVersion(issueId));
    }

    @Override
    public TestVersion getTestVersion(Integer versionId, Issue issue) {
        return getVersion(versionId, issue == null ? null : issue.getId());
    }

    @Override
    public TestVersion getTestVersion(Integer versionId, Long issueId) {
        return getVersion(versionId, issueId);
    }

    @Override
    public Integer getTestVersion(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public TestVersion getTestVersionForIssue(Integer versionId, Issue issue) {
        return getTestVersion(versionId, issue);
    }

    @Override
    public TestVersion getTestVersionForIssueId(Integer versionId, Long issueId) {
        return getVersion(versionId, issueId);
    }

    @Override
    public TestVersion getDefaultVersion(Long issueId) {
        return findDefault(issueId).orElse(null);
    }

    @Override
    public TestVersion getDefaultTestVersion(Long issueId) {
        return getDefaultVersion(issueId);
    }

    @Override
    public List<TestVersion> getTestVersions(Long issueId) {
        if (issueId == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(activeObjects.find(TestVersion.class, Query.select()
                .where("ENTITY_ID = ? AND IS_DELETED = ?", issueId, false).order("RANK ASC, ID ASC")));
    }

    @Override
    public List<TestVersion> getTestVersionsByIssueId(Long issueId) {
        return getTestVersions(issueId);
    }

    @Override
    public List<Integer> getVersionIds(long issueId) {
        return getTestVersions(issueId).stream().map(TestVersion::getID).collect(Collectors.toList());
    }

    @Override
    public List<Integer> getMissingVersionIds(List<Integer> versionIds) {
        if (versionIds == null) {
            return Collections.emptyList();
        }
        // Null ids count as missing. distinct keeps the first occurrence of each id in input
        // order.
        return versionIds.stream().filter(id -> !exists(id)).distinct().collect(Collectors.toList());
    }

    @Override
    public Integer getDefaultVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public List<Integer> getDefaultVersionIds(Collection<Long> issueIds) {
        if (issueIds == null || issueIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Dropping nulls and duplicates first keeps a repeated id from using a slot in the IN
        // clause.
        List<Long> ids = issueIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        List<Integer> result = new ArrayList<>();
        for (int from = 0; from < ids.size(); from += IN_CLAUSE_SIZE) {
            List<Long> chunk = ids.subList(from, Math.min(ids.size(), from + IN_CLAUSE_SIZE));
            List<Object> params = new ArrayList<>(chunk);
            // Parameter order must match the placeholders: the chunk's ids, then IS_DEFAULT, then
            // IS_DELETED.
            params.add(true);
            params.add(false);
            String marks = chunk.stream().map(id -> "?").collect(Collectors.joining(", "));
            // Only rows flagged default are found. An issue whose default exists only as
            // findDefault's fallback gets no id here.
            for (TestVersion version : activeObjects.find(TestVersion.class, Query.select()
                    .where("ENTITY_ID IN (" + marks + ") AND IS_DEFAULT = ? AND IS_DELETED = ?", params.toArray()))) {
                result.add(version.getID());
            }
        }
        return result;
    }

    @Override
    public Integer getDefaultTestVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public Integer getCurrentVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public Integer getCurrentVersion(Long issueId) {
        return resolveVersionId(issueId);
    }

    @Override
    public int getCurrentTestVersion(Long issueId) {
        return resolveVersionId(issueId);
    }

    @Override
    public Integer getCurrentTestVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public Integer getLatestVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public Integer getVersionId(Long issueId) {
        return defaultId(issueId);
    }

    @Override
    public int getTestVersionId(Long issueId) {
        return resolveVersionId(issueId);
    }

    /**
     * The default version of the test, made (named after the issue's test type) when the issue has none.
     */
    @Override
    public synchronized int resolveVersionId(Long issueId) {
        Optional<TestVersion> version = findDefault(issueId);
        if (version.isPresent()) {
            return version.get().getID();
        }
        // When no issue is found, the version is named plain "v1.0" and has no test type.
        Issue issue = issueManager.getIssueObject(issueId);
        Optional<Option> option = Optional.ofNullable(issue).map(TestVersionManagerImpl::issueTestTypeOption);
        String name = option.map(Option::getValue).map(value -> value + " " + INITIAL_VERSION_NAME).orElse(INITIAL_VERSION_NAME);
        String testType = option.map(Option::getOptionId).map(String::valueOf).orElse(null);
        // The created version is always the default, and any other flagged default is cleared.
        return newVersion(name, issueId, testType, currentUserKey(), true).getID();
    }

    @Override
    public int getEditableVersionId(Long issueId) {
        return resolveVersionId(issueId);
    }

    @Override
    public int getNextVersionId(Long issueId) {
        return resolveVersionId(issueId);
    }

    /**
     * The name when the issue has no version of that name, else the name followed by the first free " (n)".
     */
    @Override
    public String getAvailableVersionName(Issue issue, String name) {
        // The issue must not be null. Names of deleted versions count as free.
        if (!existsByName(issue.getId(), name)) {
            return name;
        }
        // Starts at 2: with "Login" and "Login (2)" taken, the result is "Login (3)". Each
        // candidate costs one query.
        int index = 2;
        while (existsByName(issue.getId(), name + " (" + index + ")")) {
            index++;
        }
        return name + " (" + index + ")";
    }

    @Override
    public String getKey(TestVersion version) {
        return version.getEntityId() + "-" + version.getID();
    }

    @Override
    public VersionStatus getStatus(TestVersion version) {
        // Checked first, so a default version that is also archived shows as DEFAULT.
        if (version.getIsDefault()) {
            return VersionStatus.DEFAULT;
        }
        return version.getIsArchived() ? VersionStatus.ARCHIVED : VersionStatus.ACTIVE;
    }

    @Override
    public TestType getTestType(int versionId) {
        return findById(versionId).map(this::getTestType).orElse(TestType.NONE);
    }

    @Override
    public TestType getTestTypeByVersionId(int versionId) {
        return getTestType(versionId);
    }

    @Override
    public String getTestTypeName(int versionId) {
        // Prefers the option's display value. Falls back to the TestType name when the stored type
        // is not a number or no option has that id.
        return findById(versionId)
                .map(TestVersion::getTestType)
                .flatMap(this::parseOptionId)
                .map(optionsManager::findByOptionId)
                .map(Option::getValue)
                .orElseGet(() -> getTestType(versionId).getName());
    }

    @Override
    public boolean isArchived(Integer versionId) {
        return findById(versionId).map(TestVersion::getIsArchived).orElse(false);
    }

    @Override
    public boolean isVersionArchived(int versionId) {
        return isArchived(versionId);
    }

    @Override
    public boolean isVersionUsed(int versionId) {
        return findById(versionId)
                .map(version -> !testRunRepository.findByTestVersion(version.getEntityId(), versionId).isEmpty())
                .orElse(false);
    }

    @Override
    public boolean isVersionUndefined(TestVersion version) {
        // Ids of zero or below are treated as not yet stored.
        return version == null || version.getID() <= 0;
    }

    @Override
    public boolean isTestVersionValid(Integer versionId) {
        return exists(versionId);
    }

    @Override
    public boolean isEditable(TestVersion version) {
        return version != null && !version.getIsArchived() && !version.getIsDeleted();
    }

    @Override
    public boolean isMigratable(TestVersion version) {
        // A version without a test type cannot be migrated.
        return version != null && !version.getIsDeleted() && StringUtils.isNotBlank(version.getTestType());
    }

    @Override
    public boolean isManual(Integer versionId) {
        // Null is checked first because getTestType takes an int and would fail to unbox it.
        return versionId != null && getTestType(versionId) == TestType.MANUAL;
    }

    @Override
    public boolean isManualVersion(int versionId) {
        return isManual(versionId);
    }

    @Override
    public boolean isCucumber(int versionId) {
        return getTestType(versionId) == TestType.CUCUMBER;
    }

    @Override
    public boolean isCucumberVersion(int versionId) {
        return isCucumber(versionId);
    }

    @Override
    public boolean isCucumberVersion(TestVersion version) {
        return version != null && getTestType(version) == TestType.CUCUMBER;
    }

    /**
     * True when the version's dataset has iterations.
     */
    @Override
    public boolean isParameterized(Integer versionId) {
        return findDatasetSize(versionId).map(size -> size.getIterationSize() > 0).orElse(false);
    }

    /**
     * True when the version's dataset defines parameters.
     */
    @Override
    public boolean hasParameters(Integer versionId) {
        return findDatasetSize(versionId).map(size -> size.getParameterSize() > 0).orElse(false);
    }

    @Override
    public Optional<TestVersion> setArchived(Integer versionId, boolean archived) {
        return findById(versionId).map(version -> {
            version.setIsArchived(archived);
            // Archiving does not clear the default flag, so an archived version can stay the
            // default.
            return touch(version);
        });
    }

    @Override
    public synchronized Optional<TestVersion> setDefault(Long issueId, Integer versionId) {
        // A version of another issue is ignored and the result is empty.
        Optional<TestVersion> target = findById(versionId).filter(version -> Objects.equals(version.getEntityId(), issueId));
        target.ifPresent(version -> {
            // The other defaults are cleared before this one is set. These are separate saves, not
            // one atomic step.
            clearDefault(issueId, version.getID());
            version.setIsDefault(true);
            touch(version);
        });
        return target;
    }

    @Override
    public Optional<TestVersion> updateName(Integer versionId, String name) {
        return findById(versionId).map(version -> {
            version.setName(name);
            return touch(version);
        });
    }

    @Override
    public Optional<TestVersion> updateTestType(Issue issue, int versionId, Long testTypeId) {
        return findById(versionId)
                .filter(version -> issue == null || Objects.equals(version.getEntityId(), issue.getId()))
                .map(version -> {
                    // Stored as the option id in text form. A null id clears the type.
                    version.setTestType(testTypeId == null ? null : String.valueOf(testTypeId));
                    return touch(version);
                });
    }

    @Override
    public void updateTestVersion(Long issueId, Integer versionId) {
        markVersionUpdated(issueId, versionId);
    }

    /**
     * Stamps the update date of the version (the default one when no id is given).
     */
    @Override
    public void markVersionUpdated(Long issueId, Integer versionId) {
        Optional<TestVersion> version = versionId == null ? findDefault(issueId) : findById(versionId);
        // A null issue id skips the owner check.
        version.filter(v -> issueId == null || Objects.equals(v.getEntityId(), issueId)).ifPresent(this::touch);
    }

    @Override
    public void replaceTestType(Long fromTestTypeId, Long toTestTypeId) {
        if (fromTestTypeId == null) {
            return;
        }
        // Deleted rows are not filtered out and are rewritten too.
        for (TestVersion version : activeObjects.find(TestVersion.class, Query.select()
                .where("TEST_TYPE = ?", String.valueOf(fromTestTypeId)))) {
            version.setTestType(toTestTypeId == null ? null : String.valueOf(toTestTypeId));
            touch(version);
        }
    }

    @Override
    public void replaceTestTypeForIssues(Long fromTestTypeId, Long toTestTypeId, Set<Long> issueIds) {
        if (fromTestTypeId == null || issueIds == null || issueIds.isEmpty()) {
            return;
        }
        // Loads every version of that type and filters by issue in memory.
        for (TestVersion version : activeObjects.find(TestVersion.class, Query.select()
                .where("TEST_TYPE = ?", String.valueOf(fromTestTypeId)))) {
            if (issueIds.contains(version.getEntityId())) {
                version.setTestType(toTestTypeId == null ? null : String.valueOf(toTestTypeId));
                touch(version);
            }
        }
    }

    private Optional<TestVersion> findDefault(Long issueId) {
        if (issueId == null) {
            return Optional.empty();
        }
        List<TestVersion> versions = getTestVersions(issueId);
        // A flagged default wins. Otherwise the first non-archived version in rank order is used,
        // and the result is empty when all are archived.
        return versions.stream()
                .filter(TestVersion::getIsDefault)
                .findFirst()
                .map(Optional::of)
                .orElseGet(() -> versions.stream().filter(v -> !v.getIsArchived()).findFirst());
    }

    private Integer defaultId(Long issueId) {
        return findDefault(issueId).map(TestVersion::getID).orElse(null);
    }

    /**
     * Shares the monitor with resolveVersionId and setDefault, which is reentrant, so calls from
     * them do not block.
     */
    private synchronized TestVersion newVersion(String name, Long issueId, String testType, String creator, boolean isDefault) {
        List<TestVersion> versions = getTestVersions(issueId);
        // The first version of an issue is always made default.
        boolean makeDefault = isDefault || versions.isEmpty();
        // Highest live rank plus one, e.g. ranks 1, 2 and 4 give 5. Deleted rows are not counted,
        // so their rank can be reused.
        int rank = versions.stream().map(TestVersion::getRank).max(Comparator.naturalOrder()).orElse(0) + 1;
        Date now = new Date();
        TestVersion version = testVersionRepository.createTestVersion(name, issueId, rank, creator, testType,
                now, now, makeDefault, false, false);
        // Other defaults are cleared only after the insert. Until then two rows are flagged, and
        // findDefault takes the first by rank.
        if (makeDefault) {
            clearDefault(issueId, version.getID());
        }
        logger.debug("Created test version {} of issue {}", version.getID(), issueId);
        return version;
    }

    private void clearDefault(Long issueId, int keptVersionId) {
        for (TestVersion other : getTestVersions(issueId)) {
            // Saved without touch, so the update date of the cleared versions stays as it was.
            // Deleted rows are not visited.
            if (other.getID() != keptVersionId && other.getIsDefault()) {
                other.setIsDefault(false);
                other.save();
            }
        }
    }

    private TestVersion touch(TestVersion version) {
        version.setUpdatedDate(new Date());
        version.save();
        return version;
    }

    private TestType getTestType(TestVersion version) {
        Optional<Long> optionId = parseOptionId(version.getTestType());
        if (!optionId.isPresent()) {
            return TestType.NONE;
        }
        // Resolves by custom type kind first. TestType.forValue is used for ids the custom type
        // manager does not resolve.
        return customTestTypeManager.resolveKind(optionId.get())
                .map(TestVersionManagerImpl::toTestType)
                .orElseGet(() -> TestType.forValue(optionId.get()));
    }

    private static TestType toTestType(CustomTestTypeKind kind) {
        switch (kind) {
            case STEPS:
                return TestType.MANUAL;
            case GHERKIN:
                return TestType.CUCUMBER;
            case UNSTRUCTURED:
                return TestType.GENERIC;
            default:
                return TestType.NONE;
        }
    }

    private Optional<Long> parseOptionId(String testType) {
        try {
            // A blank value gives empty without a warning. Only text that is not a number is
            // logged.
            return Optional.ofNullable(StringUtils.trimToNull(testType)).map(Long::valueOf);
        } catch (NumberFormatException e) {
            logger.warn("Test type '{}' of a test version is not an option id", testType);
            return Optional.empty();
        }
    }

    private Optional<EntityDatasetSize> findDatasetSize(Integer versionId) {
        return findById(versionId).flatMap(version -> entityDatasetRepository.findDatasetSize(
                DatasetKey.of(version.getEntityId(), DatasetEntityType.TEST, (long) version.getID())));
    }

    private static Option issueTestTypeOption(Issue issue) {
        // Returns null when the field cannot be found or its value is not a single Option.
        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE)
                .map(issue::getCustomFieldValue)
                .filter(Option.class::isInstance)
                .map(Option.class::cast)
                .orElse(null);
    }

    private static String issueTestType(Issue issue) {
        return Optional.ofNullable(issueTestTypeOption(issue))
                .map(Option::getOptionId)
                .map(String::valueOf)
                .orElse(null);
    }

    private static String currentUserKey() {
        // Without a logged-in user, the creator is stored as null.
        return UserUtil.getLoggedInUserOpt().map(ApplicationUser::getKey).orElse(null);
    }
}
