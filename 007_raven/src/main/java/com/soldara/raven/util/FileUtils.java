package com.soldara.raven.util;

import com.atlassian.plugins.rest.common.multipart.FilePart;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileUtils is a helper class that provides validations for uploaded files.
 */
public final class FileUtils {

  private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

  private FileUtils() {
    throw new IllegalStateException(FileUtils.class.getSimpleName() + ".java cannot be instantiated.");
  }

  /**
   * Extracts the file's content using the provided charset.
   *
   * @param file    The form file.
   * @param charset The charset to use.
   * @return An {@link OperationResult} with the file's content, if successful.
   */
  public static OperationResult<String> getEncodedContent(FilePart file, Charset charset) {
    // BOMInputStream drops a leading UTF-8 byte order mark, which would otherwise appear as the
    // first character of the content.
    try {
      return OperationResult.success(
          IOUtils.toString(new BOMInputStream(file.getInputStream()), charset));
    } catch (IOException e) {
      logger.error("Error encoding file {}.", file.getName(), e);
      // Read errors are turned into a failed result instead of being thrown; the details go only
      // to the log.
      return OperationResult.fail("Error encoding file.");
    }
  }

  /**
   * Extracts a String containing file extension.
   *
   * @param file The form file.
   * @return A String with the extension of the file.
   */
  public static String getExtension(FilePart file) {
    // Returns the text after the last dot, or an empty string when there is none.
    return FilenameUtils.getExtension(file.getName());
  }

  /**
   * Checks if the form file is a CSV file.
   *
   * @param file The form file.
   * @return A Boolean if the file extension matches CSV.
   */
  public static boolean isCsvFile(FilePart file) {
    return matches(file, Extension.CSV);
  }

  /**
   * A null file gives false. The comparison ignores case, so "data.CSV" matches.
   */
  private static boolean matches(FilePart file, @NotNull Extension extension) {
    return Optional.ofNullable(file)
        .map(FileUtils::getExtension)
        .filter(extensionString -> extension.name().equalsIgnoreCase(extensionString))
        .isPresent();
  }

  private enum Extension {
    CSV
  }
}
