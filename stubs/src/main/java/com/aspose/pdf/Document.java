// Stand-in for the Aspose.PDF API (com.aspose.pdf).
package com.aspose.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A PDF held by PDFBox; embedded files are attached on save. */
public class Document implements AutoCloseable {
    private final PDDocument pdf;
    /**
     * Starts empty even for a PDF with attachments, which Aspose.PDF lists.
     */
    private final EmbeddedFileCollection embeddedFiles = new EmbeddedFileCollection();

    public Document(InputStream in) throws IOException {
        pdf = Loader.loadPDF(in.readAllBytes());
    }

    /** No licence is ever set for the stand-in. */
    public static boolean isLicensed() {
        return false;
    }

    public EmbeddedFileCollection getEmbeddedFiles() {
        return embeddedFiles;
    }

    /** PDF/A conversion is not done by the stand-in; the log says so and false is returned. */
    public boolean convert(String logFile, int format, int action) throws IOException {
        try (OutputStream out = new FileOutputStream(logFile)) {
            out.write("<log><message>PDF/A conversion is not available</message></log>".getBytes(StandardCharsets.UTF_8));
        }
        return false;
    }

    public void save(OutputStream out) throws IOException {
        if (!embeddedFiles.isEmpty()) {
            Map<String, PDComplexFileSpecification> files = new HashMap<>();
            for (FileSpecification spec : embeddedFiles) {
                if (spec.getContents() == null || !spec.getIncludeContents()) {
                    continue;
                }
                try (InputStream in = spec.getContents()) {
                    PDEmbeddedFile file = new PDEmbeddedFile(pdf, in);
                    PDComplexFileSpecification fs = new PDComplexFileSpecification();
                    fs.setFile(spec.getName());
                    fs.setFileUnicode(spec.getName());
                    fs.setFileDescription(spec.getDescription());
                    fs.setEmbeddedFile(file);
                    fs.setEmbeddedFileUnicode(file);
                    files.put(spec.getName(), fs);
                }
            }
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(files);
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(pdf.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            // Replaces the whole name dictionary, dropping any names the loaded PDF had.
            pdf.getDocumentCatalog().setNames(names);
        }
        pdf.save(out);
    }

    @Override
    public void close() throws IOException {
        pdf.close();
    }
}
