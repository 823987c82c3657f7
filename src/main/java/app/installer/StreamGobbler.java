/*
 * Drains a subprocess output stream on its own thread and logs each line at info level, so the
 * process is not blocked writing to a full pipe.
 */
package app.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.pmw.tinylog.Logger;

class StreamGobbler extends Thread {
    private final InputStream input;

    StreamGobbler(InputStream input) {
        this.input = input;
        // A daemon thread, so a reader still blocked on the stream cannot keep the JVM from
        // exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                Logger.info(line);
            }
        } catch (IOException e) {
            Logger.error(e, "Error reading subprocess stream: {}", e.getMessage());
        }
    }
}
