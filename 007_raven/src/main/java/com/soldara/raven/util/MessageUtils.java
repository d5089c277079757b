/*
 * Formats a list of strings for an error message. It shows only the first few entries and, when
 * more remain, a translated "more" text that carries the hidden count.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;
import java.util.stream.Collectors;

public class MessageUtils {

    public static final int DEFAULT_NUMBER_OF_VISIBLE_ELEMENTS = 3;
    
    private MessageUtils() {}

    public static String getListErrorMessage(List<String> list, int maxVisibleElementsInList) {
        final I18nHelper i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nHelper.class);
        // With ["A","B","C","D","E"] and a limit of 3, messages is "A, B, C" and "2" is passed as
        // the remaining count. A list no longer than the limit comes back as the joined text only.
        // The I18nHelper is fetched on every call.
        String messages = list.stream().limit(maxVisibleElementsInList).collect(Collectors.joining(", "));
        return list.size() > maxVisibleElementsInList ? 
                i18n.getText("common.more-issues.label", messages, String.valueOf(list.size() - maxVisibleElementsInList)) :
                messages;                
    }

}
