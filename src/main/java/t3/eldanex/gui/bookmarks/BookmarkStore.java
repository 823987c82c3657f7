package t3.eldanex.gui.bookmarks;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.CollectionUtils;
import t3.utils.JsonFileStorage;

/**
 * Stores user bookmarks in Json file.
 *
 * All Write operations are persisted to the JSON file immediately.
 */
public abstract class BookmarkStore {

    private final static int FILE_VERSION = 2;
    private final static String VERSION_KEY = "VERSION";

    /**
     * The entries of this store; every mutating operation persists them to the JSON file.
     * <p>
     * Access via {@link #getSortedEntries()} or {@link #copyEntries()} for safe whole-collection operations.
     */
    protected final List<BookmarkEntry> entries;

    public static final String BLANK_ENTRY_PREFIX = "Acme Blank Bookmark Entry ";
    public static final String NEW_FOLDER_PREFIX = "Acme New Folder ";

    /**
     * Loads the entries of this store and reports whether they were migrated.
     */
    protected abstract LoadResult loadResult();

    /**
     * Returns the JSON file the entries are stored in.
     */
    protected abstract Path storageFile();

    protected BookmarkStore() {
        LoadResult result = loadResult();
        // A null entry list from loading becomes an empty mutable list, so later operations never
        // see null.
        this.entries = Objects.requireNonNullElseGet(result.getEntries(), ArrayList::new);

        // Migrated entries are written back at once, so the file holds the current format after
        // the first load.
        if (result.isMigrated()) save();
    }

    /**
     * Returns a date-sorted snapshot copy of the entries.
     *
     * <p><b>Contract:</b> the caller owns the returned list, including the list order but NOT the entries themselves.
     * Mutating the returned list (e.g. {@code Collections.reverse(result)}) does NOT affect the underlying store.
     */
    public List<BookmarkEntry> getSortedEntries() {
        List<BookmarkEntry> sorted = new ArrayList<>(this.entries);
        // Sorts newest first; a null date on any entry makes this comparison throw.
        sorted.sort((a, b) -> b.getDate().compareTo(a.getDate()));
        return sorted;
    }

    public List<BookmarkEntry> copyEntries() {
        return new ArrayList<>(this.entries);
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    private void migrateLegacyEntries(List configs) {
        CollectionUtils.apply(configs, new LegacyEntryMigrator(this));
    }

    protected List loadEntries() {
        Map map = JsonFileStorage.getInstance().read(storageFile());

        if (map == null) return null;

        // A file with no version key counts as version 0 and is migrated.
        Object versionValue = map.getOrDefault(VERSION_KEY, 0);

        if (versionValue instanceof Integer version && version < FILE_VERSION) {
            // The version key is removed before the remaining values are cast to Map, since its
            // Integer value is not an entry.
            map.remove(VERSION_KEY);

            List configs = map.values().stream().map(v -> (Map) v).toList();

            migrateLegacyEntries(configs);

            // Write updated data back to disk
            writeMap(map);
        }

        List entries = new ArrayList();
        // Entries are read by their string indexes "0", "1" and so on; the loop bound is the total
        // map size, and any index at or above that size is never read.
        for (int i = 0; i < map.entrySet().size(); i++) {
            Object entry = map.get(Integer.toString(i));
            if (entry != null) {
                entries.add((Map) entry);
            }
        }
        return entries;
    }

    /**
     * Adds or replaces a single entry and persists immediately.
     */
    protected boolean put(BookmarkEntry entry) {
        if (entry == null) return false;

        // Remove any entry with the same id
        entries.removeIf(e -> e.getId().equals(entry.getId()));

        entries.add(entry);

        // Persist to disk
        return save();
    }

    /**
     * Remove {@code oldConfig} and add {@code newEntry}, moving it to the end of the list. Does nothing when no entry
     * has the id of {@code oldConfig}.
     *
     * @return Whether the entries were replaced and saved.
     */
    protected boolean replaceEntry(BookmarkEntry oldConfig, BookmarkEntry newEntry) {
        // Returns false without saving when no stored entry has the old id; newEntry is appended
        // even if its own id differs.
        if (!this.entries.stream().anyMatch(e -> e.getId().equals(oldConfig.getId()))) return false;

        this.entries.removeIf(e -> e.getId().equals(oldConfig.getId()));

        this.entries.add(newEntry);

        return save();
    }

    /**
     * Removes the given entries from this store and persists immediately.
     * <p>
     * Returns whether any entries were removed and persisted.
     */
    protected boolean removeEntries(List<BookmarkEntry> targetEntries) {
        if (targetEntries == null || targetEntries.isEmpty()) return false;

        int removedCount = 0;

        for (BookmarkEntry entry : targetEntries) {
            if (entries.removeIf(e -> e.getId().equals(entry.getId()))) {
                t3.model.TreePositions.INSTANCE.removeResourcePositionFromCache(entry.getId());
                removedCount++;
            }

        }

        // The counts differ when a target is not in the store or when targets repeat an id.
        if (removedCount != targetEntries.size()) {
            Logger.warn("Triggered to remove " + targetEntries.size() + " item(s), actually removed " + removedCount + " item(s)");
        }

        // Saves only when something was removed, so a call that removes nothing leaves the file
        // untouched.
        return removedCount > 0 && save();
    }

    /**
     * Saves all entries to the JSON file.
     * <p>
     * This method is primarily for internal use. For adding, updating, or removing single entries, use {@link #put(BookmarkEntry)},
     * {@link #replaceEntry(BookmarkEntry, BookmarkEntry)} and {@link #removeEntries(List)} instead.
     */
    public boolean save() {
        // Keys follow the list order, so loadEntries reads the entries back in the same order.
        Map map = new LinkedHashMap();
        for (int i = 0; i < entries.size(); i++) {
            map.put(Integer.toString(i), entries.get(i).toMap());
        }
        return writeMap(map);
    }

    protected boolean writeMap(Map map) {
        // Every write stamps the current version, which stops the next load from migrating the
        // file again.
        map.put(VERSION_KEY, FILE_VERSION);
        return JsonFileStorage.getInstance().write(storageFile(), map);
    }

    /**
     * Assigns a random id to every {@link BookmarkEntry} that has none, so a single {@link BookmarkEntry} can be
     * tracked and edited.
     */
    protected List<BookmarkEntry> assignMissingIds(List<BookmarkEntry> entries) {
        entries.forEach(e -> {
            if (e.getId() == null) {
                e.setId(UUID.randomUUID());
            }
        });
        return entries;
    }

    /**
     * Assigns dates to entries that have none, preserving the original list order (first entry in the file gets the
     * most recent date, so it stays at the top after sorting).
     *
     * <p>The assigned dates lie below the earliest date of the already dated entries. If the entire list is undated,
     * falls back to {@code Instant.now() - N} so the original ordering still holds.
     */
    protected List<BookmarkEntry> assignMissingDates(List<BookmarkEntry> entries) {
        List<BookmarkEntry> missing = entries.stream()
                              .filter(e -> e.getDate() == null)
                              .collect(Collectors.toList());

        if (missing.isEmpty()) return entries;

        // Anchor below the earliest already-dated entry
        Optional<BookmarkEntry> oldestDated = entries.stream()
                                           .filter(e -> e.getDate() != null)
                                           .min(Comparator.comparing(BookmarkEntry::getDate));

        // With no dated entries, the anchor is the current time. Otherwise it is 1 ms before the
        // oldest date, so every filled date sorts after all dated entries.
        Instant anchor = oldestDated.isEmpty() ? Instant.now() : oldestDated.get().getDate().minusMillis(1);

        // Reverse so that list[0] (first in file) gets the most recent date → stays at top after sort
        Collections.reverse(missing);
        anchor = anchor.minusMillis(missing.size() - 1);
        for (BookmarkEntry entry : missing) {
            entry.setDate(anchor);
            anchor = anchor.plusMillis(1); // 1ms apart to preserve relative order
        }
        return entries;
    }

}
