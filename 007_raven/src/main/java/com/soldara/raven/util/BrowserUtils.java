/*
 * Guesses the browser of the current thread's HTTP request from its User-Agent header and returns
 * it as "Name Version". Branches are tried in a fixed order and the first match wins; each branch
 * builds "Name-Version", which the last step splits at dashes into two words.
 */
package com.soldara.raven.util;

import com.atlassian.jira.web.ExecutingHttpRequest;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import sun.net.www.protocol.http.HttpURLConnection;

public class BrowserUtils {
    public static String getClientBrowser() {
        HttpServletRequest request = ExecutingHttpRequest.get();
        String returnValue = "Unknown";

        if(Objects.nonNull(request)) {
            String ua = Objects.toString(request.getHeader("User-Agent"), "");
            String infoToken;

            // The test is case-insensitive, but the substring search uses upper-case "MSIE"; for
            // example, "compatible; MSIE 8.0; Windows" gives "IE-8.0".
            if (ua.toLowerCase().contains("msie")) {
                    infoToken = ua.substring(ua.indexOf("msie".toUpperCase())).split(";")[0];
                    String browserVersion[] = infoToken.split(" ");
                    returnValue = browserVersion[0].replace("msie".toUpperCase() ,"IE") + "-" + browserVersion[1];

            } else if (ua.toLowerCase().contains("Edg".toLowerCase())) {
                // Checked before the Chrome branch, so an agent containing "Edg" never reaches it;
                // "Edg/99.1" becomes "Edg-99.1".
                returnValue = ua.substring(ua.indexOf("Edg")).split(" ")[0].replace("/", "-");

            } else if (ua.toLowerCase().contains("Safari".toLowerCase()) && ua.toLowerCase().contains("Version".toLowerCase())){
                // The name comes from the "Safari/..." token and the version from the
                // "Version/..." token.
                String browser = ua.substring(ua.indexOf("Safari")).split(" ")[0].split("/")[0];

                String version = ua.substring(ua.indexOf("Version")).split(" ")[0].split("/")[1];

                returnValue = browser + "-" + version;


            } else if ((ua.toLowerCase().contains("opr")) || (ua.toLowerCase().contains("Opera".toLowerCase()))) {
                if((ua.toLowerCase().contains("Opera".toLowerCase()))){
                    String browser = ua.substring(ua.indexOf("Opera")).split(" ")[0].split("/")[0];
                    String version = ua.substring(ua.indexOf("Version")).split(" ")[0].split("/")[1];
                    returnValue = browser + "-" + version;
                }else if(ua.toLowerCase().contains("opr")){
                    // The "OPR/x" token becomes "Opera-x".
                    String browser = ua.substring(ua.indexOf("opr".toUpperCase())).split(" ")[0].replace("/", "-").replace("opr".toUpperCase(), "Opera");
                    returnValue = browser;
                }

            }else if (ua.toLowerCase().contains("Chrome".toLowerCase())) {
                returnValue = ua.substring(ua.indexOf("Chrome")).split(" ")[0].replace("/", "-");
            }
            else if ((ua.toLowerCase().indexOf("mozilla/7.0") > -1) || (ua.toLowerCase().indexOf("netscape6") != -1) || (ua.toLowerCase().indexOf("mozilla/4.7") != -1) || (ua.toLowerCase().indexOf("mozilla/4.78") != -1) || (ua.toLowerCase().indexOf("mozilla/4.08") != -1) || (ua.toLowerCase().indexOf("mozilla/3") != -1)) {
                infoToken = HttpURLConnection.userAgent.substring(HttpURLConnection.userAgent.indexOf("msie".toUpperCase())).split(" ")[0].replace("/", "-");
                // These older agents get no real version; the result is "Netscape ?".
                returnValue = "Netscape-?";

            } else if (ua.toLowerCase().contains("Firefox".toLowerCase())) {
                returnValue = ua.substring(ua.indexOf("Firefox")).split(" ")[0].replace("/", "-");
            } else if(ua.toLowerCase().contains("rv")){
                // Any remaining agent containing "rv" is reported as "IE ?".
                returnValue = "IE-?";

            } else {
                returnValue = "Unknown, More-Info: " + ua;
            }

            // Only the first two dash-separated pieces are kept, so the "More-Info" fallback gives
            // "Unknown, More" and "Info: ..." up to the next dash.
            return String.format("%s %s", returnValue.split("-")[0], returnValue.split("-")[1]);
        }

        // Returns an empty string when no request is bound to the current thread.
        return new String();
    }

}
