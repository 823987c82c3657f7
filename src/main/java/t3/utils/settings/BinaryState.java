/*
 * Reads and writes a block of state as raw bytes; both may throw IOException.
 */
package t3.utils.settings;

import java.io.IOException;

public interface BinaryState {
  byte[] read() throws IOException;

  void write(byte[] data) throws IOException;
}
