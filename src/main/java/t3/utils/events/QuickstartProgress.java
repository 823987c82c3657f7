/*
 * Records which new-feature quickstart items the user has completed and keeps them as a set of
 * WhatsNewFeature in a zipped XML file under the app base directory. initialize loads that file,
 * then registers the enum both on the EventBus and as the ProgressTracker listener, so bus events
 * and tracker marks both reach processEvent. processEvent maps each event to a feature through
 * FeatureMap. Only the first time a feature is seen does it add the feature, rewrite the whole
 * file and refresh the GUI.
 */
package t3.utils.events;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.welcome.FeatureMap;
import t3.eldanex.gui.welcome.WhatsNewFeature;
import t3.utils.AppDirectories;
import t3.utils.XmlSerializer;
import t3.utils.eventbus.EventBus;
import t3.utils.eventbus.EventType;
import t3.utils.eventbus.QuickstartListener;

/**
 * Aggregates various {@link EventListener} and decides if event represents any message that
 * is to be emitted for new feature quickstart tab. Simply notifies other modules, that it was decided
 * that we have satisfied progress (by user action) of a particular new feature.
 */
public enum QuickstartProgress implements EventListener, QuickstartListener {
  INSTANCE;

  /**
   * Resolved during enum initialization; a null base directory makes requireNonNull throw there.
   */
  private final Path progressPath = Paths.get(Objects.requireNonNull(AppDirectories.getBaseDirectory()).toString(), "progress");
  private static final String fileName = "progress_v1";
  /**
   * Raw set of WhatsNewFeature. loadProgress clears this instance and then replaces it, so a set
   * taken earlier from getProgress is left empty rather than updated.
   */
  private Set progress = new HashSet();

  public void initialize() {
    // Loading comes first because loadProgress clears the set; a feature recorded by an event
    // before it would be dropped.
    loadProgress();
    EventBus.INSTANCE.addListener(this);
    ProgressTracker.INSTANCE.setListener(this);
  }

  public void writeProgress() {
    try {
      if (!Files.exists(progressPath)) {
        Files.createDirectories(progressPath);
      }
      // Each write replaces the file with one zip entry holding the whole set; I/O failures are
      // only logged, leaving the in-memory set as it is.
      try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(progressPath.toString(), fileName))))) {
        XStream xStream = XmlSerializer.createXStream();
        out.putNextEntry(new ZipEntry("3t.progress"));
        xStream.alias("feature", WhatsNewFeature.class);
        xStream.toXML(progress, out);
      }
    } catch (IOException e) {
      Logger.error(e, "Failed to write progress for quickstart tab to file");
    }
  }

  @SuppressWarnings({"EmptyCatchBlock", "Unchecked"})
  public void loadProgress() {
    progress.clear();
    // A missing file is not an error: the set just stays empty after the clear above.
    if (Files.notExists(Paths.get(progressPath.toString(), fileName))) {
      Logger.info("Progress file does not exist: " + progressPath);
      return;
    }
    try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(progressPath.toString(), fileName)))) {
      XStream xStream = XmlSerializer.createXStream();
      ZipInputStream zipIn = new ZipInputStream(in);
      // An archive with no entries makes getNextEntry return null and fails here too; every
      // failure ends in the catch below, which leaves the set empty.
      if (!zipIn.getNextEntry().getName().equals("3t.progress")) {
        throw new IllegalStateException();
      }
      // These are needed for serialization backward compatibility
      xStream.alias("t3.eldanex.gui.p.cmyl", WhatsNewFeature.class);
      xStream.alias("t3.eldanex.gui.p.wRYW", WhatsNewFeature.class);
      xStream.alias("t3.eldanex.gui.p.r2Kw", WhatsNewFeature.class);
      xStream.alias("t3.eldanex.gui.p.b", WhatsNewFeature.class);
      xStream.alias("feature", WhatsNewFeature.class);
      progress = (HashSet) xStream.fromXML(zipIn);
    } catch (Exception e) {
      Logger.error(e, "Failed to load progress (unable to load file)");
    }
  }

  public Set getProgress() {
    return progress;
  }

  /* EventListener of new feature quickstart tab */

  @Override
  public void receive(EventType evt, Document params) {
    processEvent(evt);
  }

  @Override
  public void receive(ProgressEvent progressEvent) {
    processEvent(progressEvent);
  }

  private void processEvent(Enum evt) {
    WhatsNewFeature mappedFeature = (WhatsNewFeature) FeatureMap.EVENT_FEATURES.get(evt);
    // Events without a mapped feature, and features already recorded, are ignored, so repeated
    // actions cause no file writes or refreshes.
    if (mappedFeature != null && !progress.contains(mappedFeature)) {
      progress.add(mappedFeature);
      writeProgress();
      GuiController.getInstance().refresh();
    }
  }
}
