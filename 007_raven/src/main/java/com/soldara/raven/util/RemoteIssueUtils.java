/*
 * Builds and parses global issue ids shaped "appId=<app>&issueId=<number>": getGlobalId writes
 * them, isGlobalIdValid checks their shape, and the two getters cut each part after its
 * fixed-length prefix.
 */
package com.soldara.raven.util;

import org.apache.commons.lang3.StringUtils;

public class RemoteIssueUtils {
    public static final int ARG_LENGTH = 2;
    /**
     * 6 and 8 are the lengths of the "appId=" and "issueId=" prefixes that getGlobalId writes, so
     * "appId=x&issueId=42" parses to "x" and 42.
     */
    public static final int APPID_OFFSET = 6;
    public static final int ISSUEID_OFFSET = 8;

    public static boolean isGlobalIdValid(String globalId){
        if (StringUtils.isNotBlank(globalId)) {
            String[] args = globalId.split("&");
            // Needs exactly two "&" parts, each longer than its prefix, so that each getter's
            // substring is non-empty; the prefix text itself is not compared.
            if (args.length == ARG_LENGTH && args[0].length() > APPID_OFFSET && args[1].length() > ISSUEID_OFFSET) {
                return true;
            }
        }
        return false;
    }

    public static String getAppIdFromGlobalId(String globalId) {
        String[] args = globalId.split("&");
        return args[0].substring(APPID_OFFSET, args[0].length());
    }

    public static Long getIssueIdFromGlobalId(String globalId) {
        String[] args = globalId.split("&");
        // Assumes a valid id; a non-numeric issue part throws NumberFormatException.
        return new Long(args[1].substring(ISSUEID_OFFSET, args[1].length()));
    }

    public static String getGlobalId(String appId, Long issueId) {
        return "appId=" + appId + "&issueId=" + issueId;
    }
}
