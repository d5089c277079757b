/*
 * Renders QR codes into Aspose Words documents with ZXing. process() draws nothing itself: it
 * records a child processing node that carries the QR model and schedules the statement's node for
 * removal. Inside a table, it also schedules a trailing blank paragraph for removal. insertImage
 * does the drawing: it prefixes the content by type through parseContent, encodes it into a square
 * bitmap and puts the picture into a new paragraph after a given node.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Shape;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.QrCodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.QrCodeType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrCodeProcessor implements IStatementProcessor {

    /**
     * The default QR_CODE width.
     */
    public static final int DEFAULT_WIDTH = 177;

    /**
     * The max QR_CODE width.
     */
    public static final int MAX_WIDTH = 409;

    private static final Logger LOGGER = LoggerFactory.getLogger(QrCodeProcessor.class);

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;

    private final DocumentProcessor docProcessor;

    public QrCodeProcessor(DocumentProcessor docProcessor) {
        this.docProcessor = docProcessor;
    }

    /**
     * Static synchronized, so calls from every instance run one at a time. The result is always a
     * dimension-by-dimension image. If encoding throws WriterException, the error is logged and
     * the image comes back with no modules drawn.
     */
    public static synchronized BufferedImage encodeAsBufferedImage(final String content, final int dimension,
            QrCodeType type) {

        final BufferedImage image = new BufferedImage(dimension, dimension, BufferedImage.TYPE_BYTE_BINARY);

        try {
            final QRCodeWriter writer = new QRCodeWriter();
            final BitMatrix bitMatrix =
                    writer.encode(parseContent(content, type), BarcodeFormat.QR_CODE, dimension, dimension);
            // The outer index is the row and the inner one the column, and both the matrix read
            // and the pixel write use (column, row), so each matrix cell lands on the same pixel.
            for (int x = 0; x < dimension; x++) {
                for (int y = 0; y < dimension; y++) {
                    image.setRGB(y, x, bitMatrix.get(y, x) ? BLACK : WHITE);
                }
            }
        } catch (final WriterException e) {
            LOGGER.error("Error encoding QR Code.", e);
        }

        return image;

    }

    /**
     * A null type or any type not listed returns the content unchanged; for example Phone with
     * "12345" gives "tel:12345".
     */
    private static String parseContent(String content, QrCodeType type) {
        if (type == null) {
            return content;
        }
        switch (type) {
            case Phone:
                return "tel:" + content;
            case Geolocation:
                return "geo:" + content;
            case Wifi:
                return "wifi:" + content;
            case Email:
                return "mailto:" + content;
            case VCard:
                return "first;" + content;
            default:
                return content;
        }
    }

    @Override
    public void process(ProcessingNodeModel pnm) {
        try {
            LOGGER.debug("Start 'QR Code' processing.");

            // Assumes the statement data is a QrCodeModel; any other type throws
            // ClassCastException, which the catch below logs.
            QrCodeModel qrCodeModel = (QrCodeModel) pnm.getStatementData();

            // The child reuses the statement's node and copies its section column count, section
            // break, break type and page orientation, so the QR statement keeps the section layout
            // of its parent.
            pnm.addNewChild(new ProcessingNodeModel(Statement.QRCode,
                    pnm.getNode(),
                    qrCodeModel,
                    false,
                    null,
                    null,
                    pnm.getSectionColumnsCount(),
                    pnm.hasSectionBreak(),
                    pnm.getBreakType(),
                    pnm.getPageOrientation()));

            docProcessor.addNewProcessedChildren(pnm);

            docProcessor.addOnlyNodeToRemove(pnm.getNode());

            if (docProcessor.getDataProcessing().isInTable()) {

                Node lastChild;
                // A detached statement node has no table ancestor to find, so the processor's
                // target last node is used to locate the enclosing table instead.
                if (pnm.getNode().getParentNode() == null) {
                    lastChild = docProcessor.getTargetLastNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild();
                } else {
                    lastChild = pnm.getNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild();
                }

                // Only a paragraph that is the last child of the table's parent and holds nothing
                // but whitespace is removed.
                if (lastChild.getNodeType() == NodeType.PARAGRAPH && lastChild.getText().trim().isEmpty()) {
                    docProcessor.addOnlyNodeToRemove(lastChild);
                }

            }

        } catch (Exception ex) {
            // Any failure, including a missing table ancestor, is logged and swallowed, so
            // processing carries on.
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    public void insertImage(String content, Integer width, QrCodeType type, Node lastNode) {
        try {
            LOGGER.debug("Start QR Code insertImage.");

            // The builder starts at the beginning of the document, so the picture is first
            // inserted there and is moved only by the appendChild call below.
            DocumentBuilder builder = new DocumentBuilder((Document) lastNode.getDocument());
            Shape image;
            // For example, width 300 is used as given, while null, 0 or 500 all encode at 177
            // pixels.
            if (width != null && (width > 0 && width <= MAX_WIDTH)) {
                image = builder.insertImage(encodeAsBufferedImage(content, width, type));
            } else {
                image = builder.insertImage(encodeAsBufferedImage(content, DEFAULT_WIDTH, type));
            }

            // Appending the existing shape to the paragraph inserted after lastNode moves it out
            // of its first position.
            builder.moveTo(lastNode);
            Paragraph paragraph = builder.insertParagraph();
            paragraph.appendChild(image);

            LOGGER.debug("End QR Code insertImage.");
        } catch (Exception ex) {
            LOGGER.error("Error inserting QRCode image", ex);
        }
    }

}
