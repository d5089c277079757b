/*
 * Writes export content to temporary files under the Jira home's tmp directory and packs such
 * files into a zip archive. Each file gets its own folder named raven_ plus eight random
 * alphanumeric characters. generateZipFile consumes its inputs: after copying each one into the
 * archive it deletes the file and then its parent folder, which for a file made by exportFile is
 * that file's random folder. One lazily created instance holds the JiraHome used to find the tmp
 * directory.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.exception.ExportException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to help process some utilities to export implementation
 */
public final class ExportFileUtil {

  private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

  private static final int CONST_BUFFER_SIZE = 1024;

  private static ExportFileUtil instance = null;
  private final JiraHome jiraHome;

  private ExportFileUtil() {
    jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
  }

  /**
   * Writes content as UTF-8 to <tmp>/raven_XXXXXXXX/fileName and returns that file. Any failure
   * while creating or writing the file is reported as an ExportException that names fileName.
   */
  public File exportFile(String fileName, String content) throws ExportException {
    final File file;
    Writer writer = null;
    String tmpPath = generateRandomTemporaryFolderName(fileName);

    file = new File(tmpPath);
    try {
      createNewFile(file);

      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      writer.write(content);

    } catch (Exception e) {
      throw new ExportException("An error has occurred while the system trying to create the file: " + fileName);
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e) {
        throw new ExportException("An error has occurred while the system trying to close the file: " + fileName);
      }
    }

    return file;
  }

  /**
   * Builds a zip at its own random path with one entry per input file, in list order. An empty
   * list gives an archive with no entries.
   */
  public File generateZipFile(String fileName, List<File> files) throws IOException {
    String path = generateRandomTemporaryFolderName(fileName);

    File zipFile = new File(path);
    ZipOutputStream zip = null;
    try {
      createNewFile(zipFile);
      zip = new ZipOutputStream(new FileOutputStream(zipFile));
      for (File file : files) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(file);

          // Entries are named by the file's simple name, with no folders. Two inputs with the same
          // name make putNextEntry throw ZipException on the second.
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zip.putNextEntry(zipEntry);

          byte[] bytes = new byte[CONST_BUFFER_SIZE];
          int length;
          while ((length = fis.read(bytes)) > 0) {
            zip.write(bytes, 0, length);
          }
        } finally {
          // Runs whether or not the copy succeeded. The file is removed first, then its folder,
          // because a folder can only be deleted once it is empty. Anything that cannot be deleted
          // now is left to deleteOnExit.
          File fileParent = file.getParentFile();
          if (!file.delete()) {
            file.deleteOnExit();
          }

          if (fileParent != null && !fileParent.delete()) {
            fileParent.deleteOnExit();
          }

          if (fis != null) {
            fis.close();
          }
        }
      }
    } finally {
      if (zip != null) {
        zip.close();
      }
    }

    return zipFile;
  }

  public File getTmpDirectory() {
    // Creates <jiraHome>/tmp on each call if it is missing. The result of mkdirs is ignored, so an
    // existing directory is fine.
    String path = jiraHome.getHomePath() + File.separator + "tmp";
    File file = new File(path);
    file.mkdirs();
    return file;
  }

  /**
   * @param in  An input stream to read from
   * @param out An output stream to write to. The {@code out} stream is
   *            closed after reading {@code in}.
   * @throws IOException on error reading {@code in} or writing {@code out}
   */
  public void pipe(InputStream in, OutputStream out) throws IOException {
    // Copies 1024 bytes at a time until read returns -1. A read of 0 bytes writes nothing. Only
    // out is closed; in stays open for the caller.
    byte[] buffer = new byte[CONST_BUFFER_SIZE];
    int bytesRead;
    while ((bytesRead = in.read(buffer)) > -1) {
      out.write(buffer, 0, bytesRead);
    }
    out.close();
  }

  private String generateRandomTemporaryFolderName(String fileName) {
    // For example, report.xml becomes <tmp>/raven_ followed by eight random letters or digits,
    // then /report.xml. Only the path is built here.
    String rndFolderName = "raven" + "_" + RandomStringUtils.randomAlphanumeric(8);
    return getTmpDirectory().getAbsolutePath() + File.separator + rndFolderName + File.separator +
        fileName;
  }

  /**
   * Being synchronized makes the null check and the creation one step, so callers arriving
   * together on first use share one instance.
   */
  public synchronized static ExportFileUtil getInstance() {
    if (instance == null) {
      instance = new ExportFileUtil();
    }
    return instance;
  }

  /**
   * Creates the missing parent folders, then an empty file. An existing file is left in place and
   * is truncated later when FileOutputStream opens it.
   */
  private void createNewFile(File file) throws IOException {
    if (file != null && !file.exists()) {
      File parentFile = file.getParentFile();
      parentFile.mkdirs();
      file.createNewFile();
    }
  }
}
