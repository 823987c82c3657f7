package stubs.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

/**
 * Stand-in for the MongoDB dump tool (mongodump): dumps each collection of the database named by
 * --db through the driver into &lt;--out&gt;/&lt;db&gt;/&lt;collection&gt;.bson (the documents, as BSON one
 * after another) and .metadata.json (its indexes), printing the lines the real tool prints:
 * "writing db.c to path", progress "[###...]  db.c  100/300  (33.3%)" and "done dumping db.c (300
 * documents)".
 */
public final class DumpToolStandIn extends ToolStandIn {
    private static final int PROGRESS_EVERY = 100;

    private DumpToolStandIn() {
        super("mongodump");
        option("db", "database to use");
        option("out", "output directory (defaults to 'dump')");
    }

    public static void main(String[] args) {
        new DumpToolStandIn().start(args);
    }

    /**
     * Writes a "mongodump" script into the folder that starts this stand-in.
     */
    public static Path install(Path folder) throws IOException {
        return install(folder, "mongodump", DumpToolStandIn.class);
    }

    @Override
    void run(MongoClient client) throws IOException {
        // With no --db this stub dumps only "test", unlike mongodump, which then dumps every
        // database.
        MongoDatabase database = client.getDatabase(options.getOrDefault("db", "test"));
        // mongodump writes to standard output for --out=-; this stub treats "-" as a folder name.
        Path folder = Paths.get(options.getOrDefault("out", "dump"), database.getName());
        Files.createDirectories(folder);
        for (String name : database.listCollectionNames()) {
            MongoCollection<RawBsonDocument> collection = database.getCollection(name, RawBsonDocument.class);
            String namespace = database.getName() + "." + name;
            Path metadata = folder.resolve(name + ".metadata.json");
            line("writing " + namespace + " metadata to " + metadata);
            List<Document> indexes = collection.listIndexes().into(new ArrayList<>());
            Files.writeString(metadata, new Document("indexes", indexes).append("collectionName", name).toJson());
            Path data = folder.resolve(name + ".bson");
            line("writing " + namespace + " to " + data);
            long total = collection.countDocuments();
            long done = 0;
            try (OutputStream out = Files.newOutputStream(data)) {
                for (RawBsonDocument document : collection.find()) {
                    ByteBuffer bytes = document.getByteBuffer().asNIO();
                    byte[] array = new byte[bytes.remaining()];
                    bytes.get(array);
                    out.write(array);
                    if (++done % PROGRESS_EVERY == 0) {
                        progress(namespace, Long.toString(done), Long.toString(total), (double) done / total);
                    }
                }
            }
            progress(namespace, Long.toString(done), Long.toString(total), total == 0 ? 1 : (double) done / total);
            line(String.format("done dumping %s (%d %s)", namespace, done, done == 1 ? "document" : "documents"));
        }
    }
}
