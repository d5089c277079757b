/*
 * Imports manual test steps from an uploaded JSON file into one version of a Test issue. doDefault
 * checks that the issue exists, is a Test and that the license is valid, then prepares a JQL
 * filter and the testVersionId for the form. On submit, Webwork runs doValidation before doExecute
 * and skips doExecute when errors were added. doValidation checks the multipart upload and its
 * extension and parses the file into validationResult, the state doExecute later reads. doExecute,
 * inside one ActiveObjects transaction, can clear the version's existing steps, then converts
 * dates and saves the parsed steps.
 */
package com.soldara.raven.webwork;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.stepimport.ImportFormat;
import com.soldara.raven.stepimport.TestStepImportResult;
import com.soldara.raven.stepimport.TestStepImporterParserBean;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class TestStepImportAction extends AbstractIssueSelectAction
{
    // Compared with importType, used lower-cased as the only accepted file extension, and used to
    // pick the number format when saving.
    private static final String JSON_TYPE = "JSON";

    private static final String HEADER_USER_AGENT = "user-agent";
    private static final String MAC_OS_IDENTIFIER = "Mac";
    private static final String PLATFORM_MAC = "mac";
    private static final String PLATFORM_PC = "pc";

    private static final long serialVersionUID = -4710048014150654379L;

    private static final Logger LOG = LoggerFactory.getLogger(TestStepImportAction.class);
    private static final String LICENSE_ERROR_VIEW = "license_error";

    private final I18nHelper i18n;
    private final LicenseService licenseService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenFieldService ravenFieldService;
    private final TestStepService testStepService;
    private final RavenFieldManager ravenFieldManager;
    private final TestStepManager testStepManager;
    private final ActiveObjects activeObjects;

    private String importType;
    private String delimiter;
    private String withHeader;
    // Checkbox value; only "on" deletes the version's existing steps before the import.
    private String override;
    private String excelSteps;
    private String importFields;
    private String stepIds;
    private String dateFormat;
    private String dateTimeFormat;
    private String defaultExcel;
    private String delimiterCsv;
    private String customJQL;
    // Read from the request in doDefault (-1 when absent) and from the form on submit. It selects
    // which version's steps are deleted and saved.
    private Integer testVersionId;
    // Parsed file contents; set in doValidation only when importType is JSON, and read by
    // importFromFile during doExecute.
    private TestStepImportResult.Outcome validationResult;

    public TestStepImportAction( I18nHelper i18n,
                                 LicenseService licenseService,
                                 RavenIssueTypeService issueTypeService,
                                 RavenFieldService ravenFieldService,
                                 TestStepService testStepService,
                                 RavenFieldManager ravenFieldManager,
                                 TestStepManager testStepManager,
                                 ActiveObjects activeObjects )
    {
        this.i18n = i18n;
        this.issueTypeService = issueTypeService;
        this.licenseService = licenseService;
        this.ravenFieldService = ravenFieldService;
        this.testStepService = testStepService;
        this.ravenFieldManager = ravenFieldManager;
        this.testStepManager = testStepManager;
        this.activeObjects = activeObjects;
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault()
    {
        String error;
        // validateIssueParam returns the view to show on failure (ERROR or license_error), or null
        // when the issue can take an import.
        if ((error = validateIssueParam()) != null) return error;
        // Both values reach the form through getCustomJQL and getTestVersionId.
        customJQL = getIssueSearchTestStepJQL();
        testVersionId = getTestVersionIdFromRequest();
        return INPUT;
    }

    public Integer getTestVersionIdFromRequest(){
        // A missing parameter gives -1; a non-numeric one makes Integer.valueOf throw
        // NumberFormatException.
        return Optional.ofNullable(getHttpRequest().getParameter("testVersionId"))
                .map(Integer::valueOf).orElse(-1);
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation()
    {
        // Returns early when the request or its file is missing, since every later step reads the
        // first uploaded file from multipart.
        MultiPartRequestWrapper multipart = getMultipart();
        final OperationResult<String> fileValidation = validateFile( multipart );

        if ( fileValidation.failed() )
        {
            addErrorMessage( fileValidation.getMessage() );
            return;
        }

        // Only the first uploaded file is considered; its key gives the file name for the upload
        // message and the extension check.
        String fileKey = ( String ) multipart.getFileNames().nextElement();
        File testsFile = getFile( multipart);

        // A null file is reported without returning, so the extension and import-type checks still
        // run.
        if ( testsFile == null )
        {
            addErrorMessage( i18n.getText( "import-tests.error.error-uploading", multipart.getFilesystemName( fileKey ) ) );
        }
        final OperationResult<String> fileTypedValid = validateFileExtension( multipart, fileKey );

        if ( fileTypedValid.failed() )
        {
            addErrorMessage( fileTypedValid.getMessage() );
        }

        // The parser bean carries the submitted date formats, the issue and the target version
        // along with the file.
        TestStepImporterParserBean testStepImporterParserBean = new TestStepImporterParserBean( testsFile, dateFormat, dateTimeFormat, getIssueObject(), testVersionId );

        // Only JSON is parsed; any other import type is refused, so doExecute never runs without
        // a parsed validationResult.
        if (JSON_TYPE.equals(importType)) {
            validationResult = ImportFormat.JSON.parse(testStepImporterParserBean);
            if (!validationResult.isValid()) {
                addErrorMessages( validationResult.getResult().getErrorMessages() );
            }
        } else {
            addErrorMessage( i18n.getText( "import-steps.error.invalid-import-type" ) );
        }
    }

    // Builds JQL for Tests whose test type is of the steps kind, leaving out this issue. With
    // field id 10100 and issue ABC-1 it yields cf[10100] in testTypesOfKind("<steps kind name>")
    // AND  issueKey!=ABC-1, with two spaces because issueFilter begins with one. Returns an empty
    // string when the test type field is not found.
    private String getIssueSearchTestStepJQL()
    {
        final Optional<CustomField> customFieldSafe = CustomFieldUtil.getCustomFieldSafe( CustomFieldKey.TEST_TYPE );
        if ( !customFieldSafe.isPresent() )
        {
            return "";
        }

        final Long customFieldId = customFieldSafe.get().getIdAsLong();
        String cfPlaceholder = new StringBuilder( "cf[" ).append( customFieldId ).append( "]" ).append( " in " )
                .append( "testTypesOfKind" )
                .append( "(\"" )
                .append( CustomTestTypeKind.STEPS.getName() ).append( "\")" ).toString();

        String issueFilter = " issueKey!=" + getIssueObject().getKey();
        return cfPlaceholder + " AND " + issueFilter;
    }

    protected MultiPartRequestWrapper getMultipart() { return ServletActionContext.getMultiPartRequest(); }

    // Checks issue presence, then issue type, then license. It adds one message and stops at the
    // first failure, so the license view is only reached for an existing Test issue.
    private String validateIssueParam()
    {
        if ( getIssueObject() == null )
        {
            addErrorMessage( i18n.getText( "export-tests.error.id-required" ) );
            return ERROR;
        }

        // Only issues whose type maps to RavenIssueType.TEST pass.
        if ( !EnumSet.of( RavenIssueType.TEST ).contains( issueTypeService.getIssueTypeDef( getIssueObject().getIssueType() ) ) )
        {
            addErrorMessage( i18n.getText( "import-tests.error.not-valid-type", getId() ) );
            return ERROR;
        }

        LicenseStatus licenseStatus = licenseService.getLicenseStatus();
        if ( !licenseStatus.isValid() )
        {
            addErrorMessage( licenseStatus.getMessage() );
            return LICENSE_ERROR_VIEW;
        }

        return null;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception
    {
        LOG.info( "Import Test Steps..." );

        // "on" is the value an HTML checkbox submits. Existing steps for this version are deleted
        // before import, in one transaction with it, so a failed import rolls the deletion back
        // and the form shows why.
        try
        {
            // The lambda returns null because executeInTransaction expects a result, which this
            // action does not use.
            activeObjects.executeInTransaction( () -> {
                if ("on".equals(override))
                {
                    testStepManager.deleteSteps( getIssueObject(), testVersionId );
                }

                importFromFile();
                if ( hasAnyErrors() )
                {
                    throw new IllegalStateException( "Test steps not imported" );
                }
                return null;
            } );
        }
        catch ( IllegalStateException notImported )
        {
            // Only the failure thrown above is shown with the form; any other goes on as before.
            if ( !hasAnyErrors() ) throw notImported;
            return INPUT;
        }

        LOG.info( "Finished Import Test Steps for Test {}", getIssueObject().getKey() );
        // Sends the client to the issue's browse page, /browse/ABC-1 for issue ABC-1.
        return returnComplete( "/browse/" + getIssueObject().getKey() );
    }

    private void importFromFile()
    {
        // The same list goes to the save after its date values have been converted.
        List<InternalTestStepValueBean> steps = validationResult.getSteps();
        applyStepDateValuesConversion(steps);
        // doExecute only runs after doValidation accepted a JSON import, which selects
        // NATIVE_NUMBER; USER_LOCALE applies to any other importType value.
        CustomFieldConstants type = JSON_TYPE.equals( importType ) ? CustomFieldConstants.NATIVE_NUMBER : CustomFieldConstants.USER_LOCALE;
        OperationResult operationResult = ravenFieldService.saveStepValuesForVersion( getIssueObject(), steps, type, testVersionId );
        // Failures are recorded as messages, on which doExecute rolls the import back.
        if ( operationResult.failed() )
        {
            addErrorMessages( operationResult.getMessages() );
        }
    }

    private void applyStepDateValuesConversion( List<InternalTestStepValueBean> steps )
    {
        // The project's test-step fields are listed once and shared by the conversion of every
        // step.
        List<CustomFieldBean> allTestStepCustomFields = ravenFieldManager.listProjectFields( getIssueObject().getProjectObject(), FieldEntity.TEST_STEP );
        steps.forEach( testStepValueBean -> testStepService.applyStepDateValueConversion( testStepValueBean, dateFormat, dateTimeFormat, allTestStepCustomFields ) );
    }

    // Only checks that a multipart request exists and holds at least one file; the file's content
    // is checked later by the parser.
    private OperationResult<String> validateFile( MultiPartRequestWrapper multipart )
    {
        if ( multipart == null )
        {
            return OperationResult.fail( i18n.getText( "import-tests.error.multipart-not-found" ) );
        }

        if ( !multipart.getFileNames().hasMoreElements() )
        {
            return OperationResult.fail( i18n.getText( "import-tests.error.file-not-found" ) );
        }
        return OperationResult.success( "File is valid" );
    }

    private OperationResult<String> validateFileExtension( MultiPartRequestWrapper multipart, String fileKey )
    {
        // For "Steps.JSON" the last dot is at index 5, so the extension is "json", which passes. A
        // name with no dot (index -1), or whose only dot is at index 0, leaves the extension empty
        // and fails.
        int index = multipart.getFilesystemName( fileKey ).lastIndexOf( '.' );
        String extension = "";

        if ( index > 0 )
        {
            extension = multipart.getFilesystemName( fileKey ).toLowerCase().substring( index + 1);
        }
        if ( !JSON_TYPE.toLowerCase().equalsIgnoreCase(extension) )
        {
            return OperationResult.fail( i18n.getText( "import-steps.error.invalid-file-extension" ) );
        }
        return OperationResult.success( "File extension is valid" );
    }

    private File getFile( MultiPartRequestWrapper multipart)
    {
        // Takes the first uploaded file, the same one whose name doValidation reads.
        return multipart.getFile((String) multipart.getFileNames().nextElement());
    }

    private String generateTestStepPackage( final InternalTestStepValueBean value )
    {
        // Fields {a=1, b=2} become "[a : 1] [b : 2", in the map's entry order.
        return value.getFields()
                .entrySet()
                .stream()
                .map( field -> "[" + field.getKey() + " : " + field.getValue() )
                .collect( Collectors.joining( "] " ) );
    }

    public String getImportType()
    {
        return importType;
    }

    public void setImportType(String importType) { this.importType = importType; }

    public String getDelimiter()
    {
        return delimiter;
    }

    public void setDelimiter( String delimiter )
    {
        this.delimiter = delimiter;
    }

    public String getWithHeader()
    {
        return withHeader;
    }

    public void setWithHeader( String withHeader )
    {
        this.withHeader = withHeader;
    }

    public String getOverride()
    {
        return override;
    }

    public void setOverride( String override )
    {
        this.override = override;
    }

    public void setExcelSteps( String excelSteps )
    {
        this.excelSteps = excelSteps;
    }

    public String getExcelSteps()
    {
        return excelSteps;
    }

    public String getImportFields()
    {
        return importFields;
    }

    public void setImportFields( String importFields )
    {
        this.importFields = importFields;
    }

    public String getStepIds()
    {
        return stepIds;
    }

    public void setStepIds( String stepIds )
    {
        this.stepIds = stepIds;
    }

    public String getDefaultExcel()
    {
        return defaultExcel;
    }

    public void setDefaultExcel( String defaultExcel )
    {
        this.defaultExcel = defaultExcel;
    }

    public String getDelimiterCsv()
    {
        return delimiterCsv;
    }

    public void setDelimiterCsv( String delimiterCsv )
    {
        this.delimiterCsv = delimiterCsv;
    }

    public String getCustomJQL()
    {
        return customJQL;
    }

    public void setCustomJQL( String customJQL )
    {
        this.customJQL = customJQL;
    }

    public String getUserPlatform()
    {
        // A missing header makes StringUtils.contains return false, giving "pc". Any user agent
        // containing "Mac" (case-sensitive) gives "mac".
        String userAgentDetails = ActionContext.getRequest().getHeader( HEADER_USER_AGENT );
        return StringUtils.contains( userAgentDetails, MAC_OS_IDENTIFIER ) ? PLATFORM_MAC : PLATFORM_PC;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }
}
