package com.soldara.raven.gh;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.util.ClassUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for wrappers that reach a GreenHopper service by reflection and cache the result. Callers
 * must hold the wrapper's lock while calling resolve.
 */
@DoNotObfuscate
abstract class GhServiceWrapper< S > {

    private static final Logger LOG = LoggerFactory.getLogger(GhServiceWrapper.class);

    /**
     * Cached value, null if not yet resolved/fetched.
     */
    protected Boolean resolved;

    /**
     * Held weakly so the cached service can be collected, for example when the plugin goes away;
     * resolve then looks it up again.
     */
    protected WeakReference< S > state = new WeakReference<>(null);


    /**
     * May invoke cache functions, which is why marked as synchronized.
     *
     * @return true if service could be resolved
     */
    public final synchronized boolean isResolved() {
        return resolve() != null;
    }

    /**
     * Resolves the state again if the cached one is no longer available.
     */
    protected final S resolve() {
        // Only checked when assertions are on; otherwise nothing enforces the lock.
        assert Thread.holdsLock( this );

        S state = this.state.get();
        if( state != null )
            return state;

        // Logs only when a value that once resolved is being looked up again after the reference
        // was cleared.
        if( Boolean.TRUE.equals( resolved ) )
            LOG.debug( "{} is re-resolving", this );

        state = doResolve();
        if( state != null ) {
            LOG.debug( "{} is resolved", this );
            this.state = new WeakReference<>( state );
            this.resolved = true;
        }
        else {
            // Warns on the first failure or after a success, then stays at debug level while
            // failures repeat, to avoid flooding the log.
            if( Boolean.FALSE.equals( resolved ) )
                LOG.debug( "{} did not resolve", this );
            else
                LOG.warn( "{} did not resolve", this );
            // Set after every attempt, so logResolutionProblem only warns during the very first
            // one.
            this.resolved = false;
        }
        return state;
    }

    protected abstract S doResolve();

    /**
     * Uses resolution logging mechanism.
     */
    protected final Method getMethod( final Object object, final String methodName, final Class<?>... parameterTypes ) {
        try {
            return ClassUtil.getGhMethod( object, methodName, parameterTypes );
        }
        catch( InvocationTargetException e ) {
            logResolutionProblem( e.getMessage(), e.getCause() );
        }

        return null;
    }

    /**
     * Uses resolution logging mechanism.
     */
    protected final Object getField( final Object object, final String fieldName ) {
        try {
            return ClassUtil.getField( object, fieldName );
        }
        catch( Exception | LinkageError e ) {
            logResolutionProblem( "Error obtaining " + fieldName, e );
        }

        return null;
    }


    protected final void logResolutionProblem( final String message, @Nullable final Throwable throwable ) {
        //
        // Problems are logged as warnings only before the first resolution attempt has finished.
        //
        if( resolved == null )
            LOG.warn( message, throwable );
        else
            LOG.debug( message, throwable );
    }


    /**
     * Logs information in logs.
     *
     * @param serviceName  only used by logging.
     * @param methodName   method invoked on the service
     * @param args         used as `executable.call (args)`
     * @return outcome value, if any
     */
    @Nullable
    protected static Object getServiceOutcomeValue( final Object service, final String serviceName, final Method methodName, final Object... args ) {
        try {
            final Object outcome = methodName.invoke( service, args );

            if ( outcome == null ) {
                LOG.warn( "Unexpected return value of {}(): {}", methodName.getName(), outcome );
                return null;
            }

            final Object valid = ClassUtil.callMethod(outcome, "isValid");

            if( !Boolean.TRUE.equals( valid ) )
                return null;

            return ClassUtil.callMethod( outcome, "getValue" );
        }
        catch( InvocationTargetException e ) {
            // Logs the cause so the service's own exception shows, not the reflection wrapper.
            LOG.warn( "Error calling {}", serviceName, e.getCause() );
        }
        catch( Exception | LinkageError e ) {
            LOG.warn( "Error calling {}", serviceName, e );
        }

        return null;
    }

    /**
     * Logs errors.
     *
     * @param service      object the method is invoked on.
     * @param serviceName  only used by logging.
     * @param methodName   method invoked on the service.
     * @return false if the call fails or outcome not valid
     */
    protected static boolean isServiceOutcomeValid( final Object service, final String serviceName, final Method methodName, final Object... args ) {
        try {
            final Object outcome = methodName.invoke( service, args );

            if ( outcome == null ) {
                LOG.warn( "Unexpected return value of {}(): {}", methodName.getName(), outcome );
                return false;
            }

            final Object valid = ClassUtil.callMethod( outcome, "isValid" );
            return Boolean.TRUE.equals( valid );
        }
        catch( InvocationTargetException e ) {
            LOG.warn( "Error calling {}", serviceName, e.getCause() );
        }
        catch( Exception | LinkageError e ) {
            LOG.warn( "Error calling {}", serviceName, e );
        }

        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * @param moduleKey module key
     * @return Object related to the current Module Key ( Module )
     */
    protected static Object getGHModule(String moduleKey) throws InvocationTargetException, ResolutionException {
        try {
            Object moduleHopper;

            final Plugin ghPlugin = ComponentAccessor.getPluginAccessor().getPlugin( GreenHopperIntegration.PLUGIN_KEY );
            if( ghPlugin == null )
                throw new ResolutionException( "Null Plugin for the GreenHopper key" );

            final ModuleDescriptor<?> moduleService = ghPlugin.getModuleDescriptor( moduleKey );
            if( moduleService == null )
                throw new ResolutionException(  "Null ModuleDescriptor for the " + moduleKey + " key" );

            moduleHopper = moduleService.getModule();
            if( moduleHopper == null )
                throw new ResolutionException( "Null " + moduleKey + " returned by ModuleDescriptor" );

            return moduleHopper;

        }
        catch( final ResolutionException ex ) {
            throw ex;
        }
        catch( Exception | LinkageError e ) {
            throw new InvocationTargetException( e );
        }
    }

    protected static class ResolutionException extends Exception {
        ResolutionException( String message ) {
            super( message );
        }
    }
}
