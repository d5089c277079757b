package com.soldara.raven.service.impl;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the requirement and defect issue type mappings from the settings (lists of issue type ids, as
 * "[1,2]" or "1,2"); ids of issue types that no longer exist are skipped. The settings hold one mapping,
 * so every context reads it.
 */
public class IssueTypeMappingManagerImpl implements IssueTypeMappingManager {
    private static final Logger logger = LoggerFactory.getLogger(IssueTypeMappingManagerImpl.class);

    private final RavenConfiguration ravenConfiguration;
    private final IssueTypeManager issueTypeManager;
    private final RavenIssueTypeService issueTypeService;

    public IssueTypeMappingManagerImpl(RavenConfiguration ravenConfiguration, IssueTypeManager issueTypeManager,
            RavenIssueTypeService issueTypeService) {
        this.ravenConfiguration = ravenConfiguration;
        this.issueTypeManager = issueTypeManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public List<IssueType> getRequirementIssueTypes() {
        // The setting is read and parsed on every call, so a changed mapping shows at once.
        return toIssueTypes(parseIds(ravenConfiguration.getRequirementIssueTypes()));
    }

    @Override
    public List<IssueType> getRequirementIssueTypes(ActiveContext context) {
        // The context is not used: every context gets the one mapping.
        return getRequirementIssueTypes();
    }

    @Override
    public List<IssueType> getDefectIssueTypes() {
        // Defect types come from the issue type mapping setting.
        return toIssueTypes(parseIds(ravenConfiguration.getIssueTypeMapping()));
    }

    @Override
    public List<IssueType> getDefectIssueTypes(ActiveContext context) {
        return getDefectIssueTypes();
    }

    @Override
    public Set<String> getDefectIssueTypeIdsForScope(ActiveContext context) {
        // The LinkedHashSet keeps the mapping's order and holds each id once.
        return getDefectIssueTypes(context).stream()
                .map(IssueType::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public List<IssueType> getIssuesTypeForScope(ActiveContext context) {
        // This and the three methods below all give the requirement issue types.
        return getRequirementIssueTypes(context);
    }

    @Override
    public List<IssueType> getMappedIssueTypes() {
        return getRequirementIssueTypes();
    }

    @Override
    public List<IssueType> getIssueTypes() {
        return getRequirementIssueTypes();
    }

    @Override
    public List<IssueType> getIssueTypeMappings() {
        return getRequirementIssueTypes();
    }

    @Override
    public List<IssueType> getCoverableIssueTypes() {
        // Requirement types first, then the defect types; the set drops a type that is in both.
        final Set<IssueType> types = new LinkedHashSet<>(getRequirementIssueTypes());
        types.addAll(getDefectIssueTypes());
        return new ArrayList<>(types);
    }

    @Override
    public List<IssueType> getTestIssueTypes() {
        return ravenTypes(RavenIssueType.TEST);
    }

    @Override
    public List<IssueType> getTestSetIssueTypes() {
        return ravenTypes(RavenIssueType.TESTSET);
    }

    private List<IssueType> ravenTypes(RavenIssueType type) {
        // Empty when the service has no issue type for the Raven type.
        final IssueType issueType = issueTypeService.getIssueType(type);
        return issueType == null ? Collections.emptyList() : Collections.singletonList(issueType);
    }

    private List<IssueType> toIssueTypes(Set<String> ids) {
        // Ids that name no existing issue type are dropped; the rest keep the mapping's order.
        return ids.stream()
                .map(issueTypeManager::getIssueType)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static Set<String> parseIds(String value) {
        final Set<String> ids = new LinkedHashSet<>();
        // A null or blank setting gives no ids.
        final String text = StringUtils.trimToEmpty(value);
        if (text.isEmpty()) {
            return ids;
        }
        // Text starting with "[" is read as a JSON array first; both [1,2] and ["1","2"] give the
        // ids "1" and "2", and JSON nulls are skipped.
        if (text.startsWith("[")) {
            try {
                final JsonArray array = JsonParser.parseString(text).getAsJsonArray();
                for (JsonElement element : array) {
                    if (element != null && !element.isJsonNull()) {
                        addId(ids, element.getAsString());
                    }
                }
                return ids;
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                // Unparsable JSON, or an element that is itself an array or object, falls through
                // to the comma split below.
                logger.warn("Issue type mapping '{}' is not a list of ids", text);
            }
        }
        // Brackets are stripped, then each piece loses surrounding spaces and quotes; for example
        // "[1, 2,,3" gives "1", "2" and "3", the empty piece being skipped.
        Arrays.stream(StringUtils.strip(text, "[]").split(",")).forEach(id -> addId(ids, StringUtils.strip(id, " \"")));
        return ids;
    }

    private static void addId(Set<String> ids, String id) {
        // Blank ids are skipped; a repeated id keeps its first position.
        if (StringUtils.isNotBlank(id)) {
            ids.add(id.trim());
        }
    }
}
