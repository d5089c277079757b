/*
 * Serves admin requests about test-type contexts by guarding each call with a permission check and
 * then handing the work to ContextManager. Every public method first asks PermissionService; on
 * refusal it returns an error that carries the permission error's message and HTTP 403. Create and
 * update also reject a blank name, and an empty project list unless the context is global, before
 * they reach the manager. Manager OperationResults become ServiceResultBeans: on success the value
 * passes through, and on failure the message passes through with VALIDATION_FAILED. No state is
 * kept between calls beyond the three injected collaborators.
 */
package com.soldara.raven.service.customtesttype.impl;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CopyTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CustomTestTypeConfigBean;
import com.soldara.raven.rest.internal.customtesttype.bean.OptionInfoBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateContextBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.customtesttype.ContextManager;
import com.soldara.raven.service.customtesttype.ContextService;
import com.soldara.raven.util.OperationResult;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ContextServiceImpl implements ContextService {

    /**
     * Does the real work of every method; this class adds only permission gating, input validation
     * and result mapping.
     */
    private final ContextManager contextManager;
    private final PermissionService permissionService;
    /**
     * Resolves the localized texts for the validation errors produced here.
     */
    private final I18nHelper i18n;

    public ContextServiceImpl(final ContextManager contextManager, final PermissionService permissionService,
            final I18nHelper i18n) {
        this.contextManager = contextManager;
        this.permissionService = permissionService;
        this.i18n = i18n;
    }

    @Override
    public ServiceResultBean<Long> createContext(final CreateContextBean createContextBean) {
        // The refusal message is read from a second checkPermission() call, so the error returned
        // reflects that call's result. The same pattern opens every method below.
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        // StringUtils.isBlank treats null, "" and whitespace-only names such as "   " alike, so
        // all three stop here before the manager is called.
        if (StringUtils.isBlank(createContextBean.getName())) {
            return ServiceResultBean.error(
                    i18n.getText("raven-admin-config-general.context-test.type.form.error.empty.option"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        Long[] projectIds = createContextBean.getProjectIds();
        // A context must target projects unless it is global: for example, projectIds {} or null
        // with isGlobal false is rejected, while null with isGlobal true passes on.
        if ((projectIds == null || projectIds.length == 0) && !createContextBean.isGlobal()) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.error.context.error-empty-projects"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // Any manager failure is reported as a validation failure, whatever its cause.
        final OperationResult<Long> result = contextManager.createContext(createContextBean, false);
        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }
        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<CustomTestTypeConfigBean> getTestTypeConfig(final boolean isSourceTestType) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<CustomTestTypeConfigBean> result = contextManager.getContextInfo(isSourceTestType);
        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }
        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<CopyTestTypeBean> getCopyTestType(final boolean isSourceTestType) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<CopyTestTypeBean> result = contextManager.getCopyInfo(isSourceTestType);
        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }
        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<Long> updateContext(final UpdateContextBean updateContextBean) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        // Applies the same name and project rules as createContext, so a context cannot be updated
        // into a state that creation would refuse.
        if (StringUtils.isBlank(updateContextBean.getName())) {
            return ServiceResultBean.error(
                    i18n.getText("raven-admin-config-general.context-test.type.form.error.empty.option"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        Long[] projectIds = updateContextBean.getProjectIds();
        if ((projectIds == null || projectIds.length == 0) && !updateContextBean.isGlobal()) {
            return ServiceResultBean.error(i18n.getText("public-rest-api.error.context.error-empty-projects"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        final OperationResult<Long> result = contextManager.updateContext(updateContextBean, false);
        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }
        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<Boolean> removeContext(final long fieldConfigId) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<Boolean> operationResult = contextManager.deleteContext(fieldConfigId);
        if (operationResult.isSuccessful()) {
            return ServiceResultBean.success(operationResult.get());
        }
        return ServiceResultBean.error(operationResult.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<Boolean> setContextEnabled(final boolean isSourceTestType, final long fieldConfigId) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<Boolean> operationResult = contextManager.validateTestTypeOptions(isSourceTestType,
                fieldConfigId);
        if (operationResult.isSuccessful()) {
            return ServiceResultBean.success(operationResult.get());
        }
        return ServiceResultBean.error(operationResult.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<List<OptionInfoBean>> getOptionInfos(final boolean isSourceTestType,
            final long fieldConfigId) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<List<OptionInfoBean>> operationResult = contextManager.getOptionInfos(isSourceTestType,
                fieldConfigId);
        if (operationResult.isSuccessful()) {
            return ServiceResultBean.success(operationResult.get());
        }
        return ServiceResultBean.error(operationResult.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @Override
    public ServiceResultBean<Integer> updateRanks(final boolean isSourceTestType, final long fieldConfigId,
            final List<Long> contextOptionIds) {
        // This method has no failure path after the permission check: the count from
        // countMatchingOptions is always wrapped as a success.
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final Integer result = contextManager.countMatchingOptions(isSourceTestType, fieldConfigId, contextOptionIds);
        return ServiceResultBean.success(result);
    }

    @Override
    public ServiceResultBean<Long> duplicateContext(final long fieldConfigId) {
        if (!permissionService.checkPermission().isValid()) {
            final String message = permissionService.checkPermission().getError().get().getMessage();
            return ServiceResultBean.error(message, HttpServletResponse.SC_FORBIDDEN);
        }
        final OperationResult<Long> operationResult = contextManager.copyContext(fieldConfigId);
        if (operationResult.isSuccessful()) {
            return ServiceResultBean.success(operationResult.get());
        }
        return ServiceResultBean.error(operationResult.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }
}
