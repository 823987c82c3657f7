package t3.utils.mongo;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.eldanex.gui.aggregation.operators.AggregationStage;
import t3.utils.CompletionEntry;
import t3.utils.connman.version.ServerVersion;
import t3.utils.docs.model.ElementType;

// Static completion lists for the shell and its functions, and the helpers that build their documentation documents.
public class MongoShellHelp {
    /**
     * Produces a document with a null link and exactly one DESCRIPTION element.
     */
    private static Document buildDescription(String description) {
        return buildDocument(null, ElementType.DESCRIPTION, description);
    }

    // Arguments: the link, then pairs of element type and element value.
    private static Document buildDocument(Object... descriptorArgs) {
        // The first argument may be null, as buildDescription passes, but anything other than a
        // String or null throws ClassCastException.
        String link = (String) descriptorArgs[0];
        List elems = new ArrayList();

        // Trailing arguments must come in type/value pairs: an odd count makes the read at i + 1
        // run past the array and throw ArrayIndexOutOfBoundsException.
        for(int i = 1; i < descriptorArgs.length; i += 2) {
            ElementType typ = (ElementType)descriptorArgs[i];
            String val = (String)descriptorArgs[i + 1];
            // Stores the type by its toString name, so renaming an ElementType constant changes
            // the stored text.
            Document elem = (new Document()).append("type", typ.toString()).append("value", val);
            elems.add(elem);
        }

        // Elements keep the order in which their pairs were passed.
        Document d = (new Document()).append("link", link).append("elements", elems);
        return d;
    }

    private static CompletionEntry buildOperator(AggregationStage stage) {
        return new CompletionEntry(stage.getOperatorName(), "operator", buildDescription(stage.getDefinition()));
    }


    /**
     * Both lists are built once when the class loads and cannot be changed afterwards.
     */
    public static final ImmutableList shellCompletions;

    public static final ImmutableList functionCompletions;

    static {
        shellCompletions = ImmutableList.of(
            new CompletionEntry("help", "shell-helper", ""),
            new CompletionEntry("show ", "shell-helper", ""),
            new CompletionEntry("it", "shell-helper", ""),
            new CompletionEntry("exit", "shell-helper", ""),
            new CompletionEntry("help admin", "shell-helper", ""),
            new CompletionEntry("help connect", "shell-helper", ""),
            new CompletionEntry("help keys", "shell-helper", ""),
            new CompletionEntry("help misc", "shell-helper", ""),
            new CompletionEntry("help mr", "shell-helper", ""),
            new CompletionEntry("show databases", "shell-helper", ""),
            new CompletionEntry("show dbs", "shell-helper", ""),
            new CompletionEntry("show collections", "shell-helper", ""),
            new CompletionEntry("show users", "shell-helper", "").withVersions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show profile", "shell-helper", "").withVersions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show logs", "shell-helper", "").withVersions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show log", "shell-helper", "").withVersions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show roles", "shell-helper", ""),
            new CompletionEntry("use <database-name>", "shell-helper", "")
        );

        // The empty array after the twelfth entry fills the varargs tail of ImmutableList.of and
        // adds no element.
        functionCompletions = ImmutableList.of(
            new CompletionEntry("ObjectId", "function", "ObjectId(text?)"),
            new CompletionEntry("BinData", "function", "BinData(type, base64)"),
            new CompletionEntry("Date", "function", "Date(text?)"),
            new CompletionEntry("DBRef", "function", "DBRef(ref, id, db?)"),
            new CompletionEntry("Code", "function", "Code(script?)"),
            new CompletionEntry("NumberInt", "function", "NumberInt(number?)"),
            new CompletionEntry("NumberLong", "function", "NumberLong(number?)"),
            new CompletionEntry("NumberDecimal", "function", "NumberDecimal(number?)").withVersions(ServerVersion.of(3, 4, 0), null),
            new CompletionEntry("Timestamp", "function", "Timestamp(time?, offset?)"),
            new CompletionEntry("MinKey", "function", "MinKey()"),
            new CompletionEntry("MaxKey", "function", "MaxKey()"),

            new CompletionEntry("convertShardKeyToHashed", "function", "convertShardKeyToHashed()").withVersions(ServerVersion.of(4, 0, 0), ServerVersion.of(1, 6, 1)),
            new CompletionEntry[0]
        );
    }
}
