package com.soldara.raven.webwork;

import com.google.common.base.Function;
import com.google.gson.Gson;
import com.soldara.raven.beans.ApplicationLinkBean;

/**
 * Writes an application link bean as JSON for the test run page.
 */
class AppLinkLabelTransformer implements Function<ApplicationLinkBean, String> {

    private final Gson gson;

    /**
     * Only the Gson instance is kept; its settings decide the JSON written for the bean.
     */
    AppLinkLabelTransformer(TestRunAction action, Gson gson) {
        this.gson = gson;
    }

    @Override
    public String apply(ApplicationLinkBean bean) {
        return gson.toJson(bean);
    }
}
