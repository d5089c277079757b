/*
 * Turns a link function placeholder into a hyperlink cell. `getParameters` cuts the argument text
 * out of the placeholder and splits it into comma-separated `key=value` pairs, lower-casing and
 * trimming the keys. Each value goes through `preResolve`, which replaces embedded macros matched
 * by `PROCESSMENT_MACROS` with their resolved values. `execute` writes the title into the cell and
 * adds a hyperlink on that cell to the `href` value, and a malformed link empties the cell.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.HyperlinkCollection;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.MalformedLinkFunctionException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkFunctionFieldProcessor extends GenericFieldProcessor {

	public LinkFunctionFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
			ComponentContainer componentContainer, MappingManager mappingManager,
			MappingProcessorLookup mappingProcessorLookup) {
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
	}

	@Override
	public void execute() throws IllegalArgumentException {

		try {
			final Map<String, String> parameters = getParameters(getPlaceholder());
			final HyperlinkCollection hyperlinks = getSheet().getHyperlinks();
			// A missing `title` or `href` key yields null from the map.
			super.setValue(getCell(), parameters.get("title"));
			// The hyperlink spans one row and one column, starting at this cell.
			hyperlinks.add(getCell().getName(), 1, 1, parameters.get("href"));

		} catch (MalformedLinkFunctionException e) {
	        super.setValue(getCell(), "");
	        LOGGER.error(e.getLocalizedMessage(), e);
	    }
	}

	/**
	 * Counts the macro matches first, then takes one of three cases: none returns the content
	 * unchanged, a single one is resolved on its own, and several are replaced one by one.
	 */
	protected Object preResolve(final String content) {
		Object result = content;
		String copyOfcontent = content;
		Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(content);

		// count occurrences of programatic macros
		int count = 0;
		while (fieldsMatcher.find())
		{
		    count++;
		}

		// if there are any programatic macros to process lets then proceed to process...
		if (count > 0) {
			// A fresh lookup instance is used here rather than the inherited one.
			MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
			// is there only 1 programatic macro or function ?
			if (count == 1) {
				fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(content);
				fieldsMatcher.find();

				String placeholderToProcess = fieldsMatcher.group();

				// When the whole value is exactly one macro, the resolved object is returned as is
				// rather than spliced into text.
				if (placeholderToProcess.equals(content)) {
					try {
						result = mappingProcessorLookup.lookup(placeholderToProcess, getMappingManager(), getComponentContainer()).resolve();
					} catch (final InvalidFilterException e) {
						LOGGER.error("Invalid Filter {}", e.getFilter(), e);
						result = "";
					}
				} else {
					String value;
					try {
						value = mappingProcessorLookup.lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer()).resolve().toString();
					} catch (final InvalidFilterException e) {
						LOGGER.error("Invalid Filter {}", e.getFilter(), e);
						value = "";
					}
					// A single macro embedded in text has its first literal occurrence replaced,
					// with the replacement quoted so `$` and `\` in the value stay literal.
					result = copyOfcontent.replaceFirst(Pattern.quote(placeholderToProcess), Matcher.quoteReplacement(value));
				}
			} else {
				// there is several programatic macros to process lets process one by one...
				fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(content);
				// Matching runs over the untouched original while the replacements go into the
				// copy, so each match is found regardless of earlier substitutions.
				while (fieldsMatcher.find())
				{
					String value;
					try {
						value = mappingProcessorLookup.lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer()).resolve().toString();
					} catch (final InvalidFilterException e) {
						LOGGER.error("Invalid Filter {}", e.getFilter(), e);
						value = "";
					}
					copyOfcontent = copyOfcontent.replaceFirst(Pattern.quote(fieldsMatcher.group()), Matcher.quoteReplacement(value));
				}
				result = copyOfcontent;
			}
		}

		return result;
	}

	@SuppressWarnings("PMD.AvoidReassigningParameters")
	private Map<String, String> getParameters(String linkField) throws MalformedLinkFunctionException {

		final Map<String, String> value = new HashMap<>(1);
		// Drops the first seven characters and the final character, leaving only the argument
		// list.
		final String parametersString = linkField.substring(7, linkField.length() - 1);

		if (parametersString == null) {
			throw new MalformedLinkFunctionException();
		}

		// Splitting on commas means a value cannot itself contain a comma; a piece such as `b`
		// without `=` makes the whole link malformed.
		final String[] parameters = parametersString.split(",");

		for (final String pair : parameters) {

			if (!pair.contains("=")) {
				throw new MalformedLinkFunctionException();
			}

			// The split happens at the first `=`, so a value may contain more: `href=x?a=b` gives
			// the key `href` and the value `x?a=b`.
			final String paramKey = pair.substring(0, pair.indexOf('='));
			final String paramValue = pair.substring(pair.indexOf('=') + 1);

			// A blank key or a blank value rejects the whole link.
			if ("".equals(paramKey.trim()) || "".equals(paramValue.trim())) {
				throw new MalformedLinkFunctionException();
			}

			// A repeated key overwrites the earlier value.
			value.put(paramKey.toLowerCase(Locale.ENGLISH).trim(), preResolve(paramValue).toString());
		}
		return value;
	}

}
