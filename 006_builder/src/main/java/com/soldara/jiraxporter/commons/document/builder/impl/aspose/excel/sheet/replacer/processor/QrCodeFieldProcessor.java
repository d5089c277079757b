/*
 * Turns a QR code placeholder into a picture placed over its cell. execute parses the placeholder
 * into a QrCodeModel, resolves the model's content through the inherited field resolution and
 * hands the model to setValue, which renders a PNG and anchors it at the cell. Failures fall back
 * to text: an empty cell when parsing or resolving fails, the original expression when drawing
 * fails.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Picture;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.QrCodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.PatternProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.QrCodeProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrCodeFieldProcessor extends ImageFieldProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(QrCodeFieldProcessor.class);

    public QrCodeFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup) {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute(){
        try {
            QrCodeModel qrCodeModel = PatternProcessor.extractQrCodeData(getPlaceholder());
            Object processedContent = super.resolveField(qrCodeModel.getContent());
            qrCodeModel.setContent(processedContent.toString());
            setValue(getCell(), qrCodeModel);
        } catch (Exception e){
            // The parent setValue is called with a plain string here, because this class's
            // override casts every value to QrCodeModel.
            super.setValue(getCell(),"");
            LOGGER.error("An error has occurred while executing a qrcode placeholder.",e);
        }
    }

    @Override
    protected void setValue(Cell cell, Object value) {
        QrCodeModel qrCodeModel = (QrCodeModel) value;
        try {
            // The width defaults to 177 when the model carries none.
            int width = qrCodeModel.getWidth() != null ? qrCodeModel.getWidth() : 177;
            BufferedImage image = QrCodeProcessor.encodeAsBufferedImage(qrCodeModel.getContent(), width, qrCodeModel.getType());
            // The picture spans from the cell's top-left corner to the next row and column; the
            // returned index fetches that Picture, which addImage then receives together with the
            // model, image and cell.
            int index = getSheet().getPictures().add(cell.getRow(), cell.getColumn(), cell.getRow() + 1, cell.getColumn() + 1, encodeAsInputStream(image));
            Picture pic = getSheet().getPictures().get(index);
            addImage(qrCodeModel, image, pic, cell);
        } catch (Exception ex) {
            // When rendering fails, the cell keeps the placeholder's original expression as text.
            super.setValue(getCell(),qrCodeModel.getExpression());
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Encodes the image as PNG bytes in memory; if writing fails the error is logged and the
     * stream holds whatever was written, possibly nothing.
     */
    private ByteArrayInputStream encodeAsInputStream(BufferedImage image){
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", os);
        } catch (IOException e) {
            LOGGER.error("Error converting image to byte stream", e);
        }
        return new ByteArrayInputStream(os.toByteArray());
    }
}
