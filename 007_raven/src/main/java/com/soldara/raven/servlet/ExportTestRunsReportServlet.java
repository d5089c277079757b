/*
 * Serves a GET that exports the Test Runs report as a semicolon-separated CSV download. doGet
 * reads two column flags, getTestRuns validates the request parameters, resolves the projects
 * through reportService, and then fetches report beans from dataProvider using either the ad-hoc
 * filter parameters or a saved filter. getCsvString turns the beans into a header plus one record
 * each, and streamFileData writes the bytes with attachment headers. On a bad parameter or a
 * failed fetch, the helpers send a redirect to the report page with hasErrors=true and return an
 * empty list instead of throwing, so doGet still goes on to build a header-only CSV.
 */
package com.soldara.raven.servlet;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.soldara.raven.exception.InvalidTestRunException;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.reports.testruns.beans.TestRunsReportBean;
import com.soldara.raven.reports.testruns.beans.TestRunsReportCSVCustomFieldBean;
import com.soldara.raven.reports.testruns.service.TestRunsReportDataProvider;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.reports.ExportReportUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export Test Runs report servlet
 */
public class ExportTestRunsReportServlet extends HttpServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(ExportTestRunsReportServlet.class);

	 
	/**
	 * The two accepted values of the filterScope parameter. "-1" marks a saved-filter scope with
	 * no filter chosen, which getTestRuns handles like the ad-hoc filter scope.
	 */
	private static final String FILTER = "filter";
	private static final String SAVED_FILTER = "saved_filter";
	private static final String EMPTY_SAVED_FILTER = "-1";
	
	/**
	 * Request parameter names that getTestRuns reads and passes unchanged to the data provider.
	 */
	private static final String ARGUMENT_PROJECTID = "projectId";
	private static final String ARGUMENT_PROJECTS = "projects";
	private static final String ARGUMENT_FILTERSCOPE = "filterScope";
	private static final String ARGUMENT_SAVEDFILTER = "savedFilter";
	private static final String ARGUMENT_TESTPLAN = "testPlan";
	private static final String ARGUMENT_FIXVERSION = "fixVersion";
	private static final String ARGUMENT_REVISION = "revision";
	private static final String ARGUMENT_TESTCONTAINS = "testContains";
	private static final String ARGUMENT_TESTEXECUTIONCONTAINS = "testExecutionContains";
	private static final String ARGUMENT_TESTRUNASSIGNEE = "testRunAssignee";
	private static final String ARGUMENT_EXECUTEDBY = "executedBy";
	private static final String ARGUMENT_TESTRUNSTATUS = "testRunStatus";
	private static final String ARGUMENT_TESTPRIORITY = "testPriority";
	private static final String ARGUMENT_TESTCOMPONENT = "testComponent";
	private static final String ARGUMENT_TESTENVIRONMENT = "testEnvironment";
    /**
     * Both flags are parsed with Boolean.parseBoolean, so an absent parameter, or any value other
     * than "true" in any letter case, means false.
     */
    private static final String ARGUMENT_SHOW_CUSTOMFIELD = "showCustomFields";
    private static final String ARGUMENT_SHOW_ITERATIONS_PROCESS = "showIterationsProgress";
	 
	/**
	 * Used with the EXCEL format, so commons-csv quotes any cell that contains this separator, a
	 * quote or a line break.
	 */
	private static final char CSV_SEP = ';';
	
	private static final String RESPONSE_TYPE_CSV = "text/csv";
	private static final String CSV_FILE_NAME_PREFIX = "Test Runs Report ";
	private static final String CSV_FILE_TYPE = ".csv";
	/**
	 * Multi-valued bean fields are joined with a comma into a single cell; since the cell
	 * separator is ';', the commas do not split the cell.
	 */
	private static final String MULTI_VALUE_SEP = ",";
    /**
     * The beans use "-" for a missing value; getCsvRow writes it as an empty cell instead.
     */
    private static final String FIELD_NOVALUE = "-";
    private static final String FIELD_EMPTYCELL = "";

	private final ProjectManager projectManager;
	private final I18nHelper i18n;
	private final TestRunsReportDataProvider dataProvider;
	private final XrayEventPublisherService publisherService;
	private final ReportService reportService;

	public ExportTestRunsReportServlet(ProjectManager projectManager, I18nHelper i18n, TestRunsReportDataProvider dataProvider, XrayEventPublisherService publisherService, ReportService reportService) {
		this.projectManager = projectManager;
		this.i18n = i18n;
		this.dataProvider = dataProvider;
		this.publisherService = publisherService;
		this.reportService = reportService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The analytics event is published before any validation, so requests that later fail or
		// redirect are counted too.
		publisherService.publish(AnalyticsEventType.EXPORTED_REPORT_TEST_RUNS);
        boolean showCustomFields = Boolean.parseBoolean(req.getParameter(ARGUMENT_SHOW_CUSTOMFIELD));
        boolean showIterationsProgress = Boolean.parseBoolean(req.getParameter(ARGUMENT_SHOW_ITERATIONS_PROCESS));
        // The whole CSV is built in memory first, so its byte length is known before
        // setResponseHeaders sets Content-Length.
        try (ByteArrayOutputStream csvStream = new ByteArrayOutputStream()){
		    // If CSV printing failed, orElse("") leaves the body empty but still sends a file.
		    csvStream.write(getCsvString(getTestRuns(req, resp, showCustomFields, showIterationsProgress), showCustomFields, showIterationsProgress).orElse("").getBytes(StandardCharsets.UTF_8));
		    streamFileData(resp, ExportReportUtils.getCsvFileName(CSV_FILE_NAME_PREFIX, CSV_FILE_TYPE), csvStream, RESPONSE_TYPE_CSV);
		} catch (Exception e) {
		    LOG.error("An Error occured while generating the Test Runs report CSV file", e);
		    resp.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error=An Error occured while generating the Test Runs report CSV file");
		}
	}
	
	/**
	 * Writes the header first, then one record per bean in list order. An empty list yields a
	 * header-only CSV. An IOException from the printer is logged and turned into Optional.empty().
	 */
	private Optional<String> getCsvString(List<TestRunsReportBean> elementsBean, boolean showCustomFields, boolean showIterationsProgress) {
		StringBuilder output = new StringBuilder();
		try (final CSVPrinter csvPrinter = new CSVPrinter(output, CSVFormat.EXCEL.withDelimiter(CSV_SEP))) {
			csvPrinter.printRecord(getCsvHeader(showCustomFields, showIterationsProgress));
			for(TestRunsReportBean exportElement : elementsBean){
				csvPrinter.printRecord(getCsvRow(exportElement, showCustomFields, showIterationsProgress));
			}
			return Optional.of(output.toString());
		} catch (IOException e) {
			LOG.error("Error while generating report content", e);
			return Optional.empty();
		}
	}
	
	/**
	 * Column order here must match getCsvRow exactly, including where the optional columns go,
	 * between status and test plan. With both flags false there are 18 columns; with both true
	 * there are 20: eleven fixed, then custom fields, then iterations progress, then seven more.
	 */
	private Collection<String> getCsvHeader(boolean showCustomFields, boolean showIterationsProgress) {
		List<String> result = Lists.newArrayList();
		result.add(i18n.getText("testruns-report-export-header-testkey"));
		result.add(i18n.getText("testruns-report-export-header-testsummary"));
		result.add(i18n.getText("testruns-report-export-header-components"));
		result.add(i18n.getText("custom-field.name.test-type"));
		result.add(i18n.getText("testruns-report-export-header-priority"));
		result.add(i18n.getText("report-common-view-label-testversion"));
		result.add(i18n.getText("testruns-report-view-label-executedby"));
		result.add(i18n.getText("testruns-report-view-label-startedat"));
		result.add(i18n.getText("testruns-report-view-label-finishedat"));
		result.add(i18n.getText("testruns-report-view-label-elapsedtime"));
		result.add(i18n.getText("common.label.status"));

        if (showCustomFields) {
            result.add(i18n.getText("testruns-report-export-header-customfields"));
        }
        if (showIterationsProgress) {
            result.add(i18n.getText("testruns-iterations-progress-config-label"));
        }

        result.add(i18n.getText("custom-field.name.test-plan"));
		result.add(i18n.getText("testruns-report-export-header-testexecution"));
		result.add(i18n.getText("common.label.version"));
		result.add(i18n.getText("common.label.revision"));
		result.add(i18n.getText("common.label.environments"));
		result.add(i18n.getText("testruns-report-export-header-opendefects"));
		result.add(i18n.getText("testruns-report-export-header-closeddefects"));
		return result;
	}
	
	/**
	 * Builds one record in the same column order as getCsvHeader, using the same two flags to
	 * insert the optional cells at the same positions.
	 */
	private Collection<String> getCsvRow(TestRunsReportBean exportElement, boolean showCustomFields, boolean showIterationsProgress) {
		List<String> result = Lists.newArrayList();
		result.add(exportElement.getTestKey());
		result.add(exportElement.getTestSummary());
		// Components are joined into one cell, for example ["UI", "API"] becomes "UI,API", and an
		// empty list becomes an empty cell.
		result.add(exportElement.getComponents().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		result.add(exportElement.getTestType());
		result.add(exportElement.getTestPriority());
		result.add(exportElement.getTestVersion());
		// Executed-by, start, end and elapsed time each map the "-" placeholder to an empty cell
		// and pass every other value through.
		result.add(FIELD_NOVALUE.equals(exportElement.getExecutedBy()) ? FIELD_EMPTYCELL : exportElement.getExecutedBy());
		result.add(FIELD_NOVALUE.equals(exportElement.getStartDate()) ? FIELD_EMPTYCELL : exportElement.getStartDate());
		result.add(FIELD_NOVALUE.equals(exportElement.getEndDate()) ? FIELD_EMPTYCELL : exportElement.getEndDate());
		result.add(FIELD_NOVALUE.equals(exportElement.getElapsedTime()) ? FIELD_EMPTYCELL : exportElement.getElapsedTime());
		result.add(exportElement.getTestRunStatus());
		if (showCustomFields) {
		    // All custom fields of the run go into a single cell as "name: value" lines separated
		    // by newlines, so commons-csv quotes that cell.
		    result.add(getCustomFieldString(exportElement.getTestRunsCustomFieldsCSVBean()));
        }
        if (showIterationsProgress) {
            // The bean builds the iterations progress text itself, using the translated iterations
            // label passed in here.
            result.add(exportElement.getIterationsProgressCsv(i18n.getText("common.label.iterations")));
        }
        result.add(exportElement.getTestPlanKey().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		result.add(exportElement.getTestExecutionKey());
		result.add(exportElement.getFixVersions().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		// The revision gets the same "-" to empty-cell mapping as the execution fields above.
		result.add(FIELD_NOVALUE.equals(exportElement.getTestExecutionRevision()) ? FIELD_EMPTYCELL : exportElement.getTestExecutionRevision());
		result.add(exportElement.getTestEnvironements().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		result.add(exportElement.getOpenDefectsLink());
		result.add(exportElement.getClosedDefectsLinks());
		return result;
	}

	/**
	 * Joins each field as name, colon, space and value, with newlines between fields. For example,
	 * Severity=High and Notes=null give "Severity: High\nNotes: ", because objectToString maps
	 * null to "".
	 */
	private String getCustomFieldString(List<TestRunsReportCSVCustomFieldBean> customFieldBeans) {
		return customFieldBeans.stream()
				.map(customFieldBean -> customFieldBean.getName() + ":" + " " + objectToString(customFieldBean.getValue()))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Returns "" for null and otherwise the value's own toString.
	 */
	private String objectToString(Object object) {
		return Optional.ofNullable(object).map(Object::toString).orElse("");
	}

	/**
	 * Defaults a missing filterScope to "filter" and validates the project id and the scope before
	 * anything else. It then resolves the project list and picks the fetch path. Every failure
	 * branch sends a redirect and returns an empty list, so callers get no rows rather than an
	 * exception.
	 */
	public List<TestRunsReportBean> getTestRuns(HttpServletRequest req, HttpServletResponse resp, boolean showCustomfield, boolean showIterationsProgress) {
		String filterScope = req.getParameter(ARGUMENT_FILTERSCOPE);
		         
        if (filterScope == null) {
            filterScope = FILTER;
        }
        if (!haveValidParameters(req, resp, filterScope)) {
        	return Lists.newArrayList();
        }
        String filter = req.getParameter(ARGUMENT_SAVEDFILTER);
        String key = req.getParameter(ARGUMENT_PROJECTID);

        // Long.parseLong cannot fail here, because haveValidParameters has already parsed this
        // same id. The projects parameter is passed through raw for reportService to interpret.
        OperationResult<List<Project>> result = reportService.getProjects(Long.parseLong(key), req.getParameter(ARGUMENT_PROJECTS));
        if (result.failed()) {
            try {
                // The redirect appends the service's failure message unencoded after error=.
                resp.sendRedirect("/secure/XrayReport!default.jspa?selectedProjectKey=" + projectManager.getProjectObj(Long.valueOf(key)).getKey() + "&hasErrors=true&error=" + result.getMessage());
            }
            catch (IOException e) {
                LOG.error("Error occurred while sending error response for non numerical project ID", e);
            }
            return Lists.newArrayList();
        }

        // Only the resolved project keys reach the ad-hoc filter path; the saved-filter path uses
        // the single project id instead.
        List<String> projects = result.get().stream().map(Project::getKey).collect(Collectors.toList());

        // Ad-hoc filters are used when the scope is "filter", or when it is "saved_filter" but the
        // savedFilter parameter is absent or "-1". Any other case reaches the saved filter below.
        if (filterScope.equals(FILTER) || (filterScope.equals(SAVED_FILTER) && (filter == null || filter.equals(EMPTY_SAVED_FILTER)))) {
        	return getFromFilters(
            	resp,
            	key,
            	projects,
            	req.getParameter(ARGUMENT_TESTPLAN),
            	req.getParameter(ARGUMENT_FIXVERSION),
            	req.getParameter(ARGUMENT_REVISION),
            	req.getParameter(ARGUMENT_TESTCONTAINS),
            	req.getParameter(ARGUMENT_TESTEXECUTIONCONTAINS),
                req.getParameter(ARGUMENT_TESTRUNASSIGNEE),
                req.getParameter(ARGUMENT_TESTRUNSTATUS),
                req.getParameter(ARGUMENT_TESTPRIORITY),
                req.getParameter(ARGUMENT_TESTCOMPONENT), 
                req.getParameter(ARGUMENT_TESTENVIRONMENT),
                req.getParameter(ARGUMENT_EXECUTEDBY),
                showCustomfield, showIterationsProgress
            );
        }
        // The flags are parsed again from the request instead of using the method arguments; the
        // parsing is the same, so the values match the ones doGet read.
        return getFromSavedFilter(resp, key, filter, Boolean.parseBoolean(req.getParameter(ARGUMENT_SHOW_CUSTOMFIELD)), Boolean.parseBoolean(req.getParameter(ARGUMENT_SHOW_ITERATIONS_PROCESS)));
	}

	/**
	 * Returns true only when projectId is present, numeric and names an existing project, and the
	 * scope is one of the two known values. Each failed check logs, redirects with a translated
	 * message, and returns false.
	 */
	private boolean haveValidParameters(HttpServletRequest req, HttpServletResponse resp, String filterScope) {
		// project id param
    	String key = req.getParameter(ARGUMENT_PROJECTID);
    	try {
	    	// A null key short-circuits before Long.valueOf. A non-numeric key makes Long.valueOf
	    	// throw NumberFormatException, which the outer catch handles.
	    	if (key == null || projectManager.getProjectObj(Long.valueOf(key)) == null) {
	    		LOG.error("Project with id {} does not exist", key);
	            try {
                    resp.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error="+i18n.getText("testruns-report-error-wrongprojectkey", key));
                } catch (IOException e) {
                    LOG.error("Error occured while sending error response for wrong project ID", e);
                }
	            return false;
	    	}
    	} catch(NumberFormatException e) {
	    	LOG.error("Project id {} is not a numerical value.", key);
	    	try {
				resp.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error="+i18n.getText("testruns-report-error-projectkey-not-numerical", key));
			} catch (IOException e1) {
	    		LOG.error("Error occured while sending error response for non numerical project ID", e1);
			}
	    	return false;
    	}
    	
    	// filter scope param
    	if (!filterScope.equals(FILTER) && !filterScope.equals(SAVED_FILTER)) {
    		LOG.error("Filter scope {} does not exist", filterScope);
    		
            try {
                resp.sendRedirect("/secure/XrayReport!default.jspa?selectedProjectKey=" + projectManager.getProjectObj(Long.valueOf(key)).getKey() + "&hasErrors=true&error=" + 
                                                                                                                                                    i18n.getText("testruns-report-error-filterscope", filterScope));
            } catch (IOException e) {
                LOG.error("Error occured while sending error response for wrong filter scope", e);
            }
            return false;
    	}
    	
    	// all good!
		return true;
	}

	/**
	 * Fetches from the START offset with an UNLIMITED page size, so the export asks for every
	 * matching run at once. Each exception type gets its own translated error redirect, and every
	 * non-success path falls through to the empty list at the end.
	 */
	private List<TestRunsReportBean> getFromFilters(
            HttpServletResponse resp, 
            String projectKey, 
            List<String> projectKeys, 
            String testPlan, 
            String fixVersion, 
            String revision,
            String testContains, 
            String testExecutionContains, 
            String tesRunAssignee, 
            String testRunstatus, 
            String testPriority, 
            String testComponent, 
            String testEnvironment, 
            String executedBy, boolean showCustomFields, boolean showIterationsProgress) {
        try {
            return dataProvider.fetchFromFilters(
                    projectKeys, testPlan, fixVersion, revision, testContains,
                    testExecutionContains, tesRunAssignee, testRunstatus, testPriority,
                    testComponent, testEnvironment, executedBy, LuceneBulkPageSizes.START.getValue(),
                    LuceneBulkPageSizes.UNLIMITED.getValue(), showCustomFields, showIterationsProgress);
        } catch (SearchException e) {
            LOG.error("Error while retrieving Test Runs from filters", e);
            try {
                resp.sendRedirect("/secure/XrayReport!default.jspa?selectedProjectKey="
                        + projectManager.getProjectObj(Long.valueOf(projectKey)).getKey() +
                        "&hasErrors=true&error=" +
                        i18n.getText("testruns-report-error-fromfilters"));
            } catch (IOException e1) {
                LOG.error("Error while retrieving Test Runs from filters", e1);
            }
        } catch (NoSuchElementException e) {
            LOG.error("The TestRun Status you are using as filter does not exists or have been deleted.");
            try {
                resp.sendRedirect("/secure/XrayReport!default.jspa?selectedProjectKey="
                        + projectManager.getProjectObj(Long.valueOf(projectKey)).getKey() +
                        "&hasErrors=true&error=" +
                        i18n.getText("testruns-report-error-unexistingtestrunstatus"));
            } catch (IOException e1) {
                LOG.error("The TestRun Status you are using as filter does not exists or have been deleted.");
            }
        }catch(InvalidTestRunException e) {
			LOG.error(
					"An Error occurred while generating the report, there are invalid Test Runs in your instance. Please contact your JIRA administrator to fix this issue "
							+ " by running the Xray Integrity Checker. For more details please check JIRA logs.", e);
			sendRedirectForInvalidTestRunError(resp, projectKey);
		}
		return Lists.newArrayList();
	}
	
	/**
	 * The result starts as an empty list and is only replaced on success, so both error branches
	 * return it empty.
	 */
	private List<TestRunsReportBean> getFromSavedFilter(HttpServletResponse resp, String projectKey, String filter, boolean showCustomFields, boolean showIterationsProgress) {
		List<TestRunsReportBean> result = Lists.newArrayList();
		try {
			result = dataProvider.fetchFromSavedFilter(Long.valueOf(projectKey), filter, LuceneBulkPageSizes.START.getValue(),
					LuceneBulkPageSizes.UNLIMITED.getValue(), showCustomFields, showIterationsProgress);
		} catch (SearchException e) {
			LOG.error("Error while retrieving Test Runs from saved filter {}", filter, e);
			try {
				resp.sendRedirect("/secure/XrayReport!default.jspa?selectedProjectKey=" + projectManager.getProjectObj(Long.valueOf(projectKey)).getKey() +
																					"&hasErrors=true&error="
						+ i18n.getText("testruns-report-error-fromsavedfilters", filter));
			} catch (IOException e1) {
				LOG.error("Error while retrieving Test Runs from saved filter {}", filter, e1);
			}
		}catch(InvalidTestRunException e) {
			LOG.error(
					"An Error occurred while generating the report, there are invalid Test Runs in your instance. Please contact your JIRA administrator to fix this issue "
							+ " by running the Xray Integrity Checker. For more details please check JIRA logs.", e);
			sendRedirectForInvalidTestRunError(resp, projectKey);
		}
		return result;
	}
	
	/**
	 * Builds the error redirect with selectedProjectKey only when the project is found. For
	 * example, a project with key ABC gives "?selectedProjectKey=ABC&hasErrors=true&error=...",
	 * and a missing project gives "?hasErrors=true&error=...".
	 */
	private void sendRedirectForInvalidTestRunError(HttpServletResponse resp, String projectKey) {
		try {
			Project project = projectManager.getProjectObj(Long.valueOf(projectKey));
			String projectSelected = "";
			if(project != null) {
				projectSelected = "selectedProjectKey=" + project.getKey() + "&";
			}else {
				LOG.error("Project with id '{}' was not found", projectKey);
			}
			resp.sendRedirect(
					"/secure/XrayReport!default.jspa?" + projectSelected + "hasErrors=true&error="
							+ i18n.getText("testruns-report-error-invalidtestruns"));
		} catch (IOException e1) {
			LOG.error(
					"An Error occurred while generating the report, there are invalid Test Runs in your instance.",
					e1);
		}
	}
	
	/**
	 * Headers are set before any byte is copied, because they must be in place before the response
	 * body is committed. A failure while copying is logged and answered with a translated error
	 * redirect.
	 */
	private void streamFileData(HttpServletResponse response, String fileName, ByteArrayOutputStream fileData, String type) throws IOException {
		try (OutputStream out = response.getOutputStream()) {
		    try (ByteArrayInputStream fileStream = new ByteArrayInputStream(fileData.toByteArray())){
	            setResponseHeaders(response, fileName, fileData.size(), type);
	            IOUtils.copy(fileStream, out);
	            out.flush();
		    }
		} catch (Exception e) {
		    LOG.error("Error serving content to client", e);
            response.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error=" + i18n.getText("testruns-report-export-error"));
		}
	}
	
	/**
	 * Content-Length is the in-memory byte count, cast to int. The attachment disposition makes
	 * the browser save the body under the given file name instead of displaying it.
	 */
	private void setResponseHeaders(HttpServletResponse response, String fileName, long size, String type) throws IOException {
		response.setContentType(type);
		response.setContentLength((int) size);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
	}
}
