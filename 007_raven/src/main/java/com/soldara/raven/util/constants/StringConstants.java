/*
 * Shared string constants: configuration property keys for the Intercom support chat, log and
 * error messages, a date-time pattern, resource bundle names, and browser names with lowercase
 * user agent tokens. Fields of an interface are always public, static and final, so the explicit
 * modifiers on the later entries change nothing.
 */
package com.soldara.raven.util.constants;

public interface StringConstants {

    String INTERCOM_APP_ID = "intercom.app.id";

    String INTERCOM_SECRET_KEY = "intercom.secret.key";

    String INTERCOM_IS_BETA_TESTING = "intercom.beta.testing";

    String INTERCOM_ALLOWED_SEN = "intercom.allowed.sen";

    /**
     * These are property keys that look up external URLs, not the URLs themselves.
     */
    String INTERCOM_MIGRATION_TECHNICAL_URL = "intercom.migration-technical.external-url";
    String INTERCOM_SERVICE_DESK_URL = "intercom.service-desk.external-url";

    String INTERCOM_TECHNICAL_QUESTION_URL = "intercom.technical-question.external-url";

    String INTERCOM_PROBLEM_REPORT_URL = "intercom.problem-report.external-url";

    String XRAY_VERSION_NOT_AVAILABLE = "Xray version not found in Resource";

    String INTERCOM_APP_ID_NOT_FOUND = "Intercom App ID is not found in Resource";

    String USER_HMAC_GENERATION_FAILED = "User HMAC generation failed";

    String INTERCOM_NOT_AVAILABLE = "Intercom is not available..";

    /**
     * The {} marker is not a String.format specifier, so this text needs a formatter that fills {}
     * slots.
     */
    String IS_USER_ELIGIBLE_FOR_INTERCOM_CHAT_APP = "Is user eligible for Intercom App Chat : {}";

    String PROJECT_NOT_DEFINED = "Project is not defined";
    String CONTACT_PRODUCT_SUPPORT_ACTION_ENTRY_MESSAGE = "Entered the Xray Contact Product Support 'default' action";
    /**
     * Minute precision with a 24-hour hour field, and no seconds or zone.
     */
    String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    String INTERCOM_APP_ID_BUNDLE = "contact_support";
    public static final String XRAY_VERSION = "xray.version";

    public static final String APP_BUNDLE = "app";

    public static final String INTERCOM_RELEASE_DATE = "raven.intercom.release.date";

    /**
     * Display names, while the lowercase tokens further down are matched against user agent text.
     */
    public static final String BROWSER_MSIE = "IE";

    public static final String BROWSER_EDG = "Edg";

    public static final String BROWSER_SAFARI = "Safari";

    public static final String BROWSER_OPERA = "Opera";

    public static final String BROWSER_CHROME = "Chrome";

    public static final String BROWSER_NETSCAPE = "Netscape";

    public static final String BROWSER_FIREFOX = "Firefox";

    public static final String BROWSER_UNKNOWN = "Unknown";

    public static final String BROWSER_USER_AGENT_HEADER = "User-Agent";

    public static final String BROWSER_VERSION_KEYWORD = "Version";

    /**
     * These tokens are lowercase, unlike the display names above, so any text compared with them
     * has to be lowercased as well.
     */
    public static final String MSIE = "msie"; // Explorer

    public static final String OPR = "opr";// Opera

    public static final String MOZILLA7 = "mozilla/7.0";

    public static final String NETSCAPE = "netscape6";

    /**
     * "mozilla/4.7" is a prefix of "mozilla/4.78", so a contains check for this token also
     * succeeds on the 4.78 form.
     */
    public static final String MOZILLA4 = "mozilla/4.7";// Netscape4.7x

    public static final String MOZILLA47 = "mozilla/4.78";// Netscape4.78x

    public static final String MOZILLA48 = "mozilla/4.08";// Netscape4.08x

    public static final String MOZILLA3 = "mozilla/3";

}
