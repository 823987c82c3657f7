/*
 * Saves and loads the whole settings map as XML inside a zip archive. write stores a single entry
 * whose XML comes from toPropertiesString. read tries several entry names in turn, reads the first
 * one present as UTF-8 text and passes it to fromXmlString, which deserializes with an XStream set
 * up by XStreamConfig. A file produced by write is found through the last name that read tries.
 */
package t3.utils.settings;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.pmw.tinylog.Logger;

import t3.utils.XStreamConfig;
import t3.utils.XmlSerializer;

final class PropertiesArchive {
  /**
   * Static helpers only; the constructor throws so that no instance can be created, not even by
   * reflection.
   */
  private PropertiesArchive() {
    throw new RuntimeException("This class is not meant to be instantiated");
  }

  static void write(Settings settings, Path path) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
      out.putNextEntry(new ZipEntry("Studio3T.properties"));
      IOUtils.write(toPropertiesString(settings), out, StandardCharsets.UTF_8);
    }
  }

  static String toPropertiesString(Settings properties) {
    return XmlSerializer.toXmlString(properties.toMap());
  }

  /**
   * @param path path to stored property archive
   * @return map with options
   */
  static Map read(Path path) throws IOException {
    File archive = path.toFile();
    if (!archive.exists()) {
      Logger.warn("Missing file to load: " + archive.getName() + ". Skipping this step.");
      // Returns an immutable empty map instead of failing, so a missing archive counts as having
      // no options.
      return Collections.emptyMap();
    }
    try (ZipFile propertyArchive = new ZipFile(archive)) {
      // entry names are tried in order, the first one present is used
      ZipEntry commonArchive = propertyArchive.getEntry("3T.mongochef-enterprise.properties");
      if (commonArchive == null) {
        commonArchive = propertyArchive.getEntry("3T.mongochef-pro.properties");
      }
      if (commonArchive == null) {
        commonArchive = propertyArchive.getEntry("3T.data-man-mongodb.properties");
      }
      if (commonArchive == null) {
        commonArchive = propertyArchive.getEntry("Studio3T.properties");
      }
      if (commonArchive == null) {
        // Unlike a missing file, an archive holding none of the known entries is an error, and an
        // unchecked one, not an IOException.
        throw new IllegalStateException("No property zip entries found");
      }
      String xmlString;
      try (InputStream propertyStream = propertyArchive.getInputStream(commonArchive)) {
        xmlString = IOUtils.toString(propertyStream, StandardCharsets.UTF_8);
      }
      return fromXmlString(xmlString);
    }
  }

  @SuppressWarnings("unchecked")
  static Map fromXmlString(String xml) {
    XStream xStream = XmlSerializer.createXStream();
    XStreamConfig.configure(xStream);
    // XML holding something other than a Map throws ClassCastException at this cast.
    return (Map) xStream.fromXML(xml);
  }
}
