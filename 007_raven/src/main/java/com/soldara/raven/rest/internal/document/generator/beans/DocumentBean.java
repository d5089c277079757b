/*
 * Holds a document's MIME type, content bytes and file name. The byte array is cloned on the way
 * in and again on the way out, so neither the supplier nor a reader can alter the stored content.
 * Null content is kept as null but reads back as an empty array.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class DocumentBean {
    private String mimeType;
    private byte[] docContent;
    private String fileName;

    public DocumentBean(String mimeType, byte[] content, String fileName) {
        this.mimeType = mimeType;
        this.docContent = content != null ? content.clone() : content;
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getDocContent() {
        return docContent != null ? docContent.clone() : new byte[]{};
    }

    public String getFileName() {
        return fileName;
    }
}
