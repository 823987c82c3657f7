/*
 * Builds a DataTransferTask that copies one collection to another. A DataSession reads srcColl
 * through a FindQuery, and a CollectionCopyTask creates and fills the target.
 */
package t3.utils.transfer;

import app.utils.connman.ActiveConnection;
import t3.utils.export.ExportOptions;
import t3.utils.impex.core.source.DataSession;
import t3.utils.registry.query.FindQuery;

public class TransferFactory {
    private TransferFactory(){}
    public static DataTransferTask create(ActiveConnection srcConn,
                                          String srcdb,
                                          String srcColl,
                                          ActiveConnection trgtConn,
                                          String trgtdb,
                                          String trgtColl,
                                          boolean createCollections,
                                          ExportOptions options,
                                          boolean createIndexes,
                                          boolean copyValidator){

        DataSession source = new DataSession(srcConn
                                        ,FindQuery.withConnection(srcConn, srcdb, srcColl)
                                        ,true
                                        ,true);

        // createCollections becomes dropFirst, so requesting creation drops the target first;
        // srcdb is passed as sourceId, and the target connection, database and collection go both
        // to the base constructor and to the validator fields.
        CollectionCopyTask trxnEngine = new CollectionCopyTask(
                trgtConn,
                trgtdb,
                trgtColl,
                options,
                createCollections,
                source,
                srcConn,
                srcdb,
                createIndexes,
                copyValidator,
                trgtConn,
                trgtdb,
                trgtColl);

        // No listener is given, so the task uses noOp until setCallbacks is called once.
        return new DataTransferTask(source, trxnEngine);
    }
}
