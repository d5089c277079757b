package com.soldara.raven.service;

/**
 * A predefined filter of the issue search dialogs.
 */
public interface FilterDescriptor {
    /**
     * Identifies the filter; the text shown to users comes from getLabelKey.
     */
    String getName();

    /**
     * I18n key of the label shown for the filter.
     */
    String getLabelKey();
}
