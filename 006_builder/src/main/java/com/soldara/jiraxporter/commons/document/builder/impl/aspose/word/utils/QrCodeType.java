package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * The contents a QR code placeholder encodes.
 */
public enum QrCodeType {
    /**
     * valueOf needs the exact case: "URL" is upper case, "Phone" capitalised.
     */
    URL, Phone, Geolocation, Email, Wifi, VCard, Text
}
