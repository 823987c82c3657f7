package t3.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import t3.utils.connman.version.ServerVersion;

/**
 * One entry offered while a shell script is edited: its name, its kind ("function", "operator",
 * "hashtag"...), the signature shown, the text inserted ("|" marks where the caret goes) and its
 * documentation, with the server and shell versions and the shells it applies to.
 */
public class CompletionEntry {
    private final String name;
    private final String type;
    private final String signature;
    private final String insertTemplate;
    private final Document documentation;
    /**
     * A LinkedHashSet keeps contexts in the order first added and drops duplicates.
     */
    private final Set<String> contexts = new LinkedHashSet<>();
    private ServerVersion minServerVersion;
    private ServerVersion maxServerVersion;
    private ServerVersion minShellVersion;
    private ServerVersion removedServerVersion;
    private ServerVersion removedShellVersion;
    /**
     * Null means every shell, as isAvailable shows.
     */
    private ServerEdition[] editions;

    public CompletionEntry(String name, String type, String signature) {
        // An empty or null signature falls back to the name. The inserted text is the name.
        this(name, type, StringUtils.defaultIfEmpty(signature, name), name, null);
    }

    public CompletionEntry(String name, String type, Document documentation) {
        this(name, type, name, name, documentation);
    }

    public CompletionEntry(String name, String type, String signature, Document documentation) {
        this(name, type, signature, name, documentation);
    }

    public CompletionEntry(String name, String type, String signature, String insertTemplate) {
        this(name, type, signature, insertTemplate, null);
    }

    public CompletionEntry(String name, String type, String signature, String insertTemplate, Document documentation) {
        this.name = name;
        this.type = type;
        this.signature = signature;
        this.insertTemplate = insertTemplate;
        this.documentation = documentation;
    }

    /**
     * The first server version and the first mongosh version that have the entry; null for no
     * limit.
     */
    public CompletionEntry versions(ServerVersion minServer, ServerVersion minShell) {
        // Both limits are replaced, so passing null clears a limit set earlier.
        this.minServerVersion = minServer;
        this.minShellVersion = minShell;
        return this;
    }

    /**
     * The mongosh limit is left as it was.
     */
    public CompletionEntry sinceVersion(ServerVersion minServer) {
        this.minServerVersion = minServer;
        return this;
    }

    /**
     * The last server version where the entry applies.
     */
    public CompletionEntry untilVersion(ServerVersion maxServer) {
        // The limit is inclusive: the given version itself still passes.
        this.maxServerVersion = maxServer;
        return this;
    }

    /**
     * The server version and the mongosh version that no longer have the entry; null for none.
     */
    public CompletionEntry deprecatedVersions(ServerVersion server, ServerVersion shell) {
        // The limits are exclusive of earlier versions: these versions and all later ones fail the
        // check.
        this.removedServerVersion = server;
        this.removedShellVersion = shell;
        return this;
    }

    /**
     * The shells that have the entry; all when never set.
     */
    public CompletionEntry editions(ServerEdition[] editions) {
        this.editions = editions;
        return this;
    }

    public CompletionEntry addContext(String context) {
        contexts.add(context);
        return this;
    }

    /**
     * Whether the entry applies to a server of the given version, in the given shell of the given
     * version. An unknown (null) version passes its checks; mongosh versions only count in mongosh.
     */
    public boolean isAvailable(ServerVersion serverVersion, ServerEdition edition, ServerVersion shellVersion) {
        // An empty array matches no shell, unlike null, which matches all.
        if (editions != null && !Arrays.asList(editions).contains(edition)) {
            return false;
        }
        // For example, with a minimum of 4.4 and a removal at 6.0, version 5.0 passes while 4.2
        // and 6.0 fail.
        if (serverVersion != null) {
            // && binds tighter than ||, so each pair checks only its own limit.
            if (minServerVersion != null && serverVersion.compareTo(minServerVersion) < 0
                    || maxServerVersion != null && serverVersion.compareTo(maxServerVersion) > 0
                    || removedServerVersion != null && serverVersion.compareTo(removedServerVersion) >= 0) {
                return false;
            }
        }
        // Other shells and an unknown shell version skip the mongosh limits. The server limits
        // above still apply.
        if (edition == ServerEdition.MONGOSH && shellVersion != null) {
            return (minShellVersion == null || shellVersion.compareTo(minShellVersion) >= 0)
                    && (removedShellVersion == null || shellVersion.compareTo(removedShellVersion) < 0);
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public String getInsertTemplate() {
        return insertTemplate;
    }

    public Document getDocumentation() {
        return documentation;
    }
}
