package t3.eldanex.gui.support;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ValidationAction;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.model.ValidationOptions;

import app.utils.connman.ActiveConnection;
import t3.utils.connman.metadata.ConnectionMetadata;

/**
 * Reads the validator of a collection: the schema rules the server checks documents against, with
 * the level and action of the check.
 */
public final class ValidatorSupport {
    private ValidatorSupport() {
    }

    /**
     * The call's result, or the fallback when the call fails; the failure is logged.
     */
    public static <T> T callOrDefault(Callable<T> call, T fallback) {
        try {
            // Any exception is caught, unchecked ones too, and the fallback may be null.
            return call.call();
        } catch (Exception e) {
            Logger.warn(e, "Reading the validator failed");
            return fallback;
        }
    }

    public static boolean hasValidator(ActiveConnection connection, String database, String collection) {
        // A missing validator and an empty validator document both count as none, the same test
        // findValidationOptions uses.
        return ConnectionMetadata.findCollection(connection.getDatabase(database), collection)
                .map(info -> !info.collectionOptions.getDocument("validator", new BsonDocument()).isEmpty())
                .orElse(false);
    }

    /**
     * The validator with its level and action, the server's defaults ("strict", "error") where
     * the collection sets none; empty when the collection has no validator.
     */
    public static Optional<ValidationOptions> findValidationOptions(MongoDatabase database, String collection) {
        // The empty-document filter goes first, so no options are built for a collection without
        // rules.
        return ConnectionMetadata.findCollection(database, collection)
                .map(info -> info.collectionOptions)
                .filter(options -> !options.getDocument("validator", new BsonDocument()).isEmpty())
                .map(options -> new ValidationOptions()
                        .validator(options.getDocument("validator"))
                        .validationLevel(ValidationLevel.fromString(
                                options.getString("validationLevel", new BsonString("strict")).getValue()))
                        .validationAction(ValidationAction.fromString(
                                options.getString("validationAction", new BsonString("error")).getValue())));
    }
}
