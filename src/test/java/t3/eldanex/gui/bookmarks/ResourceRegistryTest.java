/*
 * Checks the bookmark store that keeps folders and saved queries in bookmarks.json. The first test
 * writes a file in the older layout (numbered entries keyed by uuid, some with no id or date),
 * reads it through LocalRootProvider, and checks that the file was rewritten as version 2 with id
 * keys. The second test builds nested folders and queries through ResourceRegistry.moveItem and
 * reads them back with a fresh provider, as at a new start. It then copies a query and deletes the
 * outer folder together with everything under it.
 */
package t3.eldanex.gui.bookmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.utils.AppDirectories;
import t3.utils.JsonFileStorage;

class ResourceRegistryTest {

    @Test
    void aFileOfAnEarlierVersionIsMigratedAndEntriesWithoutIdOrDateGetOne(@TempDir Path home) {
        // Each test gives user.home its own temporary folder, so the file that AppDirectories
        // resolves holds only what this test writes.
        System.setProperty("user.home", home.toString());
        UUID id = UUID.randomUUID();
        Map<String, Object> legacy = new LinkedHashMap<>();
        // An entry in the older layout, keyed by uuid instead of id and placed in the current
        // root; it must keep both after migration.
        legacy.put("0", new LinkedHashMap<>(Map.of("type", "SCRIPT", "uuid", id.toString(), "folderId",
                ResourceRegistry.currentRootId().toString(), "name", "Old", "text", "db.items.find()", "date", "2020-01-01T00:00:00Z")));
        // These two folders have neither id nor date, so the reader has to supply both.
        legacy.put("1", new LinkedHashMap<>(Map.of("type", "FOLDER", "name", "Undated")));
        legacy.put("2", new LinkedHashMap<>(Map.of("type", "FOLDER", "name", "Undated 2")));
        Path file = AppDirectories.getFile("bookmarks.json");
        JsonFileStorage.getInstance().write(file, legacy);

        // Reading through a new provider runs the migration, and entries come back in the order of
        // the file's numbered keys.
        List<BookmarkEntry> read = new LocalRootProvider().copyEntries();
        assertEquals(3, read.size());
        assertEquals(id, read.get(0).getId());
        assertEquals(ResourceRegistry.currentRootId(), read.get(0).getParentId());
        assertTrue(read.get(0) instanceof ScriptQueryType);
        assertNotNull(read.get(1).getId());
        // An undated entry gets a date earlier than the dated entry's, so a newest-first sort puts
        // it after that entry.
        assertTrue(read.get(1).getDate().isBefore(Instant.parse("2020-01-01T00:00:00Z")));
        // undated entries keep the order of the file after the newest-first sort
        assertEquals(List.of("Old", "Undated", "Undated 2"),
                new LocalRootProvider().getSortedEntries().stream().map(BookmarkEntry::getName).toList());

        // The read also rewrote the file: VERSION is 2, the old uuid is stored under id, and the
        // undated folder keeps the id it was given, so the next read yields the same ids.
        Map written = JsonFileStorage.getInstance().read(file);
        assertEquals(2, written.get("VERSION"));
        assertEquals(id.toString(), ((Map) written.get("0")).get("id"));
        assertFalse(((Map) written.get("0")).containsKey("uuid"));
        assertEquals(read.get(1).getId().toString(), ((Map) written.get("1")).get("id"));
    }

    @Test
    void entriesAreReadBackAtTheNextStartACopyTakesAFreeNameAndDeletingAFolderDeletesAllInIt(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        Folder outer = folder("Outer", ResourceRegistry.currentRootId());
        Folder inner = folder("Inner", outer.getId());
        AggregationQueryType deep = aggregation("Q", inner.getId());
        AggregationQueryType query = aggregation("Q", outer.getId());
        // A fresh provider reads the file again, as the next start would, and the matching date
        // shows the entry came back unchanged.
        List<BookmarkEntry> read = new LocalRootProvider().copyEntries();
        assertTrue(read.containsAll(List.of(outer, inner, deep, query)));
        assertEquals(query.getDate(), read.get(read.indexOf(query)).getDate());

        // The copy goes into the same folder as the original, and since Q is already taken in
        // Outer it gets the name Q (1).
        List<BookmarkEntry> copies = ResourceRegistry.copyAll(List.of(query));
        assertEquals(1, copies.size());
        assertEquals("Q (1)", copies.get(0).getName());
        assertEquals(outer.getId(), copies.get(0).getParentId());
        assertEquals(List.of("Q", "Q (1)"), ResourceRegistry.archiveRoot.childItems(outer.getId()).stream().map(BookmarkEntry::getName).sorted().toList());

        // Passing the outer folder's metadata to syncResources deletes it and every entry beneath
        // it at any depth, as the loop below checks, including the copy.
        assertTrue(ResourceRegistry.syncResources(List.of(outer.getQueryMetadata())));
        for (BookmarkEntry entry : List.of(outer, inner, deep, query, copies.get(0))) {
            assertNull(ResourceRegistry.findItemById(entry.getId()), entry.getName());
        }
        // Updating an entry that is no longer stored reports that nothing was saved; the entry is
        // not recreated.
        assertFalse(ResourceRegistry.archiveRoot.updateEntry(query, (BookmarkEntry) query.copyForMove()).isSaved());
    }

    /**
     * Creates a folder under the parent and stores it through moveItem, failing the test if the
     * registry refuses.
     */
    private static Folder folder(String name, UUID parentId) {
        Folder folder = new Folder(name, Instant.now());
        folder.setParentId(parentId);
        assertTrue(ResourceRegistry.moveItem(folder, false));
        return folder;
    }

    /**
     * Same for an aggregation query with an empty pipeline.
     */
    private static AggregationQueryType aggregation(String name, UUID parentId) {
        AggregationQueryType query = new AggregationQueryType("[]", Instant.now());
        query.setName(name);
        query.setParentId(parentId);
        assertTrue(ResourceRegistry.moveItem(query, false));
        return query;
    }
}
