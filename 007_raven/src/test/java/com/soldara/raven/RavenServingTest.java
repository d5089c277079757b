package com.soldara.raven;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.soldara.raven.issuetype.RavenIssueType;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in as the host serves it over HTTP: a multipart upload reaches a REST resource's file part, a declared
 * servlet answers at its address, a request with basic auth runs as that user (an unknown one is refused), and an
 * administration page runs for the host's administrators only.
 */
public class RavenServingTest {

    @ClassRule
    public static final RavenTestHost host = new RavenTestHost("SRV", "Serving", "server", "Server", "server@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES);

    private static String base;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the host choose a free port; serve answers the one it bound.
        base = "http://127.0.0.1:" + host.launcher.serve(0);
    }

    @Test
    public void aMultipartCsvUploadAnswersItsStepRows() throws IOException {
        HttpURLConnection call = open("/rest/raven/1.0/teststeps/getStepsFromCSV?encoding=UTF-8", null);
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        // The boundary must match the one used in the body, whose last line "--XyZ--" closes it;
        // each line ends in CRLF as multipart requires.
        call.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = call.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"steps.csv\"\r\n"
                    + "Content-Type: text/csv\r\n\r\n"
                    + "Open the page,,The page shows\r\nLog in,user,\r\nLog out,,Logged out\r\n"
                    + "--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, call.getResponseCode());
        String body = read(call.getInputStream());
        // Three CSV lines give three rows; the trailing empty field of "Log in,user," is kept as
        // "".
        assertTrue(body, body.contains("\"rowSize\":3"));
        assertTrue(body, body.contains("[\"Log in\",\"user\",\"\"]"));
    }

    @Test
    public void aServletAnswersAsTheBasicAuthUserAndRefusesUnknownOnes() throws IOException {
        Issue test = host.createIssue(RavenIssueType.TEST, "Served test");
        String export = "/plugins/servlet/raven/cucumber/export/" + test.getId();

        HttpURLConnection asTester = open(export, "server");
        // A known user gets past authentication and stops at the licence check, which this servlet
        // answers with 400.
        assertEquals(400, asTester.getResponseCode());
        assertTrue(read(asTester.getErrorStream()).contains("No license is installed for Raven."));

        HttpURLConnection anonymous = open(export, null);
        // Redirects are not followed, so the 302 to the login page is seen itself.
        anonymous.setInstanceFollowRedirects(false);
        assertEquals("an anonymous user is sent to log in", 302, anonymous.getResponseCode());

        // "nobody" is no user of the host, so its basic auth is refused with 401 rather than
        // redirected.
        assertEquals(401, open(export, "nobody").getResponseCode());
    }

    @Test
    public void theAdministrationPagesRefuseAUserWhoIsNoAdministratorAndSendAnAnonymousOneToLogIn() throws IOException {
        String save = "/secure/admin/views/XrayTestStatusConfiguration!save.jspa?statusName=SRV&statusColor=%23ff0000";
        HttpURLConnection anonymous = open(save, null);
        anonymous.setInstanceFollowRedirects(false);
        assertEquals(302, anonymous.getResponseCode());
        // The login redirect carries the page's path and query, URL-encoded, as its destination.
        assertTrue(anonymous.getHeaderField("Location"), anonymous.getHeaderField("Location").endsWith(
                "/login.jsp?os_destination=" + URLEncoder.encode(save, StandardCharsets.UTF_8)));

        // "server" may browse and create issues in the project but is no administrator, so both
        // save actions answer 403.
        assertEquals(403, open(save, "server").getResponseCode());
        assertEquals(403, open("/secure/admin/views/XrayIssueTypeMappingConfiguration!save.jspa?defectIssueTypeIds=1", "server")
                .getResponseCode());
    }

    private static HttpURLConnection open(String path, String user) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        // Without a user no Authorization header is sent and the request is anonymous; every
        // user's password here is "secret".
        if (user != null) {
            call.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        return call;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
