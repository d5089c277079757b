/*
 * Reaches the agile plugin's sprint service through reflection: doResolve fetches the service
 * module, and resolveState puts its sprintIssueService field and getSprint method into a
 * SprintServiceHandle that the inherited resolve keeps in a weak reference. The public methods are
 * synchronized because resolve requires the caller to hold this object's lock, and a handle that
 * has been garbage-collected is resolved again. Issues are moved through the plugin's
 * moveIssuesToSprint.
 */
package com.soldara.raven.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.util.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DoNotObfuscate
public class SprintServiceWrapper extends GhServiceWrapper< SprintServiceWrapper.SprintServiceHandle > {

    private static final Logger LOG = LoggerFactory.getLogger(SprintServiceWrapper.class);

    /**
     * Module key looked up on the plugin registered under GreenHopperIntegration.PLUGIN_KEY.
     */
    private static final String SPRINT_SERVICE_MODULE_KEY = "greenhopper-sprint-service";

    /**
     * Loaded through the service's own class loader, so the cast and the parameter type match the
     * plugin's class.
     */
    private static final String SPRINT_CLASS_NAME = "com.atlassian.greenhopper.service.sprint.Sprint";

    @Override
    protected SprintServiceHandle doResolve() {

        // Every failure path returns null, which resolve records as unresolved;
        // logResolutionProblem logs a warning only before the first attempt finishes and logs at
        // debug level after that.
        try {
            final Object module = getGHModule( SPRINT_SERVICE_MODULE_KEY );
            if( module == null ) {
                logResolutionProblem( "Error obtaining SprintService instance", null );
                return null;
            }

            return resolveState( module );
        }
        catch( ResolutionException ex ) {
            logResolutionProblem( ex.getMessage(), null );
        }
        catch( InvocationTargetException e ) {
            logResolutionProblem( e.getMessage(), e.getCause() );
        }

        return null;
    }

    public synchronized void addIssuesToSprint( final ApplicationUser user, final long targetSprintId, final Collection<Issue> issues ) {
        // Stays true unless the moveIssuesToSprint call completes, so a missing handle, field or
        // class, or any exception, leads to the error below.
        boolean notResolved = true;

        try {
            final SprintServiceHandle handle = resolve();
            if( handle != null && handle.sprintIssueService != null && handle.service != null ) {
                Class sprintClass = getSprintClass( handle.service );
                if( sprintClass != null ) {
                    // The sprint is null when the getSprint outcome is missing or invalid;
                    // Class.cast passes null through unchanged.
                    final Object sprint = handle.fetchSprintOutcome( user, targetSprintId );
                    // Each argument follows its parameter type, which selects moveIssuesToSprint
                    // with the user, sprint class and Collection signature.
                    ClassUtil.callMethod(handle.sprintIssueService, "moveIssuesToSprint", ApplicationUser.class, user, sprintClass, sprintClass.cast(sprint), Collection.class,
                            issues );

                    notResolved = false;
                }
            }
        }
        catch( Exception e ) {
            // After this log the generic failure message is logged too, because notResolved is
            // still true.
            LOG.error( "Exception occurred while adding issues to Sprint {}", targetSprintId, e );
        }

        if( notResolved ) {
            LOG.error( "Failed to add Issues in Sprint. Please make sure you have Atlassian's Greenhopper 6.7.7 or above" );
        }
    }

    /**
     * Returns null when the service does not resolve, when the outcome is invalid or when the
     * conversion fails.
     */
    public synchronized Sprint2 getSprint( final ApplicationUser user, final long sprintId ) {
        final SprintServiceHandle handle = resolve();
        return handle == null ? null : handle.getSprint2( user, sprintId );
    }

    private static Class getSprintClass( @NotNull final Object sprintService ) {
        Class clazz;

        // Any load failure is logged and yields null, which makes addIssuesToSprint skip the move.
        try {
            clazz = sprintService.getClass().getClassLoader().loadClass( SPRINT_CLASS_NAME );
        }
        catch( LinkageError | Exception e ) {
            LOG.warn( "Failed to load sprint class", e );
            clazz = null;
        }

        return clazz;
    }

    /**
     * Uses resolution logging mechanism.
     */
    SprintServiceHandle resolveState( final Object module ) {
        Object sprintIssueService;

        try {
            // Failures here go through resolution logging, so a missing field is a warning only on
            // the first resolution attempt.
            sprintIssueService = ClassUtil.getField( module, "sprintIssueService" );
        }
        catch( LinkageError | Exception e ) {
            logResolutionProblem( "Failed to extract SprintIssueService", e );
            return null;
        }

        Method sprintMethod;

        // Tries getSprint with a User parameter first and falls back to ApplicationUser; both
        // errors are logged only when neither signature is found.
        try {
            final Class userCls = User.class;
            sprintMethod = ClassUtil.getGhMethod( module, "getSprint", userCls, Long.class );
        }
        catch( InvocationTargetException e ) {
            try {
                final Class userCls2 = ApplicationUser.class;
                sprintMethod = ClassUtil.getGhMethod( module, "getSprint", userCls2, Long.class );
            }
            catch( InvocationTargetException e2 ) {
                logResolutionProblem( e.getMessage(), e.getCause() );
                logResolutionProblem( e2.getMessage(), e2.getCause() );
                return null;
            }
        }

        return new SprintServiceHandle( module, sprintIssueService, sprintMethod );
    }

    /**
     * Holds the resolved service, its sprintIssueService and its getSprint method; the wrapper
     * refers to a handle only weakly.
     */
    protected class SprintServiceHandle {

        final Object service;

        final Object sprintIssueService;

        final Method sprintMethod;


        SprintServiceHandle( final Object service, final Object sprintIssueService, @NotNull final Method sprintMethod ) {
            this.service = service;
            this.sprintIssueService = sprintIssueService;
            this.sprintMethod = sprintMethod;
        }

        public Object fetchSprintOutcome( final ApplicationUser user, final Long sprintId ) {
            // getServiceOutcomeValue returns the outcome's value only when isValid is true, and
            // null for a null outcome or any error in the call.
            return getServiceOutcomeValue(service, "SprintService", sprintMethod, user, sprintId);
        }

        public Sprint2 getSprint2( final ApplicationUser username, final long sprintId ) {
            return toSprint( fetchSprintOutcome( username, sprintId ) );
        }

        /**
         * @param source Atlassian's Sprint as Object
         * @return MY Sprint object
         */
        public Sprint2 toSprint( final Object source ) {
            if( source == null )
                return null;

            try {
                final Object id;
                final Object rapidViewId;
                final Object type;
                final Object sequence;
                final Object closed;
                final Object future;

                id = ClassUtil.callMethod( source, "getId" );
                rapidViewId = ClassUtil.callMethod( source, "getRapidViewId" );
                type = ClassUtil.callMethod( source, "getName" );
                sequence = ClassUtil.callMethod( source, "getSequence" );
                closed = ClassUtil.callMethod( source, "isClosed" );
                future = ClassUtil.callMethod( source, "isFuture" );

                // A true isFuture takes precedence over isClosed, and when neither is true the
                // state is ACTIVE; for example, isFuture false and isClosed true gives CLOSED. Any
                // value that safeCast cannot supply as a Long or String becomes null.
                return new Sprint2( ClassUtil.safeCast( rapidViewId, Long.class ).orElse( null ),
                        ClassUtil.safeCast( id, Long.class ).orElse( null ),
                        ClassUtil.safeCast( type, String.class ).orElse( null ),
                        Boolean.TRUE.equals( future ) ?
                                Sprint2.SprintState.FUTURE : Boolean.TRUE.equals( closed ) ?
                                Sprint2.SprintState.CLOSED : Sprint2.SprintState.ACTIVE,
                        ClassUtil.safeCast( sequence, Long.class ).orElse( null ) );
            }
            catch( Exception | LinkageError e ) {
                LOG.info( "Error converting sprint", e );
            }

            return null;
        }
    }
}
