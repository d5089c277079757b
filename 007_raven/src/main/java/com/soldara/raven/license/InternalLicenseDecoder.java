package com.soldara.raven.license;

import com.soldara.raven.RavenComponent;

/**
 * Callers depend only on this interface; the decoding scheme stays in the implementation.
 */
@RavenComponent
public interface InternalLicenseDecoder {
    /**
     * Decodes and parses an encrypted license into a LicenseInfo object
     *
     * @param encoded The encoded license
     * @return The parsed license
     */
    LicenseInfo decode(String encoded);
}
