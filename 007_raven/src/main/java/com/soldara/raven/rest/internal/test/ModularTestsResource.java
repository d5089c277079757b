/*
 * Lets a logged-in, licensed user add one test as a call step inside another test, or preview such
 * a call without storing it, through two JSON POST endpoints under modulartests/. Both endpoints
 * run their checks in the same order: license, then the logged-in user, then resolving the issue
 * keys as that user. Each check returns an error response as soon as it fails. createTestCall
 * persists the call through ModularTestsService, reloads the new step's field values and publishes
 * an analytics event. renderTemporaryCall only builds a presentation bean, and the two private
 * helpers turn issue keys into optional issue ids.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.modulartests.factory.TestStepCallBeanFactory;
import com.soldara.raven.event.analytics.CallTestEvent;
import com.soldara.raven.event.analytics.CallTestEventType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.modulartests.ModularTestsService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/modulartests/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ModularTestsResource extends LicenseCheckedResource
{
    private static final Logger logger = LoggerFactory.getLogger(ModularTestsResource.class);

    private final ModularTestsService modularTestsService;
    private final IssueService        issueService;
    private final I18nHelper          i18nHelper;
    private final RavenFieldService   ravenFieldService;
    private final TestStepCallBeanFactory                  testStepCallBeanFactory;
    private final XrayEventPublisherService xrayEventPublisherService;
    private final TestVersionManager testVersionManager;

    public ModularTestsResource(LicenseService licenseService, ModularTestsService modularTestsService,
                                IssueService issueService, I18nHelper i18nHelper, RavenFieldService ravenFieldService,
                                TestStepCallBeanFactory testStepCallBeanFactory,
                                XrayEventPublisherService xrayEventPublisherService,
                                TestVersionManager testVersionManager)
    {
        super(licenseService);
        this.modularTestsService = modularTestsService;
        this.issueService = issueService;
        this.i18nHelper = i18nHelper;
        this.ravenFieldService = ravenFieldService;
        this.testStepCallBeanFactory = testStepCallBeanFactory;
        this.xrayEventPublisherService = xrayEventPublisherService;
        this.testVersionManager = testVersionManager;
    }

    /**
     * rank and testVersionId are primitive ints, so a request that omits them passes 0. For
     * testVersionId, 0 is then replaced by the parent test's default version below.
     */
    @POST @Path("{testKey}/create")
    public Response createTestCall(@PathParam("testKey") String key, @QueryParam("childTestKey") String stepCallKey,
                                   @QueryParam("rank") int rank, @QueryParam("testVersionId") int parentTestVersionId)
    {
        Optional<Response> licenseErrorOpt = licenseError(MediaType.APPLICATION_JSON_TYPE);
        if(licenseErrorOpt.isPresent())
        {
            return licenseErrorOpt.get();
        }

        Optional<ApplicationUser> userOpt = UserUtil.getLoggedInUserOpt();

        if(!userOpt.isPresent())
        {
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                       i18nHelper.getText("raven.modular-tests.test-call.user-not-logged-in.error", key));
        }

        // Both lookups run with the current user's permissions, so a key the user cannot resolve
        // yields an error collection instead of an issue. Either failure answers with the same 400
        // message.
        IssueService.IssueResult outerTestIssue = issueService.getIssue(userOpt.get(), key);
        IssueService.IssueResult stepCallIssue  = issueService.getIssue(userOpt.get(), stepCallKey);

        if(outerTestIssue.getErrorCollection().hasAnyErrors()
        || stepCallIssue.getErrorCollection().hasAnyErrors())
        {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                            i18nHelper.getText("raven.modular-tests.test-call.issues-null-or-user-has-no-permission.error"));
        }

        // Example: a request for TEST-1 without testVersionId gets the default version id looked
        // up from TEST-1's issue id, and that id is then used to create the call.
        if (parentTestVersionId==0){
            parentTestVersionId = testVersionManager.getDefaultTestVersionId(outerTestIssue.getIssue().getId());
        }

        ServiceResultBean resultBean = modularTestsService.createTestCall(outerTestIssue.getIssue(), stepCallIssue.getIssue(),
                                                                rank, parentTestVersionId);

        if(resultBean.hasErrors())
        {
            logger.error("Error creating Test call: {}", resultBean.getErrorMessages());

            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
        }

        // The service result is cast to Integer and used as the id of the new step. Its field
        // values are fetched so the response carries the step's values rather than just an id, and
        // a failed fetch still answers 400 even though the call was already created.
        OperationResult<?> getResult
            = ravenFieldService.getStepFieldValues((Integer) resultBean.getResult());

        if(getResult.failed())
        {
            logger.error("Error getting pre-rendered test step values: {}", getResult.getMessage());

            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                                                    getResult.getMessage());
        }

        // The analytics event is published only after both the creation and the value lookup
        // succeed, so failed requests never emit it.
        xrayEventPublisherService.publish(new CallTestEvent(CallTestEventType.CALL_STEP));

        return Response.ok(getResult.get()).build();
    }


    /**
     * testVersionId is a boxed Integer here, unlike in createTestCall, so an absent parameter
     * stays null and is handed to the factory without a default lookup.
     */
    @POST @Path("renderTemporaryCall")
    public Response renderTemporaryCall(@QueryParam("parentTestKey") String parentTestKey, @QueryParam("childTestKey") String childTestKey,
                                     @QueryParam("rank") int rank, @QueryParam("testVersionId") Integer testVersionId){

        Optional<Response> licenseErrorOpt = licenseError(MediaType.APPLICATION_JSON_TYPE);
        if(licenseErrorOpt.isPresent())
        {
            return licenseErrorOpt.get();
        }

        Optional<ApplicationUser> userOpt = UserUtil.getLoggedInUserOpt();

        if(!userOpt.isPresent())
        {
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                    i18nHelper.getText("raven.modular-tests.test-call.user-not-logged-in.error", parentTestKey));
        }

        // The parent key may be omitted, which resolves to -1, but the child key is required. A
        // missing child, or a parent key that is given but cannot be resolved, produces the same
        // 400.
        Optional<Long> parentTestOpt = resolveIssueId(userOpt.get(), parentTestKey);
        Optional<Long> childTestOpt = findIssueId(userOpt.get(), childTestKey);

        if (!parentTestOpt.isPresent() || !childTestOpt.isPresent())
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("raven.modular-tests.test-call.issues-null-or-user-has-no-permission.error"));

        // The bean is returned directly; nothing is persisted and no analytics event is published.
        return Response.ok(testStepCallBeanFactory
                .createStepCallPresentationBean(-1, rank, parentTestOpt.get() ,-1, childTestOpt.get(), testVersionId))
                .build();
    }

    /**
     * Validates the parent test's key. If not specified, return -1.
     * Otherwise, retrieve its ID.
     */
    private Optional<Long> resolveIssueId(ApplicationUser user, String key) {
        // Returning Optional.of(-1L) rather than an empty Optional keeps an omitted parent key
        // from being reported as an error by the caller.
        if (key == null)
            return Optional.of(-1L);

        return findIssueId(user, key);
    }

    private Optional<Long> findIssueId(ApplicationUser user, String key) {
        // The filter empties the Optional whenever the lookup reported errors, so callers only
        // ever receive ids of issues that the current user could load.
        return Optional.of(issueService.getIssue(user, key))
                .filter(res -> !res.getErrorCollection().hasAnyErrors())
                .map(res -> res.getIssue().getId());
    }


}
