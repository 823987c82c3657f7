/*
 * Prepares a target collection whose creation options mirror a source collection, then copies
 * indexes and the validator when asked to. copyCollection reads the source's collation, its
 * collStats result and, for time series, its listCollections metadata. From these it builds one
 * CreateCollectionOptions, which it hands to the base class's createCollection. It then optionally
 * calls copyIndexes and applies the validator to the target with collMod. The source database and
 * collection come from the DataSession's FindQuery, so source.query must be a FindQuery or the
 * casts throw ClassCastException.
 */
package t3.utils.transfer;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ClusteredIndexOptions;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.ValidationOptions;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.support.ValidatorSupport;
import t3.utils.MongoUtils;
import app.utils.connman.ActiveConnection;
import t3.utils.connman.metadata.CollectionInfo;
import t3.utils.export.ExportOptions;
import t3.utils.impex.core.source.DataSession;
import t3.utils.impex.core.target.TransferTaskBase;
import t3.utils.command.CommandResults;
import t3.utils.registry.query.FindQuery;

class CollectionCopyTask extends TransferTaskBase {
        /**
         * When true, dropTarget runs before any source metadata is read.
         */
        final boolean dropFirst;
        final DataSession source;
        final ActiveConnection connection ;
        /**
         * Passed as the database name to listCollections and hasValidator; TransferFactory fills
         * it with the source database name.
         */
        final String sourceId;
        final boolean copyIndexes;
        final boolean copyValidator;
        /**
         * Used only for the collMod validator command; TransferFactory passes the same connection,
         * database and collection here as to the base constructor.
         */
        final ActiveConnection targetConnection ;
        final String targetDatabase;
        final String targetCollection;
        CollectionCopyTask(ActiveConnection target,String db,String coll,ExportOptions options,boolean dropFirst,DataSession source, ActiveConnection connection,String sourceId,boolean copyIndexes, boolean copyValidator,ActiveConnection targetConnection, String targetDatabase,String targetCollection){
            super(target,db,coll,options);
            this.dropFirst=dropFirst;
            this.source=source;
            this.connection=connection;
            this.sourceId=sourceId;
            this.copyIndexes=copyIndexes;
            this.copyValidator=copyValidator;
            this.targetConnection=targetConnection;
            this.targetDatabase=targetDatabase;
            this.targetCollection=targetCollection;
        }
        /**
         * Copy the collection options from source to target.
         */
        @Override
        protected void copyCollection() {
            if (dropFirst) {
                dropTarget();
            }
            Collation collation =MongoUtils.collation(source.client(),((FindQuery) source.query).getDatabase(),((FindQuery) source.query).getCollection());
            CreateCollectionOptions collectionOptions =
                    new CreateCollectionOptions();
            // A null or empty collation leaves the option unset, so the target is created without
            // an explicit collation.
            if (collation != null && ! collation.asDocument().isEmpty()){
                collectionOptions.collation(collation);
            }
            String collectionName = ((FindQuery) source.query).getCollection();
            MongoDatabase srcdb =source.client().getDatabase(((FindQuery) source.query).getDatabase());
            MongoCollection<Document> collection=srcdb.getCollection(collectionName);

            // collStats supplies the capped flag, the size limits and the timeseries key; a non-ok
            // result returns before createCollection, so no target is created and nothing is
            // copied.
            Document collstats = srcdb.runCommand(new Document("collStats", collectionName));
            if (!CommandResults.isOk(collstats)){
                Logger.warn("Collection stats cannot be retrieved. Terminating operation");
                return;
            }
            // special handling for capped collection
            if (collstats.getBoolean("capped")) {
                // For example, maxSize 1048576 and max 1000 produce a capped target limited to
                // 1048576 bytes and 1000 documents.
                Number maxSize =
                        collstats.get("maxSize", Number.class);
                Number max =
                        collstats.get("max", Number.class);
                collectionOptions
                        .capped(true)
                        .sizeInBytes(maxSize.longValue())
                        .maxDocuments(max.longValue());
            }
            // special handling for time series collection
            boolean isTimeSeriesCollection =collstats.containsKey("timeseries");
            if(isTimeSeriesCollection){
                // Time series settings are read from the listCollections entry whose name matches;
                // get throws NoSuchElementException if no entry matches.
                CollectionInfo collectionInfo = connection.metadata()
                        .listCollections(connection,sourceId)
                        .stream()
                        .filter(info -> info.name.equals(collectionName))
                        .findFirst()
                        .get();
                BsonDocument timeSeries = (BsonDocument) collectionInfo.collectionOptions.get("timeseries");
                String timeField=null;
                String metaField=null;
                TimeSeriesGranularity granularity=null;
                long expireAfterSeconds = 0;
                TimeSeriesOptions timeSeriesOptions= null;
                // The timeField creates the TimeSeriesOptions object, and granularity and
                // metaField are added to that same object.
                if( timeSeries.get("timeField")!=null) {
                    timeField = timeSeries.get("timeField").asString().getValue();
                    timeSeriesOptions=new TimeSeriesOptions(timeField);
                }
                if( timeSeries.get("granularity")!=null) {
                    // The stored value is upper-cased to match the enum constant, so "hours"
                    // becomes HOURS; valueOf throws for any name with no matching constant.
                    granularity = TimeSeriesGranularity
                            .valueOf(timeSeries.get("granularity").asString().getValue().toUpperCase());
                    timeSeriesOptions.granularity(granularity);
                }
                if( timeSeries.get("metaField")!=null) {
                    metaField = timeSeries.get("metaField").asString().getValue();
                    timeSeriesOptions.metaField(metaField);
                }
                collectionOptions.timeSeriesOptions(timeSeriesOptions);
                // special handling for expiring time series collection
                if( collectionInfo.collectionOptions.get("expireAfterSeconds") !=null){
                    // asInt64 requires the value to be stored as a 64-bit integer; for example,
                    // 86400 makes documents expire after one day.
                    expireAfterSeconds=collectionInfo.collectionOptions.get("expireAfterSeconds").asInt64().getValue();
                    collectionOptions.expireAfter(expireAfterSeconds, TimeUnit.SECONDS);
                }
            }
            // special handling for clusteredindex
            if (copyIndexes  && !isTimeSeriesCollection){
                // Clustered options are requested only for non-time-series collections and only
                // when indexes are copied; a null result leaves the option unset.
                ClusteredIndexOptions options = clusteredIndexOptions(collection);
                if ( options != null)
                    collectionOptions.clusteredIndexOptions(options);
            }
            // All options gathered above take effect in this single create call, and the indexes
            // are added afterwards to the created collection.
            createCollection(collectionOptions);
            if(copyIndexes){
                copyIndexes(collection);
            }
            if(copyValidator){
                // The validator is copied only when hasValidator reports one on the source
                // collection; false is the fallback passed to callOrDefault.
                if((Boolean) ValidatorSupport.callOrDefault(()-> ValidatorSupport.hasValidator(connection,sourceId,collectionName),false)){
                    // If the lookup throws, the fallback Optional.empty() means no validator is
                    // applied and no error is raised.
                    Optional<ValidationOptions> validationOptions = ValidatorSupport.callOrDefault(()->ValidatorSupport.findValidationOptions(srcdb,collectionName),Optional.empty());
                    validationOptions.ifPresent(
                            options -> {
                                // collMod sets the validator, level and action on targetCollection
                                // in targetDatabase; a non-ok reply is logged and thrown as a
                                // RuntimeException, which ends copyCollection.
                                Document validatorcommand = new Document();
                                validatorcommand.append("collMod", targetCollection);
                                validatorcommand.append("validator", options.getValidator().toBsonDocument());
                                validatorcommand.append("validationLevel", options.getValidationLevel().getValue());
                                validatorcommand.append("validationAction", options.getValidationAction().getValue());
                                Document result = targetConnection.getDatabase(targetDatabase).runCommand(validatorcommand);
                                if(!CommandResults.isOk(result)){
                                    Logger.error("Collection validator cannot be copyied. Terminating operation.\n"+result.toJson());
                                    throw new RuntimeException("Collection validator cannot be copyied. Terminating operation.\n"+result.toJson());
                                }
                            }
                    );
                }
            }
        }
    }
