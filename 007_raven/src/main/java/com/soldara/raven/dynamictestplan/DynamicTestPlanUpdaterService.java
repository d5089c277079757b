package com.soldara.raven.dynamictestplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.service.AbstractService;
import com.soldara.raven.model.TestPlanFilter;
import com.soldara.raven.repository.dynamictestplan.TestPlanFilterRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host service, run on the schedule set at setup, that refreshes the tests of every dynamic test plan.
 */
public class DynamicTestPlanUpdaterService extends AbstractService {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicTestPlanUpdaterService.class);

    @Override
    public void run() {
        // Looked up on each run rather than injected; when either component is missing, the run
        // does nothing and the next scheduled run tries again.
        final TestPlanFilterRepository repository = ComponentAccessor.getOSGiComponentInstanceOfType(TestPlanFilterRepository.class);
        final DynamicTestPlanService service = ComponentAccessor.getOSGiComponentInstanceOfType(DynamicTestPlanService.class);
        if (repository == null || service == null) {
            LOG.warn("Dynamic test plans cannot be refreshed: the plug-in's components are not available");
            return;
        }
        int refreshed = 0;
        for (TestPlanFilter filter : repository.findAll()) {
            // Filters without a filter id or a plan issue are skipped and not counted.
            if (filter.getFilterId() == null || filter.getIssueId() == null) {
                continue;
            }
            // A failing plan is logged and the rest are still refreshed. Only runtime exceptions
            // are caught.
            try {
                service.refreshTests(filter.getIssueId());
                refreshed++;
            } catch (RuntimeException e) {
                LOG.error("Tests of dynamic test plan {} could not be refreshed", filter.getIssueId(), e);
            }
        }
        // Counts successful refreshes only; skipped and failed plans are left out.
        LOG.info("Tests of {} dynamic test plans refreshed", refreshed);
    }
}
