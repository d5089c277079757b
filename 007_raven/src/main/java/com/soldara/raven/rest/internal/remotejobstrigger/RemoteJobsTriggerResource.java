/*
 * Exposes POST endpoints under /remotejobstrigger that store per-project CI/CD job configurations
 * and start builds on the tool a project has chosen. Each project has one active tool name, kept
 * by cicdActiveConfigurationManager. The create, update, delete, fetch and trigger endpoints read
 * that name first and pass it through CICDToolEnum.valueOf to pick the JENKINS, GITHUB, GITLAB,
 * BAMBOO or AZUREDEVOPS branch, so it must be set before those endpoints are used. Create and
 * update turn a RemoteJobsTriggerRequestDTO into the matching configuration subtype and hand it to
 * cicdConfigurationManager. triggerBuild loads a stored configuration, fills placeholders in its
 * parameter values from the request, sends one HTTP call through Unirest, and returns that call's
 * status inside the JSON body.
 */
package com.soldara.raven.rest.internal.remotejobstrigger;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.http.utils.Base64Coder;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.remotejobstrigger.CICDActiveConfigurationManager;
import com.soldara.raven.remotejobstrigger.CICDConfigurationManager;
import com.soldara.raven.remotejobstrigger.dto.AzureDevopsConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.BambooConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDToolEnum;
import com.soldara.raven.remotejobstrigger.dto.GithubConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GitlabConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.JenkinsConfigurationDTO;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.util.XrayJSONUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most failures these methods detect themselves are returned as HTTP 200 with a responseCode entry
 * in the JSON map, not as error statuses; only the unmatched switch defaults answer with a server
 * error.
 */
@Path(value = "/remotejobstrigger")
@ResourceFilters({ LicenseCheckFilter.class, ExceptionResponseFilter.class })
public class RemoteJobsTriggerResource {
	// Used for debug messages about parameter JSON failures and for messages when a trigger call
	// fails.
	private static final transient Logger logger = LoggerFactory.getLogger(RemoteJobsTriggerResource.class);

    // Sent as the responseCode value when a save is refused or a status update fails, and returned
    // by the trigger methods when no HTTP status was obtained; it travels inside an HTTP 200
    // reply.
    private static final int FAIL_REQUEST_CODE = 500;

    // Returned only by the BAMBOO and JENKINS trigger methods, when the Unirest failure was caused
    // by an SSLHandshakeException, so callers can tell a TLS handshake problem from other
    // failures.
    private static final int SSL_HANDSHAKE_EXCEPTION_CODE = 501;

	// Stores and looks up individual configurations by project key, tool name and configuration
	// name.
	private final CICDConfigurationManager cicdConfigurationManager;

	// Holds one tool name per project; that name must equal a CICDToolEnum constant name because
	// the endpoints pass it to valueOf.
	private final CICDActiveConfigurationManager cicdActiveConfigurationManager;


	// The pattern gives a two-digit day, the full month name and a four-digit year; the month name
	// follows the JVM default locale, since no Locale is passed.
	private final SimpleDateFormat simpleDateFormat;

	// Jackson 1 mapper used only to move the parameters map to and from a JSON string.
	private final ObjectMapper mapper;

	// Keeps the two managers as given and builds the formatter and mapper once, so every request
	// served by this instance reuses them.
	public RemoteJobsTriggerResource(CICDConfigurationManager cicdConfigurationManager,
									 CICDActiveConfigurationManager cicdActiveConfigurationManager) {

		this.cicdConfigurationManager = cicdConfigurationManager;
		this.cicdActiveConfigurationManager= cicdActiveConfigurationManager;
		this.simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
		this.mapper = new ObjectMapper();
    }


    // Reads setActiveConfig and projectKey from the JSON body and stores the first as the
    // project's active tool. The value is stored as given; other endpoints later pass it to
    // CICDToolEnum.valueOf, which throws IllegalArgumentException unless it equals a constant name
    // such as JENKINS.
    @Path(value = "/setActiveConfiguration")
    @POST
    public Response setConfiguration(String requestBody) {
        String activeConfig = XrayJSONUtils.getFieldFromRequestBody(requestBody, "setActiveConfig");
        String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
        cicdActiveConfigurationManager.updateCICDActiveConfiguration(projectKey, activeConfig);
        return Response.ok().build();
    }

    // Turns one configuration on or off. isEnabled goes through Boolean.parseBoolean, so only
    // "true" in any letter case enables it, and any other value, null included, disables it. A
    // successful update answers with an empty JSON map; when the manager returns false, the map
    // carries responseCode 500, still with HTTP 200.
    @Path(value= "/setConfigurationEnabled")
    @POST
    public Response setConfigurationEnabled(String requestBody) {
        String configType = XrayJSONUtils.getFieldFromRequestBody(requestBody, "configType");
        String configName= XrayJSONUtils.getFieldFromRequestBody(requestBody, "configName");
        String isEnabled = XrayJSONUtils.getFieldFromRequestBody(requestBody, "isEnabled");
        String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
        Map<String, String> map = new HashMap<>();
        if(!cicdConfigurationManager.updateCICDConfigurationStatus(projectKey,configType,configName,Boolean.parseBoolean(isEnabled))){
            map.put("responseCode", String.valueOf(FAIL_REQUEST_CODE));
        }
        return Response.ok(map).build();
    }

    
	// Creates a configuration for the project's active tool and refuses duplicate names. New
	// configurations always start with active set to false and the current time as their date. The
	// reply echoes the name, one tool-specific identifier, status "false" and the formatted date.
	@Path(value = "/createConfiguration")
	@POST
	@Produces("application/json")
	public Response createConfiguration(RemoteJobsTriggerRequestDTO dto) {

		CICDConfigurationDTO configurationDTO;
		Map<String, String> map = new HashMap<>();
		String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(dto.getProjectKey());
        // One timestamp serves both the stored DTO and the lastUpdate text in the reply.
        Date date = new Date();
        // validConfig is true when the lookup finds an existing configuration with this project,
        // tool and name, and that blocks creation; Optional.ofNullable turns a null lookup into
        // false.
        boolean validConfig = Optional.ofNullable(cicdConfigurationManager.getCICDConfiguration(dto.getProjectKey(),
                        cicdActiveConfiguration, dto.getConfigurationName()))
                .isPresent();
		if(validConfig) {
			map.put("responseCode", String.valueOf(FAIL_REQUEST_CODE));
			return Response.ok(map).build();
		}
        // Parsed before the switch so every tool gets the same map; unparseable JSON yields an
        // empty map rather than an error.
        Map<String,String> parametersMap = getParametersMapFromJson(dto.getParamMap());
        // valueOf throws IllegalArgumentException if the stored tool name is not a constant name,
        // and NullPointerException if it is null.
        switch(CICDToolEnum.valueOf(cicdActiveConfiguration)) {
            case JENKINS:
                // JENKINS keeps the API token for the build trigger, plus username and password
                // for basic auth; the reply identifies the entry by jobName.
                configurationDTO = new JenkinsConfigurationDTO(dto.getJobName(), dto.getApiToken(),
                        dto.getConfigurationName(), dto.getApiurl(), parametersMap, dto.getUsername(),
                        dto.getPassword(), dto.getProjectKey(),false, date);
                map.put("jobName", dto.getJobName());
	            break;
	        case GITHUB:
		        // GITHUB stores the workflow id from getWorkId and sends it back under the key
		        // workFlowId.
		        configurationDTO = new GithubConfigurationDTO(dto.getRepoName(), dto.getWorkId(), dto.getBranchName(),
				        dto.getConfigurationName(), dto.getApiurl(), parametersMap, dto.getUsername(), dto.getAuthenticationToken(), dto.getProjectKey(),false, date);
		        map.put("workFlowId", dto.getWorkId());
		        break;
            case GITLAB:
                // GITLAB keeps apiToken as the pipeline trigger token and authenticationToken as
                // the bearer token.
                configurationDTO = new GitlabConfigurationDTO(dto.getGitlabProjectId(), dto.getApiToken(), dto.getBranchName(),
                        dto.getConfigurationName(), dto.getApiurl(), parametersMap,
                        dto.getUsername(), dto.getAuthenticationToken(), dto.getProjectKey(), false, date);
                map.put("gitlabProjectId", dto.getGitlabProjectId());
                break;
            case BAMBOO:
                // BAMBOO stores password for basic auth and bambooProjectKey, which
                // triggerBambooBuild joins with planKey to form the queue path.
                configurationDTO = new BambooConfigurationDTO(dto.getPlanKey(), dto.getPassword(), dto.getConfigurationName(), dto.getApiurl(), parametersMap,
                        dto.getUsername(),dto.getProjectKey(),dto.getBambooProjectKey(), false, date);
                map.put("planKey", dto.getPlanKey());
                break;
            case AZUREDEVOPS:
                // AZUREDEVOPS keeps authenticationToken, which triggerAzureDevopsBuild later pairs
                // with username for basic auth.
                configurationDTO = new AzureDevopsConfigurationDTO(dto.getRepoName(), dto.getPipelineId(),
                    dto.getBranchName(), dto.getConfigurationName(), dto.getApiurl(), parametersMap, dto.getUsername(),
                    dto.getAuthenticationToken(), dto.getProjectKey(),false,date);
                map.put("pipelineId", dto.getPipelineId());
                break;
            default:
                // Reached only for a constant with no case above; it answers HTTP 500 instead of
                // the responseCode map.
                return Response.serverError().build();
        }
		// Saved only after the switch has produced a DTO, so the default branch never writes
		// anything.
		cicdConfigurationManager.createCICDConfiguration(configurationDTO);
		map.put("configurationName", dto.getConfigurationName());
        map.put("status", "false");
        map.put("lastUpdate", getDateAsString(date));
        return Response.ok(map).build();
    }


    // Starts a build for the configuration named selectedConfig under the project's active tool.
    // Each case casts the stored configuration to its tool's DTO type, so a stored object of
    // another type throws ClassCastException. A missing configuration fails with
    // NullPointerException inside transformParamMap. The tool's HTTP status, or 500/501 from the
    // trigger method, is returned as responseCode in an HTTP 200 reply.
    @Path(value = "/triggerBuild")
    @POST
    @Produces("application/json")
    public Response triggerBuild(String requestBody) {
        String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
        String configName = XrayJSONUtils.getFieldFromRequestBody(requestBody, "selectedConfig");
        String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(projectKey);
        int responseCode;
        Map<String, String> map = new HashMap<>();
        switch (CICDToolEnum.valueOf(cicdActiveConfiguration)) {
            case JENKINS:
                JenkinsConfigurationDTO jenkinsConfigurationDTO = (JenkinsConfigurationDTO) cicdConfigurationManager.getCICDConfiguration(projectKey,
                        cicdActiveConfiguration, configName);
                // transformParamMap runs first, so placeholders are filled from this request
                // before the trigger method builds its URL or body.
                responseCode = triggerJenkinsBuild(jenkinsConfigurationDTO, transformParamMap(jenkinsConfigurationDTO, requestBody));
                break;
            case GITHUB:
                GithubConfigurationDTO githubConfigurationDTO = (GithubConfigurationDTO) cicdConfigurationManager.getCICDConfiguration(projectKey,
                        cicdActiveConfiguration, configName);
                responseCode = triggerGithubBuild(githubConfigurationDTO, transformParamMap(githubConfigurationDTO, requestBody));
                break;
            case GITLAB:
                GitlabConfigurationDTO gitlabConfigurationDTO = (GitlabConfigurationDTO) cicdConfigurationManager.getCICDConfiguration(projectKey,
                        cicdActiveConfiguration, configName);
                responseCode = triggerGitlabBuild(gitlabConfigurationDTO, transformParamMap(gitlabConfigurationDTO, requestBody));
                break;
            case BAMBOO:
                BambooConfigurationDTO bambooConfigurationDTO = (BambooConfigurationDTO) cicdConfigurationManager.getCICDConfiguration(projectKey,
                        cicdActiveConfiguration, configName);
                responseCode = triggerBambooBuild(bambooConfigurationDTO, transformParamMap(bambooConfigurationDTO, requestBody));
                break;
            case AZUREDEVOPS:
                AzureDevopsConfigurationDTO azureDevopsConfigurationDTO = (AzureDevopsConfigurationDTO) cicdConfigurationManager.getCICDConfiguration(projectKey,
                        cicdActiveConfiguration, configName);
                responseCode = triggerAzureDevopsBuild(azureDevopsConfigurationDTO, transformParamMap(azureDevopsConfigurationDTO, requestBody));
                break;
            default:
                return Response.serverError().build();
        }
        map.put("responseCode", String.valueOf(responseCode));
        return Response.ok(map).build();
    }

	// Removes every stored configuration for the project and active tool whose name equals
	// configurationName. If none match, nothing is deleted and the reply is still an empty HTTP
	// 200. Each listed configuration must have a non-null name, because equals is called on it.
	@Path(value = "/deleteConfiguration")
	@POST
	public Response deleteConfiguration(String requestBody) {
		String configurationName = XrayJSONUtils.getFieldFromRequestBody(requestBody, "configurationName");
		String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
		String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(projectKey);

		// The list is looked up with the constant's getName() value, not with the stored string
		// that create and update pass.
		cicdConfigurationManager.getCICDConfigurationList(projectKey, CICDToolEnum.valueOf(cicdActiveConfiguration).getName())
				.stream().filter(cicdConfig -> cicdConfig.getConfigurationName().equals(configurationName))
				.forEach(cicdConfigurationManager::deleteCICDConfiguration);
		return Response.ok().build();
	}

	// Rebuilds the configuration from the request and saves it in place of the entry named
	// oldConfigName. A rename is refused with HTTP 200 and responseCode 500 when another
	// configuration already has the new name. oldConfigName must be non-null, because equals is
	// called on it. Unlike create, the active flag comes from the request.
	@Path(value = "/updateConfiguration")
	@POST
	@Produces("application/json")
	public Response updateConfiguration(RemoteJobsTriggerRequestDTO dto) {

		CICDConfigurationDTO configurationDTO;
		Map<String, String> map = new HashMap<>();
		String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(dto.getProjectKey());
		Date date = new Date();
		CICDConfigurationDTO cicd = cicdConfigurationManager.getCICDConfiguration(dto.getProjectKey(),
				cicdActiveConfiguration, dto.getConfigurationName());
		// Example: old "nightly" and new "smoke" while "smoke" exists gives a refusal. Old and new
		// both "nightly" passes, even though the lookup finds the entry itself.
		if(!(dto.getOldConfigName().equals(dto.getConfigurationName())) && cicd!=null) {
			map.put("responseCode", String.valueOf(FAIL_REQUEST_CODE));
			return Response.ok(map).build();
		}

        Map<String,String> parametersMap = getParametersMapFromJson(dto.getParamMap());
        switch(CICDToolEnum.valueOf(cicdActiveConfiguration)) {
            case JENKINS:
                configurationDTO = new JenkinsConfigurationDTO(dto.getJobName(), dto.getApiToken(),
                        dto.getConfigurationName(), dto.getApiurl(), parametersMap, dto.getUsername(),
                        dto.getPassword(), dto.getProjectKey(), dto.getActive(), date);
                map.put("jobName", dto.getJobName());
                break;
	        case GITHUB:
		        configurationDTO = new GithubConfigurationDTO(dto.getRepoName(), dto.getWorkId(), dto.getBranchName(),
				        dto.getConfigurationName(), dto.getApiurl(), parametersMap, dto.getUsername(), dto.getAuthenticationToken(),
                        dto.getProjectKey(), dto.getActive(), date);
		        map.put("workFlowId", dto.getWorkId());
		        break;
            case GITLAB:
                configurationDTO = new GitlabConfigurationDTO(dto.getGitlabProjectId(), dto.getApiToken(), dto.getBranchName(),
                        dto.getConfigurationName(), dto.getApiurl(), parametersMap,
                        dto.getUsername(), dto.getAuthenticationToken(),dto.getProjectKey(),dto.getActive(),date);
                map.put("gitlabProjectId", dto.getGitlabProjectId());
                break;
            case BAMBOO:
                configurationDTO = new BambooConfigurationDTO(dto.getPlanKey(), dto.getPassword(), dto.getConfigurationName(), dto.getApiurl(), parametersMap,
                        dto.getUsername(),dto.getProjectKey(),dto.getBambooProjectKey(), dto.getActive(),date);
                map.put("planKey", dto.getPlanKey());
                break;
        case AZUREDEVOPS:
                configurationDTO = new AzureDevopsConfigurationDTO(dto.getRepoName(), dto.getPipelineId(), dto.getBranchName(),
                        dto.getConfigurationName(), dto.getApiurl(), parametersMap,
                        dto.getUsername(), dto.getAuthenticationToken(),dto.getProjectKey(),
                        dto.getActive(), date);
                map.put("pipelineId", dto.getPipelineId());
                break;
            default:
                return Response.serverError().build();
        }
		// The old name is passed so the manager can locate the entry to replace even when
		// configurationName has changed.
		cicdConfigurationManager.updateCICDConfiguration(configurationDTO, dto.getOldConfigName());
		map.put("configurationName", dto.getConfigurationName());
        map.put("status", "false");
        map.put("lastUpdate", getDateAsString(date));
        return Response.ok(map).build();
    }


	// Returns the stored fields of one configuration as a flat string map, including the stored
	// tokens and passwords. A missing configuration throws NullPointerException at the first
	// getter. paramMap holds the parameters as a JSON string, or an empty string if serialisation
	// failed.
	@Path(value = "/getConfigurationDTO")
	@POST
	public Response getConfigurationDTO(String requestBody) {
		String configurationName = XrayJSONUtils.getFieldFromRequestBody(requestBody, "configurationName");
		String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
		String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(projectKey);
        Map<String, String> map = new HashMap<>();
        // Looked up with the constant's getName() value, as in deleteConfiguration.
        CICDConfigurationDTO cicdConfigurationDTO = cicdConfigurationManager.getCICDConfiguration(projectKey, CICDToolEnum.valueOf(cicdActiveConfiguration).getName(), configurationName);
		map.put("configurationName", cicdConfigurationDTO.getConfigurationName());
		map.put("username", cicdConfigurationDTO.getUserName());
		map.put("apiurl", cicdConfigurationDTO.getApiUrl());
		map.put("paramMap", getJsonFromMap(cicdConfigurationDTO));
        // The shared fields are already in the map; each case adds only its own tool's keys, and
        // the default adds nothing.
        switch (CICDToolEnum.valueOf(cicdActiveConfiguration)) {

            case JENKINS:
                JenkinsConfigurationDTO jenkinsConfigurationDTO = (JenkinsConfigurationDTO) cicdConfigurationDTO;
                map.put("jobName", jenkinsConfigurationDTO.getJobName());
                map.put("apiToken", jenkinsConfigurationDTO.getJenkinsApiToken());
                map.put("password", jenkinsConfigurationDTO.getPassword());
                break;

            case GITHUB:
                GithubConfigurationDTO githubConfigurationDTO = (GithubConfigurationDTO) cicdConfigurationDTO;
                map.put("repoName", githubConfigurationDTO.getRepoName());
	            // The key here is workId, while createConfiguration and updateConfiguration reply
	            // with workFlowId for the same value.
	            map.put("workId", githubConfigurationDTO.getWorkId());
	            map.put("branchName", githubConfigurationDTO.getBranchName());
                map.put("authenticationToken", githubConfigurationDTO.getAuthenticationToken());
		        break;
            case GITLAB:
                GitlabConfigurationDTO gitlabConfigurationDTO = (GitlabConfigurationDTO) cicdConfigurationDTO;
                map.put("apiToken", gitlabConfigurationDTO.getApiToken());
                map.put("gitlabProjectId", gitlabConfigurationDTO.getGitLabProjectId());
                map.put("branchName", gitlabConfigurationDTO.getBranchName());
                map.put("authenticationToken", gitlabConfigurationDTO.getAuthenticationToken());
                break;
            case BAMBOO:
                BambooConfigurationDTO bambooConfigurationDTO = (BambooConfigurationDTO) cicdConfigurationDTO;
                map.put("planKey", bambooConfigurationDTO.getBambooPlanKey());
                map.put("password", bambooConfigurationDTO.getPassword());
                map.put("bambooProjectKey", bambooConfigurationDTO.getBambooProjectKey());
                break;
            case AZUREDEVOPS:
                AzureDevopsConfigurationDTO azuredevopsConfigurationDTO = (AzureDevopsConfigurationDTO) cicdConfigurationDTO;
                map.put("repoName", azuredevopsConfigurationDTO.getRepoName());
                map.put("pipelineId", azuredevopsConfigurationDTO.getAzurePipelineID());
                map.put("branchName", azuredevopsConfigurationDTO.getBranchName());
                map.put("authenticationToken", azuredevopsConfigurationDTO.getAuthenticationToken());
                break;
            default:
                break;
        }
        return Response.ok(map).build();
    }


    // Formats with the shared pattern and drops one leading zero from the day, so day 05 becomes 5
    // while 15 and 30 are unchanged. replaceFirst removes the first "0" in the string, and the
    // check guarantees that this zero is the string's first character.
    private String getDateAsString(Date date) {
        String dateString = simpleDateFormat.format(date);
        if (dateString.charAt(0) == '0') {
            dateString = dateString.replaceFirst("0", "");
        }
        return dateString;
    }

    /**
     * Method to convert CICDConfigurationDTO Parameter Map to a Json
     * used for sending to UI
     * <p>
     *
     * @param cicdConfigurationDTO (The CICD configuration to get parameters map from)
     */

    private String getJsonFromMap(CICDConfigurationDTO cicdConfigurationDTO) {
        // Serialises getParameters() with the shared mapper. On an IOException the error is logged
        // at debug level only, and the caller receives an empty string rather than "{}".
        try {
            return mapper.writeValueAsString(cicdConfigurationDTO.getParameters());
        } catch (IOException ignored) {
            logger.debug("Error in converting CICD parameters map to json");
        }
        return "";
    }

    /**
     * Method to convert Json recieved from UI to CICDParameters Map.
     * <p>
     *
     * @param parameters (The parameters json to get the map from)
     */

    private Map<String, String> getParametersMapFromJson(String parameters) {
        // Deserialises into a Map<String,String> through the anonymous TypeReference, which keeps
        // the generic type at runtime. An IOException from malformed JSON is logged at debug level
        // and yields a new empty HashMap, so create and update then save a configuration with no
        // parameters.
        try {
            return mapper.readValue(parameters, new TypeReference<Map<String, String>>() {
            });
        } catch (IOException ignored) {
            logger.debug("Error in parsing CICD parameters json");
        }
        return new HashMap<>();
    }

    // Fills placeholders in the configuration's parameter values from the trigger request and
    // returns the same map object that getParameters() returned, edited in place through replace.
    // Custom-field placeholders ${name} are filled first, then ${ISSUE_KEY}, ${TESTS_KEY}, ${USER}
    // and ${PROJECT_KEY}, so a custom value that contains one of those fixed placeholders is
    // filled as well.
    private Map<String, String> transformParamMap(CICDConfigurationDTO configurationDTO, String requestBody) {

        String customFieldListMap = XrayJSONUtils.getFieldFromRequestBody(requestBody, "customFieldValuesMap");
        String testExecKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "testexecIssueKey");
        String projectKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "projectKey");
        String username = XrayJSONUtils.getFieldFromRequestBody(requestBody, "username");
        String testsKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "testsKey");
        String testplanKey = XrayJSONUtils.getFieldFromRequestBody(requestBody, "testplanIssueKey");

        Map<String, String> map = configurationDTO.getParameters();
        // Returning here skips the substring below, so an empty map never depends on the shape of
        // customFieldValuesMap.
        if(map.isEmpty()) return map;
        String cicdParame,cicdParam;

        // Replace ${name} placeholders with the values of the "name=[value], ..." custom field entries
        String field = customFieldListMap.substring(1, customFieldListMap.length() - 1);
        // The outer braces are cut first, so customFieldValuesMap must be at least two characters
        // long or substring throws. Trace for "{a=[1], b=[2]}": field is "a=[1], b=[2]". Pass one
        // takes name "a" and value "[1]", keeping the brackets. Pass two takes "b" and "[2]" and
        // leaves "[2]", which has no "=", so the loop ends.
        while (!field.equals("") && field.contains("=")) {
            cicdParame = field.substring(0,field.indexOf("="));
            // The value runs to the first "]" in the whole remaining string, so a value is
            // expected to hold no "]" of its own.
            cicdParam = field.substring(field.indexOf("=")+1,field.indexOf("]")+1);
            for (Map.Entry<String, String> entry: map.entrySet()) {
                String parameter = entry.getValue();
                String key = entry.getKey();
                // Only the exact ${name} text is matched; every occurrence in a value is replaced,
                // and other values are left untouched.
                if (parameter.contains("${" + cicdParame + "}")) {
                    String newValue = parameter.replace("${" + cicdParame + "}", cicdParam);
                    map.replace(key, newValue);
                }
            }   
            // Removes this entry so the next pass starts at the following name. String.replace
            // drops every occurrence of "name=" and "value, " in the rest of the string. The last
            // entry loses only its "name=" part, because it has no trailing ", ".
            field = field.replace(cicdParame + "=", "").replace(cicdParam + ", ","");
        }

        for (Map.Entry<String, String> entry: map.entrySet()) {
            String parameter = entry.getValue();
            String key = entry.getKey();
            // A test execution key wins over a test plan key; if both are empty, the ${ISSUE_KEY}
            // text stays as it is.
            if(parameter.contains("${ISSUE_KEY}")){
                if(!testExecKey.isEmpty()){
                    parameter = parameter.replace("${ISSUE_KEY}",testExecKey);
                } else if(!testplanKey.isEmpty()){
                    parameter = parameter.replace("${ISSUE_KEY}",testplanKey);
                }
            }
            if(parameter.contains("${TESTS_KEY}")) {
                parameter = parameter.replace("${TESTS_KEY}",testsKey);
            }
            if(parameter.contains("${USER}")) {
                parameter = parameter.replace("${USER}",username);
            }
            if(parameter.contains("${PROJECT_KEY}")) {
                parameter = parameter.replace("${PROJECT_KEY}",projectKey);
            }
            // Written back for every key, whether or not anything was replaced.
            map.replace(key, parameter);
        }
        return map;
    }


	// Starts a workflow dispatch: a POST to
	// {apiUrl}/repos/{username}/{repoName}/actions/workflows/{workId}/dispatches with a bearer
	// token, naming the branch as ref and sending the parameters as inputs. Returns the response
	// status, or 500 if Unirest throws; an SSL handshake failure is not told apart here.
	private int triggerGithubBuild(GithubConfigurationDTO configurationDTO, Map<String, String> inputMap) {

		// Unirest timeouts are static settings, so this call changes them for every Unirest
		// request in the process; zero is passed for both connect and socket timeout.
		Unirest.setTimeouts(0, 0);
		HttpResponse<String> response;
		int status = FAIL_REQUEST_CODE;
		String inputs = "";
        // Builds the inputs object by hand. For {env=qa} the loop gives {"env":"qa", and the last
        // comma is cut before "}" is added, giving {"env":"qa"}. Keys and values are inserted as
        // given.
        if (inputMap.isEmpty()) {
	        inputs = "{}";
        } else{
	        inputs = "{";
	        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
		        inputs += "" + "\"";
		        inputs += entry.getKey();
		        inputs += "\"" + ":";
		        inputs += "\"";
		        inputs += entry.getValue();
		        inputs += "\"";
		        inputs += ",";
	        }
	        inputs = inputs.substring(0, inputs.length() - 1);
	        inputs += "}";
        }

		try {
			String url = configurationDTO.getApiUrl().startsWith("http://") ||
					configurationDTO.getApiUrl().startsWith("https://") ?
					configurationDTO.getApiUrl() : "https://" + configurationDTO.getApiUrl();
			response = Unirest.post(url + "/repos/" + configurationDTO.getUserName() + "/" + configurationDTO.getRepoName() +
							"/actions/workflows/" + configurationDTO.getWorkId() + "/dispatches")
					.header("Accept", "application/vnd.github+json")
                    .header("Authorization", "Bearer "+configurationDTO.getAuthenticationToken())
                    .header("Content-Type", "text/plain")
                    .body("{\"ref\": \"" + configurationDTO.getBranchName()+ "\", \"inputs\": " +
							 inputs + " }")
					.asString();
			// Any HTTP status, success or error, reaches triggerBuild's responseCode unchanged.
			status = response.getStatus();
		} catch (UnirestException e) {
			e.printStackTrace();
            logger.error("TRIGGER BUILD ERROR MESSAGE: " + e.getMessage());
		}
		return status;
	}

    // Queues a plan run with a POST to
    // {apiUrl}/rest/api/latest/queue/{bambooProjectKey}-{planKey}?, sending basic auth built from
    // username and password. Each parameter becomes a URL-encoded query pair: env=qa adds
    // bamboo.variable.env=qa&, and the trailing "&", or a lone "?", stays on the URL. Returns the
    // HTTP status, 501 when the failure cause is an SSLHandshakeException, and 500 for other
    // Unirest failures.
    private int triggerBambooBuild(BambooConfigurationDTO configurationDTO,
                                      Map<String, String> inputMap) {
        Unirest.setTimeouts(0, 0);
        HttpResponse<String> response;
        try {
            String creds = configurationDTO.getUserName() + ":" + configurationDTO.getPassword();
            // Base64 of "username:password" forms the Basic authorization value.
            String encodedBasicAuth = "Basic " + Base64Coder.encodeString(creds);
            String url = configurationDTO.getApiUrl().startsWith("http://") ||
                    configurationDTO.getApiUrl().startsWith("https://") ?
                    configurationDTO.getApiUrl() : "https://" + configurationDTO.getApiUrl();
            String urlToCall = url + "/rest/api/latest/queue/" + configurationDTO.getBambooProjectKey() + "-"
                    + configurationDTO.getBambooPlanKey() + "?";
            if (!inputMap.isEmpty()) {
                for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                    urlToCall += URLEncoder.encode("bamboo.variable." + entry.getKey(), "UTF-8");
                    urlToCall += "=";
                    urlToCall += URLEncoder.encode((entry.getValue()), "UTF-8");
                    urlToCall += "&";
                }
            }

            response = Unirest.post(urlToCall)
                    .header("Authorization", encodedBasicAuth)
                    .asString();
            return response.getStatus();
        } catch (UnirestException e) {
            logger.error(" BAMBOO TRIGGER ERROR: " + e.getMessage());
            if (e.getCause() instanceof SSLHandshakeException) {
                return SSL_HANDSHAKE_EXCEPTION_CODE;
            } else {
                return FAIL_REQUEST_CODE;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

	// Starts a job with a GET to {apiUrl}/job/{encoded jobName}. With no parameters it calls
	// /build?token=...; otherwise it calls /buildWithParameters?token=...& followed by encoded
	// key=value& pairs. Basic auth is built from username and password. Returns the HTTP status,
	// 501 when the exception cause is an SSLHandshakeException, and 500 for any other Unirest or
	// encoding failure.
	private int triggerJenkinsBuild(JenkinsConfigurationDTO configurationDTO,
									Map<String, String> inputMap) {
		try {
			Unirest.setTimeouts(0, 0);
			String url = configurationDTO.getApiUrl().startsWith("http://") ||
					configurationDTO.getApiUrl().startsWith("https://") ?
					configurationDTO.getApiUrl() : "https://" + configurationDTO.getApiUrl();
			String buildUrl = url + "/job/" + URLEncoder.encode((configurationDTO.getJobName()), "UTF-8");

			// The endpoint depends only on whether the transformed map is empty; for example,
			// {env=qa} gives /buildWithParameters?token=<encoded token>&env=qa&.
			if (inputMap.isEmpty()) {
				buildUrl += "/build?token=" + URLEncoder.encode(configurationDTO.getJenkinsApiToken(), "UTF-8");
			} else {
				buildUrl += "/buildWithParameters?token=" + URLEncoder.encode(configurationDTO.getJenkinsApiToken(), "UTF-8") + "&";
				for (Map.Entry<String, String> entry : inputMap.entrySet()) {
					buildUrl += URLEncoder.encode(entry.getKey(), "UTF-8");
					buildUrl += "=";
					buildUrl += URLEncoder.encode(entry.getValue(), "UTF-8");
					buildUrl += "&";
				}
			}
			String creds = configurationDTO.getUserName() + ":" + configurationDTO.getPassword();
			String encodedBasicAuth = "Basic " + Base64Coder.encodeString(creds);
			Unirest.setTimeouts(0, 0);
			HttpResponse<String> response = Unirest.get(buildUrl)
					.header("Authorization", encodedBasicAuth)
					.asString();
			return response.getStatus();
		} catch (UnirestException | UnsupportedEncodingException e) {
			// Failures are logged at info level here, while the other trigger methods log them at
			// error level.
			logger.info(e.getMessage());
			if (e.getCause() instanceof SSLHandshakeException) {
				return SSL_HANDSHAKE_EXCEPTION_CODE;
			} else {
				return FAIL_REQUEST_CODE;
			}
		}

	}

    // Runs a pipeline trigger with a POST to
    // {apiUrl}/api/v4/projects/{gitlabProjectId}/ref/{branchName}/trigger/pipeline?token={apiToken},
    // with authenticationToken as bearer token and a JSON body of variables. Returns the HTTP
    // status, or 500 when Unirest throws, SSL failures included.
    private int triggerGitlabBuild(GitlabConfigurationDTO configurationDTO, Map<String, String> parametersMap) {
        Unirest.setTimeouts(0, 0);
        HttpResponse<String> response;
        String parameters = "";
        int responseCode = FAIL_REQUEST_CODE;
        // Each parameter key is wrapped as variables[key], so {env=qa} gives
        // {"variables[env]":"qa"}; an empty map sends {}.
        if (parametersMap.isEmpty()) {
            parameters = "{}";
        } else {
            parameters = "{";
            for (Map.Entry<String, String> entry : parametersMap.entrySet()) {
                parameters += "" + "\"";
                parameters += "variables[";
                parameters += entry.getKey();
                parameters += "]";
                parameters += "\"" + ":";
                parameters += "\"";
                parameters += entry.getValue();
                parameters += "\"";
                parameters += ",";
            }
            parameters = parameters.substring(0, parameters.length() - 1);
            parameters += "}";
        }

        try {
            String url = configurationDTO.getApiUrl().startsWith("http://") ||
                    configurationDTO.getApiUrl().startsWith("https://") ?
                   configurationDTO.getApiUrl() : "https://" + configurationDTO.getApiUrl();
            response = Unirest.post(url + "/api/v4/projects/" + configurationDTO.getGitLabProjectId() +
                            "/ref/" + configurationDTO.getBranchName() +
                            "/trigger/pipeline?token=" + configurationDTO.getApiToken())
                    .header("Authorization", "Bearer " + configurationDTO.getAuthenticationToken())
                    .header("Content-Type", "application/json")
                    .body(parameters)
                    .asString();
            responseCode = response.getStatus();
        } catch (UnirestException e) {
            logger.error("GITLAB BUILD ERROR MESSAGE" + e.getMessage());
        }
        return responseCode;
    }

    // Runs a pipeline with a POST to {apiUrl}/{username}/{encoded
    // repoName}/_apis/pipelines/{pipelineId}/runs plus the api-version query, using basic auth
    // built from username and authenticationToken. Parameters go into templateparameters as a flat
    // JSON object, so {env=qa} gives {"env":"qa"}. Returns the HTTP status, or 500 when Unirest or
    // URL encoding fails.
    private int triggerAzureDevopsBuild(AzureDevopsConfigurationDTO azureDevopsConfigurationDTO, Map<String, String> map) {
        Unirest.setTimeouts(0, 0);
        HttpResponse<String> response;
        int status = FAIL_REQUEST_CODE;
        try {
            String url = azureDevopsConfigurationDTO.getApiUrl().startsWith("http://") ||
                    azureDevopsConfigurationDTO.getApiUrl().startsWith("https://") ?
                    azureDevopsConfigurationDTO.getApiUrl() : "https://" + azureDevopsConfigurationDTO.getApiUrl();
            // Only repoName is URL-encoded; username and pipeline id are inserted as stored.
            String urlToCall = url  + "/" + azureDevopsConfigurationDTO.getUserName() + "/" + URLEncoder.encode((azureDevopsConfigurationDTO.getRepoName()), "UTF-8") + "/_apis/pipelines/" + azureDevopsConfigurationDTO.getAzurePipelineID() + "/runs?api-version=6.0-preview.1";
            String creds = azureDevopsConfigurationDTO.getUserName() + ":" + azureDevopsConfigurationDTO.getAuthenticationToken();
            String encodedBasicAuth = "Basic " + Base64Coder.encodeString(creds);
            String templateParameters = "";
            if (map.isEmpty()) {
                templateParameters = "{}";
            } else {
                templateParameters = "{";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    templateParameters += "" + "\"";
                    templateParameters += entry.getKey();
                    templateParameters += "\"" + ":";
                    templateParameters += "\"";
                    templateParameters += entry.getValue();
                    templateParameters += "\"";
                    templateParameters += ",";
                }
                templateParameters = templateParameters.substring(0, templateParameters.length() - 1);
                templateParameters += "}";
            }
            String urlBody = "{\"resources\": {\"repositories\": {\"self\": {\"refName\": \"refs/heads/main\"}}},\"templateparameters\":" +
                    templateParameters + " }";
            response = Unirest.post(urlToCall)
                    .header("Content-Type", "application/json")
                    .header("Authorization", encodedBasicAuth)
                    .body(urlBody)
                    .asString();

            status = response.getStatus();
        } catch (UnirestException e) {
            logger.error("DEVOPS BUILD ERROR MESSAGE: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("DEVOPS BUILD ERROR MESSAGE: " + e.getMessage());
        }

        return status;
    }



}
