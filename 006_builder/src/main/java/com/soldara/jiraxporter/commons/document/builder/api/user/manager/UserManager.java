package com.soldara.jiraxporter.commons.document.builder.api.user.manager;

/**
 * Looks up users for the document builder.
 */
public interface UserManager {

    /**
     * The e-mail addresses of the given comma separated user keys.
     */
    String retrieveEmailByUserKey(String userKeys);

    /**
     * The full names of the given comma separated user keys.
     */
    String retrieveFullNameByUserKey(String userKeys);

    String retrieveLocale();

    String retrieveTimeZone();

    /**
     * Username and user key are distinct. The key is what the retrieve...ByUserKey methods take.
     */
    String getLoggedUsername();

    String getLoggedUserKey();

    String getLoggedUserFullName();
}
