/*
 * Serializes a SettingsMap as XML. Writing takes a toMap snapshot. Reading clears and refills the
 * map inside runSynchronized, so on a SynchronizedMapStorage the whole reload runs under one lock.
 */
package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;

import t3.utils.ThrowingRunnable;
import t3.utils.XmlSerializer;

class XmlStorage extends SettingsStorage {

  @Override
  public void writeTo(SettingsMap settings, OutputStream out) throws IOException {
    XmlSerializer.write(settings.toMap(), out);
  }

  @Override
  @SneakyThrows
  public void readFrom(SettingsMap settings, InputStream in) throws IOException {
    settings.runSynchronized((ThrowingRunnable) () -> {
      // The map is cleared before the XML is parsed, so if parsing fails the map is left empty.
      settings.clear();
      ((Map) XmlSerializer.fromXML(in)).forEach((BiConsumer<String, String>) (k, v) -> settings.put(k, v));
    });
  }

}
