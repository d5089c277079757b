/*
 * Decides whether a single Jira issue may go into a generated document. The check combines the
 * archiving filter with three alternative ways an issue can qualify, and it only reads from the
 * injected services.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.document.generator.ExportPermissionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ExportPermissionServiceImpl implements ExportPermissionService {

    private static final Logger logger = LoggerFactory.getLogger(ExportPermissionServiceImpl.class);
    private RavenIssueTypeService issueTypeService;
    private IssueTypeMappingManager issueTypeMappingManager;
    private RequirementService requirementService;
    private RequirementProjectMappingManager requirementProjectMappingManager;
    private ArchivableEntityFilter archivableEntityFilter;

    public ExportPermissionServiceImpl(RavenIssueTypeService issueTypeService,
                                       IssueTypeMappingManager issueTypeMappingManager,
                                       RequirementService requirementService,
                                       RequirementProjectMappingManager requirementProjectMappingManager,
                                       ArchivableEntityFilter archivableEntityFilter) {
        this.issueTypeService = issueTypeService;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.requirementService = requirementService;
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    /**
     * An issue is exportable only if the archiving filter accepts it and at least one of these
     * holds: it is a requirement issue; its issue type is among the mapped types and its project
     * is a mapped project; or it is of one of the RavenIssueType values. The filter is evaluated
     * first, so a rejected issue never reaches the other services.
     */
    @Override
    public boolean isExportable(Issue issue) {
        try{
            return archivableEntityFilter.accept(issue) && (requirementService.isRequirementIssue(issue) ||
                    (issueTypeMappingManager.getMappedIssueTypes().contains(issue.getIssueType())
                            && requirementProjectMappingManager.isMappedProject(issue.getProjectObject())) ||
                    issueTypeService.validateIssueOfType(issue, RavenIssueType.values()));
        }catch (IllegalArgumentException e){
            // An IllegalArgumentException from any of the checks counts as not exportable instead
            // of reaching callers.
            return false;
        }
    }

}
