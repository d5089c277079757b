/*
 * Holds the regex patterns and literal markers for the tags of a document template, together with
 * small predicates that classify a node's text by its tag. Literal markers are tested with
 * contains or startsWith. Regex constants are compiled on each call and searched with find, so a
 * tag anywhere in the text counts unless the pattern is anchored. Many patterns are built by
 * concatenating smaller ones, so editing a shared piece such as MAPPING_WORD_SIMPLE or
 * MAPPING_JS_EXPRESSION changes every pattern built from it and can shift their group numbers.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternHelper {
	private PatternHelper() {
	}

	// Getter methods
	public static String getForContext(String nodeText) {
		// Lookarounds keep the "&{for " prefix and the closing character out of group 0: "&{for
		// issues}" gives "issues", while "&{for x = issues}" gives "" because the first name is
		// followed by a space.
		final Pattern forContext = Pattern.compile(PatternHelper.MAPPING_GET_FOR_CONTEXT);
		final Matcher m = forContext.matcher(nodeText);
		if (m.find()) {
			return m.group(0);
		}
		return "";
	}

	// Match methods
	public static boolean isMapingStartForObjects(String nodeText) {
		// The letter group may be empty, so any text containing "&{for " matches.
		final Pattern pattern = Pattern.compile(PatternHelper.MAPPING_START_FOR_OBJECTS);
		return pattern.matcher(nodeText).find();
	}

	public static boolean isForObjects(String nodeText) {
		final Pattern pattern = Pattern.compile(PatternHelper.MAPPING_FOR_OBJECTS);
		return pattern.matcher(nodeText).find();
	}

	public static boolean isForEntries(String nodeText) {
		final Pattern pattern = Pattern.compile(PatternHelper.MAPPING_FOR_ENTRIES);
		return pattern.matcher(nodeText).find();
	}

	public static boolean isForAggregator(String nodeText) {
		final Pattern pattern = Pattern.compile(PatternHelper.MAPPING_AGGREGATOR_FOR);
		return pattern.matcher(nodeText).find();
	}

	public static boolean isFor(String nodeText) {
		// Unlike isIf and isSet, this accepts the marker anywhere in the text, not only at its
		// start.
		return nodeText.contains(PatternHelper.MAPPING_FOR);
	}

	public static boolean isIf(String nodeText) {
		return nodeText.startsWith(PatternHelper.MAPPING_IF);
	}

	public static boolean isHyperLink(String nodeText) {
		return nodeText.contains(PatternHelper.MAPPING_LINK);
	}

	public static boolean isSet(String nodeText) {
		return nodeText.startsWith(PatternHelper.MAPPING_SET);
	}

	public static boolean isIntentionalFor(String nodeText) {
		// Same prefix as MAPPING_START_FOR_OBJECTS, but checked only at the start of the text.
		return nodeText.startsWith("&{for");
	}

	public static boolean isJavascript(String nodeText) {
		return nodeText.contains(PatternHelper.MAPPING_JAVASCRIPT);
	}

	public static boolean isField(String nodeText) {
		// True for any "${" tag, including set, dateformat and image tags, so it is broader than
		// isSet.
		return nodeText.contains(PatternHelper.MAPPING_FIELD);
	}

	public static boolean isEnd(String nodeText) {
		// Either end marker counts, so an "#{end}" also satisfies a text opened with "&{for".
		return nodeText.contains(PatternHelper.MAPPING_END) || nodeText.contains(MAPPING_END_FOR_OBJECTS);
	}

	public static boolean isForSameLine(String nodeText) {
		// The opening and end tags must sit on one line, because "." in the patterns does not
		// match line terminators; "#{for a}x#{end}" matches.
		final Pattern pattern = Pattern.compile(PatternHelper.MAPPING_FOR_SAMELINE_SIMPLE);
		final Matcher matcherSimple = pattern.matcher(nodeText);

		final Pattern patternStatic = Pattern.compile(PatternHelper.MAPPING_STATIC_FOR_SAMELINE_SIMPLE);
		final Matcher matcherSimpleStatic = patternStatic.matcher(nodeText);

		return matcherSimple.find() || matcherSimpleStatic.find();
	}

	public static boolean isIfSameLine(String nodeText) {
		final Pattern ifPattern = Pattern.compile(PatternHelper.MAPPING_IF_SAMELINE);
		final Matcher ifMatcher = ifPattern.matcher(nodeText);

		return ifMatcher.find();
	}

	public static boolean isSameLineExpression(String nodeText) {
		return isForSameLine(nodeText) || isIfSameLine(nodeText);
	}

	public static final int NUMBER_0 = 0;
	public static final int NUMBER_1 = 1;
	public static final int NUMBER_2 = 2;
	public static final int NUMBER_3 = 3;
	public static final int NUMBER_4 = 4;
	public static final int NUMBER_5 = 5;
	public static final int NUMBER_6 = 6;
	public static final int NUMBER_7 = 7;
	public static final int NUMBER_8 = 8;
	public static final int NUMBER_9 = 9;
	public static final int NUMBER_10 = 10;
	public static final int NUMBER_11 = 11;
	public static final int NUMBER_12 = 12;
	public static final int NUMBER_13 = 13;
	public static final int NUMBER_14 = 14;
	public static final int NUMBER_15 = 15;
	public static final int NUMBER_16 = 16;
	public static final int NUMBER_17 = 17;
	public static final int NUMBER_18 = 18;

	// Reserved Keywords
	public static final String SPECIAL_CHARS = "]([^";

	// Line Break
	public static final String LINEBREAK_RN = "\r\n";
	public static final String LINEBREAK_NR = "\n\r";
	public static final String LINEBREAK_N = "\n";
	public static final String LINEBREAK_R = "\r";
	public static final String HTML_BR = "<br/>";
	public static final String HTML_NBSP = "&nbsp;";

	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	public static final String SIMPLE_QUOTE = "\\u2018'\\u2019";
	public static final String DOUBLE_QUOTE = "\\u201C\"\\u201D";

	// Mappings table
	public static final String MAPPING_START_FOR_OBJECTS = "&\\{for ([a-zA-Z]*)";
	public static final String MAPPING_FOR = "#{for";
	public static final String MAPPING_IF = "#{if";
	public static final String MAPPING_SET = "${set";
	public static final String MAPPING_LINK = "@{";
	public static final String MAPPING_JAVASCRIPT = "%{";
	public static final String MAPPING_FIELD = "${";
	public static final String MAPPING_END_FOR_OBJECTS = "&{end}";
	public static final String MAPPING_END = "#{end}";
	public static final String MAPPING_JQLISSUES = "JQLIssues";
	public static final String MAPPING_ALL = "(.*)";
	public static final String MAPPING_JQL_CLAUSE_ALL = "(.*?[^$#]*)";
	public static final String MAPPING_END_TEXT = "(.*)\\#\\{end}";
	public static final String MAPPING_END_STATEMENT = "#\\{end}";
	public static final String MAPPING_STATIC_END_STATEMENT = "&\\{end}";

	/**
	 * Matches a bracketed index such as "[3]", "[i]" or the empty "[]".
	 */
	public static final String MAPPING_ITERATION = "\\[\\w*\\d*\\]";
	/**
	 * Same bracketed index as MAPPING_ITERATION, with the text before and after it captured.
	 */
	public static final String MAPPING_ITERATION_EXPRESSION = "(.*)\\[\\w*\\d*\\](.*)";
	/**
	 * The lazy group stops at the first "}", so "${a} ${b}" yields two matches, "a" and "b".
	 */
	public static final String MAPPING_FIELD_PATTERN = "\\$\\{(.*?)\\}";
	/**
	 * Any run without braces or "|", including spaces and the empty string; stopping at "|" leaves
	 * options like "|filter=" to the patterns that follow.
	 */
	public static final String MAPPING_WORD_SIMPLE = "([^\\{\\}\\|]*)";
	public static final String MAPPING_WORD_SIMPLE_MY_BACKUP = "([\\w\\s\\.\\_]+((\\[\\w*\\d*\\].[\\w\\s\\.\\_]+)*)?)";
	/**
	 * Group 2 holds an optional prefix keyword, such as "fullname", and group 3 holds the field
	 * text.
	 */
	public static final String MAPPING_WORD_COMPOSED = "\\$\\{((fullname|emailaddress|escape|filter):)?"
			+ MAPPING_WORD_SIMPLE + "}";
	/**
	 * "${JQLIssues[0].Summary}" gives "0" in group 1 and "Summary" in group 2.
	 */
	public static final String MAPPING_JQL_ISSUE_FIELD = "\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\{\\}\\|]*)}";
	/**
	 * All quantifiers are lazy, so on its own the match ends at the first "}" on the line;
	 * patterns that append more text, like MAPPING_WIKI_JS with its extra "}", force it further.
	 */
	public static final String MAPPING_JS_EXPRESSION = "%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}";
	public static final String MAPPING_JS_EXPRESSION_FIND_LAST = "\\[(\\%\\{[^#]*})\\]";
	/**
	 * Group 1 holds the "@{...}" body and group 2 the "${link:...}" body; the greedy bodies run to
	 * the last "}" on the line.
	 */
	public static final String MAPPING_HYPERLINK = "\\@\\{(.*)}|" + "\\$\\{link:(.*)}";
	public static final String MAPPING_HYPERLINK_EXPRESSION = "\\@\\{(.*)}";
	/**
	 * Title and href may be separated by "|" or ","; "title=Docs|href=x" gives "Docs" and "x".
	 */
	public static final String MAPPING_HYPERLINK_PARTS = "title=(.*)[\\|,]href=(.*)";
	/**
	 * For "${dateformat("dd/MM/yyyy"):Created}", group 1 is the pattern and group 2 is the field,
	 * with group 3 repeating it; either straight or curly double quotes are accepted.
	 */
	public static final String MAPPING_FIELD_DATE_FORMAT = "\\$\\{dateformat\\(["  + DOUBLE_QUOTE + "]([^" + DOUBLE_QUOTE + "]*)"
			+ "["  + DOUBLE_QUOTE + "]\\)\\:(" + MAPPING_WORD_SIMPLE + ")}";
	public static final String MAPPING_FIELD_DURATION_FORMAT = "\\$\\{durationformat\\:(" + MAPPING_WORD_SIMPLE
			+ ")}";
	public static final String MAPPING_FIELD_DURATION_WIKI_FORMAT = "\\$\\{durationformat:" + MAPPING_JS_EXPRESSION
			+ "}}";
	public static final String MAPPING_FIELD_NUMBER_FORMAT = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:("
			+ MAPPING_WORD_SIMPLE + ")}";
	/**
	 * Group 1 is the number pattern, group 2 the second quoted argument and group 3 the field.
	 */
	public static final String MAPPING_FIELD_NUMBER_LOCALE_FORMAT = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]"
			+ "\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(" + MAPPING_WORD_SIMPLE
			+ ")}";
	/**
	 * "${set(n, 5)}" puts "n" in group 1 and "5" in group 2.
	 */
	public static final String MAPPING_SET_VALUE = "\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}";
	public static final String MAPPING_SET_STRING = "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D]"
			+ MAPPING_ALL + "[\\u2018'\\u2019\\u201C\"\\u201D]\\)}";
	/**
	 * Group 2 captures the whole nested field tag, whose own groups then start at 3.
	 */
	public static final String MAPPING_SET_FIELD = "\\$\\{set\\((\\w+)\\s*,\\s*(" + MAPPING_WORD_COMPOSED + ")\\)}";
	public static final String MAPPING_SET_JS = "\\$\\{set\\((\\w+)\\s*,\\s*(" + MAPPING_JS_EXPRESSION + ")\\)}";
	/**
	 * The four qrcode patterns differ only in their trailing arguments: none, a width number, a
	 * type word, or a width and then a type.
	 */
	public static final String MAPPING_QR_CODE_CONTENT = "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D]"
			+ MAPPING_ALL + "[\\u2018'\\u2019\\u201C\"\\u201D]\\s*\\)}";
	public static final String MAPPING_QR_CODE_CONTENT_WIDTH = "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D]"
			+ MAPPING_ALL + "[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*\\)}";
	public static final String MAPPING_QR_CODE_CONTENT_TYPE = "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D]"
			+ MAPPING_ALL + "[\\u2018'\\u2019\\u201C\"\\u201D],\\s*([a-zA-Z]+)\\s*\\)}";
	public static final String MAPPING_QR_CODE_CONTENT_WIDTH_TYPE = "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D]"
			+ MAPPING_ALL + "[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*,\\s*([a-zA-Z]+)\\s*\\)}";
	/**
	 * Leaves two groups open, so it compiles only after text that closes them is appended.
	 */
	public static final String MAPPING_JQLISSUES_NEW_VARIABLE = "([\\s]*" + MAPPING_JQLISSUES + "[\\s]*\\[(";
	public static final String MAPPING_FILTER_SENTENCE = "|filter=";
	/**
	 * The added backslash escapes the leading "|" of MAPPING_FILTER_SENTENCE, which would
	 * otherwise act as regex alternation.
	 */
	public static final String MAPPING_FILTER = "(" + "\\" + MAPPING_FILTER_SENTENCE + MAPPING_JS_EXPRESSION + ")?";
	public static final String MAPPING_CLAUSE_SENTENCE = "|clause=";
	public static final String MAPPING_SORTBY = "(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*))";
	public static final String MAPPING_CLAUSE = "(\\|clause=" + MAPPING_ALL + ")?";
	public static final String MAPPING_INLINE_CLAUSE = "(\\|clause=" + MAPPING_JQL_CLAUSE_ALL + ")";
	public static final String MAPPING_INLINE_FILTERNAME = "(\\|filter=" + MAPPING_JQL_CLAUSE_ALL + ")?";
	/**
	 * Filter, clause and sortby options may repeat in any order.
	 */
	public static final String MAPPING_FOR_FILTER_CLAUSE_SORTBY = "(" + MAPPING_FILTER + "|" + MAPPING_CLAUSE + "|"
			+ MAPPING_SORTBY + ")*";
	public static final String MAPPING_FOR_FILTER_SORTBY = "(" + MAPPING_FILTER + "|" + MAPPING_SORTBY + ")*";
	public static final String MAPPING_FOR_FILTER_CLAUSE_INLINE = "(" + MAPPING_FILTER + "|" + MAPPING_INLINE_CLAUSE
			+ ")";

	/**
	 * Group 1 is the collection name, for example "Links" in "#{for Links|sortby=Name}".
	 */
	public static final String MAPPING_FOR_SIMPLE = "\\#\\{for " + MAPPING_WORD_SIMPLE
			+ MAPPING_FOR_FILTER_CLAUSE_SORTBY + "}";

	public static final String MAPPING_STATIC_FOR_SIMPLE = "\\&\\{for " + MAPPING_WORD_SIMPLE
			+ MAPPING_FOR_FILTER_CLAUSE_SORTBY + "}";

	public static final String MAPPING_FOR_SIMPLE_INLINE = "\\#\\{for " + MAPPING_WORD_SIMPLE
			+ MAPPING_FOR_FILTER_CLAUSE_INLINE + "}";

	/**
	 * "#{for v = Items}" puts "v" in group 1 and "Items" in group 2.
	 */
	public static final String MAPPING_FOR_VARIABLE = "\\#\\{for (\\w+)\\s*=\\s*" + MAPPING_WORD_SIMPLE
			+ MAPPING_FOR_FILTER_CLAUSE_SORTBY + "}";

	public static final String MAPPING_FOR_VARIABLE_INLINE = "\\#\\{for (\\w+)\\s*=\\s*" + MAPPING_WORD_SIMPLE
			+ MAPPING_FOR_FILTER_CLAUSE_INLINE + "}";

	public static final String MAPPING_FOR_SAMELINE_SIMPLE = "#\\{for " + MAPPING_ALL
			+ MAPPING_END_STATEMENT;
	public static final String MAPPING_STATIC_FOR_SAMELINE_SIMPLE = "&\\{for " + MAPPING_ALL
			+ MAPPING_STATIC_END_STATEMENT;
	public static final String MAPPING_GET_FOR_CONTEXT = "(?<=&\\{for )([a-zA-Z0-9_]*)(?=[^\\w\\s])";
	/**
	 * Optional "name =" assignments before a bare word name, with any trailing carriage returns
	 * included in the match.
	 */
	public static final String MAPPING_AGGREGATOR_FOR = "&\\{for ((\\w*\\s*)=\\s*)*(\\w*)}(\\r)*";

	/**
	 * The negative lookahead rejects a loop whose source name begins with bulkFixVersions.
	 */
	public static final String MAPPING_FOR_OBJECTS = "&\\{for ((\\w*\\s*)=\\s*)*(?!(?:bulkFixVersions))[a-zA-Z0-9_]*" + MAPPING_FOR_FILTER_SORTBY + "}(\\r)*";

	public static final String MAPPING_FOR_ENTRIES = "&\\{for ((\\w*\\s*)=\\s*)*entries" + MAPPING_FILTER + "}(\\r)*";

	/**
	 * Group 1 is the expression inside "#{if (%{...})}".
	 */
	public static final String MAPPING_IF_SIMPLE = "#\\{if \\(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}\\)}";
	/**
	 * The lazy body stops at the first "})}", so only the opening if header is matched.
	 */
	public static final String MAPPING_IF_SAMELINE_HEADER = "\\#\\{if \\(\\%\\{.+?(?=\\}\\)\\})\\}\\)\\}";
	public static final String MAPPING_IF_SAMELINE = "#\\{if " + MAPPING_ALL + MAPPING_END_STATEMENT;

	/**
	 * The body may contain spaces but no tab, line break or form feed.
	 */
	public static final String MAPPING_EXTERNAL_URL = "\\!\\{([^\\f\\v\\r\\n\\t]+)}";

	public static final String MAPPING_IMAGES_WIDTH = "\\|width=(\\d+)";
	public static final String MAPPING_IMAGES_HEIGHT = "\\|height=(\\d+)";
	public static final String MAPPING_WIKI = "\\$\\{wiki:" + MAPPING_WORD_SIMPLE + "}";
	public static final String MAPPING_WIKI_JS = "\\$\\{wiki:" + MAPPING_JS_EXPRESSION + "}}";
	public static final String MAPPING_HTML = "\\$\\{html:" + MAPPING_WORD_SIMPLE + "}";
	public static final String MAPPING_HTML_JS = "\\$\\{html:" + MAPPING_JS_EXPRESSION + "}}";

	// Images Fields Tags
	public static final String MAPPING_IMAGES_MAXWIDTH = "\\|maxwidth=(\\d+)";
	public static final String MAPPING_IMAGES_MAXHEIGHT = "\\|maxheight=(\\d+)";
	public static final String MAPPING_IMAGES_SORTBY = "\\|sortby=(name|date|Date|Name)";

	/**
	 * Group 1 is the field, whose greedy part runs to the last ".Image"; group 2 holds any size
	 * and sort options in any order.
	 */
	public static final String MAPPING_IMAGES_KEY = "\\$\\{(.*\\.Image)((" + MAPPING_IMAGES_MAXWIDTH + "|" + MAPPING_IMAGES_MAXHEIGHT + "|" + MAPPING_IMAGES_SORTBY
			+ "|" + MAPPING_IMAGES_WIDTH + "|" + MAPPING_IMAGES_HEIGHT + ")*)}";
	public static final String MAPPING_EVIDENCE_KEY = "\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((" + MAPPING_IMAGES_MAXWIDTH
			+ "|" + MAPPING_IMAGES_MAXHEIGHT + "|" + MAPPING_IMAGES_SORTBY + "|" + MAPPING_IMAGES_WIDTH + "|"
			+ MAPPING_IMAGES_HEIGHT + ")*)}";
	public static final String MAPPING_ATTACHMENT_KEY = "\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((" + MAPPING_IMAGES_MAXWIDTH + "|"
			+ MAPPING_IMAGES_MAXHEIGHT + "|" + MAPPING_IMAGES_SORTBY + "|" + MAPPING_IMAGES_WIDTH + "|" + MAPPING_IMAGES_HEIGHT + ")*)}";
	public static final String MAPPING_IMAGES = "\\$\\{(.*Images)((" + MAPPING_IMAGES_MAXWIDTH + "|"
			+ MAPPING_IMAGES_MAXHEIGHT + "|" + MAPPING_IMAGES_SORTBY + "|" + MAPPING_IMAGES_WIDTH + "|" + MAPPING_IMAGES_HEIGHT + ")*)}";

	// INLINE JQL Filter
	public static final String FILTER_NAME_JQLSTATEMENT = "\\$\\{filter:([^:]*)}";
	public static final String MAPPING_JQL_COUNT = "\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}";

	/**
	 * The lazy body gives one match per noformat pair on a line.
	 */
	public static final String MAPPING_NO_FORMAT = "\\{noformat\\}(.*?)\\{noformat\\}";

	public static final String INTERNAL_CUSTOM_FIELD_DELIMITER = "#&#";
	public static final String EXTERNAL_CUSTOM_FIELD_DELIMITER = "*&*";

	/**
	 * Uppercase letters, a hyphen and digits; the lookbehind rejects keys glued to preceding
	 * letters, so "see ABC-12" matches, while "xABC-12" and "AB-CD-12" yield nothing.
	 */
	public static final String JIRA_ISSUE_KEY = "((?<!([A-Za-z]{1,10})-?)[A-Z]+-\\d+)";

	// Number patterns
	public static final String MAPPING_INTEGER = "^-?[0-9]\\d*$";
	/**
	 * A comma is the only decimal separator: "-3,5" matches, "3.5" does not.
	 */
	public static final String MAPPING_DOUBLE = "^-?[0-9]\\d*(,[0-9]\\d*)?$";

}
