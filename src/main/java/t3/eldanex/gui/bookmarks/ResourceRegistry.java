package t3.eldanex.gui.bookmarks;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.collection.CollectionQueryType;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.model.QueryStore;
import t3.model.ResourceLink;
import t3.model.ResourceMetadata;
import t3.model.TreePositions;
import t3.model.changes.ChangeLog;
import t3.resources.QueryKind;
import t3.resources.QueryMetadata;
import t3.resources.TreeItem;
import t3.resources.cache.ResourceCache;
import t3.utils.CollectionUtils;
import t3.utils.saved.queries.bookmarks.SaveResult;
import t3.utils.sql.SqlQueryType;

/**
 * Routes bookmark tree operations to the {@link BookmarkStore} of each entry's
 * {@link QueryKind}.
 *
 * <p>Five registries exist, one per kind ({@link #localRoot}, {@link #sharedRoot},
 * {@link #cloudRoot}, {@link #serverRoot}, {@link #archiveRoot}). Each is built from a
 * {@link Supplier} of its backing {@link BookmarkStore} and the {@link QueryKind} it
 * accepts. Entries that lie under a bookmark link are kept in the shared bookmark
 * store instead, below a virtual root folder bound to that link.</p>
 */
public class ResourceRegistry {

    /**
     * Registry for the local folder tree; it alone reports the current root and the bound virtual
     * roots as its own items.
     */
    public static final ResourceRegistry localRoot = new ResourceRegistry(
            LocalRootProvider::getInstance, Folder.kind());

    public static final ResourceRegistry sharedRoot = new ResourceRegistry(
            LocalRootProvider::getInstance, SqlQueryType.kind());

    public static final ResourceRegistry cloudRoot = new ResourceRegistry(
            LocalRootProvider::getInstance, CollectionQueryType.kind());

    public static final ResourceRegistry serverRoot = new ResourceRegistry(
            LocalRootProvider::getInstance, ScriptQueryType.kind());

    public static final ResourceRegistry archiveRoot = new ResourceRegistry(
            LocalRootProvider::getInstance, AggregationQueryType.kind());

    /**
     * Resolved again on every call to source(), so a store instance replaced in its provider is
     * picked up.
     */
    private final Supplier sourceSupplier;
    private final QueryKind storageKind;
    /** Store of the entries that lie under bookmark links, shared by all registries. */
    private static final QueryStore bookmarkStore =
            new QueryStore(TreeItem.BOOKMARK);
    /**
     * Insertion ordered and duplicate free: adding the same listener twice still notifies it once,
     * in registration order.
     */
    private final Set<Runnable> listeners = new LinkedHashSet<>();

    // Virtual root folders, one per bound bookmark link; they have no persisted entry
    private static final HashMap<Folder, ResourceLink> boundRoots = new HashMap<>();

    /**
     * Only the five static instances exist; storageKind decides which entries allItems keeps and
     * how registryFor routes.
     */
    private ResourceRegistry(Supplier supplier, QueryKind kind) {
        this.sourceSupplier = supplier;
        this.storageKind = kind;
    }

    /** Current bookmark root. */
    public static Folder currentRoot() {
        // Always read from the local provider, so registries of every kind share the same current
        // root.
        return LocalRootProvider.getInstance().getRoot();
    }

    /** Current root id. */
    public static UUID currentRootId() {
        return currentRoot().getId();
    }

    /** True when {@code id} names the current root or a bound virtual root. */
    public static boolean isKnownId(UUID id) {
        if (id == null) return false;
        if (currentRootId().equals(id)) return true;
        // A linear scan over the bound roots, which holds one root per link seen so far.
        return boundRoots.keySet().stream().anyMatch(r -> r.getId().equals(id));
    }

    /** Backing store, resolved per call. */
    private BookmarkStore source() {
        return (BookmarkStore) sourceSupplier.get();
    }

    /** All resources, newest first. */
    public java.util.List<QueryMetadata> sortedItems() {
        java.util.List<QueryMetadata> items = allItems();
        // Sorts the fresh list that allItems builds, so callers may keep or change it; a null
        // creation date throws here.
        items.sort((a,b) -> b.getDetails().getCreated().compareTo(a.getDetails().getCreated()));
        return items;
    }

    /**
     * Projects resources into the entries the gui consumes. Each one goes
     * through the {@link ResourceCache} first, so its content is cached, and only then
     * to its {@link QueryMetadata#getConfig()}; resources the cache cannot resolve are dropped.
     */
    private java.util.List<BookmarkEntry> toResources(java.util.List<QueryMetadata> list) {
        // Resources that the cache resolves to null are dropped, so the result can be shorter than
        // the input.
        return list.stream()
                .map(ResourceCache.INSTANCE::ensureResourceContentIsCached)
                .filter(Objects::nonNull)
                .map(m -> (BookmarkEntry) m.getConfig())
                .toList();
    }

    // Single item routing
    /** The entry with the given id in this registry, or null. */
    public BookmarkEntry findById(UUID id) {
        if (id == null) return null;
        // current root and virtual roots
        if (Folder.kind().equals(storageKind)) {
            // Only the folder registry answers for the current root and the virtual roots; other
            // kinds fall through to their resources.
            if (java.util.Objects.equals(id, currentRootId())) return currentRoot();
            for (Folder vr : boundRoots.keySet()) {
                if (java.util.Objects.equals(id, vr.getId())) return vr;
            }
        }
        // resources of this registry
        QueryMetadata r = findResourceByKey(id.toString());
        if (r != null) {
            QueryMetadata resolved = ResourceCache.INSTANCE.ensureResourceContentIsCached(r);
            // A resource that the cache cannot resolve gives null here, just as a missing one
            // does.
            return resolved != null ? (BookmarkEntry) resolved.getConfig() : null;
        }
        return null;
    }

    /** The bookmark link the entry lies under, otherwise null. */
    private static ResourceLink linkOf(BookmarkEntry item) {
        return linkOf(item.getQueryMetadata());
    }

    /**
     * Link lookup including unsaved dragged items not yet in the local store.
     */
    private static ResourceLink linkOf(BookmarkEntry item, Collection<? extends ResourceMetadata> dragged) {
        return linkOf(item.getQueryMetadata(),
                dragged.stream().map(ResourceMetadata::getQueryMetadata).toList());
    }

    private static ResourceLink linkOf(QueryMetadata resource) {
        return linkOf(resource, Collections.emptyList());
    }

    /**
     * A parentless resource is at the top of its tree and so lies under no link.
     */
    private static ResourceLink linkOf(QueryMetadata resource,
                                       Collection<QueryMetadata> dragged) {
        if (resource.getDetails().getParentId() == null) {
            return null;
        }

        Map<String, QueryMetadata> byId = new HashMap<>();
        // Only local folders can be ancestors, so the chain is built from the local registry,
        // which also lists the virtual roots.
        localRoot.allItems().forEach(r -> byId.put(r.getDetails().getId(), r));
        // Dragged folders count as parents even when not yet in the local store.
        dragged.forEach(r -> {
            // Non-folders are left out, because they can never be a parent.
            if (r.getDetails().isFolder()) {
                byId.put(r.getDetails().getId(), r);
            }
        });
        // Walk up to the topmost ancestor, which is the virtual root of a link.
        QueryMetadata r = byId.get(resource.getDetails().getParentId());
        // Stops on the first entry with no parent; if an id in the chain is missing, r becomes
        // null and no link is returned.
        while (r != null && r.getDetails().getParentId() != null) {
            r = byId.get(r.getDetails().getParentId());
        }
        if (r == null) {
            return null;
        }

        String link = r.getDetails().getId();
        // Matches the top ancestor's id against the virtual roots; a normal top-level folder
        // matches none and gives null.
        return boundRoots.entrySet().stream()
                .filter(e -> e.getKey().getId().toString().equals(link))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    /** True when id names one of our own items (current root, virtual root, store entry). */
    public boolean containsId(UUID id) {
        if (Folder.kind().equals(storageKind)) {
            if (java.util.Objects.equals(id, currentRootId())) return true;
            for (Folder vr : boundRoots.keySet()) {
                if (java.util.Objects.equals(id, vr.getId())) return true;
            }
        }
        // Checks the shared bookmark store before this registry's own store; a null id throws
        // here.
        if (bookmarkStore.find(id.toString()) != null) return true;
        for (BookmarkEntry ResourceMetadata : source().copyEntries()) {
            if (java.util.Objects.equals(id, ResourceMetadata.getId())) return true;
        }
        return false;
    }

    /**
     * Saves one entry into its store, or into its bookmark when it lies under one,
     * and renumbers its siblings.
     *
     * @return true when the entry was saved
     */
    public static boolean moveItem(BookmarkEntry res, boolean sharedTree) {
        if (res == null) return false;
        // groupAndMove returns only the entries that were saved, so an empty list means nothing
        // was written.
        java.util.List<BookmarkEntry> moved = groupAndMove(java.util.List.of(res));
        if (!moved.isEmpty()) {
            BookmarkEntry movedItem = moved.get(0);
            var siblings = resourcesOwnedBy(movedItem.getParentId());
            QueryMetadata QueryMetadata = movedItem.getQueryMetadata();
            if (QueryMetadata != null) {
                // A change is logged only for entries under a link and only when the caller works
                // on the shared tree.
                if (linkOf(res) != null && sharedTree) {
                    ChangeLog.record(QueryMetadata.getSourceId(), QueryMetadata.getObjectId().toHexString());
                }
                // The siblings are the entries under the new parent; the moved entry goes last,
                // then all are renumbered.
                siblings.add(QueryMetadata);
                // Re-number the siblings so the new item keeps its place in the order.
                TreePositions.INSTANCE.setResourcesPositionOnTree(siblings);
            }
        }
        return !moved.isEmpty();
    }

    // Batch moves
    /** Groups by owning store, then by bookmark link, then saves the entries. */
    private static java.util.List<BookmarkEntry> groupAndMove(Collection<? extends BookmarkEntry> items) {
        var byLink = new HashMap<ResourceLink, java.util.List<BookmarkEntry>>();
        var byStore = new HashMap<QueryKind, java.util.List<BookmarkEntry>>();

        for (var res : items) {
            // Grouping is by each entry's own kind, so one batch may reach several registries.
            byStore.putIfAbsent(res.getQueryMetadata().getDetails().getKind(), new ArrayList<>());
            byStore.get(res.getQueryMetadata().getDetails().getKind()).add(res);
        }

        java.util.List<BookmarkEntry> completed = new ArrayList<>();
        for (var e : byStore.entrySet()) {
            // Every item in the batch is passed along so that dragged folders not yet saved count
            // as parents in linkOf.
            completed.addAll(registryFor(e.getKey()).collectOrphans(e.getValue(), items, byLink));
        }

        for (var e : byLink.entrySet()) {
            ResourceLink link = e.getKey();
            java.util.List<BookmarkEntry> entries = e.getValue();

            // Each link is written in a single add; on failure, none of its entries count as
            // completed.
            if (bookmarkStore.add(link, entries)) {
                completed.addAll(entries);
            }
        }
        // Completed entries come from the direct stores first, then from the links.
        return completed;
    }

    /** Orphans (link==null) go to this registry's store; link-owned ones into {@code byLink}. */
    private java.util.List<BookmarkEntry> collectOrphans(Collection<BookmarkEntry> items,
            Collection<? extends BookmarkEntry> allItems, Map<ResourceLink, java.util.List<BookmarkEntry>> byLink) {
        var completed = new ArrayList<BookmarkEntry>();
        // Returns a fresh empty list and sends no notification when there are no items.
        if (items == null || items.isEmpty()) return completed;
        for (var res : items) {
            ResourceLink link = linkOf(res, allItems);
            if (link == null) {
                if (source().put(res)) completed.add(res);
            } else {
                byLink.putIfAbsent(link, new ArrayList<>());
                byLink.get(link).add(res);
            }
        }
        // Listeners fire once per batch, and only when at least one direct put succeeded.
        if (!completed.isEmpty()) notifyListeners();
        return completed;
    }

    /**
     * Persists an edit, relocating between this store and the bookmark store if the link changed.
     */
    public SaveResult updateEntry(BookmarkEntry oldValue,
                                                   BookmarkEntry newValue) {
        // The link before and after the edit decides which of the four paths below is taken.
        ResourceLink oldArchive = linkOf(oldValue);
        ResourceLink newArchive = linkOf(newValue);
        boolean updated;

        if (oldArchive == null && newArchive == null) {
            updated = source().replaceEntry(oldValue, newValue);

        } else if (oldArchive == null) {
            // The copy, not the caller's instance, goes into the other store, and that copy is
            // what the result reports.
            newValue = (BookmarkEntry) newValue.copy();
            java.util.List<BookmarkEntry> previouslyMovedItems = java.util.List.of(newValue);
            updated = bookmarkStore.add(newArchive, previouslyMovedItems);
            // The old entry is removed only after the add succeeded, so a failure never loses the
            // entry.
            if (updated) source().removeEntries(java.util.List.of(oldValue));

        } else if (newArchive == null) {
            newValue = (BookmarkEntry) newValue.copy();
            updated = source().put(newValue);
            if (updated) bookmarkStore.remove(oldArchive, java.util.List.of(oldValue.getQueryMetadata()));

        } else {
            // Under the same link the stored metadata is updated in place; this path always counts
            // as updated.
            if (oldArchive.getObjectId().equals(newArchive.getObjectId())) {
                QueryMetadata QueryMetadata = oldValue.getQueryMetadata();
                QueryMetadata.updateFrom(newValue);
                bookmarkStore.replace(newArchive, java.util.List.of(QueryMetadata));
                updated = true;
            } else {
                newValue = (BookmarkEntry) newValue.copy();
                java.util.List<BookmarkEntry> target = java.util.List.of(newValue);
                // When the entry moves between links, the old one is removed only if the add
                // succeeded.
                updated = bookmarkStore.add(newArchive, target);
                if (updated) {
                    bookmarkStore.remove(oldArchive, java.util.List.of(oldValue.getQueryMetadata()));
                }
            }
        }

        if (updated) notifyListeners();
        return updated ? SaveResult.isEdited(oldValue, newValue)
                : SaveResult.BOOKMARK_NOT_SAVED;
    }

    // Static cross store lookups
    /** Search all stores for the resource with a given id string; null if absent. */
    public static QueryMetadata findResourceByText(String linkText) {
        // A string that is not a UUID throws IllegalArgumentException instead of giving null.
        return findResource(UUID.fromString(linkText));
    }

    /** Search all stores for the entry with a given id; null if absent. */
    public static BookmarkEntry findItemById(UUID id) {
        // The search order decides the winner when an id exists in several registries: local,
        // shared, server, archive, cloud.
        BookmarkEntry res = localRoot.findById(id);
        if (res == null) res = sharedRoot.findById(id);
        if (res == null) res = serverRoot.findById(id);
        if (res == null) res = archiveRoot.findById(id);
        if (res == null) res = cloudRoot.findById(id);
        return res;
    }

    /** Search all stores for the resource with a given id; null if absent. */
    public static QueryMetadata findResource(UUID id) {
        QueryMetadata res = localRoot.findResourceById(id);
        if (res == null) res = sharedRoot.findResourceById(id);
        if (res == null) res = serverRoot.findResourceById(id);
        if (res == null) res = archiveRoot.findResourceById(id);
        if (res == null) res = cloudRoot.findResourceById(id);
        return res;
    }

    /** Returns the registry for the given kind; the server registry for any other kind. */
    public static ResourceRegistry registryFor(QueryKind kind) {
        if (localRoot.storageKind.equals(kind)) return localRoot;
        if (archiveRoot.storageKind.equals(kind)) return archiveRoot;
        if (sharedRoot.storageKind.equals(kind)) return sharedRoot;
        if (cloudRoot.storageKind.equals(kind)) return cloudRoot;
        // Any kind not listed above falls back to the server registry, so this never returns null.
        return serverRoot;
    }

    // routed across all stores
    /** Partition per store; removes each resource from its store or from its bookmark. */
    public static boolean syncResources(Collection<QueryMetadata> bookmarks) {

        var byLink = new HashMap<ResourceLink, java.util.List<QueryMetadata>>();
        var byStore = new HashMap<QueryKind, java.util.List<QueryMetadata>>();

        for (var bookmark : bookmarks) {
            byStore.putIfAbsent(bookmark.getDetails().getKind(), new ArrayList<>());
            byStore.get(bookmark.getDetails().getKind()).add(bookmark);
        }

        boolean anyStoreChanged = false;
        for (var e : byStore.entrySet()) {
            // A compound or is used, not ||, so every store is synced even after one has reported
            // a change.
            anyStoreChanged |= registryFor(e.getKey()).syncItems(e.getValue(), byLink);
        }

        for (var e : byLink.entrySet()) {
            ResourceLink link = e.getKey();
            java.util.List<QueryMetadata> entries = e.getValue();
            // Linked removals are gathered from all stores first, then run once per link.
            anyStoreChanged |= bookmarkStore.remove(link, entries);
        }

        return anyStoreChanged;
    }

    /** Orphans are removed from this registry's store; linked ones into {@code byLink}. */
    private boolean syncItems(Collection<QueryMetadata> archiveLinks, Map<ResourceLink, java.util.List<QueryMetadata>> byLink) {
        if (archiveLinks == null || archiveLinks.isEmpty()) return false;

        // Deleting local folders also deletes the whole subtree below them, including resources of
        // other kinds.
        if (this.storageKind.equals(localRoot.storageKind)) {
            Set<QueryMetadata> all = archiveLinks.stream()
                    .map(a -> localRoot.listChildren(UUID.fromString(a.getDetails().getId()), true))
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            Set<String> validUuids = all.stream().map(t -> t.getDetails().getId())
                    .collect(Collectors.toSet());
            // Ids of the deleted folders themselves are included, so their direct children are
            // caught as well.
            validUuids.addAll(archiveLinks.stream().map(a -> a.getDetails().getId()).toList());

            // Removing local folders also removes everything beneath them, in every store.
            archiveRoot.syncItems(archiveRoot.allItems().stream().filter(e -> validUuids.contains(e.getDetails().getParentId())).toList(), byLink);
            sharedRoot.syncItems(sharedRoot.allItems().stream().filter(e -> validUuids.contains(e.getDetails().getParentId())).toList(), byLink);
            cloudRoot.syncItems(cloudRoot.allItems().stream().filter(e -> validUuids.contains(e.getDetails().getParentId())).toList(), byLink);
            serverRoot.syncItems(serverRoot.allItems().stream().filter(e -> validUuids.contains(e.getDetails().getParentId())).toList(), byLink);
            // Deletes local descendants. The requested folders are removed below, through
            // garbages.
            localRoot.syncItems(all, byLink);
        }

        ArrayList<BookmarkEntry> garbages = new ArrayList<>();
        archiveLinks.forEach(arc -> {
            ResourceLink link = linkOf(arc);
            if (link == null) {
                // An unlinked resource is removed from this registry's own store.
                garbages.add((BookmarkEntry) arc.getConfig());
            } else {
                byLink.putIfAbsent(link, new ArrayList<>());
                byLink.get(link).add(arc);
            }
        });

        // Listeners fire only when the store reports that something was removed.
        boolean removed = source().removeEntries(garbages);
        if (removed) notifyListeners();
        return removed;
    }

    // All resources across the 5 stores.
    public static java.util.List<QueryMetadata> allResources() {
        java.util.List<QueryMetadata> list = new ArrayList<>();
        list.addAll(archiveRoot.allItems());
        list.addAll(sharedRoot.allItems());
        list.addAll(cloudRoot.allItems());
        list.addAll(serverRoot.allItems());
        list.addAll(localRoot.allItems());
        return list;
    }

    /**
     * All resources whose parent is {@code nativeId}, across all five registries, in tree
     * order.
     */
    private static java.util.List<QueryMetadata> resourcesOwnedBy(UUID nativeId) {
        // Reloads every store on each call; nulls are allowed on both sides of the comparison.
        return allResources().stream()
                .filter(q -> java.util.Objects.equals(q.getParentId(), nativeId))
                .sorted(TreePositions.INSTANCE.getComparator())
                .collect(java.util.stream.Collectors.toList());
    }

    // Other queries
    /**
     * Immediate children of {@code parentId}, gui-ready.
     */
    public java.util.List<BookmarkEntry> childItems(UUID parentId) {
        return toResources(listChildren(parentId, false));
    }

    /** Non-folder entries of {@code b} that do not lie under one of the folders in {@code a}. */
    private static Set<BookmarkEntry> subtractDescendants(
            Set<Folder> a, Set<BookmarkEntry> b) {
        Set<BookmarkEntry> out = new HashSet<>();
        for (BookmarkEntry item : b) {
            // Folders are skipped, so the result holds only leaf entries, which are handled apart
            // from the folder trees.
            if (item instanceof Folder) continue;
            boolean descendant = isUnderAny(item, a);
            if (descendant) continue;
            out.add(item);
        }
        return out;
    }

    private static boolean isUnderAny(
            BookmarkEntry item,
            Set<Folder> folders) {
        if (item.getParentId() == null) {
            return false;
        }
        java.util.List<String> ids = folders.stream().map(ResourceMetadata::getId)
                .map(UUID::toString).toList();
        var byId = new HashMap<String, QueryMetadata>();
        // Uses the same local parent chain as linkOf; the topmost ancestor, which has no parent,
        // is never checked.
        localRoot.allItems().forEach(r -> byId.put(r.getDetails().getId(), r));
        QueryMetadata r = byId.get(item.getParentId().toString());
        while (r != null && r.getDetails().getParentId() != null) {
            if (ids.contains(r.getDetails().getId())) return true; // is descendant
            r = byId.get(r.getDetails().getParentId());
        }
        return false;
    }

    private static void removeDescendants(Set<Folder> items) {
        var del = new ArrayList<BookmarkEntry>();
        items.forEach(eoq -> localRoot.descendantsOf(eoq.getId()).forEach(desc -> {
            // Drops any selected folder that lies under another selected folder, so each subtree
            // is copied once.
            if (items.contains(desc)) del.add(desc);
        }));

        // Changes the caller's set in place; copyTree depends on this for its key set.
        items.removeAll(del);
    }

    private java.util.List<BookmarkEntry> descendantsOf(UUID parent) {
        var result = new ArrayList<BookmarkEntry>();
        collectDescendants(parent, result);
        return result;
    }

    private void collectDescendants(UUID parent, java.util.List<BookmarkEntry> result) {
        if (parent == null) return;
        result.addAll(childItems(parent));
        // Recursion goes only through local folders, while the results come from this registry's
        // childItems.
        for (BookmarkEntry c : localRoot.childItems(parent)) {
            collectDescendants(c.getId(), result);
        }
    }

    /**
     * All resources of this registry's kind, including the virtual roots when it holds folders.
     */
    public java.util.List<QueryMetadata> allItems() {
        java.util.List<QueryMetadata> result = new ArrayList<>();
        // The current root is listed first, and only for the folder kind.
        if (Folder.kind().equals(storageKind)) result.add(currentRoot().getQueryMetadata());
        source().copyEntries().stream().map(ResourceMetadata::getQueryMetadata)
                .filter(r -> storageKind.equals(r.getDetails().getKind())).forEach(result::add);
        bookmarkStore.entries().forEach((l, e) -> {
            java.util.List<QueryMetadata> scoped = e.stream().filter(m -> storageKind.equals(m.getDetails().getKind())).toList();
            // Binding happens while listing: each link's virtual root is created or reused, and
            // parentless entries are reparented under it.
            Folder b = bindRoot(l, scoped);
            // A virtual root is listed once per link and only for the folder kind; other kinds get
            // just their scoped entries.
            if (Folder.kind().equals(storageKind)) result.add(b.getQueryMetadata());
            result.addAll(scoped);
        });
        return result;
    }

    /** The resource with the given id; null if absent. */
    private QueryMetadata findResourceById(UUID id) {
        return findResourceByKey(id.toString());
    }

    /** The resource whose {@code getDetails().getId()} equals {@code key}; null if absent. */
    private QueryMetadata findResourceByKey(String key) {
        return allItems().stream().filter(r -> r.getDetails().getId().equals(key))
                .findFirst().orElse(null);
    }

    /**
     * Null-safe UUID vs string id comparison.
     */
    private static boolean idEquals(UUID id, String str) {
        // Two nulls count as equal, so a null parentId matches top-level entries.
        if (id == null)
            return str == null;
        return Objects.equals(id.toString(), str);
    }

    /**
     * Resources directly under parentId. When recursive, also adds every local
     * folder under it together with its own children, recursively.
     */
    private java.util.List<QueryMetadata> listChildren(UUID parentId, boolean recursive) {
        java.util.List<QueryMetadata> all = allItems();
        var direct = new ArrayList<QueryMetadata>();
        // Each level reloads allItems, so a deep recursive listing repeats the full scan.
        all.stream().filter(r -> idEquals(parentId, r.getDetails().getParentId()))
                .forEach(direct::add);

        if (recursive) {
            // Local subfolders and everything below them are added, together with this registry's
            // matches at each level.
            localRoot.allItems().stream().filter(r -> idEquals(parentId, r.getDetails().getParentId()))
                    .forEach(r -> {
                        direct.add(r);
                        direct.addAll(listChildren(UUID.fromString(r.getDetails().getId()), true));
                    });
        }
        return direct;
    }

    // copy/paste/move methods
    /**
     * Copies (copy) or moves a folder under fatherId, with a name not yet taken there,
     * adding that name to {@code takenNames}. A copy includes the folder's subfolders and
     * the resources of the other registries under it; copies are returned by original.
     */
    private static Map<BookmarkEntry, BookmarkEntry> copyNode(
            Folder node,
            UUID fatherId, boolean copy,
            java.util.List<String> takenNames,
            BiConsumer<Pair<BookmarkEntry, Boolean>, Pair<BookmarkEntry, Boolean>> onResult,
            AtomicBoolean allSaved) {

        Map<BookmarkEntry, BookmarkEntry> result = new LinkedHashMap<>();
        java.util.List<BookmarkEntry> childs;
        java.util.List<BookmarkEntry> sharedResChilds;
        // Works on a duplicate, so the source folder is untouched until updateEntry on the move
        // path.
        Folder n = (Folder) node.copy();
        if (fatherId != null) {
            n.setParentId(fatherId);
        }

        String uniqueId = uniqueName(localRoot, n, fatherId,
                false, takenNames, null);
        n.setName(uniqueId);
        takenNames.add(n.getName());

        if (copy) {
            sharedResChilds = relatedResources(node);
            // Only local subfolders recurse; resources of other kinds at this level come from
            // relatedResources.
            childs = localRoot.childItems(node.getId());

            result.put(node, n);
            // Child resources are always copied with a fresh name map, since they go under the new
            // folder id.
            result.putAll(copyItems(sharedResChilds, n.getId(),
                    new HashMap<>(), true, allSaved));

            // Names taken among the copied subfolders.
            var shared = new ArrayList<String>();
            // Subfolders share one name list per new parent, so sibling copies get distinct names.
            childs.forEach(child -> result
                    .putAll(copyNode((Folder) child, n.getId(), true, shared, onResult, allSaved)));

        } else {
            // A move keeps the original id, so the update replaces the folder rather than adding a
            // new one.
            n.setId(node.getId());
            SaveResult saved = localRoot.updateEntry(node, n);
            allSaved.set(allSaved.get() && saved.isSaved());
            onResult.accept(new Pair<>(node, false),
                    new Pair<>(n, saved.isSaved()));
        }
        return result;
    }

    /** Resources of the shared, archive, cloud and server registries directly under the folder. */
    public static java.util.List<BookmarkEntry> relatedResources(Folder native_) {
        java.util.List<BookmarkEntry> result = new ArrayList<>();
        result.addAll(sharedRoot.childItems(native_.getId()));
        result.addAll(archiveRoot.childItems(native_.getId()));
        result.addAll(cloudRoot.childItems(native_.getId()));
        result.addAll(serverRoot.childItems(native_.getId()));
        return result;
    }

    /**
     * Copies the given entries under their current parents through {@link #copyTree}.
     */
    public static java.util.List<BookmarkEntry> copyAll(
            Collection<BookmarkEntry> leafs) {
        if (leafs.isEmpty()) return Collections.emptyList();
        // The link of any one entry stands for the whole batch; a mixed batch is judged by that
        // entry alone.
        ResourceLink sourceLink = linkOf(leafs.stream().findAny().get());
        var parentByLeaf = new HashMap<BookmarkEntry, UUID>();
        leafs.forEach(l -> parentByLeaf.put(l, l.getParentId()));
        // tempOnly is true, so every entry is copied and none is moved.
        return copyTree(parentByLeaf, null, sourceLink, (p, c) -> { }, new HashMap<>(), true, new AtomicBoolean());
    }

    private static boolean differs(ResourceLink hisLink, ResourceLink sourceLink) {
        // Two null links count as the same tree; a null and a non-null link differ.
        if (hisLink == null && sourceLink == null) return false;
        if (hisLink != null && sourceLink == null) return true;
        if (hisLink == null) return true;

        return !hisLink.getObjectId().equals(sourceLink.getObjectId());
    }

    /**
     * Copies or moves the entries to their parents in {@code parentByEntry}, or all to
     * {@code targetOwnerOnMultiPaste} when given. An entry is moved only when it stays
     * under the same link as {@code heirs1Link}, {@code tempOnly} is false and it is
     * persisted; otherwise it is copied. Returns the saved copies.
     */
    public static java.util.List<BookmarkEntry> copyTree(
            Map<BookmarkEntry, UUID> parentByEntry,
            UUID targetOwnerOnMultiPaste, ResourceLink heirs1Link,
            BiConsumer<Pair<BookmarkEntry, Boolean>, Pair<BookmarkEntry, Boolean>> onResult, Map<UUID, UUID> dups,
            boolean tempOnly, AtomicBoolean allSaved) {

        // folders with their target parents
        var rootsByParentFolder = new HashMap<Folder, UUID>();
        // Iterates over a copy, so the map the caller passed in is not changed.
        new HashMap<>(parentByEntry).forEach((res, newFather) -> {
            if (res.isFolder()) {
                rootsByParentFolder.put((Folder) res,
                        targetOwnerOnMultiPaste != null ? targetOwnerOnMultiPaste : newFather);
            }
        });
        // Must run before removeDescendants, so leaves under any selected folder are left out even
        // when that folder is later dropped as nested.
        Set<BookmarkEntry> temps = subtractDescendants(rootsByParentFolder.keySet(), parentByEntry.keySet());
        // other entries not under one of those folders, with their target parents
        var itemsByParentFolder = new HashMap<BookmarkEntry, UUID>();
        new HashMap<>(parentByEntry).forEach((res, newFather) -> {
            if (temps.contains(res)) {
                itemsByParentFolder.put(res, targetOwnerOnMultiPaste != null ? targetOwnerOnMultiPaste : newFather);
            }
        });
        // keeps only the topmost folders; their subfolders are copied with them
        removeDescendants(rootsByParentFolder.keySet());

        Map<BookmarkEntry, BookmarkEntry> copiedEntries = new LinkedHashMap<>();
        var sharedNames = new ArrayList<String>(); //folders
        rootsByParentFolder.forEach((old, fatherId) -> copiedEntries.putAll(copyNode(old, fatherId,
                        differs(linkOf(old), heirs1Link) || tempOnly || !old.isPersisted(),
                        sharedNames, onResult, allSaved)));

        itemsByParentFolder.forEach((old, fatherId) -> {
            boolean diffTree = differs(linkOf(old), heirs1Link);
            copiedEntries.putAll(copyItems(java.util.List.of(old), fatherId,
                    dups, diffTree || tempOnly || !old.isPersisted(), allSaved));
        });

        // Only the copies are saved here; moved entries were already written inside copyNode or
        // copyItems.
        java.util.List<BookmarkEntry> saved = groupAndMove(copiedEntries.values());

        copiedEntries.forEach((oldNode, copy) -> {
            boolean isSaved = saved.contains(copy);
            allSaved.set(allSaved.get() && isSaved);
            // The old entry counts as gone only when this was a move of a persisted entry and its
            // copy was saved.
            onResult.accept(Pair.create(oldNode, isSaved && !tempOnly && oldNode.isPersisted()),
                    Pair.create(copy, isSaved));
        });

        return saved;
    }

    /**
     * Copies (tempOnly) or moves the entries under parentId, each with a name not yet
     * taken there. Copies are returned by original; moved entries are saved at once.
     */
    private static Map<BookmarkEntry, BookmarkEntry> copyItems(
            java.util.List<BookmarkEntry> items,
            UUID parentId, Map<UUID, UUID> dups, boolean tempOnly, AtomicBoolean allSaved) {

        Map<BookmarkEntry, BookmarkEntry> result = new LinkedHashMap<>();
        var takenNames = new HashMap<Pair<?, UUID>, java.util.List<String>>();

        items.forEach(oldRes -> {
            // copyForMove is used for moves, which are then saved below through updateEntry.
            BookmarkEntry saved = tempOnly ? (BookmarkEntry) oldRes.copy()
                    : (BookmarkEntry) oldRes.copyForMove();
            if (parentId != null) {
                saved.setParentId(parentId);
            }
            // names taken so far are tracked per scope and parent
            var pairCheck = Pair.create(saved.getItemType(), saved.getParentId());
            UUID heirs2ParentId = null;
            if (dups.containsKey(oldRes.getId())) {
                heirs2ParentId = dups.get(oldRes.getId());
            }
            // For a copy the entry itself counts among the taken names; an id mapped in dups is
            // left out of the check.
            String uniqueId = uniqueName(saved.getRegistry(), saved,
                    parentId, tempOnly,
                    takenNames.computeIfAbsent(pairCheck, id -> new ArrayList<>()),
                    heirs2ParentId);
            saved.setName(uniqueId);
            takenNames.get(pairCheck).add(saved.getName());

            if (tempOnly) {
                result.put(oldRes, saved);
            } else {
                // Move results are saved at once and are not added to result, so they never reach
                // groupAndMove.
                SaveResult sr = oldRes.getRegistry().updateEntry(oldRes, saved);
                allSaved.set(allSaved.get() && sr.isSaved());
            }
        });
        return result;
    }

    /**
     * Name for resource not yet taken under newOwner (its own parent when null) in
     * registry nor in extraTaken. Unless selfExempt, the resource itself does not count;
     * the entry with id targetOwnerOnMultiPaste never counts.
     */
    private static String uniqueName(
            ResourceRegistry registry,
            BookmarkEntry resource, UUID newOwner, boolean selfExempt,
            java.util.List<String> extraTaken, UUID targetOwnerOnMultiPaste) {

        UUID ownerId = newOwner == null? resource.getParentId() : newOwner;

        String fatherId = ownerId == null ? null : ownerId.toString();
        // Only entries in the given registry are checked; names in other registries under the same
        // parent are not.
        java.util.List<String> taken = registry.allItems().stream()
                .filter(r ->
                        java.util.Objects.equals(r.getDetails().getParentId(), fatherId) &&
                                (selfExempt ||
                                        !java.util.Objects.equals(r.getDetails().getId(), resource.getId().toString())))
                .filter(r -> targetOwnerOnMultiPaste == null
                        || !java.util.Objects.equals(
                        r.getDetails().getId(), targetOwnerOnMultiPaste.toString()))
                .map(QueryMetadata::getName).collect(Collectors.toList());
        taken.addAll(extraTaken);
        // The final name comes from CollectionUtils.uniqueName, given the wanted name and every
        // name already taken.
        return CollectionUtils.uniqueName(resource.getName(), taken);
    }


    /** Registers a change listener. */
    public void addListener(Runnable listener) {
        this.listeners.add(listener);
    }

    /** Removes a change listener. */
    public void removeListener(Runnable listener) {
        this.listeners.remove(listener);
    }

    /** Notifies all listeners of a change. */
    private void notifyListeners() {
        this.listeners.forEach(Runnable::run);
    }

    // Lookups by name
    /** The child of {@code parentId} named {@code name}, or {@code null}. */
    public BookmarkEntry findItemByName(String name, UUID parentId) {
        // Case is ignored when matching names; the first match wins when several exist.
        return childItems(parentId)
                .stream().filter(n -> n.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** The child of {@code parentId} named {@code name}, or {@code null}. */
    public QueryMetadata findResourceByName(String text, UUID parentId) {
        return listChildren(parentId, false)
                .stream().filter(n -> n.getName().equalsIgnoreCase(text))
                .findFirst().orElse(null);
    }

    /**
     * Binds a virtual root folder, which has no entry in any store, to the link. The root
     * already bound to a link with the same id is reused; a new root takes an id derived
     * from the link's id unless that id is already in use. Entries without a parent are
     * placed under the root.
     */
    private static Folder bindRoot(ResourceLink link, java.util.List<QueryMetadata> entries) {
        // link already bound: reuse the existing virtual root
        Optional<Folder> match = boundRoots.entrySet().stream()
                .filter(e -> e.getValue().getObjectId().equals(link.getObjectId()))
                .map(Map.Entry::getKey).findFirst();
        Folder vRoot;
        if (match.isEmpty()) {
            vRoot = new Folder(link.getName(), Instant.now());
            // A name-based UUID from the link's object id keeps the root id the same across runs,
            // unless that id is already taken.
            UUID deterministic = UUID.nameUUIDFromBytes(link.getObjectId().toByteArray());
            if (boundRoots.keySet().stream().noneMatch(r -> r.getId().equals(deterministic))
                    && !currentRootId().equals(deterministic))
                vRoot.setId(deterministic);
        } else {
            vRoot = match.get();
        }

        // Put is called on every bind, so the root is linked to the latest link object with the
        // matching object id.
        boundRoots.put(vRoot, link);

        vRoot.setName(link.getName()); //always replace with correct one
        entries.forEach(e -> {
            // Only parentless entries are reparented; both the metadata and the live entry are
            // updated, whichever is present.
            if (e.getDetails().getParentId() == null) {
                if (e.getConfig() == null) {
                    e.getDetails().setParentId(vRoot.getId().toString());
                } else {
                    ((BookmarkEntry) e.getConfig()).setParentId(vRoot.getId());
                }
            }
        });
        return vRoot;
    }

    /**
     * Shows the entries of a shared folder under the virtual root of its link, in place of those
     * shown before; entries at the top of the folder are put under the root.
     */
    public static void bindFolder(ResourceLink link, java.util.List<BookmarkEntry> entries) {
        Folder root = rootFor(link);
        entries.forEach(e -> {
            if (e.getParentId() == null) e.setParentId(root.getId());
        });
        bookmarkStore.remove(link, bookmarkStore.entries().getOrDefault(link, java.util.List.of()));
        bookmarkStore.add(link, entries);
        localRoot.notifyListeners();
    }

    /** The virtual root folders of the shared folders shown, in the order they were bound. */
    public static java.util.List<Folder> sharedRoots() {
        return bookmarkStore.entries().keySet().stream().map(ResourceRegistry::rootFor).toList();
    }

    /** Virtual root folder bound to the link, binding one when there is none. */
    public static Folder rootFor(ResourceLink link) {
        // Matches with link equals, unlike bindRoot, which matches on object id.
        return boundRoots.entrySet().stream()
                .filter(e -> e.getValue().equals(link))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseGet(() -> bindRoot(link, new ArrayList<>()));
    }
}
