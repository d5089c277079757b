/*
 * Declares only String constants and no methods: plain keys such as "Key", dotted keys such as
 * "Project.Key", keys with spaces such as "Due Date", and keys ending in Count. Every field is
 * implicitly public, static and final, and each value is a compile-time constant. Java therefore
 * copies the literal into each class that reads it when that class is compiled, so changing a
 * value here means rebuilding those classes too. Some constants hold the same text, and two such
 * keys compare equal wherever they are used.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping;

/**
 * A class that implements this interface can use the names without qualification; any other class
 * writes XporterFieldsConst.CONST_FIELD_KEY and so on, and nothing ever needs an instance.
 */
public interface XporterFieldsConst {

	/*
	 * Issue level constants
	 */
	public static final String CONST_FIELD_KEY = "Key";
	public static final String CONST_FIELD_SUMMARY = "Summary";
	public static final String CONST_FIELD_DESCRIPTION = "Description";
	public static final String CONST_FIELD_DOCUMENTID = "DocumentId";
	public static final String CONST_FIELD_ID = "Id";
	public static final String CONST_FIELD_BASEURL = "BaseURL";
	public static final String CONST_FIELD_URL = "URL";
	public static final String CONST_FIELD_TICKET_URL = "TicketURL";
	public static final String CONST_FIELD_ENVIRONMENT = "Environment";

	/**
	 * Time quantities come in pairs in which the second key is the first with Formatted appended,
	 * so "OriginalEstimate" + "Formatted" equals the next constant exactly.
	 */
	public static final String CONST_FIELD_ORIGINALESTIMATE = "OriginalEstimate";
	public static final String CONST_FIELD_ORIGINALESTIMATEFORMATTED = "OriginalEstimateFormatted";

	/**
	 * The value follows the Aggregate plus OriginalEstimate pattern of the next line, although the
	 * constant's name contains TIME, so go by the value when matching keys.
	 */
	public static final String CONST_FIELD_AGGREGATE_TIME_ORIGINAL_ESTIMATE = "AggregateOriginalEstimate";
	public static final String CONST_FIELD_AGGREGATE_ORIGINAL_ESTIMATE_FORMATTED = "AggregateOriginalEstimateFormatted";

	public static final String CONST_FIELD_REMAININGESTIMATE = "RemainingEstimate";
	public static final String CONST_FIELD_REMAININGESTIMATEFORMATTED = "RemainingEstimateFormatted";

	public static final String CONST_FIELD_AGGREGATE_REMAININGESTIMATE = "AggregateRemainingEstimate";
	public static final String CONST_FIELD_AGGREGATE_REMAININGESTIMATEFORMATTED = "AggregateRemainingEstimateFormatted";

	/**
	 * "TimeSpent" and "Time Spent" differ only by a space. String comparison is exact, so they are
	 * two separate keys.
	 */
	public static final String CONST_FIELD_TIMESPENT = "TimeSpent";
	public static final String CONST_FIELD_TIME_SPENT = "Time Spent";
	public static final String CONST_FIELD_TIMESPENTFORMATTED = "TimeSpentFormatted";

	public static final String CONST_FIELD_AGGREGATE_TIMESPENT = "AggregateTimeSpent";
	public static final String CONST_FIELD_AGGREGATE_TIMESPENTFORMATTED = "AggregateTimeSpentFormatted";

	public static final String CONST_FIELD_VOTES = "Votes";
	public static final String CONST_FIELD_WATCHES = "Watches";

	// Issue Types
	public static final String CONST_FIELD_ISSUETYPENAME = "IssueTypeName";
	/**
	 * Holds the same text as CONST_FIELD_ISSUE_TYPE in the static group below; being equal
	 * compile-time constants, both refer to the same interned String.
	 */
	public static final String CONST_FIELD_ISSUETYPE = "Issue Type";
	/**
	 * The dotted keys start with the "Issue Type" text followed by a dot, so "Issue
	 * Type.Id".startsWith(CONST_FIELD_ISSUETYPE + ".") is true for each of the four.
	 */
	public static final String CONST_FIELD_ISSUETYPE_ID = "Issue Type.Id";
	public static final String CONST_FIELD_ISSUETYPE_NAME = "Issue Type.Name";
	public static final String CONST_FIELD_ISSUETYPE_TYPE = "Issue Type.Type";
	public static final String CONST_FIELD_ISSUETYPE_ICON_URL = "Issue Type.IconURL";
	public static final String CONST_FIELD_ISSUETYPENAMETRANSLATED = "IssueTypeNameTranslated";
	public static final String CONST_FIELD_ISSUETYPEDESCRIPTION = "IssueTypeDescription";
	public static final String CONST_FIELD_ISSUETYPEDESCRIPTIONTRANSLATED = "IssueTypeDescriptionTranslated";

	// Statuses
	public static final String CONST_FIELD_STATUS = "Status";
	public static final String CONST_FIELD_STATUSTRANSLATED = "StatusTranslated";
	public static final String CONST_FIELD_STATUSDESCRIPTION = "StatusDescription";
	public static final String CONST_FIELD_STATUSDESCRIPTIONTRANSLATED = "StatusDescriptionTranslated";

	// Priorities
	public static final String CONST_FIELD_PRIORITY = "Priority";
	public static final String CONST_FIELD_PRIORITYTRANSLATED = "PriorityTranslated";
	public static final String CONST_FIELD_PRIORITYDESCRIPTION = "PriorityDescription";
	public static final String CONST_FIELD_PRIORITYDESCRIPTIONTRANSLATED = "PriorityDescriptionTranslated";

	// Resolutions
	public static final String CONST_FIELD_RESOLUTION = "Resolution";
	public static final String CONST_FIELD_RESOLUTIONTRANSLATED = "ResolutionTranslated";
	public static final String CONST_FIELD_RESOLUTIONDESCRIPTION = "ResolutionDescription";
	public static final String CONST_FIELD_RESOLUTIONDESCRIPTIONTRANSLATED = "ResolutionDescriptionTranslated";
	public static final String CONST_FIELD_RESOLUTIONDATE = "ResolutionDate";
	public static final String CONST_FIELD_RESOLUTIONDATETIME = "ResolutionDateTime";

	// Parents
	public static final String CONST_FIELD_PARENTISSUEID = "ParentIssueId";
	public static final String CONST_FIELD_PARENTISSUEKEY = "ParentIssueKey";
	public static final String CONST_FIELD_PARENTISSUEDESCRIPTION = "ParentIssueDescription";
	public static final String CONST_FIELD_PARENTISSUESUMMARY = "ParentIssueSummary";

	// Projects
	public static final String CONST_FIELD_PROJECTID = "ProjectId";
	/**
	 * In this group, names with an underscore after PROJECT hold the dotted form ("Project.Id")
	 * and names without it hold the joined form ("ProjectId"), so each pair names the same item in
	 * two spellings.
	 */
	public static final String CONST_FIELD_PROJECT_ID = "Project.Id";
	public static final String CONST_FIELD_PROJECTKEY = "ProjectKey";
	public static final String CONST_FIELD_PROJECT_KEY = "Project.Key";
	public static final String CONST_FIELD_PROJECTNAME = "ProjectName";
	public static final String CONST_FIELD_PROJECT_NAME = "Project.Name";
	public static final String CONST_FIELD_PROJECTDESCRIPTION = "ProjectDescription";
	public static final String CONST_FIELD_PROJECT_DESCRIPTION = "Project.Description";
	public static final String CONST_FIELD_PROJECTURL = "ProjectURL";
	public static final String CONST_FIELD_PROJECT_URL = "Project.URL";
	public static final String CONST_FIELD_PROJECTLEAD = "ProjectLead";
	public static final String CONST_FIELD_PROJECT_LEAD = "Project.Lead";
	public static final String CONST_FIELD_PROJECTCOMPONENTS = "ProjectComponents";
	public static final String CONST_FIELD_PROJECT_COMPONENTS = "Project.Components";
	/**
	 * Category is the only project key here with a dotted form and no joined twin.
	 */
	public static final String CONST_FIELD_PROJECT_CATEGORY = "Project.Category";

	// Reporters
	public static final String CONST_FIELD_REPORTERID = "ReporterId";
	public static final String CONST_FIELD_REPORTER = "Reporter";
	public static final String CONST_FIELD_REPORTERUSERNAME = "ReporterUserName";
	public static final String CONST_FIELD_REPORTERUSERDISPLAYNAME = "ReporterUserDisplayName";
	public static final String CONST_FIELD_REPORTERUSEREMAILADDRESS = "ReporterUserEmailAddress";
	public static final String CONST_FIELD_REPORTERGROUPS = "ReporterGroups";

	// Assignees
	public static final String CONST_FIELD_ASSIGNEEID = "AssigneeId";
	public static final String CONST_FIELD_ASSIGNEEUSERNAME = "AssigneeUserName";
	public static final String CONST_FIELD_ASSIGNEEUSERDISPLAYNAME = "AssigneeUserDisplayName";
	public static final String CONST_FIELD_ASSIGNEEUSEREMAILADDRESS = "AssigneeUserEmailAddress";
	public static final String CONST_FIELD_ASSIGNEEGROUPS = "AssigneeGroups";

	// Versions
	public static final String CONST_FIELD_AFFECTEDVERSIONS = "AffectedVersions";
	/**
	 * Each version key has a second key ending in List; the release-date key follows the same
	 * rule.
	 */
	public static final String CONST_FIELD_AFFECTEDVERSIONSLIST = "AffectedVersionsList";
	public static final String CONST_FIELD_FIXVERSIONS = "FixVersions";
	public static final String CONST_FIELD_FIXVERSIONSLIST = "FixVersionsList";
	public static final String CONST_FIELD_FIXVERSIONSRELEASEDATE = "FixVersionsReleaseDate";
	public static final String CONST_FIELD_FIXVERSIONSRELEASEDATELIST = "FixVersionsReleaseDateList";

	// Components
	public static final String CONST_FIELD_COMPONENTS_OLD = "Components";

	// Labels
	public static final String CONST_FIELD_LABELS = "Labels";

	// Subtasks
	public static final String CONST_FIELD_SUBTASKS = "SubTasks";

	// Others
	public static final String CONST_FIELD_SECURITYLEVEL = "SecurityLevel";
	public static final String CONST_FIELD_SECURITYLEVELID = "SecurityLevelId";
	public static final String CONST_FIELD_SECURITYLEVELDESCRIPTION = "SecurityLevelDescription";

	public static final String CONST_FIELD_USERNAME = "UserName";
	/**
	 * "Username" differs from "UserName" only by the case of one letter, and String.equals is case
	 * sensitive, so the two never match each other.
	 */
	public static final String CONST_FIELD_USERNAME2 = "Username";
	public static final String CONST_FIELD_USERDISPLAYNAME = "UserDisplayName";
	public static final String CONST_FIELD_USEREMAILADDRESS = "UserEmailAddress";

	// User Role
	public static final String CONST_FIELD_USERROLE = "UserRole";

	// User Settings
	public static final String CONST_FIELD_USERTIMEZONE = "userTimeZone";
	/**
	 * The name lacks the FIELD part. Like "userTimeZone" above, the value starts with a lower-case
	 * letter, unlike most keys here, so a lookup must keep that case.
	 */
	public static final String CONST_USER_LOCALE = "userLocale";

	public static final String CONST_FIELD_CREATEDDATE = "CreatedDate";
	public static final String CONST_FIELD_CREATED = "Created";
	public static final String CONST_FIELD_CREATEDDATETIME = "CreatedDateTime";

	/**
	 * The value is "DueDate" even though the name repeats a D. The next key is the spaced form,
	 * and the one after adds Time.
	 */
	public static final String CONST_FIELD_DUEDDATE = "DueDate";
	public static final String CONST_FIELD_DUE_DATE = "Due Date";
	public static final String CONST_FIELD_DUEDATETIME = "DueDateTime";

	/**
	 * As with the due-date group, the name differs from the value "UpdatedDate"; match on the
	 * value.
	 */
	public static final String CONST_FIELD_UPDATEDDDATE = "UpdatedDate";
	public static final String CONST_FIELD_UPDATED = "Updated";
	public static final String CONST_FIELD_UPDATEDDDATETIME = "UpdatedDateTime";

	public static final String CONST_FIELD_RESOLVED = "Resolved";

	// Epic membership
	public static final String CONST_FIELD_BELONGSTOEPIC = "BelongsToEpic";
	public static final String CONST_FIELD_ISSUESINEPICCOUNT = "IssuesInEpicCount";

	/**
	 * Each counter key ends in Count, so a key's spelling marks it as a count rather than a list
	 * or single value.
	 */
	public static final String CONST_FIELD_COMMENTSCOUNT = "CommentsCount";
	public static final String CONST_FIELD_COMPONENTSCOUNT = "ComponentsCount";
	public static final String CONST_FIELD_ATTACHMENTS = "Attachments";
	public static final String CONST_FIELD_ATTACHMENTSCOUNT = "AttachmentsCount";
	public static final String CONST_FIELD_APPROVALSCOUNT = "ApprovalsCount";
	/**
	 * "ApprovalsCount".startsWith(CONST_FIELD_APPROVALS_PREFIX) is true, so a check by prefix
	 * alone also accepts the count key unless the exact count key is tested first. The same holds
	 * for the Labels and development prefixes further down.
	 */
	public static final String CONST_FIELD_APPROVALS_PREFIX = "Approvals";
	public static final String CONST_FIELD_USERSAPPROVALSCOUNT = "UsersApprovalsCount";
	public static final String CONST_FIELD_USERSAPPROVALS_PREFIX = "UsersApprovals";
	public static final String CONST_FIELD_IMAGESCOUNT = "ImagesCount";
	public static final String CONST_FIELD_WORKLOGSCOUNT = "WorklogsCount";
	public static final String CONST_FIELD_SUBTASKSCOUNT = "SubtasksCount";
	public static final String CONST_FIELD_LINKSCOUNT = "LinksCount";
	/**
	 * The value uses "HistoryEntriesCount" rather than the shorter form in the name.
	 */
	public static final String CONST_FIELD_HISTORYCOUNT = "HistoryEntriesCount";
	public static final String CONST_FIELD_SPRINTSCOUNT = "SprintsCount";

	public static final String CONST_FIELD_STATUSTRANSITIONSCOUNT = "StatusTransitionsCount";
	public static final String CONST_FIELD_ACTIVITYENTRIESCOUNT = "ActivityEntriesCount";
	public static final String CONST_FIELD_PARAMETERSCOUNT = "ParametersCount";

	public static final String CONST_FIELD_ATTACHMENTSRESOURCES = "AttachmentsResources";
	public static final String CONST_FIELD_IMAGES = "Images";
	public static final String CONST_FIELD_INDEXEDIMAGES = "IndexedImages";
	public static final String CONST_FIELD_CUSTOMFIELD = "CustomField";

	public static final String CONST_FIELD_TESTSTEPSCOUNT = "TestStepsCount";
	public static final String CONST_FIELD_TESTPLANSCOUNT = "TestPlansCount";
	public static final String CONST_FIELD_TESTEXECUTIONSCOUNT = "TestExecutionsCount";
	/**
	 * Despite the name, the value ends in Count like its neighbours.
	 */
	public static final String CONST_FIELD_PRECONDITIONS = "PreConditionsCount";
	public static final String CONST_FIELD_TESTSCOUNT = "TestsCount";
	public static final String CONST_FIELD_TESTRUNSCOUNT = "TestRunsCount";

	// epics
	public static final String CONST_FIELD_EPICPROCESSOR = "EpicLinkProcessor";

	// Special Images Processor field
	public static final String CONST_FIELD_IMAGEPROCESSOR = "ImagesProcessor";

	// Labels field
	public static final String CONST_FIELD_LABELS_COUNT = "LabelsCount";
	/**
	 * Equals CONST_FIELD_LABELS, and "LabelsCount" starts with it too.
	 */
	public static final String CONST_FIELD_LABELS_PREFIX = "Labels";

	// Project Versions field
	public static final String CONST_FIELD_PROJECTVERSIONS_COUNT = "ProjectVersionsCount";
	/**
	 * The prefix ends with an opening bracket. For example, "ProjectVersions[0]".startsWith(it) is
	 * true, while "ProjectVersionsCount".startsWith(it) is false, so the count key and the prefix
	 * never collide.
	 */
	public static final String CONST_FIELD_PROJECTVERSIONS_PREFIX = "ProjectVersions[";

	// Dev Stats
	public static final String CONST_FIELD_BRANCHES = "Branches";
	/**
	 * These five values equal the PREFIX constants in the next group, such as "Commits", so either
	 * name can be used to build or match the same key.
	 */
	public static final String CONST_FIELD_COMMITS = "Commits";
	public static final String CONST_FIELD_REVIEWS = "Reviews";
	public static final String CONST_FIELD_BUILDS = "Builds";
	public static final String CONST_FIELD_PULLREQUESTS = "PullRequests";

	// DevelopmentFieldProcessor
	public static final String CONST_FIELD_DEVELOPMENTTOOLSPROCESSOR = "DevelopmentToolsProcessor";
	/**
	 * Each count key is its prefix plus "Count", for example "Branches" + "Count" equals
	 * "BranchesCount".
	 */
	public static final String CONST_FIELD_COMMITS_COUNT = "CommitsCount";
	public static final String CONST_FIELD_COMMITS_PREFIX = "Commits";
	public static final String CONST_FIELD_BRANCHES_COUNT = "BranchesCount";
	public static final String CONST_FIELD_BRANCHES_PREFIX = "Branches";
	public static final String CONST_FIELD_PULLREQUESTS_COUNT = "PullRequestsCount";
	public static final String CONST_FIELD_PULLREQUESTS_PREFIX = "PullRequests";
	public static final String CONST_FIELD_REVIEWS_COUNT = "ReviewsCount";
	public static final String CONST_FIELD_REVIEWS_PREFIX = "Reviews";
	public static final String CONST_FIELD_BUILDS_COUNT = "BuildsCount";
	public static final String CONST_FIELD_BUILDS_PREFIX = "Builds";

	// Watchers
	public static final String CONST_FIELD_WATCHERS = "Watchers";

	// Static RTE
	public static final String CONST_FIELD_ASSIGNEE = "Assignee";
	/**
	 * These are the spaced forms with a slash where a plural is optional, such as "Fix Version/s".
	 * They differ from the joined keys above like "FixVersions", and exact matching keeps them
	 * apart.
	 */
	public static final String CONST_FIELD_AFFECTED_VERSIONS = "Affects Version/s";
	public static final String CONST_FIELD_COMPONENTS = "Component/s";
	public static final String CONST_FIELD_FIX_VERSIONS = "Fix Version/s";
	public static final String CONST_FIELD_PROJECT = "Project";
	public static final String CONST_FIELD_REMAINING_ESTIMATE = "Remaining Estimate";
	public static final String CONST_FIELD_ORIGINAL_ESTIMATE = "Original Estimate";
	/**
	 * The Unicode escape puts one non-ASCII character before the label, so the key matches only
	 * text that has the same character, and the source file's encoding does not change the value.
	 */
	public static final String CONST_FIELD_AGGREGATE_ORIGINAL_ESTIMATE = "\u03A3 Original Estimate";
	public static final String CONST_FIELD_AGGREGATE_REMAINING_ESTIMATE = "\u03A3 Remaining Estimate";
	public static final String CONST_FIELD_AGGREGATE_TIME_SPENT = "\u03A3 Time Spent";
	/**
	 * Same text as CONST_FIELD_ISSUETYPE above, so both names yield one key.
	 */
	public static final String CONST_FIELD_ISSUE_TYPE = "Issue Type";
	public static final String CONST_FIELD_CREATOR = "Creator";
	public static final String CONST_FIELD_CREATORID = "CreatorId";
	/**
	 * Current date keys come in four spellings: joined and spaced, each with and without Time, and
	 * each spelling is its own key.
	 */
	public static final String CONST_FIELD_CURRENTDATE = "CurrentDate";
	public static final String CONST_FIELD_CURRENT_DATE = "Current Date";
	public static final String CONST_FIELD_CURRENTDATETIME = "CurrentDateTime";
	public static final String CONST_FIELD_CURRENT_DATE_TIME = "Current Date Time";
	public static final String CONST_FIELD_CHILDRENCOUNT = "ChildrenCount";

	// JSD Support
	public static final String CONST_FIELD_JSDREQUESTTYPE = "Request type";
	/**
	 * Only the first word is capitalised, like "Request type", so matching must keep that case.
	 */
	public static final String CONST_FIELD_JSDCUSTOMERSTATUS = "Customer status";
	public static final String CONST_FIELD_JSDCHANNEL = "Channel";

	// Template Details
	public static final String CONST_FIELD_TEMPLATE_NAME = "XporterTemplate.Name";
	/**
	 * With the Name key above, all nine template keys share one prefix up to and including the
	 * dot, followed by a capitalised property name.
	 */
	public static final String CONST_FIELD_TEMPLATE_DESCRIPTION = "XporterTemplate.Description";
	public static final String CONST_FIELD_TEMPLATE_TYPE = "XporterTemplate.Type";
	public static final String CONST_FIELD_TEMPLATE_FILE_NAME = "XporterTemplate.Filename";
	public static final String CONST_FIELD_TEMPLATE_SOURCE = "XporterTemplate.Source";
	public static final String CONST_FIELD_TEMPLATE_CREATOR = "XporterTemplate.Creator";
	public static final String CONST_FIELD_TEMPLATE_MODIFIED_BY = "XporterTemplate.ModifiedBy";
	public static final String CONST_FIELD_TEMPLATE_CREATED = "XporterTemplate.Created";
	public static final String CONST_FIELD_TEMPLATE_UPDATED = "XporterTemplate.Updated";

	// SLA TIMERS
	public static final String CONST_FIELD_REMAINING_TIME = "remainingTime";
	/**
	 * Timer keys start with a lower-case letter, like remainingTime above, unlike most keys in
	 * this interface.
	 */
	public static final String CONST_FIELD_ELAPSED_TIME = "elapsedTime";
	/**
	 * The formatted timer keys put a space before Formatted, so "elapsedTime" + "Formatted" does
	 * not produce this value; "elapsedTime" + " Formatted" does.
	 */
	public static final String CONST_FIELD_ELAPSED_TIME_FORMATTED = "elapsedTime Formatted";
	public static final String CONST_FIELD_START_TIME = "startTime";
	public static final String CONST_FIELD_STOP_TIME = "stopTime";
	public static final String CONST_FIELD_BREACH_TIME = "breachTime";
	public static final String CONST_FIELD_GOAL_DURATION = "goalDuration";
	public static final String CONST_FIELD_GOAL_DURATION_FORMATTED = "goalDuration Formatted";
	public static final String CONST_FIELD_BREACHED = "breached";
	public static final String CONST_FIELD_PAUSED = "paused";
	public static final String CONST_FIELD_WITHIN_CALENDAR_HOURS = "withinCalendarHours";
	/**
	 * Both values start with a dot, so they append as suffixes. For example, "Approvals" +
	 * CONST_FIELD_COUNT gives "Approvals.Count", which differs from "ApprovalsCount".
	 */
	public static final String CONST_FIELD_COUNT = ".Count";
	public static final String CONST_FIELD_PERCENTAGE = ".Percentage";
}
