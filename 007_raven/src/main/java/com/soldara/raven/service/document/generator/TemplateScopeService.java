package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateScopeBean;

import java.util.List;

/**
 * The scopes a document template can be offered in.
 */
@RavenComponent
public interface TemplateScopeService {

    /**
     * The beans of the known scopes among the ids, with translated names, in the order of the ids;
     * unknown ids are left out.
     */
    List<TemplateScopeBean> toScopeBeans(List<Long> scopeIds);

    /**
     * The form validators reject a template that holds any scope id for which this is false, and
     * any null scope id.
     */
    boolean isValidScope(long scopeId);
}
