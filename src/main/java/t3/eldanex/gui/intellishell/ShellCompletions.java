package t3.eldanex.gui.intellishell;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

import t3.utils.CompletionEntry;
import t3.utils.ServerEdition;
import t3.utils.connman.version.ServerVersion;
import t3.utils.mongo.MongoShellHelp;

/**
 * Completions for the word before the caret in a shell script, from {@link MongoShellHelp}: the
 * methods of what the expression before a "." is (database, collection, cursor...), operators after
 * "$", else the shell's global names; only those that the server and the shell in use have.
 */
public class ShellCompletions implements IContentProposalProvider {
    /**
     * Volatile because the versions thread sets them while the UI thread reads them when building
     * proposals.
     */
    private volatile ServerVersion serverVersion;
    private volatile ServerEdition edition = ServerEdition.MONGOSH;
    private volatile ServerVersion shellVersion;

    /**
     * Sets what the entries are filtered for; a null version is not filtered on.
     */
    public void setVersions(ServerVersion serverVersion, ServerEdition edition, ServerVersion shellVersion) {
        this.serverVersion = serverVersion;
        this.edition = edition;
        this.shellVersion = shellVersion;
    }

    /**
     * Each proposal inserts the rest of its entry's text after what is typed, with the caret where
     * the entry's "|" is.
     */
    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        // Only the text before the caret counts; whatever follows the caret is ignored.
        String textBefore = contents.substring(0, position);
        int typed = prefixOf(textBefore).length();
        return complete(textBefore).stream().map(entry -> {
            int caret = entry.getInsertTemplate().indexOf('|');
            // For the template "find(|)" with "fi" typed, this inserts "nd()" with the caret at 5
            // - 2 = 3, between the brackets. Without a "|", the caret goes to the end.
            String text = entry.getInsertTemplate().replace("|", "").substring(typed);
            return new ContentProposal(text, entry.getSignature(), describe(entry), caret < 0 ? text.length() : caret - typed);
        }).toArray(IContentProposal[]::new);
    }

    /**
     * The entries that start with the word at the end of the text.
     */
    List<CompletionEntry> complete(String textBefore) {
        String prefix = prefixOf(textBefore);
        int start = textBefore.length() - prefix.length();
        List<CompletionEntry> candidates = new ArrayList<>();
        // A "$" word always gets operators, wherever it stands.
        if (prefix.startsWith("$")) {
            candidates.addAll(MongoShellHelp.OPERATORS);
        } else if (start > 0 && textBefore.charAt(start - 1) == '.') {
            for (String type : typesBefore(textBefore, start - 1)) {
                candidates.addAll((List<CompletionEntry>) MongoShellHelp.COMPLETIONS.getOrDefault(type, List.of()));
            }
        } else {
            candidates.addAll((List<CompletionEntry>) MongoShellHelp.COMPLETIONS.get("root"));
            candidates.addAll(MongoShellHelp.shellCompletions);
            candidates.addAll(MongoShellHelp.functionCompletions);
        }
        // Keeps the first entry for each name, in candidate order, so global names come before
        // shell and function entries of the same name.
        Set<String> seen = new LinkedHashSet<>();
        return candidates.stream()
                .filter(entry -> entry.getName().startsWith(prefix))
                .filter(entry -> entry.isAvailable(serverVersion, edition, shellVersion))
                .filter(entry -> seen.add(entry.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The name being typed at the end of the text, "" after a "." or a space; or the line so far
     * when it begins a shell helper such as "show dbs".
     */
    private static String prefixOf(String textBefore) {
        // The current line without its leading blanks.
        String line = textBefore.substring(textBefore.lastIndexOf('\n') + 1).stripLeading();
        // "show d" begins "show dbs", so the whole line is the prefix and "bs" is proposed.
        if (line.contains(" ") && MongoShellHelp.shellCompletions.stream()
                .anyMatch(entry -> ((CompletionEntry) entry).getName().startsWith(line))) {
            return line;
        }
        int start = textBefore.length();
        // Walks back over name characters, so "$ma" stays one word, "$" included.
        while (start > 0 && isNameChar(textBefore.charAt(start - 1))) {
            start--;
        }
        return textBefore.substring(start);
    }

    /**
     * The types of the value of the expression ending before the "." at dot: "db" is a database, a
     * name read from a database or a collection is a collection, a call gives the types that
     * {@link MongoShellHelp#shellMethodTree} lists for it. Empty when unknown.
     */
    private static Set<String> typesBefore(String text, int dot) {
        List<String> names = new ArrayList<>();
        List<Boolean> calls = new ArrayList<>();
        int end = dot;
        while (true) {
            // Walks back along a chain. "db.orders.find()." gives the names db, orders and find,
            // with only find called.
            boolean called = end > 0 && text.charAt(end - 1) == ')';
            if (called) {
                // Skips the argument list back to its matching "("; without one the type is
                // unknown.
                end = openingBracket(text, end - 1);
                if (end < 0) {
                    return Set.of();
                }
            }
            int start = end;
            while (start > 0 && isNameChar(text.charAt(start - 1))) {
                start--;
            }
            // Nothing that can name a type stands before the "." or the brackets.
            if (start == end) {
                return Set.of();
            }
            names.add(0, text.substring(start, end));
            calls.add(0, called);
            if (start == 0 || text.charAt(start - 1) != '.') {
                break;
            }
            end = start - 1;
        }
        Set<String> types = new LinkedHashSet<>();
        // Only chains that start with db, rs or sh are typed; any other start gives no methods.
        switch (names.get(0)) {
        case "db":
            types.add("database");
            break;
        case "rs":
        case "sh":
            types.add("root." + names.get(0));
            break;
        default:
            return Set.of();
        }
        for (int i = 1; i < names.size(); i++) {
            Set<String> next = new LinkedHashSet<>();
            for (String type : types) {
                ImmutableMap<String, ImmutableSet<String>> methods = MongoShellHelp.shellMethodTree.get(type);
                if (methods != null && methods.containsKey(names.get(i))) {
                    next.addAll(methods.get(names.get(i)));
                } else if (!calls.get(i) && (type.equals("database") || type.equals("collection"))) {
                    next.add("collection");
                }
            }
            // Once no type is left, the rest of the chain stays empty.
            types = next;
        }
        return types;
    }

    /**
     * The index of the "(" matching the ")" at close, or -1 if there is none. In "f(a(b))" with
     * close at 6 it returns 1.
     */
    private static int openingBracket(String text, int close) {
        int depth = 0;
        for (int i = close; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * Without documentation there is no description. Otherwise the "value" of each element is
     * joined, with a blank line between them.
     */
    private static String describe(CompletionEntry entry) {
        Document doc = entry.getDocumentation();
        if (doc == null) {
            return null;
        }
        return ((List<Document>) doc.get("elements")).stream()
                .map(element -> element.getString("value"))
                .collect(Collectors.joining("\n\n"));
    }
}
