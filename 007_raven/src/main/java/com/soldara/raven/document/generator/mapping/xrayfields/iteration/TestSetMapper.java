/*
 * Collects the configured fields of every test-set issue that links inward to the current issue
 * and flattens them into one map. getMapping fetches the unarchived TESTSET_TEST links, maps each
 * linked issue through FieldMapperFactory, and rewrites each key with
 * MappingHelper.getFormatedIteration using the test-sets name and the issue's zero-based position
 * in the link list.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TestSetMapper extends MultiFieldMapper implements FieldMapper {

	public TestSetMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
		super(issue, fields, mappingManagerService);
	}

	@Override
	public Map<String, Object> getMapping() {
		List<Issue> linkedIssues = mappingManagerService.getRavenIssueLinkManager().getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTSET_TEST);
		// The boxed index is the iteration number baked into each key, so the first linked issue
		// gets iteration 0. No links gives an empty map.
		return IntStream.range(0, linkedIssues.size()).boxed()
			.flatMap(currentIteration -> {
				Map<String, Object> mapping = getField(linkedIssues.get(currentIteration), fields);
				return mapping.entrySet().stream()
					.map(f -> new AbstractMap.SimpleEntry<>(MappingHelper.getFormatedIteration(XrayFieldEnum.TEST_SETS.getName(), currentIteration, f.getKey()), f.getValue()));
			})
			.collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
	}

	/**
	 * Copies the factory result into a new map built by toMap.
	 */
	private Map<String, Object> getField(Issue testSetIssue, Set<MappingField> fields) {
		return FieldMapperFactory.getMapping(testSetIssue, fields, mappingManagerService).entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
