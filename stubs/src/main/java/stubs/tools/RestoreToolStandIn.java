/*
 * Walks the dump folder two levels deep for .bson files in sorted order and keeps those whose
 * db.collection name matches the --nsInclude wildcard. It inserts each length-prefixed document
 * one at a time, then recreates the indexes listed in the metadata, skipping the _id index.
 */
package stubs.tools;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

/**
 * Stand-in for the MongoDB restore tool (mongorestore): reads back what the dump tool wrote under
 * --dir (&lt;db&gt;/&lt;collection&gt;.bson and .metadata.json) for the namespaces that --nsInclude
 * matches ("shop.*"), inserts the documents through the driver (a document that fails, such as a
 * duplicate _id, is counted as a failure) and creates the indexes, printing the lines the real tool
 * prints: "restoring db.c from path", progress "[###...]  db.c  1.2KB/3.4KB  (35.3%)", "finished
 * restoring db.c (3 documents, 0 failures)".
 */
public final class RestoreToolStandIn extends ToolStandIn {
    private static final int PROGRESS_EVERY = 100;

    private RestoreToolStandIn() {
        super("mongorestore");
        option("dir", "input directory");
        option("nsInclude", "include matching namespaces (wildcard *)");
    }

    public static void main(String[] args) {
        new RestoreToolStandIn().start(args);
    }

    /**
     * Writes a "mongorestore" script into the folder that starts this stand-in.
     */
    public static Path install(Path folder) throws IOException {
        return install(folder, "mongorestore", RestoreToolStandIn.class);
    }

    @Override
    void run(MongoClient client) throws IOException {
        Path folder = Paths.get(options.getOrDefault("dir", "dump"));
        Pattern include = Pattern.compile(Pattern.quote(options.getOrDefault("nsInclude", "*")).replace("*", "\\E.*\\Q"));
        line("preparing collections to restore from");
        long restored = 0;
        long failed = 0;
        List<Path> files;
        try (Stream<Path> found = Files.walk(folder, 2)) {
            files = found.filter(file -> file.toString().endsWith(".bson")).sorted().toList();
        }
        for (Path file : files) {
            String db = file.getParent().getFileName().toString();
            String name = file.getFileName().toString().replaceFirst("\\.bson$", "");
            String namespace = db + "." + name;
            if (!include.matcher(namespace).matches()) {
                continue;
            }
            Path metadata = file.resolveSibling(name + ".metadata.json");
            MongoCollection<RawBsonDocument> collection = client.getDatabase(db).getCollection(name, RawBsonDocument.class);
            line("reading metadata for " + namespace + " from " + metadata);
            line("restoring " + namespace + " from " + file);
            long size = Files.size(file);
            long read = 0;
            long documents = 0;
            long failures = 0;
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                byte[] document;
                while ((document = next(in)) != null) {
                    read += document.length;
                    try {
                        collection.insertOne(new RawBsonDocument(document));
                        documents++;
                    } catch (MongoWriteException e) {
                        failures++;
                    }
                    // Progress here follows the count of documents read, while the real tool
                    // reports progress on a timer.
                    if ((documents + failures) % PROGRESS_EVERY == 0) {
                        progress(namespace, size(read), size(size), (double) read / size);
                    }
                }
            }
            progress(namespace, size(read), size(size), size == 0 ? 1 : (double) read / size);
            line(String.format("finished restoring %s (%d documents, %d failures)", namespace, documents, failures));
            restored += documents;
            failed += failures;
            List<Document> indexes = Files.exists(metadata)
                    ? Document.parse(Files.readString(metadata)).getList("indexes", Document.class) : List.of();
            indexes = indexes.stream().filter(index -> !"_id_".equals(index.getString("name"))).toList();
            if (indexes.isEmpty()) {
                line("no indexes to restore for collection " + namespace);
                continue;
            }
            line("restoring indexes for collection " + namespace + " from metadata");
            // Only the key, name and unique flag are carried over, whereas the real tool restores
            // every index option, such as sparse, TTL or partial filters.
            for (Document index : indexes) {
                collection.createIndex(index.get("key", Document.class),
                        new IndexOptions().name(index.getString("name")).unique(index.getBoolean("unique", false)));
            }
        }
        line(String.format("%d document(s) restored successfully. %d document(s) failed to restore.", restored, failed));
    }

    /**
     * The next BSON document of the file (a little-endian length, then the rest), or null at its end.
     */
    private static byte[] next(DataInputStream in) throws IOException {
        byte[] length = in.readNBytes(4);
        if (length.length == 0) {
            return null;
        }
        if (length.length < 4) {
            throw new EOFException("truncated BSON file");
        }
        byte[] document = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        System.arraycopy(length, 0, document, 0, 4);
        in.readFully(document, 4, document.length - 4);
        return document;
    }

    /**
     * A size as the tool prints it: "512B", "1.5KB", "2.0MB".
     */
    private static String size(long bytes) {
        String[] units = { "KB", "MB", "GB" };
        if (bytes < 1024) {
            return bytes + "B";
        }
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f%s", value, units[unit]);
    }
}
