/*
 * Describes a QR code image: the content to encode, the code type and the expression it came from.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.QrCodeType;

public class QrCodeModel extends ImageModel {

    private String content;
    private QrCodeType type;

    public QrCodeModel() {
        super();
    }

    public QrCodeModel(String content, Integer width, QrCodeType type, String originalExpression) {
        // Only width is passed on, with height and both size limits given as null. The source
        // expression is stored through the inherited setter instead of a field in this class.
        super(width, null, null, null);
        this.content = content;
        this.type = type;
        super.setOriginalExpression(originalExpression);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public QrCodeType getType() {
        return type;
    }

    public void setType(QrCodeType type) {
        this.type = type;
    }
}
