/*
 * Applies the Aspose license file from the classpath to the Words, Cells and PDF libraries, each
 * through its own static synchronized method. The Cells and PDF methods do nothing when their
 * library already reports a license, while Words is relicensed on every call. Any exception while
 * loading is logged and not rethrown: PDF failures at warn level, the others at error.
 */
package com.soldara.jiraxporter.commons.document.builder.api.license;

import com.aspose.pdf.Document;
import com.aspose.words.License;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsposeLicenseLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsposeLicenseLoader.class);

    /**
     * Synchronizing on the class keeps two threads from applying a license at the same time.
     */
    public synchronized static void loadAsposeWordsLicense() {
        // Try-with-resources closes the stream after setLicense and accepts a null stream.
        try (InputStream inAsposeWordslicense = loadLicense()) {
            License asposeWordslicense = new License();
            asposeWordslicense.setLicense(inAsposeWordslicense);
        } catch (Exception ex) {
            LOGGER.error("Failed to load Aspose.Words license", ex);
        }
    }

    public synchronized static void loadAsposeCellsLicense() {
        if (!com.aspose.cells.License.isLicenseSet()) {
            try (InputStream inAsposeCellslicense = loadLicense()) {
                com.aspose.cells.License asposeCellslicense = new com.aspose.cells.License();
                asposeCellslicense.setLicense(inAsposeCellslicense);
            } catch (Exception ex) {
                LOGGER.error("Failed to load Aspose.Cells license", ex);
            }
        }
    }

    public synchronized static void loadAsposePdfLicense() {
        if (!Document.isLicensed()) {
            try (InputStream inAsposeLicense = loadLicense()) {
                com.aspose.pdf.License asposeLicense = new com.aspose.pdf.License();
                asposeLicense.setLicense(inAsposeLicense);
            } catch (Exception ex) {
                LOGGER.warn("Failed to load Aspose.PDF license", ex);
            }
        }
    }

    private static InputStream loadLicense() {
        // The resource is looked up at the classpath root, and the class loader returns null when
        // it is absent.
        return AsposeLicenseLoader.class.getClassLoader()
                .getResourceAsStream("Aspose.Total.Java.lic");
    }
}
