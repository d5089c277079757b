package com.soldara.raven.webwork;

import com.atlassian.applinks.api.ApplicationLink;
import com.google.common.base.Function;
import com.soldara.raven.beans.ApplicationLinkBean;

/**
 * Turns an application link of the host into the bean the test run page lists.
 */
class AppLinkTransformer implements Function<ApplicationLink, ApplicationLinkBean> {

    AppLinkTransformer(TestRunAction action) {
    }

    @Override
    public ApplicationLinkBean apply(ApplicationLink link) {
        // The bean gets plain values: the link id as text, both URLs as strings, and whether the
        // link is the primary one of its type.
        return new ApplicationLinkBean(link.getId().get(), link.getName(),
                link.getDisplayUrl().toString(), link.getRpcUrl().toString(), link.isPrimary());
    }
}
