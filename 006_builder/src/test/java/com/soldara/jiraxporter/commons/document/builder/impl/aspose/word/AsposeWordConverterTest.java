package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word;

import static org.junit.Assert.assertEquals;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.NodeType;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.duration.manager.DurationManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.AppSource;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterBreakPageType;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.JavaScriptExecutorService;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoImpl;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.resolver.JqlResolver;
import com.soldara.jiraxporter.commons.document.builder.api.resource.manager.ResourceManager;
import com.soldara.jiraxporter.commons.document.builder.api.settings.Settings;
import com.soldara.jiraxporter.commons.document.builder.api.user.manager.UserManager;
import com.soldara.jiraxporter.commons.document.builder.impl.format.DefaultDocumentFormatManager;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The Word document builder as the export runs it: a template and the mapped issues in, the document out.
 */
public class AsposeWordConverterTest {

    @SuppressWarnings("unchecked")
    private static <T> T host(Class<T> type) {
        return (T) Proxy.newProxyInstance(AsposeWordConverterTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> null);
    }

    private static String export(String... templateLines) throws Exception {
        // paragraph and section ends shown as "/"
        return new Document(new ByteArrayInputStream(build(OutputFormatType.DOCX, templateLines))).getText()
                .replaceAll("\\p{Cntrl}+", "/");
    }

    private static byte[] build(OutputFormatType output, String... templateLines) throws Exception {
        return build(output, XporterBreakPageType.Never, templateLines);
    }

    private static byte[] build(OutputFormatType output, XporterBreakPageType breakType, String... templateLines)
            throws Exception {
        Document template = new Document();
        DocumentBuilder builder = new DocumentBuilder(template);
        for (String line : templateLines) {
            builder.writeln(line);
        }
        // the issues as the export maps them: Created in ISO form, Updated as the host writes dates,
        // TimeSpent in seconds, Estimate in the host's duration text (8 hour days), test steps
        // flattened with their count
        Map<String, Object> issue = new HashMap<>();
        issue.put("Key", "CALC-1");
        issue.put("Summary", "Adds numbers");
        issue.put("IssueTypeName", "Test");
        issue.put("Created", "2024-01-02T10:00:00Z");
        issue.put("Updated", "02-01-2024");
        issue.put("Due", "2024/01/05");
        issue.put("TimeSpent", "93600");
        issue.put("Estimate", "1d 4h");
        issue.put("TestStepsCount", 2);
        issue.put("TestSteps[0].Action", "Open");
        issue.put("TestSteps[1].Action", "Close");
        // an attached drawing that declares 100000 x 50000 pixels, and an icon of a half disc drawn as an arc
        issue.put("Images", "[{\"id\":1,\"name\":\"large.svg\",\"filePath\":\""
                + AsposeWordConverterTest.class.getResource("/large.svg").getPath() + "\"},{\"id\":2,\"name\":\"half-disc.svg\","
                + "\"filePath\":\"" + AsposeWordConverterTest.class.getResource("/half-disc.svg").getPath() + "\"}]");
        List<Map<String, Object>> issues = new ArrayList<>();
        issues.add(issue);
        Map<String, Object> issue2 = new HashMap<>(issue);
        issue2.put("Key", "CALC-2");
        issues.add(issue2);
        Map<String, Object> data = new HashMap<>();
        data.put("Issues", issues);

        DefaultDocumentFormatManager formats = new DefaultDocumentFormatManager();
        ComponentContainer container = new ComponentContainer(formats, host(ResourceManager.class),
                host(UserManager.class), host(JqlResolver.class), host(ExportProgressManager.class),
                new JavaScriptExecutorService(), new DurationManager(null), new HashMap<>(), new HashMap<>());
        AsposeWordConverter converter = new AsposeWordConverter(template, container, data, formats,
                InputFormatType.DOCX, output, false, new HashMap<>());
        return converter.convert(ProcessParameters.create(AppSource.XRAY, XporterExecutionContext.MULTI_ISSUE,
                breakType, new ExportProgressInfoImpl("p1"), new Settings.Builder().withMaxNumberIssues(100).build()));
    }

    @Test
    public void fillsTheIssueLoopOfAWordTemplate() throws Exception {
        assertEquals("CALC-1: Adds numbers/CALC-2: Adds numbers/",
                export("&{for issues}", "${Key}: ${Summary}", "&{end}"));
    }

    @Test
    public void breaksPagesOnlyBetweenIssuesOfAnotherType() throws Exception {
        // both issues are of one type: a break by issue type puts none between them, a break by issue
        // does (a paragraph of its own, read back as a line break)
        assertEquals("CALC-1/CALC-2//", new Document(new ByteArrayInputStream(build(OutputFormatType.DOCX,
                XporterBreakPageType.IssueTypes, "&{for issues}", "${Key}", "&{end}"))).getText().replace('\r', '/'));
        assertEquals("CALC-1/\u000b/CALC-2//", new Document(new ByteArrayInputStream(build(OutputFormatType.DOCX,
                XporterBreakPageType.Issues, "&{for issues}", "${Key}", "&{end}"))).getText().replace('\r', '/'));
    }

    @Test
    public void repeatsATemplateWithoutIssueLoopForEveryIssue() throws Exception {
        assertEquals("Report CALC-1/Report CALC-2/", export("Report ${Key}"));
    }

    @Test
    public void formatsDatesAndDurationsAndLeavesUnknownFieldsEmpty() throws Exception {
        assertEquals("2024/01/02 10:00|2 Jan 2024|3d 2h|43200|",
                export("&{for issues}${dateformat(\"yyyy/MM/dd HH:mm\"):Created}|${dateformat(\"d MMM yyyy\"):Updated}"
                        + "|${durationformat:TimeSpent}|${durationformat:Estimate}|${Nope}&{end}").substring(0, 40));
    }

    @Test
    public void keepsADateOfAnotherFormUnchanged() throws Exception {
        assertEquals("due 2024/01/05;due 2024/01/05;/", export("&{for issues}due ${dateformat(\"d MMM yyyy\"):Due};&{end}"));
    }

    @Test
    public void evaluatesScriptsOfTheTemplate() throws Exception {
        assertEquals("3|calc-1;3|calc-2;/", export("&{for issues}${%{1+2}}|%{'${Key}'.toLowerCase()};&{end}"));
    }

    @Test
    public void iteratesTheStepsOfEveryTest() throws Exception {
        assertEquals("CALC-1:Open,Close,;CALC-2:Open,Close,;/",
                export("&{for issues}${Key}:#{for teststeps}${TestSteps[n].Action},#{end};&{end}"));
    }

    @Test
    public void keepsConditionalTextOnlyWhereItsScriptHolds() throws Exception {
        assertEquals("first/", export("&{for issues}#{if (%{'${Key}' == 'CALC-1'})}first#{end}&{end}"));
    }

    @Test
    public void drawsAnSvgImageOfAVeryLargeDeclaredSizeScaledDownToItsProportions() throws Exception {
        Document document = new Document(new ByteArrayInputStream(build(OutputFormatType.DOCX, "${Images}")));
        Shape image = (Shape) document.getChildNodes(NodeType.SHAPE, true).get(0);
        // drawn 4096 x 2048 pixels, inserted at 0.75 points a pixel
        assertEquals(3072, image.getWidth(), 0);
        assertEquals(1536, image.getHeight(), 0);
    }

    @Test
    public void drawsTheArcsOfAnSvgPath() throws Exception {
        Document document = new Document(new ByteArrayInputStream(build(OutputFormatType.DOCX, "${Images}")));
        BufferedImage icon = ImageIO.read(new ByteArrayInputStream(
                ((Shape) document.getChildNodes(NodeType.SHAPE, true).get(1)).getImageData().getImageBytes()));
        // the arc bends up from (10,50) to (90,50), its flags written without spaces: the upper half is filled
        assertEquals(List.of(255, 0), List.of(icon.getRGB(50, 20) >>> 24, icon.getRGB(50, 80) >>> 24));
    }

    @Test
    public void writesPdf() throws Exception {
        byte[] pdf = build(OutputFormatType.PDF, "&{for issues}${Key}&{end}");
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test(expected = UnknownFormatException.class)
    public void refusesAnOutputFormatWordCannotBeSavedIn() throws Exception {
        build(OutputFormatType.XLSX, "${Key}");
    }
}
