/*
 * Base for mappers of one MappingField: it adds that field to the issue and mapping service held
 * by BaseMapper and has no behaviour of its own.
 */
package com.soldara.raven.document.generator.mapping;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

public class SimpleFieldMapper extends BaseMapper {

	protected final MappingField field;
	
	public SimpleFieldMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
		super(issue, mappingManagerService);
		this.field = field;
	}

}
