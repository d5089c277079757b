/*
 * Turns Gherkin text stored on test and precondition issues into step bodies, and rewrites that
 * text so that steps matching a set of step keys get a new key attached. Parsing entry points
 * share findSteps, which parses text into a Gherkin document and flattens the steps of every
 * scenario definition, and stepToText, which renders a step body with its table or doc string.
 * updateSteps reads the stored text from the steps custom field or from a test-version definition,
 * and splitPreamble separates any leading non-step lines. renderSteps then parses, orders nodes by
 * line, slices source lines per node, marks matches and rejoins, before the result is written back
 * according to the issue type. The only state is the injected collaborators, and the Gherkin
 * language is read from configuration on every call.
 */
package com.soldara.raven.service.automatedsteps.impl;

import io.atlassian.fugue.Either;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.PreConditionEditorCustomField;
import com.soldara.raven.customfield.StepsEditorCustomField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.EventAwareUpdater;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.gherkin.GherkinKeywords;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelper;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenError;

import gherkin.ParserException;
import gherkin.ast.DataTable;
import gherkin.ast.DocString;
import gherkin.ast.Examples;
import gherkin.ast.GherkinDocument;
import gherkin.ast.Location;
import gherkin.ast.Node;
import gherkin.ast.Scenario;
import gherkin.ast.ScenarioDefinition;
import gherkin.ast.ScenarioOutline;
import gherkin.ast.Step;
import gherkin.ast.TableCell;
import gherkin.ast.TableRow;
import gherkin.ast.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GherkinSyntaxHelper implements TestStepsSyntaxHelper {

    private static final Logger logger = LoggerFactory.getLogger(GherkinSyntaxHelper.class);
    /**
     * Accepts both LF and CRLF endings, while all output is joined with NEWLINE, so rewritten text
     * always comes back with LF endings.
     */
    private static final String LINE_SPLIT_REGEX = "\\r?\\n";
    public static final String NEWLINE = "\n";
    
    private final GherkinManager gherkinManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenConfiguration configuration;
    private final GherkinLanguageManager languageManager;
    private final I18nHelper i18nHelper;
    private final CucumberDefinitionManager definitionManager;
    private final IssueIndexService issueIndexService;
    
    public GherkinSyntaxHelper(GherkinManager gherkinManager, RavenIssueTypeService issueTypeService, 
            RavenConfiguration configuration, GherkinLanguageManager languageManager, I18nHelper i18nHelper, 
            CucumberDefinitionManager definitionManager, IssueIndexService issueIndexService) {
        this.gherkinManager = gherkinManager;
        this.issueTypeService = issueTypeService;
        this.configuration = configuration;
        this.languageManager = languageManager;
        this.i18nHelper = i18nHelper;
        this.definitionManager = definitionManager;
        this.issueIndexService = issueIndexService;
    }
    
    @Override
    public Either<RavenError<String>, List<String>> parseSteps(@Nonnull String text) {
        // Blank input yields an empty list instead of a parse attempt, so empty fields never
        // produce a validation error.
        if(StringUtils.isBlank(text)) {
            return Either.right(Collections.emptyList());
        }

        return toStepList(text);
    }

    @Override
    public void updateSteps(@Nonnull ApplicationUser author, @Nonnull Issue issue, TestVersion testVersion, @Nonnull Set<String> stepKeys, 
            @Nonnull String newTestStepKey) {
        // Without a test version the steps custom field is the only source and target; with one,
        // the versioned cucumber definition is read instead.
        if (null == testVersion) {
            Optional<CustomField> stepsCustomField = findStepsField(issue);
            if(stepsCustomField.isPresent()) {
                CustomField customField = stepsCustomField.get();
                // The field value is read as a String, and a blank value leaves the issue
                // untouched.
                String cfValue = (String) customField.getCustomFieldType().getValueFromIssue(customField, issue);
                if (StringUtils.isBlank(cfValue)) {
                    return;
                }
                // Only the part from the first keyword line on is rendered, and the preamble is
                // put back in front with a newline when it is not blank.
                Pair<String, String> split = splitPreamble(cfValue);
                String rendered = renderSteps(split.getRight(), stepKeys, newTestStepKey);
                saveStepsToField(author, issue, customField,
                        StringUtils.isBlank(split.getLeft()) ? rendered : split.getLeft() + NEWLINE + rendered);
            } else {
                logger.error("No Steps Editor custom field found for issue {}", issue.getId());
            }
        } else {
            // The definition is looked up by issue id and version id, and a missing definition is
            // only logged.
            Optional<CucumberDefinitionBean> optTestDefinition = definitionManager.getDefinitionOrDefault(issue.getId(), testVersion.getID());
            if (optTestDefinition.isPresent()) {
                String value = optTestDefinition.get().getValue();
                if (StringUtils.isBlank(value)) {
                    return;
                }
                Pair<String, String> split = splitPreamble(value);
                String rendered = renderSteps(split.getRight(), stepKeys, newTestStepKey);
                // The definition manager receives the rendered steps without the preamble, while
                // the custom field below gets the preamble prepended.
                definitionManager.findDefinition(issue, rendered, testVersion.getID());
                // Only the default version also writes to the issue's steps field, updates the
                // persisted value through the field type, which must implement EventAwareUpdater,
                // and reindexes the issue so searches see the new text.
                if (testVersion.getIsDefault()) {
                    Optional<CustomField> stepsCustomField = findStepsField(issue);
                    if (stepsCustomField.isPresent()) {
                        CustomField customField = stepsCustomField.get();
                        saveStepsToField(author, issue, customField,
                                StringUtils.isBlank(split.getLeft()) ? rendered
                                        : split.getLeft() + NEWLINE + rendered);
                        ((EventAwareUpdater) customField.getCustomFieldType()).updatePersistedValue(customField, issue, rendered);
                        issueIndexService.reindexIssue(issue, false, false);
                    } else {
                        logger.error("No Steps Editor custom field found for issue {}", issue.getId());
                    }
                }
            } else {
                logger.error("No cucumber definition found for issue {} and testVersion {}", issue.getId(), testVersion.getID());
            }
        }
    }

    /**
     * The limit of -1 keeps trailing empty strings, so "a\n" splits into ["a", ""] and line
     * indices stay aligned with Gherkin line numbers.
     */
    static String[] splitLines(@Nonnull String text) {
        return text.split(LINE_SPLIT_REGEX, -1);
    }
    
    @Override
    public Either<RavenError<String>, String> parseSingleStep(@Nonnull String step) {
        // The step is prefixed with the configured Given keyword so it parses as a step, e.g. "a
        // user" becomes "Given a user".
        String keyword = languageManager.getKeywords(configuration.getGherkinLanguage()).getGivenKeyword();

        Either<RavenError<String>, Stream<Step>> result = findSteps(keyword + " " + step);
        if(result.isRight()) {
            List<Step> parsed = result.right().get().collect(Collectors.toList());
            // Text that parses into several steps, such as one holding a line break followed by
            // another keyword, is rejected as a validation error.
            if(parsed.size() > 1) {
                return Either.left(RavenError.error(
                        i18nHelper.getText("raven.automated-steps-library.error.multiple-steps"),
                        ErrorCollection.Reason.VALIDATION_FAILED));
            } else {
                // Trimming drops the trailing newline that stepToText adds after a doc string.
                return Either.right(StringUtils.trim(stepToText(parsed.get(0))));
            }
        } else {
            return Either.left(result.left().get());
        }
    }

    /**
     * Parses the text into nodes with their source lines, marks steps matching the keys, then
     * joins every node's source text back with NEWLINE.
     */
    private String renderSteps(String text, Set<String> stepKeys, String newTestStepKey) {
        List<NodeWithSource> nodesWithSource = collectNodes(text);
        List<NodeWithSource> result = markMatchingSteps(nodesWithSource, stepKeys, newTestStepKey);
        return result.stream().map(NodeWithSource::sourceText).collect(Collectors.joining(NEWLINE));
    }

    /**
     * Lines before the first one whose trimmed text starts with a Given, When, Then, And or But
     * keyword form the preamble. For "Note\nGiven a\nThen b" the pair is ("Note", "Given a\nThen
     * b"). The test is a plain prefix match on the keyword text. If no line matches, every line
     * lands in the preamble and the right side is empty.
     */
    private Pair<String, String> splitPreamble(String text) {
        String[] lines = splitLines(text);
        GherkinKeywords keywords = languageManager.getKeywords(configuration.getGherkinLanguage());
        String regex = keywords.getWhenKeyword() + "|" + keywords.getThenKeyword() + "|" + keywords.getGivenKeyword() + "|" +
                keywords.getAndKeyword() + "|" + keywords.getButKeyword();
        List<String> head = new ArrayList<>();
        for (String line : lines) {
            if (StringUtils.trim(line).matches("^(" + regex + ").*")) {
                break;
            } else {
                head.add(line);
            }
        }
        // When the very first line is a step, the original text is returned unchanged as the right
        // side, keeping its line endings.
        if (CollectionUtils.isEmpty(head)) {
            return Pair.of("", text);
        } else {
            return Pair.of(String.join(NEWLINE, head),
                    Stream.of(lines).skip(head.size()).collect(Collectors.joining(NEWLINE)));
        }
    }

    /**
     * Gathers the feature, its tags, tag lines, scenarios, outlines, examples and steps into one
     * list so each can own the source lines up to the next node.
     */
    private List<NodeWithSource> collectNodes(String text) {
        List<Node> nodes = new ArrayList<>();
        GherkinDocument gherkinDoc = gherkinManager.parse(text);
        nodes.add(gherkinDoc.getFeature());
        List<ScenarioDefinition> children = gherkinDoc.getFeature().getChildren();
        nodes.addAll(gherkinDoc.getFeature().getTags());
        for (ScenarioDefinition e : children) {
            if (e instanceof ScenarioOutline) {
                addScenarioOutline((ScenarioOutline) e, nodes);
            } else if (e instanceof Scenario) {
                addScenario((Scenario) e, nodes);
            }
            // Steps are added for every child, so a definition that is neither an outline nor a
            // plain scenario contributes its steps only.
            nodes.addAll(e.getSteps());
        }
        // List.sort is stable, so nodes on the same line keep their insertion order after sorting
        // by line.
        nodes.sort(Comparator.comparing(e -> e.getLocation().getLine()));
        return attachSourceText(text, nodes);
    }

    private List<NodeWithSource> attachSourceText(String text, List<Node> nodes) {
        String[] lineArray = splitLines(text);
        List<NodeWithSource> result = new ArrayList<>();
        int padding = 2;
        for (int i = padding; i < nodes.size(); i++) {
            // The last node runs to the end of the text; copyOfRange pads with nulls when the end
            // is past the array, and the nonNull filter drops them.
            String sourceText = String.join(NEWLINE, 
                    Stream.of(
                            Arrays.copyOfRange(lineArray, nodes.get(i).getLocation().getLine() - padding - 1,
                                    findNodeAt(nodes, i + 1).map(e -> e.getLocation().getLine() - padding - 1)
                                    .orElse(lineArray.length))
                    ).filter(Objects::nonNull).collect(Collectors.toList()));
            result.add(new NodeWithSource(nodes.get(i), sourceText));
        }
        return result;
    }

    /**
     * Returns empty when index is at or past the end, which marks the last node.
     */
    private Optional<Node> findNodeAt(List<Node> allNodes, int index) {
        return allNodes.stream().skip(index).findFirst();
    }

    private List<Node> addScenario(Scenario scenario, List<Node> nodes) {
        addTagGroups(scenario.getTags(), nodes);
        nodes.add(scenario);
        return nodes;
    }

    /**
     * Examples nodes are added with their tag lines, so an examples table's rows stay inside the
     * source text of its Examples node.
     */
    private List<Node> addScenarioOutline(ScenarioOutline scenario, List<Node> nodes) {
        addTagGroups(scenario.getTags(), nodes);
        nodes.addAll(scenario.getExamples());
        for (Examples e : scenario.getExamples()) {
            addTagGroups(e.getTags(), nodes);
        }
        nodes.add(scenario);
        return nodes;
    }

    // creates synthetic nodes, one per line holding tags,
    // so that those lines get their own source text when rendering
    private void addTagGroups(List<Tag> tags, List<Node> nodes) {
        // Groups tags by line number; HashMap order does not matter because collectNodes sorts by
        // line afterwards.
        Map<Integer, List<Tag>> tagGroups = new HashMap<>();
        for (Tag tag : tags) {
            tagGroups
                    .computeIfAbsent(tag.getLocation().getLine(), k -> new ArrayList<>())
                    .add(tag);
        }
        for (Map.Entry<Integer, List<Tag>> e : tagGroups.entrySet()) {
            // Column 0 is used because only the line matters for ordering and slicing.
            nodes.add(new TagGroupNode(new Location(e.getKey(), 0), e.getValue()));
        }
    }

    /**
     * Each key is parsed as a Given step and only its first parsed step is kept; keys that fail to
     * parse are dropped without an error.
     */
    private List<NodeWithSource> markMatchingSteps(List<NodeWithSource> nodes, Set<String> stepKeys, String key) {
        List<Step> steps = stepKeys.stream()
                .map(k -> languageManager.getKeywords(configuration.getGherkinLanguage()).getGivenKeyword() + " " + k)
                .map(this::findSteps)
                .filter(Either::isRight)
                .map(r -> r.right().get())
                .map(Stream::findFirst)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // A node is marked when its step equals any parsed key, passing the step's own keyword
        // followed by the new key and whether the step has a table or doc string.
        for (int i = 0; i < nodes.size(); i++) {
            NodeWithSource nodeWithSource = nodes.get(i);
            Node node = nodeWithSource.getNode();
            if (node instanceof Step) {
                Step step = (Step) node;
                for (Step matched : steps) {
                    if (stepsMatch(step, matched)) {
                        nodeWithSource.setPrefix(step.getKeyword() + key, step.getArgument() != null);
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Returns the body of the step, along with data tables or doc strings, if any.
     * Keyword is not included in returned value, so "Given abc" will be returned as
     * just "abc"
     *
     * @param step input step
     * @return body of the given step
     */
    private String stepToText(@Nonnull Step step) {
        int padding = 2;
        String stepText = step.getText();
        Node argument = step.getArgument();
        if (argument == null) {
            return stepText;
        } else if (argument instanceof DataTable) {
            DataTable table = (DataTable) argument;
            // A step "a user" with rows x,y gives "a user\n  | x | y |".
            String tableText = table.getRows().stream().filter(Objects::nonNull).map(e -> formatTableRow(e, padding)).collect(Collectors.joining(NEWLINE));
            return stepText + NEWLINE + tableText;
        } else if (argument instanceof DocString) {
            DocString doc = (DocString) argument;
            // A doc string adds a trailing newline after the closing delimiter, which callers such
            // as parseSingleStep and stepLine trim away.
            return stepText + NEWLINE + formatDocString(doc, padding) + NEWLINE;
        } else {
            return stepText;
        }
    }

    private String formatDocString(@Nonnull DocString docString, int padding) {
        // Indents each content line and both delimiters by padding spaces; a content type after
        // the opening delimiter is not written.
        String content = Stream.of(splitLines(docString.getContent())).map(s -> StringUtils.repeat(" ", padding) + s).collect(Collectors.joining(NEWLINE));
        return StringUtils.repeat(" ", padding) + "\"\"\"" + NEWLINE + content + NEWLINE + StringUtils.repeat(" ", padding) + "\"\"\"";
    }

    /**
     * Cells "a" and "b|c" with padding 2 render as "  | a | b\|c |"; a row with no cells renders
     * as "  |  |".
     */
    private String formatTableRow(@Nonnull TableRow row, int padding) {
        return row
                .getCells()
                .stream()
                .filter(Objects::nonNull)
                .map(TableCell::getValue)
                .map(this::escapePipes)
                .collect(Collectors.joining(" | ", StringUtils.repeat(" ", padding) + "|" + " ", " |"));
    }

    /**
     * Escaping keeps a pipe inside a value from being read as a cell boundary when the text is
     * parsed again.
     */
    private String escapePipes(String s) {
        if(StringUtils.contains(s, "|")) {
            return StringUtils.replace(s, "|", "\\|");
        } else {
            return s;
        }
    }

    boolean stepsMatch(Step s1, Step s2) {
        // steps match when:
        // * their body is the same, ignoring case
        // * their arguments (data tables or doc strings, if any) match, ignoring case
        boolean textMatches = StringUtils.equalsIgnoreCase(s1.getText(), s2.getText());
        boolean argumentsMatch = argumentsMatch(s1.getArgument(), s2.getArgument());
        return textMatches && argumentsMatch;
    }

    private boolean argumentsMatch(Node a1, Node a2) {
        // A step with an argument never matches one without, nor does a table match a doc string.
        if (a1 == null && a2 == null) {
            return true;
        } else if (a1 instanceof DataTable && a2 instanceof DataTable) {
            return dataTablesMatch((DataTable) a1, (DataTable) a2);
        } else if (a1 instanceof DocString && a2 instanceof DocString) {
            return docStringsMatch((DocString) a1, (DocString) a2);
        } else {
            return false;
        }
    }

    private boolean docStringsMatch(DocString d1, DocString d2) {
        return StringUtils.equalsIgnoreCase(d1.getContent(), d2.getContent());
    }

    private boolean dataTablesMatch(DataTable t1, DataTable t2) {
        // Tables of different row counts fail at once; otherwise rows are compared pairwise in the
        // order getRows returns them.
        if (t1.getRows().size() != t2.getRows().size()) {
            return false;
        }
        List<TableRow> rows1 = new ArrayList<>(t1.getRows());
        List<TableRow> rows2 = new ArrayList<>(t2.getRows());
        rows1.sort(Comparator.comparing(o -> o.getLocation().getLine()));
        rows2.sort(Comparator.comparing(o -> o.getLocation().getLine()));
        for (int i = 0; i < t1.getRows().size(); i++) {
            if (!tableRowsMatch(t1.getRows().get(i), t2.getRows().get(i))) {
                return false;
            }
        }
        return true;
    }

    // case-insensitive comparison of two rows, cell by cell
    private boolean tableRowsMatch(TableRow r1, TableRow r2) {
        // Rows with different cell counts never match, even if the shared cells are equal.
        if (r1.getCells().size() != r2.getCells().size()) {
            return false;
        }
        List<TableCell> cells1 = new ArrayList<>(r1.getCells());
        List<TableCell> cells2 = new ArrayList<>(r2.getCells());
        cells1.sort(Comparator.comparing(o -> o.getLocation().getColumn()));
        cells2.sort(Comparator.comparing(o -> o.getLocation().getColumn()));
        for (int i = 0; i < r1.getCells().size(); i++) {
           if(!StringUtils.equalsIgnoreCase(r1.getCells().get(i).getValue(), r2.getCells().get(i).getValue())) {
               return false;
           }
        }
        return true;
    }
    
    /**
     * Blank text gives an empty stream rather than a parse error. The returned stream is lazy over
     * the parsed document and can be consumed once.
     */
    private Either<RavenError<String>, Stream<Step>> findSteps(String text) {
        if(StringUtils.isBlank(text)) {
            return Either.right(Stream.empty());
        }
        
        try {
            GherkinDocument gherkinDoc = gherkinManager.parse(text);
            return Either.right(gherkinDoc.getFeature().getChildren().stream()
                    .map(ScenarioDefinition::getSteps)
                    .flatMap(Collection::stream));
        } catch(ParserException.CompositeParserException e) {
            // Only Gherkin composite parser errors become a validation error with the parser
            // message; other exceptions propagate to the caller.
            return Either.left(RavenError.error(e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED));
        }
    }
    
    @Override
    public String toStepLines(String source) {
        // Produces one line per step with its keyword, tables and doc strings included, e.g.
        // "Given a user".
        if(StringUtils.isBlank(source)) {
            return "";
        }
        
        try {
            GherkinDocument gherkinDoc = gherkinManager.parse(source);
            return gherkinDoc.getFeature().getChildren().stream()
                    .map(ScenarioDefinition::getSteps)
                    .flatMap(Collection::stream)
                    .map(this::stepLine)
                    .collect(Collectors.joining(NEWLINE));
        } catch(ParserException.CompositeParserException e) {
            // Unparseable text gives the same empty string as blank input, so callers cannot tell
            // the two apart.
            return "";
        }
    }
    
    private String stepLine(Step step) {
        // The keyword is concatenated directly with the body, and trim removes surrounding
        // whitespace, including the newline after a doc string.
        return (step.getKeyword() + stepToText(step)).trim();
    }

    private Either<RavenError<String>, List<String>> toStepList(String text) {
        Either<RavenError<String>, Stream<Step>> result = findSteps(text);
        if(result.isRight()) {
            // Null steps are skipped before rendering each body without its keyword.
            return Either.right(result.right()
                    .get()
                    .filter(Objects::nonNull)
                    .map(this::stepToText)
                    .collect(Collectors.toList()));
        } else {
            return Either.left(result.left().get());
        }
    }

    private void saveStepsToField(@Nonnull ApplicationUser user, Issue issue, CustomField customField, String rendered) {
        // The field type is cast to the editor class matching the issue type, so the field passed
        // in must be the one findStepsField returns for that issue.
        RavenIssueType issueTypeEnum = issueTypeService.getIssueTypeDef(issue.getIssueType());

        switch (issueTypeEnum) {
            case TEST:
                ((StepsEditorCustomField) customField.getCustomFieldType())
                        .updateCFValue(user, customField, issue, rendered);
                break;
            case PRECONDITION:
                ((PreConditionEditorCustomField)customField.getCustomFieldType())
                        .updateCFValue(user, customField, issue, rendered);
                break;
            // Issue types other than test and precondition are left unchanged without logging.
            default:
                break;
        }
    }

    private Optional<CustomField> findStepsField(@Nonnull Issue issue) {
        // Maps test issues to the test steps field and preconditions to the conditions field; a
        // field that cannot be found also yields empty.
        RavenIssueType issueTypeEnum = issueTypeService.getIssueTypeDef(issue.getIssueType());

        switch (issueTypeEnum) {
            case TEST:
                return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_STEPS));
            case PRECONDITION:
                return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS));
            default:
                return Optional.empty(); // other types not supported
        }
    }

    /**
     * Stands for one line of tags, so the tags on that line share one source slice instead of
     * splitting it between several nodes.
     */
    private class TagGroupNode extends Node {
        List<Tag> tags;
        TagGroupNode(Location location, List<Tag> tags) {
            super(location);
            this.tags = tags;
        }
    }

}
