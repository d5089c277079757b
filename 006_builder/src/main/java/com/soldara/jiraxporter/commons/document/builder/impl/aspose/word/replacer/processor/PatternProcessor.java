/*
 * Turns template placeholder text taken from Aspose Words nodes into model objects for QR codes,
 * images, fields, set statements, links, JavaScript, markup and for/if blocks. Most extract
 * methods test the whole text against their regexes with matches() in a fixed order and fill a
 * model from the capture groups of the first form that fits, leaving the model empty when none
 * does. The next methods find the first placeholder of one family inside longer text through
 * nextMapping and pass that substring to the matching extract method. getNextMapping and
 * getNextMappingBackup find the next placeholder of any family, and getNextOperationMapping finds
 * the next loop or condition marker together with its offsets. The remaining instance methods
 * read, and in one case replace, state in the DataProcessingModel given to the constructor: the
 * field, local and iterator variable maps, clause issues and query data, with iterator names
 * written in brackets swapped for their current index.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Node;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.utils.SortUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.PatternModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.QrCodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.MarkupType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.QrCodeType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SetType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every regex here is compiled from its string on each call, and no compiled Pattern is kept. The
 * same pattern strings are repeated across the extract, next and detection methods, so a change to
 * one form has to be made in each copy.
 */
public class PatternProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternProcessor.class);

    /**
     * nextFieldMapping tries these in this order and stops at the first pattern that occurs
     * anywhere in the text, so pattern order beats position: for "${a} ${dateformat("dd"):due}"
     * the dateformat placeholder is returned even though ${a} comes first. The generic ${...} form
     * is last because it also matches the formatted forms, whose bodies hold no braces or pipes.
     * Format and locale arguments may be wrapped in straight or curly double quotes.
     */
    private static final String[] FIELD_PATTERNS = {"\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\{\\}\\|]*)}",
            "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
            "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
            "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
            "\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)}"};

    /**
     * QR code forms, in the same order extractQrCodeData tests them: content only, content with a
     * width, content with a type name, and content with a width then a type. The content sits
     * between straight or curly single or double quotes and is captured greedily up to the last
     * such quote.
     */
    private static final String[] PATTERNS = {"\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\s*\\)}",
            "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*\\)}",
            "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*([a-zA-Z]+)\\s*\\)}",
            "\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*,\\s*([a-zA-Z]+)\\s*\\)}"};

    /**
     * Holds the lookup maps read by the instance helpers. replaceAndGetValueByMapping can swap its
     * clause issues for a nested map, and later calls on the same processor see that change.
     */
    private DataProcessingModel dataProcessing;

    public PatternProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    /**
     * Each form is tested with matches(), so the whole text must be exactly one qrcode
     * placeholder. Because the content group is greedy and ends at the last quote, ${qrcode("abc",
     * 200)} fails the content-only form, since ", 200)" follows that quote, and fits the width
     * form with content "abc" and width 200. Expression and content both receive the quoted text.
     * Width and type stay unset unless their form matched, and nothing is set when no form fits. A
     * digit run too large for an int makes Integer.valueOf throw NumberFormatException.
     */
    public static QrCodeModel extractQrCodeData(String nodeText) {
        LOGGER.debug("Start extractQrCodeData.");
        QrCodeModel qrCodeModel = new QrCodeModel();
        Matcher contentMatcher;
        Matcher widthMatcher;
        Matcher typeMatcher;
        Matcher fullMatcher;

        contentMatcher = Pattern.compile("\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\s*\\)}").matcher(nodeText);
        widthMatcher = Pattern.compile("\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*\\)}").matcher(nodeText);
        typeMatcher = Pattern.compile("\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*([a-zA-Z]+)\\s*\\)}").matcher(nodeText);
        fullMatcher = Pattern.compile("\\$\\{qrcode\\(\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D],\\s*(\\d+)\\s*,\\s*([a-zA-Z]+)\\s*\\)}").matcher(nodeText);

        if (contentMatcher.matches()) {
            String group1 = contentMatcher.group(1);
            qrCodeModel.setOriginalExpression(contentMatcher.group(0));
            qrCodeModel.setExpression(group1);
            qrCodeModel.setContent(group1);
        } else if (widthMatcher.matches()) {
            String group1 = widthMatcher.group(1);
            qrCodeModel.setOriginalExpression(widthMatcher.group(0));
            qrCodeModel.setExpression(group1);
            qrCodeModel.setContent(group1);
            qrCodeModel.setWidth(Integer.valueOf(widthMatcher.group(2)));
        } else if (typeMatcher.matches()) {
            String group1 = typeMatcher.group(1);
            qrCodeModel.setOriginalExpression(typeMatcher.group(0));
            qrCodeModel.setExpression(group1);
            qrCodeModel.setContent(group1);
            qrCodeModel.setType(parseQrCodeType(typeMatcher.group(2)));
        } else if (fullMatcher.matches()) {
            String group1 = fullMatcher.group(1);
            qrCodeModel.setOriginalExpression(fullMatcher.group(0));
            qrCodeModel.setExpression(group1);
            qrCodeModel.setContent(group1);
            qrCodeModel.setWidth(Integer.valueOf(fullMatcher.group(2)));
            qrCodeModel.setType(parseQrCodeType(fullMatcher.group(3)));
        }
        LOGGER.debug("End extractQrCodeData.");
        return qrCodeModel;
    }

    /**
     * Case is folded with a fixed English locale, so the result does not depend on the default
     * locale. "URL" and "url" both give URL. "text" gives Text, and so does any unknown name such
     * as "barcode".
     */
    private static QrCodeType parseQrCodeType(String type) {
        switch (type.toLowerCase(Locale.ENGLISH)) {
            case "url":
                return QrCodeType.URL;
            case "phone":
                return QrCodeType.Phone;
            case "geolocation":
                return QrCodeType.Geolocation;
            case "email":
                return QrCodeType.Email;
            case "wifi":
                return QrCodeType.Wifi;
            case "vcard":
                return QrCodeType.VCard;
            case "text":
            default:
                return QrCodeType.Text;
        }
    }

    /**
     * The text must be exactly one !{...} placeholder whose body holds no tab or line-break
     * characters. The part before the first pipe becomes the expression, and width and height come
     * from the |width= and |height= options. For example, !{img.png|width=100|height=50} gives
     * expression "img.png", width 100 and height 50. When nothing matches, the model is returned
     * with no values set.
     */
    public static ImageModel extractExternalUrlData(String nodeText) {
        LOGGER.debug("Start extractExternalUrlData.");
        ImageModel externalUrlModel = new ImageModel();
        Matcher externalUrlMatcher = Pattern.compile("\\!\\{([^\\f\\v\\r\\n\\t]+)}").matcher(nodeText);

        if (externalUrlMatcher.matches()) {

            String externalUrlGroup = externalUrlMatcher.group(1);

            // Splitting "|" or "||" yields an empty array because trailing empty strings are
            // dropped, which is why the length check falls back to the whole body. A body that
            // starts with a pipe, such as "|width=5", yields an empty expression.
            if(externalUrlGroup.contains("|")){
                String[] exprs = externalUrlGroup.split("\\|");

                if(exprs.length > 0){
                    externalUrlModel.setExpression(exprs[0]);
                }else{
                    externalUrlModel.setExpression(externalUrlGroup);
                }
            }else{
                externalUrlModel.setExpression(externalUrlGroup);
            }

            Matcher widthMatcher;
            Matcher heightMatcher;

            // These searches run over the whole body, including the part before the first pipe,
            // and take the first occurrence of each option.
            widthMatcher = Pattern.compile("\\|width=(\\d+)").matcher(externalUrlGroup);
            heightMatcher = Pattern.compile("\\|height=(\\d+)").matcher(externalUrlGroup);

            if(widthMatcher.find()){
                externalUrlModel.setWidth(Integer.valueOf(widthMatcher.group(1)));
            }

            if(heightMatcher.find()){
                externalUrlModel.setHeight(Integer.valueOf(heightMatcher.group(1)));
            }
        }

        LOGGER.debug("End extractExternalUrlData.");
        return externalUrlModel;
    }

    /**
     * Accepts four placeholder shapes, each followed by any run of |maxwidth, |maxheight, |width,
     * |height and |sortby options, and the whole text must be one of them. The path before the
     * options becomes the map key, and the option run is parsed separately. For
     * ${Issue.Images|maxwidth=300|sortby=date} the key is "Issue.Images", maxWidth is 300 and the
     * sort is Date. A sortby value other than name, Name, date or Date makes the whole match fail
     * and leaves the model empty.
     */
    public static ImagesModel extractImageData(String nodeText) {
        LOGGER.debug("Start extractImageData.");
        ImagesModel imageModel = new ImagesModel();
        Matcher imgMatcher;
        Matcher maxWidthMatcher;
        Matcher maxHeightMatcher;
        Matcher widthMatcher;
        Matcher heightMatcher;
        Matcher sortByMatcher;

        Matcher mapImgMatcher;
        Matcher evidenceMatcher;
        Matcher attachmentMatcher;

        imgMatcher = Pattern.compile("\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}").matcher(nodeText);
        mapImgMatcher = Pattern.compile("\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}").matcher(nodeText);
        evidenceMatcher = Pattern.compile("\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}").matcher(nodeText);
        attachmentMatcher = Pattern.compile("\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}").matcher(nodeText);
        if (imgMatcher.matches() || mapImgMatcher.matches() || evidenceMatcher.matches()
                || attachmentMatcher.matches()) {
            // Receives group 2, the option run, which is empty when no options follow the path.
            String expression = "";
            // The branches run matches() again and test the .Image form first, so the stored
            // pattern is the first form in this order that fits. ${Issue.Images} fails the .Image
            // form because its trailing s is neither an option nor the closing brace, so it falls
            // to the Images branch.
            if (mapImgMatcher.matches()) {
                imageModel.setExpression(mapImgMatcher.group(0));
                imageModel.setMapKey(mapImgMatcher.group(1));
                imageModel.setPattern("\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}");
                expression = mapImgMatcher.group(2);
            } else if (imgMatcher.matches()) {
                imageModel.setExpression(imgMatcher.group(0));
                imageModel.setMapKey(imgMatcher.group(1));
                imageModel.setPattern("\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}");
                expression = imgMatcher.group(2);
            } else if (evidenceMatcher.matches()) {
                imageModel.setExpression(evidenceMatcher.group(0));
                imageModel.setMapKey(evidenceMatcher.group(1));
                imageModel.setPattern("\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}");
                expression = evidenceMatcher.group(2);
            } else if (attachmentMatcher.matches()) {
                imageModel.setExpression(attachmentMatcher.group(0));
                imageModel.setMapKey(attachmentMatcher.group(1));
                imageModel.setPattern("\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}");
                expression = attachmentMatcher.group(2);
            }

            maxWidthMatcher = Pattern
                    .compile("\\|maxwidth=(\\d+)")
                    .matcher(expression);
            maxHeightMatcher = Pattern.compile("\\|maxheight=(\\d+)")
                    .matcher(expression);
            widthMatcher = Pattern.compile("\\|width=(\\d+)").matcher(expression);
            heightMatcher = Pattern.compile("\\|height=(\\d+)").matcher(expression);
            sortByMatcher = Pattern.compile("\\|sortby=(name|date|Date|Name)").matcher(expression);

            // A max dimension takes precedence. When both |maxwidth and |width are present only
            // maxWidth is set and width stays unset, and height follows the same rule.
            if (maxWidthMatcher.find()) {
                imageModel.setMaxWidth(Integer.valueOf(maxWidthMatcher.group(1)));
            } else if (widthMatcher.find()) {
                imageModel.setWidth(Integer.valueOf(widthMatcher.group(1)));
            }
            if (maxHeightMatcher.find()) {
                imageModel.setMaxHeight(Integer.valueOf(maxHeightMatcher.group(1)));
            } else if (heightMatcher.find()) {
                imageModel.setHeight(Integer.valueOf(heightMatcher.group(1)));
            }
            // name and Name map to Name, date and Date map to Date. The sort order is left unset
            // when no |sortby option is given.
            if (sortByMatcher.find()) {
                switch (sortByMatcher.group(1)) {
                    case "name":
                    case "Name":
                        LOGGER.debug("Sort by name.");
                        imageModel.setSortby(SortBy.Name);
                        break;
                    case "date":
                    case "Date":
                        LOGGER.debug("Sort by date.");
                        imageModel.setSortby(SortBy.Date);
                        break;
                    default:
                        imageModel.setSortby(SortBy.None);
                        break;
                }
            }
        }
        LOGGER.debug("End extractImageData.");
        return imageModel;
    }

    /**
     * Dispatches on the statement kind. The text is trimmed first, so whitespace around a marker
     * does not break the anchored matches(). For, ForObjects and ForAggregator produce a ForModel,
     * If an IfModel and Chart a ChartModel, and any other kind returns null. When a for or if
     * marker does not fit its pattern, the builder is still built and returned without values.
     */
    public Object extractData(Statement statement, Node node) {
        LOGGER.debug("Start extractData.");

        String nodeText = node.getText().trim();
        ForModel.Builder forBuilder = ForModel.builder();

        switch (statement) {
            case ForObjects:
                LOGGER.debug("Extract 'for objects' data.");
                // Matches &{for ...} with optional name = assignments, then a collection name that
                // may not begin with bulkFixVersions, then any run of |filter=%{...} and |sortby=
                // options, plus trailing carriage returns. Group 5 is the filter script body and
                // group 7 the sortby list.
                Matcher forObjectsMatcher = Pattern.compile("&\\{for ((\\w*\\s*)=\\s*)*(?!(?:bulkFixVersions))[a-zA-Z0-9_]*((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}(\\r)*")
                        .matcher(nodeText);
                if (forObjectsMatcher.matches()) {
                    // The filter flag is derived from the raw text rather than from group 5, so it
                    // is true whenever "|filter=" appears.
                    forBuilder.withExpression(forObjectsMatcher.group(0))
                            .withOriginalExpression(forObjectsMatcher.group(0))
                            .withFilterExpression(forObjectsMatcher.group(5))
                            .withFilter(forObjectsMatcher.group(0).contains("|filter="))
                            .withSortBy(SortUtils.getSortBy(forObjectsMatcher.group(7)));
                }
                return forBuilder.build();
            case ForAggregator:
                LOGGER.debug("Extract 'for aggregator' data.");
                // This form accepts only optional assignments and one word, with no options, so
                // the expression and the original expression both get the whole text.
                Matcher forVersionsMatcher = Pattern.compile("&\\{for ((\\w*\\s*)=\\s*)*(\\w*)}(\\r)*")
                        .matcher(nodeText);
                if (forVersionsMatcher.matches()) {
                    forBuilder.withExpression(forVersionsMatcher.group(0))
                            .withOriginalExpression(forVersionsMatcher.group(0));
                }
                return forBuilder.build();
            case For:
                LOGGER.debug("Extract 'for' data.");
                // The simple pattern is passed first and the pattern with a named variable second,
                // which is the parameter order of extractForData.
                return extractForData(node,
                        "\\#\\{for ([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*))?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}",
                        "\\#\\{for (\\w+)\\s*=\\s*([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*))?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}");
            case If:
                LOGGER.debug("Extract 'if' data.");
                // Only the #{if (%{...})} form fits. Group 1 is the script condition, which may
                // hold brace pairs, and group 0 keeps the whole marker.
                Matcher propMatcher = Pattern.compile("#\\{if \\(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}\\)}")
                        .matcher(nodeText);
                IfModel.Builder ifBuilder = IfModel.builder();
                if (propMatcher.matches()) {
                    ifBuilder.withExpression(propMatcher.group(1)).withOriginalExpression(propMatcher.group(0));
                }
                return ifBuilder.build();
            case Chart:
                LOGGER.debug("Extract 'chart' data.");
                ChartModel chartModel = new ChartModel();
                // The node must be a Shape here, otherwise the cast throws ClassCastException. An
                // embedded OLE object records its programmatic identifier, and any other shape is
                // marked as not OLE. Each chart starts unprocessed.
                if (null != ((Shape) node).getOleFormat()) {
                    String oleFormatProgId = ((Shape) node).getOleFormat().getProgId();
                    chartModel.setisOleFormat(true);
                    chartModel.setProgId(oleFormatProgId);
                } else {
                    chartModel.setisOleFormat(false);
                }
                chartModel.setProcessed(false);
                return chartModel;
            default:
                LOGGER.debug("End extractData.");
                return null;
        }
    }

    /**
     * The forms are tested in the order number, quoted string, placeholder, script, and the first
     * form that fits sets the type, variable name, value and regex. The number form's name group
     * admits any characters after the first word. ${set(count, 5)} gives name count and value 5,
     * while ${set(a, "b", 3)} is also read as a number, with name a, "b" and value 3. If no form
     * fits, the model is built without values.
     */
    public Object extractSetData(String nodeText) {
        LOGGER.debug("Start extractSetData.");

        SetModel.Builder builder = SetModel.builder();
        Matcher setValueMatcher = Pattern.compile("\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}")
                .matcher(nodeText);
        Matcher setStringMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}")
                .matcher(nodeText);
        Matcher setFieldMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)})\\)}")
                .matcher(nodeText);
        Matcher setJsMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})\\)}")
                .matcher(nodeText);

        if (setValueMatcher.matches()) {
            LOGGER.debug("Set type 'Value'.");
            builder.withExpression(setValueMatcher.group(0)).withType(SetType.Value)
                    .withVariableName(setValueMatcher.group(1)).withVariableValue(setValueMatcher.group(2))
                    .withPattern("\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}");
        } else if (setStringMatcher.matches()) {
            LOGGER.debug("Set type 'String'.");
            builder.withExpression(setStringMatcher.group(0)).withType(SetType.String)
                    .withVariableName(setStringMatcher.group(1)).withVariableValue(setStringMatcher.group(2))
                    .withPattern("\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}");
        } else if (setFieldMatcher.matches()) {
            LOGGER.debug("Set type 'Field'.");
            // Here the value is the whole inner placeholder: ${set(x, ${summary})} stores
            // "${summary}" with its braces.
            builder.withExpression(setFieldMatcher.group(0)).withType(SetType.Field)
                    .withVariableName(setFieldMatcher.group(1)).withVariableValue(setFieldMatcher.group(2))
                    .withPattern("\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)})\\)}");
        } else if (setJsMatcher.matches()) {
            LOGGER.debug("Set type 'Javascript'.");
            builder.withExpression(setJsMatcher.group(0)).withType(SetType.Javascript)
                    .withVariableName(setJsMatcher.group(1)).withPattern("\\$\\{set\\((\\w+)\\s*,\\s*(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})\\)}");
            // The script form's value is the body inside %{...}, found by matching group 2 again
            // on its own, so ${set(x, %{1+1})} stores 1+1.
            Matcher setJsExpMatcher = Pattern
                    .compile("%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}").matcher(setJsMatcher.group(2));
            if (setJsExpMatcher.matches()) {
                builder.withVariableValue(setJsExpMatcher.group(1));
            }
        }
        LOGGER.debug("End extractSetData.");
        return builder.build();
    }

    /**
     * The order decides which reading wins: JQLIssues, jqlcount, dateformat, durationformat,
     * numberformat with locale and format, numberformat with format, wiki, html, and finally the
     * plain ${...} forms through getFieldData. Each test uses matches(), so the text must be
     * exactly one placeholder. ${dateformat("dd/MM/yyyy"):created} yields format dd/MM/yyyy and
     * field created. ${JQLIssues[row].summary} yields field summary and iteration variable row.
     * Every branch yields a FieldModel, which nextFieldMapping and nextJqlCountMapping rely on
     * when they cast the result.
     */
    public Object extractFieldData(String nodeText) {
        LOGGER.debug("Start extractFieldData.");
        FieldModel fieldModel;
        Matcher jqlCountMatcher = Pattern.compile("\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}")
                .matcher(nodeText);
        Matcher dateFormatMatcher = Pattern.compile("\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher durationFormatMatcher = Pattern.compile("\\$\\{durationformat\\:(([^\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher numberFormatMatcher = Pattern
                .compile("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}").matcher(nodeText);
        Matcher wikiMatcher = Pattern.compile("\\$\\{wiki:([^\\{\\}\\|]*)}").matcher(nodeText);
        Matcher htmlMatcher = Pattern.compile("\\$\\{html:([^\\{\\}\\|]*)}").matcher(nodeText);
        Matcher localeFormatMatcher = Pattern.compile("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}")
                .matcher(nodeText);

        Matcher jqlIssueMatcher = Pattern.compile("\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\{\\}\\|]*)}")
                .matcher(nodeText);

        if (jqlIssueMatcher.matches()) {
            LOGGER.debug("Field type 'JqlIssueField'.");
            fieldModel = FieldModel.builder().withExpression(jqlIssueMatcher.group(0))
                    .withFunctionType(FunctionType.JqlIssueField).withFieldName(jqlIssueMatcher.group(2))
                    .withPattern("\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\{\\}\\|]*)}")
                    .withJqlIssuesIterationVar(jqlIssueMatcher.group(1)).build();
        } else if (jqlCountMatcher.matches()) {
            LOGGER.debug("Field type 'JqlCount'.");
            // Group 1 holds everything after the colon, whether it is a plain query or a nested
            // ${filter:...} placeholder, because the first alternative (.+) already accepts
            // either.
            fieldModel = FieldModel.builder().withExpression(jqlCountMatcher.group(0))
                    .withFunctionType(FunctionType.JqlCount).withFieldName(jqlCountMatcher.group(1))
                    .withPattern("\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}").build();
        } else if (dateFormatMatcher.matches()) {
            LOGGER.debug("Field type 'DateFormat'.");
            fieldModel = FieldModel.builder().withExpression(dateFormatMatcher.group(0))
                    .withFunctionType(FunctionType.DateFormat).withFieldName(dateFormatMatcher.group(2))
                    .withFormat(dateFormatMatcher.group(1))
                    .withPattern("\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}").build();
        } else if (durationFormatMatcher.matches()) {
            LOGGER.debug("Field type 'DurationFormat'.");
            fieldModel = FieldModel.builder().withExpression(durationFormatMatcher.group(0))
                    .withFunctionType(FunctionType.DurationFormat).withFieldName(durationFormatMatcher.group(1))
                    .withPattern("\\$\\{durationformat\\:(([^\\{\\}\\|]*))}").build();
        } else if (localeFormatMatcher.matches()) {
            LOGGER.debug("Field type 'Locale NumberFormat'.");
            // Java-style backslash escapes in the format, such as \t, are turned into real
            // characters before storing, and the locale text is kept as written. This two-argument
            // form cannot fit the one-argument pattern, because that pattern needs a closing
            // parenthesis right after the first quoted argument.
            fieldModel = FieldModel.builder().withExpression(localeFormatMatcher.group(0))
                    .withFunctionType(FunctionType.NumberFormat).withFieldName(localeFormatMatcher.group(3))
                    .withFormat(StringEscapeUtils.unescapeJava(localeFormatMatcher.group(2)))
                    .withLocale(localeFormatMatcher.group(1))
                    .withPattern("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}").build();
        } else if (numberFormatMatcher.matches()) {
            LOGGER.debug("Field type 'NumberFormat'.");
            fieldModel = FieldModel.builder().withExpression(numberFormatMatcher.group(0))
                    .withFunctionType(FunctionType.NumberFormat).withFieldName(numberFormatMatcher.group(2))
                    .withFormat(StringEscapeUtils.unescapeJava(numberFormatMatcher.group(1)))
                    .withPattern("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}").build();
        } else if(wikiMatcher.matches()){
            LOGGER.debug("Wiki'.");
            fieldModel = FieldModel.builder().withExpression(wikiMatcher.group(0))
                    .withFunctionType(FunctionType.Wiki).withFieldName(wikiMatcher.group(1))
                    .withPattern("\\$\\{wiki:([^\\{\\}\\|]*)}").build();
        } else if(htmlMatcher.matches()){
            LOGGER.debug("Wiki'.");
            fieldModel = FieldModel.builder().withExpression(htmlMatcher.group(0))
                    .withFunctionType(FunctionType.Html).withFieldName(htmlMatcher.group(1))
                    .withPattern("\\$\\{html:([^\\{\\}\\|]*)}").build();
        } else {
            LOGGER.debug("Field type 'None'.");
            fieldModel = getFieldData(nodeText);
        }
        LOGGER.debug("End extractFieldData.");
        return fieldModel;
    }

    /**
     * Handles ${name} and the prefixed forms ${fullname:name}, ${emailaddress:name},
     * ${escape:name} and ${filter:name}, whose bodies may not hold braces or pipes. The function
     * type stays None unless one of these four prefixes is present. The field name is set only
     * when the text contains a colon: ${fullname:assignee} gives FullName with field assignee,
     * ${a:b} gives None with field a:b, and ${summary} stores only the expression. If the text
     * does not match, the model carries only the pattern and None.
     */
    private FieldModel getFieldData(String nodeText) {

        FieldModel.Builder builder = FieldModel.builder().withPattern("\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)}")
                .withFunctionType(FunctionType.None);
        Matcher fieldMatcher = Pattern.compile("\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)}").matcher(nodeText);

        if (fieldMatcher.matches()) {
            String expression = fieldMatcher.group(0);
            builder.withExpression(expression);
            if (expression.contains(":")) {
                builder.withFieldName(fieldMatcher.group(3));
                if (fieldMatcher.group(2) != null) {
                    switch (fieldMatcher.group(2)) {
                    case "fullname":
                        LOGGER.debug("Field type 'fullname'.");
                        builder.withFunctionType(FunctionType.FullName);
                        break;
                    case "emailaddress":
                        LOGGER.debug("Field type 'emailaddress'.");
                        builder.withFunctionType(FunctionType.EmailAddress);
                        break;
                    case "escape":
                        LOGGER.debug("Field type 'escape'.");
                        builder.withFunctionType(FunctionType.Escape);
                        break;
                    case "filter":
                        LOGGER.debug("Field type 'filter'");
                        builder.withFunctionType(FunctionType.Filter);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Accepts @{...} or ${link:...}. Exactly one group is non-null, depending on which alternative
     * matched, so ${link:target} and @{target} both store target. The greedy group runs to the
     * last closing brace of the text.
     */
    public LinkModel extractLinkData(String nodeText) {
        LOGGER.debug("Start extractLinkData.");
        LinkModel linkModel = new LinkModel();
        Matcher linkMatcher = Pattern.compile("\\@\\{(.*)}|\\$\\{link:(.*)}")
                .matcher(nodeText);

        if (linkMatcher.matches()) {
            linkModel.setExpression(linkMatcher.group(1) != null ? linkMatcher.group(1) : linkMatcher.group(2));
        }
        LOGGER.debug("End extractLinkData.");
        return linkModel;
    }

    /**
     * The pattern lets the body contain brace pairs, and matches() anchors it at both ends. Group
     * 1 is therefore everything between %{ and the final brace, so %{f({x:1})} stores f({x:1}).
     * Text that is not a whole script placeholder leaves the model empty.
     */
    public JsModel extractJavascriptData(String nodeText) {
        LOGGER.debug("Start extractJavascriptData.");
        JsModel jsModel = new JsModel();
        Matcher jsMatcher = Pattern.compile("%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}").matcher(nodeText);

        if (jsMatcher.matches()) {
            jsModel.setExpression(jsMatcher.group(1));
        }
        LOGGER.debug("End extractJavascriptData.");
        return jsModel;
    }

    /**
     * For each markup kind the field form is tested before the script form. ${html:desc} fits the
     * field form and stores desc. ${html:%{a}} fails it, because a field body may not hold braces,
     * and then fits the script form with a. Duration formatting is recognised here only with a
     * script body. The compiled pattern of the matching form is stored with the model, and nothing
     * is set when no form fits.
     */
    public MarkupModel extractMarkupData(String nodeText) {
        LOGGER.debug("Start extractMarkupData.");
        MarkupModel.Builder builder = MarkupModel.builder();

        Matcher htmlMatcher = Pattern.compile("\\$\\{html:([^\\{\\}\\|]*)}")
                .matcher(nodeText);
        Matcher htmlJsMatcher = Pattern.compile("\\$\\{html:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}")
                .matcher(nodeText);
        Matcher wikiMatcher = Pattern.compile("\\$\\{wiki:([^\\{\\}\\|]*)}")
                .matcher(nodeText);
        Matcher wikiJsMatcher = Pattern.compile("\\$\\{wiki:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}")
                .matcher(nodeText);
        Matcher durationformatJsMatcher = Pattern.compile("\\$\\{durationformat:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}")
                .matcher(nodeText);

        if (htmlMatcher.matches()) {
            LOGGER.debug("Html field.");
            builder.withExpresison(htmlMatcher.group(1)).withType(MarkupType.Html_Field)
                    .withPattern(htmlMatcher.pattern());
        } else if (htmlJsMatcher.matches()) {
            LOGGER.debug("Html javascript.");
            builder.withExpresison(htmlJsMatcher.group(1)).withType(MarkupType.Html_Javascript)
                    .withPattern(htmlJsMatcher.pattern());
        } else if (wikiMatcher.matches()) {
            LOGGER.debug("Wiki field.");
            builder.withExpresison(wikiMatcher.group(1)).withType(MarkupType.Wiki_Field)
                    .withPattern(wikiMatcher.pattern());
        } else if (wikiJsMatcher.matches()) {
            LOGGER.debug("Wiki javascript.");
            builder.withExpresison(wikiJsMatcher.group(1)).withType(MarkupType.Wiki_Javascript)
                    .withPattern(wikiJsMatcher.pattern());
        } else if (durationformatJsMatcher.matches()) {
            LOGGER.debug("durationformat javascript.");
            builder.withExpresison(durationformatJsMatcher.group(1))
                    .withType(MarkupType.DurationFormat_Javascript)
                    .withPattern(durationformatJsMatcher.pattern());
        }

        LOGGER.debug("End extractMarkupData.");
        return builder.build();
    }

    /**
     * Uses find(), so the for marker may sit anywhere in the trimmed node text. The named-variable
     * pattern is tried first because the simple pattern also accepts "=" in its collection part
     * and would read #{for i = items} as a collection called "i = items". The filter and clause
     * flags come from the presence of "|filter=" and "|clause=" in the matched text, and SortUtils
     * derives the sort order from the sortby list.
     */
    public ForModel extractForData(Node node, String simplePattern, String variablePattern) {
        LOGGER.debug("Start extractForData.");
        String nodeText = node.getText().trim();
        ForModel.Builder builder = ForModel.builder();

        Matcher varMatcher = Pattern.compile(variablePattern).matcher(nodeText);
        Matcher simpleMatcher = Pattern.compile(simplePattern).matcher(nodeText);

        if (varMatcher.find()) {
            LOGGER.debug("For with variable.");
            String group0 = varMatcher.group(0);
            // Groups of the variable pattern: 1 variable name, 2 collection, 5 filter script, 7
            // clause, 9 sortby list. For #{for i = items|sortby=name} these give i, items and
            // name.
            builder.withExpression(varMatcher.group(2));
            builder.withVariableName(varMatcher.group(1));
            builder.withFilterExpression(varMatcher.group(5));
            builder.withFilter(group0.contains("|filter="));
            builder.withClauseExpression(varMatcher.group(7));
            builder.withClause(group0.contains("|clause="));
            builder.withOriginalExpression(group0);
            builder.withSortBy(SortUtils.getSortBy(varMatcher.group(9)));

        } else if (simpleMatcher.find()) {
            LOGGER.debug("For without variable.");
            String group0 = simpleMatcher.group(0);
            // The simple pattern has no variable group, so each group index here is one lower than
            // in the branch above.
            builder.withExpression(simpleMatcher.group(1));
            // Loops written without a variable name use "n" as their variable.
            builder.withVariableName("n");
            builder.withFilterExpression(simpleMatcher.group(4));
            builder.withFilter(group0.contains("|filter="));
            builder.withClauseExpression(simpleMatcher.group(6));
            builder.withClause(group0.contains("|clause="));
            builder.withOriginalExpression(group0);
            builder.withSortBy(SortUtils.getSortBy(simpleMatcher.group(8)));
        }
        LOGGER.debug("End extractForData.");
        return builder.build();
    }

    /**
     * Uses find() on the trimmed node text, so the if block may sit among other text on one line.
     * Group 1 is the script condition, group 0 the span from the if marker to the end marker, and
     * group 2 the content between them. Without a match an empty model is returned.
     */
    public Object extractIfSameLine(Node node) {
        LOGGER.debug("Start extractIfSameLine.");
        IfModel.Builder builder = IfModel.builder();
        String nodeText = node.getText().trim();
        // The greedy second group runs to the last "#{end}" in the node, so it spans everything
        // between the end of the first if marker and that marker.
        Matcher ifMatcher = Pattern.compile("#\\{if \\(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}\\)}(.*)#\\{end}").matcher(nodeText);
        if (ifMatcher.find()) {
            builder.withExpression(ifMatcher.group(1)).withSameLineExpression(ifMatcher.group(0))
                    .withSameLineInsideExpression(ifMatcher.group(2));
        }
        LOGGER.debug("End extractIfSameLine.");
        return builder.build();
    }

    /**
     * The search order here differs from extractSetData: placeholder, script, number, then string.
     * The first of these patterns found anywhere in the expression wins regardless of position, so
     * in "${set(a, 5)} ${set(b, ${c})}" the second statement is returned. extractSetData
     * classifies the found substring again, and null is returned when no pattern occurs.
     */
    public SetModel nextSetMapping(String expression) {
        LOGGER.debug("Start nextSetMapping.");
        String[] patterns = {
                "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)})\\)}",
                "\\$\\{set\\((\\w+)\\s*,\\s*(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})\\)}",
                "\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}",
                "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}"
        };

        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);
            if (next != null) {
                SetModel setModel = (SetModel) extractSetData(next);
                LOGGER.debug("End nextSetMapping.");
                return setModel;
            }

        }
        LOGGER.debug("End nextSetMapping.");
        return null;
    }

    /**
     * Tries the QR forms in PATTERNS order and parses the first substring found. Returns null when
     * none occurs.
     */
    public QrCodeModel nextQrCodeMapping(String expression) {
        LOGGER.debug("Start nextQrCodeMapping.");
        for(String pattern: PATTERNS){
            String next = nextMapping(expression, pattern);
            if(next != null){
                QrCodeModel qrCodeModel = extractQrCodeData(next);
                LOGGER.debug("End nextQrCodeMapping.");
                return qrCodeModel;
            }
        }
        LOGGER.debug("End nextQrCodeMapping.");
        return null;
    }

    /**
     * Parses the substring found for the first FIELD_PATTERNS entry that occurs. extractFieldData
     * may classify it differently, since it also knows the jqlcount, durationformat, wiki and html
     * forms. Returns null when no entry occurs.
     */
    public FieldModel nextFieldMapping(String expression) {
        LOGGER.debug("Start nextFieldMapping.");
        for (String pattern : FIELD_PATTERNS) {
            String next = nextMapping(expression, pattern);
            if (next != null) {
                FieldModel fieldModel = (FieldModel) extractFieldData(next);
                LOGGER.debug("End nextFieldMapping.");
                return fieldModel;
            }

        }
        LOGGER.debug("End nextFieldMapping.");
        return null;
    }

    /**
     * Finds a ${jqlcount:...} placeholder and parses it through extractFieldData, whose jqlcount
     * branch is reached before the generic field forms. Returns null when there is none.
     */
    public FieldModel nextJqlCountMapping(String expression) {
        LOGGER.debug("Start nextHyperLinkMapping.");
        String next = nextMapping(expression, "\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}");
        if (next != null) {
            FieldModel fieldModel = (FieldModel) extractFieldData(next);
            LOGGER.debug("End nextHyperLinkMapping.");
            return fieldModel;
        }

        LOGGER.debug("End nextHyperLinkMapping.");
        return null;
    }

    /**
     * Finds the first @{...} or ${link:...} occurrence and parses it. Returns null when none
     * occurs.
     */
    public LinkModel nextHyperLinkMapping(String expression) {
        LOGGER.debug("Start nextHyperLinkMapping.");
        String next = nextMapping(expression, "\\@\\{(.*)}|\\$\\{link:(.*)}");
        if (next != null) {
            LinkModel linkModel = extractLinkData(next);
            LOGGER.debug("End nextHyperLinkMapping.");
            return linkModel;
        }

        LOGGER.debug("End nextHyperLinkMapping.");
        return null;
    }

    /**
     * The lazy groups make find() stop at the first brace that closes the script. In "%{a} and
     * %{b}" only %{a} is returned, and it is parsed to expression a.
     */
    public JsModel nextJavascriptMapping(String expression) {
        LOGGER.debug("Start nextJavascriptMapping.");
        String next = nextMapping(expression, "%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}");
        if (next != null) {
            JsModel jsModel = extractJavascriptData(next);
            LOGGER.debug("End nextJavascriptMapping.");
            return jsModel;
        }

        LOGGER.debug("End nextJavascriptMapping.");
        return null;
    }

    /**
     * Finds the first !{...} occurrence and parses it into an image model with expression, width
     * and height. Returns null when none occurs.
     */
    public ImageModel nextExternalUrlMapping(String expression) {
        LOGGER.debug("Start nextExternalUrlMapping.");
        String next = nextMapping(expression, "\\!\\{([^\\f\\v\\r\\n\\t]+)}");
        if (next != null) {
            ImageModel externalUrlModel = extractExternalUrlData(next);
            LOGGER.debug("End nextExternalUrlMapping.");
            return externalUrlModel;
        }

        LOGGER.debug("End nextExternalUrlMapping.");
        return null;
    }

    /**
     * The search order is Images, .Image, Evidences, then Attachments, and the first pattern found
     * anywhere decides the substring. extractImageData then picks the stored pattern using its own
     * order.
     */
    public ImagesModel nextImageMapping(String expression) {
        LOGGER.debug("Start nextImageMapping.");
        String[] patterns = { "\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}",
                "\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}",
                "\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}",
                "\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}" };
        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);
            if (next != null) {
                ImagesModel imageModel = extractImageData(next);
                LOGGER.debug("End nextImageMapping.");
                return imageModel;
            }

        }
        LOGGER.debug("End nextImageMapping.");
        return null;
    }

    /**
     * An expression that itself starts with a script marker is not searched and yields null, so
     * markup inside a script such as %{ '${html:x}' } is not picked out here. Otherwise the first
     * of the five markup patterns found is parsed.
     */
    public MarkupModel nextMarkupMapping(String expression) {
        LOGGER.debug("Start nextMarkupMapping.");
        String[] patterns = { "\\$\\{html:([^\\{\\}\\|]*)}", "\\$\\{html:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                "\\$\\{wiki:([^\\{\\}\\|]*)}", "\\$\\{wiki:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                "\\$\\{durationformat:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}" };

        if (!expression.startsWith("%{")) {
            for (String pattern : patterns) {

                String next = nextMapping(expression, pattern);
                if (next != null) {
                    MarkupModel markupModel = extractMarkupData(next);
                    LOGGER.debug("End nextMarkupMapping.");
                    return markupModel;
                }

            }
        }

        LOGGER.debug("End nextMarkupMapping.");
        return null;
    }

    /**
     * Reports whether the node's whole range text contains any recognised placeholder, stopping at
     * the first pattern found. The generic ${...} pattern comes first and catches placeholders
     * whose bodies hold no braces or pipes. The later entries cover forms with pipes or nested
     * braces, such as image options or ${wiki:%{...}}.
     */
    public boolean hasSomeMapping(Node node) {
        LOGGER.debug("Start hasSomeMapping.");
        String[] patterns = {
                "\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)}",
                "%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}",
                "\\@\\{(.*)}",
                "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                "\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}",
                "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}",
                "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)})\\)}",
                "\\$\\{set\\((\\w+)\\s*,\\s*(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})\\)}",
                "\\$\\{wiki:([^\\{\\}\\|]*)}",
                "\\$\\{wiki:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                "\\$\\{html:([^\\{\\}\\|]*)}",
                "\\$\\{html:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                "\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}",
                "\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}",
                "\\!\\{([^\\f\\v\\r\\n\\t]+)}",
                "\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}"
        };
        for (String pattern : patterns) {
            // This searches the range text, not the trimmed node text the extract methods use, and
            // reads it again for each pattern.
            String next = nextMapping(node.getRange().getText(), pattern);
            if (next != null) {
                LOGGER.debug("End hasSomeMapping.");
                return true;
            }
        }
        LOGGER.debug("End hasSomeMapping.");
        return false;
    }

    /**
     * Joins all placeholder patterns into one alternation, so a single find() returns the leftmost
     * placeholder of any family. At that position the alternatives are tried in the listed order,
     * and the first that fits decides the match length. With includeOperation, the for, if and end
     * markers are added. Returns null for null text or when nothing occurs.
     */
    public String getNextMappingBackup(String text, boolean includeOperation) {
        LOGGER.debug("Start getNextMapping.");
        if (text != null) {
            String allPatternsInOne = String.format(
                    "%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                    "\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)}",
                    "%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}",
                    "\\@\\{(.*)}",
                    "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\{\\}\\|]*))}",
                    "\\$\\{set\\((\\w+.*),\\s*(\\d+)\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape|filter):)?([^\\{\\}\\|]*)})\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})\\)}",
                    "\\$\\{wiki:([^\\{\\}\\|]*)}",
                    "\\$\\{wiki:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                    "\\$\\{html:([^\\{\\}\\|]*)}",
                    "\\$\\{html:%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}}",
                    "\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}",
                    "\\$\\{jqlcount:((.+)|(\\$\\{filter:(.+)}))}",
                    "\\!\\{([^\\f\\v\\r\\n\\t]+)}",
                    "\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}"
            );

            if (includeOperation) {
                allPatternsInOne = allPatternsInOne + String.format("|%s|%s|%s|%s",
                        "\\#\\{for ([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*))?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}",
                        "\\#\\{for (\\w+)\\s*=\\s*([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*))?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}",
                        "#\\{if \\(%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}\\)}", "#\\{end}");
            }

            Matcher matcher = Pattern.compile(allPatternsInOne).matcher(text);

            if (matcher.find()) {
                LOGGER.debug("End getNextMapping.");
                return matcher.group(0);
            }
        }
        LOGGER.debug("End getNextMapping.");
        return null;
    }


    /**
     * Finds the leftmost loop, condition, end, image-list or external-link marker and returns its
     * text with its start and end offsets. The if alternative ends at the first "})}" through its
     * lookahead: for "x #{if (%{a>1})} y" the match is "#{if (%{a>1})}", starting at 2 and ending
     * at 16. Only the matched text and offsets are returned, not which alternative matched.
     * Returns null for null text or when nothing occurs.
     */
    public PatternModel getNextOperationMapping(String text) {
        LOGGER.debug("Start getNextOperationMapping.");
        if (text != null) {
            String allPatternsInOne = String.format(
                    "%s|%s|%s|%s|%s|%s|%s|%s",
                    "\\#\\{for ([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*?[^$#]*)))}",
                    "\\&\\{for ([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*))?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}",
                    "\\#\\{for (\\w+)\\s*=\\s*([^\\{\\}\\|]*)((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|clause=(.*?[^$#]*)))}",
                    "\\#\\{if \\(\\%\\{.+?(?=\\}\\)\\})\\}\\)\\}",
                    "#\\{end}",
                    "&\\{end}",
                    "\\$\\{Images\\[\\w+]\\..+?}",
                    "\\!\\{http.+?}"
            );

            Matcher matcher = Pattern.compile(allPatternsInOne).matcher(text);
            if (matcher.find()) {
                LOGGER.debug("End getNextOperationMapping.");
                return new PatternModel(matcher.group(), matcher.start(), matcher.end());
            }
        }
        LOGGER.debug("End getNextOperationMapping.");
        return null;
    }

    /**
     * Returns the first substring of text that matches pattern, or null for null text or no match.
     * The pattern is compiled before the null check, so an invalid pattern throws
     * PatternSyntaxException even when the text is null.
     */
    public String nextMapping(String text, String pattern) {
        LOGGER.debug("Start nextMapping.");
        Pattern p = Pattern.compile(pattern);
        if (text != null) {
            Matcher m = p.matcher(text);

            if (m.find()) {
                LOGGER.debug("End nextMapping.");
                return m.group(0);
            }
        }
        LOGGER.debug("End nextMapping.");
        return null;
    }

    /**
     * Replaces every occurrence of each bracketed iterator name with its current index. With
     * iterator variables {i=2}, "Issues[i].summary" becomes "Issues[2].summary". Names that are
     * not in brackets are left alone.
     */
    public String replaceIterator(String text) {
        String textClone = text;
        LOGGER.debug("Start replaceIterator.");
        Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (textClone.contains("[" + pair.getKey() + "]")) {
                textClone = textClone.replace("[" + pair.getKey() + "]", "[" + pair.getValue() + "]");
            }
        }
        LOGGER.debug("End replaceIterator.");
        return textClone;
    }

    /**
     * Returns the name of an iterator variable whose bracketed form occurs in the text. When
     * several occur, the last one in the map's iteration order wins. If none occurs, the text
     * itself is returned, so with {i=0} "Issues[i].x" gives "i" and "summary" gives "summary".
     */
    public String getIteratorVariable(String text) {
        String variable = text;
        LOGGER.debug("Start getIteratorVariable.");
        Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (text.contains("[" + pair.getKey() + "]")) {
                variable = pair.getKey().toString();
            }
        }
        LOGGER.debug("End getIteratorVariable.");
        return variable;
    }

    /**
     * Reads the name inside the first brackets without consulting any map, and only when the
     * closing bracket is directly followed by a dot. "Issues[i].summary" gives "i", while
     * "Issues[i]" and "a]b[c]" come back unchanged.
     */
    public String getIteratorVariableFromOriginalExpression(String text) {
        String variable = text;
        LOGGER.debug("Start getIteratorVariableFromOriginalExpression.");

        int startIndex = variable.indexOf('[');
        if (startIndex > -1) {
            int endIndex = variable.indexOf(']');
            if (endIndex > startIndex && variable.startsWith(".", endIndex + 1)) {
                variable = variable.substring(startIndex + 1, endIndex);
            }
        }

        LOGGER.debug("End getIteratorVariableFromOriginalExpression.");
        return variable;
    }

    /**
     * Looks the key up in fields, then local variables, then iterator variables, and returns null
     * when none holds it. A key present in fields with a null value returns null without
     * consulting the other maps.
     */
    public Object getFieldValueByKey(String key) {
        LOGGER.debug("Start getFieldValueByKey.");
        Object result = null;
        if (dataProcessing.getFields().containsKey(key)) {
            LOGGER.debug("End getFieldValueByKey - get value from map fields.");
            result = dataProcessing.getFields().get(key);
        } else if (dataProcessing.getLocalVars().containsKey(key)) {
            LOGGER.debug("End getFieldValueByKey - get key from local fields.");
            result = dataProcessing.getLocalVars().get(key);
        } else if (dataProcessing.getIteratorVars().containsKey(key)) {
            result = dataProcessing.getIteratorVars().get(key);
        }
        LOGGER.debug("End getFieldValueByKey - the key does not exists.");
        return result;
    }

    /**
     * Checks fields only, so a key held only by local or iterator variables gives false here even
     * though getFieldValueByKey finds it.
     */
    public boolean existFieldByKey(String key) {
        return dataProcessing.getFields().containsKey(key);
    }

    /**
     * MappingHelper derives the lookup key from the mapping text. The key is then resolved with
     * the field, local, iterator precedence of getFieldValueByKey.
     */
    public Object getFieldValueByMapping(String mapping) {
        LOGGER.debug("Start/End getFieldValueByMapping.");
        return getFieldValueByKey(MappingHelper.getFieldName(mapping));
    }

    /**
     * The iterator name must be read before replaceIterator runs, because afterwards the brackets
     * hold an index instead of the name. When clause issues have an entry for that name, the
     * shared clause issues are replaced by that nested map, so later lookups on this processor see
     * only it. If no iterator name occurs, the whole mapping is used as the clause issues key.
     */
    public Object replaceAndGetValueByMapping(String mapping) {
        LOGGER.debug("Start replaceAndGetValueByMapping.");
        String variable = getIteratorVariable(mapping);

        if (null != dataProcessing.getClauseIssues().get(variable)) {
            dataProcessing.setClauseIssues((Map) dataProcessing.getClauseIssues().get(variable));
        }

        String newMapping = replaceIterator(mapping);
        LOGGER.debug("End replaceAndGetValueByMapping.");
        return getFieldValueByMapping(newMapping);
    }

    /**
     * Picks the issue map at the iteration variable's index from the list stored as the first
     * value of the data map, then looks up the mapping after iterator replacement. With iterator
     * variables {row=1} and data holding one list [m0, m1], mapping "summary" returns m1's summary
     * entry. An unknown variable, absent data or a missing key yields an empty string. An empty
     * data map or an index past the end of the list throws.
     */
    public Object getJqlIssueValue(String iterationVar, String mapping) {
        LOGGER.debug("Start getJqlIssueValue.");
        Integer iterationVarValue = dataProcessing.getIteratorVars().get(iterationVar);
        if (iterationVarValue != null && dataProcessing.getData() != null) {
            // Only the first value of the data map is read, so which list is used depends on that
            // map's iteration order.
            Map<String, Object> issueData = (Map<String, Object>) ((List<Object>)
                            dataProcessing.getData().values().toArray()[0])
                    .toArray()[iterationVarValue];

            String key = replaceIterator(mapping);

            if (issueData.containsKey(key)) {
                LOGGER.debug("End getJqlIssueValue.");
                return issueData.get(key);
            }
        }
        LOGGER.debug("End getJqlIssueValue.");
        return "";
    }

    /**
     * Returns the index, as text, only when iter is an iterator variable, its bracketed form
     * occurs in the text and the text has no ".Images"; otherwise it returns null. With {i=3} and
     * iter "i", "Issues[i].x" gives "3", while "Issues[i].Images" gives null.
     */
    public String getIndexByVariable(String text, String iter) {
        LOGGER.debug("Start replaceIterator.");
        Optional<Map.Entry<String, Integer>> opt = dataProcessing.getIteratorVars().entrySet()
                .stream()
                .filter(entry -> text.contains("[" + entry.getKey() + ']') && entry.getKey().equals(iter) && !text.contains(".Images"))
                .findFirst();
        LOGGER.debug("End replaceIterator.");
        return opt.map(integerEntry -> String.valueOf(integerEntry.getValue())).orElse(null);
    }


    /**
     * Cuts out the first whole placeholder by counting braces instead of using regexes, so nesting
     * of any depth is kept. In "a ${x|f=%{b}} c" copying starts at $, the count goes 1, 2, 1, 0,
     * and "${x|f=%{b}}" is returned. A # marker starts copying only when includeOperation is true.
     * If the braces never balance before the text ends, null is returned even though copying
     * began, and null text also gives null.
     */
    public String getNextMapping(String text, boolean includeOperation) {
        LOGGER.debug("Start getNextMapping.");
        if (text != null) {

            StringBuilder result = new StringBuilder();
            int count = 0;
            boolean copy = false;

            List<String> operations = Arrays.asList("#");
            List<String> mappings = Arrays.asList("$", "%", "!", "@");

            // Copies from the first mapping marker until its braces are balanced again.
            for (int i = 0; i < text.length(); i++) {

                // A marker counts only when the next character is an opening brace, so a lone $ or
                // % in plain text does not start copying. The bounds check keeps charAt within the
                // text when the marker is the last character.
                boolean mapCondition = mappings.contains(String.valueOf(text.charAt(i))) && ((i + 1) < text.length())
                        && text.charAt(i + 1) == '{';
                boolean opCondition = operations.contains(String.valueOf(text.charAt(i))) && ((i + 1) < text.length())
                        && text.charAt(i + 1) == '{'
                        && includeOperation;

                // Once set, copy is never cleared, and later markers inside the copied span are
                // simply appended.
                if (mapCondition || opCondition) {
                    copy = true;
                }

                if (copy){
                    switch (text.charAt(i)) {
                        case '{':
                            result.append(text.charAt(i));
                            count++;
                            break;
                        case '}':
                            result.append(text.charAt(i));
                            count--;
                            // The marker character is appended through the default branch before
                            // its brace, so the count first reaches 1 on that brace and returns to
                            // 0 only at the matching close.
                            if (count == 0) {
                                LOGGER.debug("End getNextMapping [{}].", result);
                                return result.toString();
                            }
                            break;
                        default:
                            result.append(text.charAt(i));
                            break;
                    }
                }

            }
        }
        LOGGER.debug("End getNextMapping [null].");
        return null;
    }

    /**
     * Exposes the component container held by the shared processing model.
     */
    public ComponentContainer getComponentContainer() {
        return dataProcessing.getComponentContainer();
    }

}
