/*
 * Tests completion for shell scripts. complete takes the text before the cursor, works out what
 * the expression before the last dot is, and returns matching entries. getProposals gives the same
 * matches as JFace proposals: the text left to insert and a cursor offset inside it. setVersions
 * filters entries by server version, shell edition and mongosh version. The second test changes
 * these settings in sequence on one instance, so each assertion depends on the setting made just
 * before it.
 */
package t3.eldanex.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.jupiter.api.Test;

import t3.utils.CompletionEntry;
import t3.utils.ServerEdition;
import t3.utils.connman.version.ServerVersion;

class ShellCompletionsTest {

    /**
     * Reduces entries to their names, so whole lists can be compared.
     */
    private static List<String> names(ShellCompletions completions, String textBefore) {
        return completions.complete(textBefore).stream().map(CompletionEntry::getName).collect(Collectors.toList());
    }

    @Test
    void offersTheMethodsOfWhatTheExpressionBeforeTheDotIs() {
        ShellCompletions completions = new ShellCompletions();
        assertTrue(names(completions, "db.getSibl").contains("getSiblingDB"));
        assertTrue(names(completions, "x = db.orders.insert").contains("insertOne"));
        // Chained calls with nested braces and parentheses in their arguments still resolve to a
        // cursor, and "lim" then matches only limit.
        assertEquals(List.of("limit"), names(completions, "db.orders.find({ a: (1) }).sort({a: 1}).lim"));
        assertTrue(names(completions, "db.getSiblingDB('a').getCollection('b').find().").contains("pretty"));
        assertTrue(names(completions, "rs.").contains("status"));
        // An unknown receiver gives no entries rather than falling back to global names.
        assertEquals(List.of(), names(completions, "foo.bar."));
        // Inside an open object literal the word is completed as a query operator.
        assertTrue(names(completions, "db.c.find({ name: { $reg").contains("$regex"));
        assertTrue(names(completions, "Obj").contains("ObjectId"));
        // At offset 8, the end of "db.c.fin", the proposal inserts "d({})". Cursor position 3 puts
        // the caret after "d({", between the braces.
        IContentProposal find = completions.getProposals("db.c.fin", 8)[0];
        assertEquals("d({})", find.getContent());
        assertEquals(3, find.getCursorPosition());
        // "sers" completes the typed "show u" to "show users".
        assertEquals("sers", completions.getProposals("show u", 6)[0].getContent());
    }

    @Test
    void leavesOutWhatTheServerOrTheShellInUseLacks() {
        ShellCompletions completions = new ShellCompletions();
        // Server 3.4 does not get $jsonSchema, while 3.6 does.
        completions.setVersions(ServerVersion.of(3, 4, 0), ServerEdition.MONGOSH, ServerVersion.of(1, 0, 0));
        assertEquals(List.of(), names(completions, "{ $jsonSch"));
        completions.setVersions(ServerVersion.of(3, 6, 0), ServerEdition.MONGOSH, ServerVersion.of(1, 0, 0));
        assertEquals(List.of("$jsonSchema"), names(completions, "{ $jsonSch"));

        // the legacy shell only, until the server removed it
        assertFalse(names(completions, "db.clone").contains("cloneCollection"));
        completions.setVersions(ServerVersion.of(4, 2, 0), ServerEdition.MONGO, null);
        assertTrue(names(completions, "db.clone").contains("cloneCollection"));
        completions.setVersions(ServerVersion.of(4, 4, 0), ServerEdition.MONGO, null);
        assertFalse(names(completions, "db.clone").contains("cloneCollection"));

        // mongosh versions count in mongosh only
        assertTrue(names(completions, "show u").contains("show users"));
        completions.setVersions(null, ServerEdition.MONGOSH, ServerVersion.of(0, 2, 0));
        assertFalse(names(completions, "show u").contains("show users"));
        completions.setVersions(null, ServerEdition.MONGOSH, ServerVersion.of(0, 3, 1));
        assertTrue(names(completions, "show u").contains("show users"));
    }
}
