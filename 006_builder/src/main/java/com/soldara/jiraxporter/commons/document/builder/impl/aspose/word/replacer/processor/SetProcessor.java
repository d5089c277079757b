/*
 * Handles a set statement. It computes a value from the SetModel, either taken directly or
 * produced by the JavaScript executor. Text that looks numeric becomes an Integer, BigInteger or
 * Double. The value is stored as a local variable in the shared DataProcessingModel, and the
 * statement's node is scheduled for removal.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetProcessor.class);

    private final DocumentProcessor docProcessor;

    private final DataProcessingModel dataProcessing;

    public SetProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
        this.docProcessor = docProcessor;
        this.dataProcessing = dataProcessing;
    }

    @Override
    public void process(ProcessingNodeModel pnm) {
        try {
            LOGGER.debug("Start 'Set' processing.");

            SetModel setModel = (SetModel) pnm.getStatementData();

            Object value;
            String variable = setModel.getVariableName();

            // Value, String and Field take the stored value as it is, Javascript runs it through
            // the component container's executor, and any other type yields an empty string.
            switch (setModel.getType()) {
                case Value:
                case String:
                case Field:
                    LOGGER.debug("Value/Field set.");
                    value = setModel.getVariableValue();
                    break;
                case Javascript:
                    LOGGER.debug("Javascript set.");
                    value = dataProcessing.getComponentContainer().
                            getJavaScriptExecutorService().executeJavascript(setModel.getVariableValue().toString());
                    break;
                default:
                    value = "";
                    break;
            }

            // Integers are an optional minus sign followed by digits. Decimals also allow one
            // comma part, and dots are turned into commas before matching, so "1.5" and "1,5" both
            // qualify.
            Pattern integerPattern = Pattern.compile("^-?[0-9]\\d*$");
            Pattern decimalPattern = Pattern.compile("^-?[0-9]\\d*(,[0-9]\\d*)?$");
            Matcher integerFormatMatcher = integerPattern.matcher(value.toString());
            // Casts the value to String. A non-String value throws ClassCastException, which is
            // caught below, so the variable is not stored.
            Matcher doubleFormatMatcher = decimalPattern.matcher(((String) value).replace('.', ','));

            // For example "42" becomes Integer 42, "3000000000" becomes a BigInteger, and
            // "2147483647" also becomes a BigInteger because the comparison uses <=. Digit strings
            // too long for a long throw NumberFormatException and are caught.
            if (integerFormatMatcher.matches()) {
                long longValue = Long.parseLong(value.toString());
                value = Integer.MAX_VALUE <= longValue || longValue < Integer.MIN_VALUE
                        ? BigInteger.valueOf(longValue) : Integer.valueOf(value.toString());
            } else if (doubleFormatMatcher.matches()) {
                // "1,5" is turned back into "1.5" before parsing, giving Double 1.5.
                value = Double.valueOf(value.toString().replace(',', '.'));
            }

            dataProcessing.addLocalVar(variable, value);

            docProcessor.addOnlyNodeToRemove(pnm.getNode());

            LOGGER.debug("End 'Set' processing.");
        } catch (Exception ex) {
            LOGGER.error("Error processing Set", ex);
        }
    }

}
