/*
 * Runs one transfer: it prepares the engine, streams each source document into it, finishes the
 * engine, closes both sides and reports the outcome to a TransferListener. run updates volatile
 * fields that other threads read through the TransferTask getters. cancel clears running, so the
 * loop stops before it takes the next document. The source size is computed on a separate thread,
 * so the size reads -2 until that thread stores its result.
 */
package t3.utils.transfer;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoInterruptedException;
import t3.utils.NamedThread;
import t3.utils.docsview.TransferTask;
import app.utils.document.KeyedDocument;
import t3.utils.impex.core.TransferException;
import t3.utils.impex.core.source.DocumentIterator;
import t3.utils.impex.core.source.TransferSource;
import t3.utils.impex.core.target.TransferEngine;

/** Transfers the documents of a source into a target engine, reporting through callbacks.
 *
 * Use TransferFactory for construction.
 */
public final class DataTransferTask implements TransferTask{
    private TransferListener callbacks;
    /**
     * -2 is the value before the background size computation finishes; getSourceSize and
     * onProgress pass it on unchanged until then.
     */
    private volatile long sourceSize = -2;
    private volatile long transferred = 0;
    private volatile boolean started = false;
    private volatile boolean finished = false;
    /**
     * Starts true, and cancel sets it false; no code sets it back.
     */
    private volatile boolean running=true; 
    private final TransferSource source;
    private final TransferEngine engine;
    private  final String displayName;
    public DataTransferTask(TransferSource source, TransferEngine engine) {
        this(null,source,engine);
    }
    public DataTransferTask(TransferSource source, TransferEngine engine, TransferListener callbacks) {
        this(null,source, engine, callbacks);
    }
    public DataTransferTask(String name,TransferSource source, TransferEngine engine) {
        this.source = source;
        this.engine = engine;
        displayName=name;
        // Without a listener the shared noOp instance is used, and setCallbacks accepts a
        // replacement only while this field is still noOp.
        callbacks = TransferListener.noOp;
    }
    public DataTransferTask(String name,TransferSource source, TransferEngine engine, TransferListener callbacks) {
        this.source = source;
        this.engine = engine;
        this.callbacks = callbacks;
        displayName=name;
    }
    /**
     * Falls back to the source's display string when the name is null, empty or whitespace; the
     * label prefixes every failure message.
     */
    private String getLabel(){
        if(StringUtils.isBlank(displayName))
            return source.getDisplayString();
        else
            return displayName;
    }
    @Override
    public final void run() {
        TransferStatus status = new TransferStatus();
        started=true;
        finished=false;
        boolean interrupted = false;
        try {
            StatusAdapter adapter = new StatusAdapter(this, status);
            /*
             * get size of the source will take some time, thus execute it in background
             */
            source.setStatusConsumer(callbacks::onStatus);
            // The size thread is never joined, so onProgress can report -2 for the whole transfer
            // if the computation is slower than the loop.
            new NamedThread(() -> sourceSize = source.computeSize(),"Import/Export source size computation").start();

            callbacks.onStatus("Preparing target...");
            engine.prepare();
            callbacks.onStatus("Transferring documents...");
            DocumentIterator iter = source.documents();
            while (iter.hasNext()) {
                // Checked before each document; the break still lets engine.finish run, and the
                // flag later selects aborted instead of complete.
                if(Thread.currentThread().isInterrupted() || !running){
                    interrupted=true;
                    break;
                }
                KeyedDocument doc = iter.next();
                engine.transfer(doc, adapter);
                status.addProcessed(1);
                // transferred mirrors the iterator position, while status counts processed
                // documents on its own.
                transferred = iter.getPosition();
                callbacks.onProgress(transferred,sourceSize);
            }
            engine.finish(adapter);
        } catch (MongoInterruptedException ie) {
            interrupted = true;
        }catch (TransferException  error) {
            //Exception may be wrapped causing getCause to return unexpected result
            if(isInterrupted(error) || !running){
                // this not an error
                interrupted = true;
            }else{
                Logger.error(error);
                String lst = "[" + getLabel() + "] :\n" + error.getMessage();
                callbacks.fail(status, new Exception(lst, error));
                // This return skips aborted and complete, but the finally block still runs and
                // disposes the engine and source.
                return;
            }
        }catch (Exception  e) {
            Logger.error(e,"Unexpected error: " + e); 
            // For example, label "db.coll" and message "boom" give "[db.coll] :\nboom".
            String lst = "[" + getLabel() + "] :\n" + e.getMessage();
            callbacks.fail(status, new Exception(lst, e));
            return;
        } finally {
            finished=true;
            try {
                // A close failure is reported through fail, and run then continues to aborted or
                // complete unless an earlier return applied.
                dispose();
            } catch (Exception e) {
                Logger.warn(e);
                String lst = "[" + getLabel() + "] :\n" + e.getMessage();
                callbacks.fail(status, new Exception(lst, e));
            }
        }
        if (interrupted) {
            callbacks.aborted(status);
        }else{
            // check for additional messages not reported by calls of #addError/addWarning
            String m = engine.getMessage();
            if (m !=null)
                status.setMessage(m);
            callbacks.complete(status);
        }
    }
    private void dispose() throws Exception {
        engine.close();
        source.close();
    }
    /**
     * Walks the cause chain; for example, a TransferException caused by a RuntimeException caused
     * by an InterruptedException returns true.
     */
    public static boolean isInterrupted(Throwable error) {
        while (error != null) {
            if (error instanceof InterruptedException || error instanceof MongoInterruptedException) {
                return true;
            }
            error =error.getCause();
        }
        return false;
    }
    public void setCallbacks(TransferListener callbacks) {
        // Identity comparison with the shared noOp instance, so callbacks can be set once, and
        // only on a task built without a listener.
        if (this.callbacks != TransferListener.noOp)
            throw new IllegalStateException("Callbacks for this importer/exporter have been set already");
        this.callbacks = callbacks;
    }
    @Override
    public boolean isStarted() {
        return started;
    }
    @Override
    public boolean isFinished() {
        return finished;
    }
    @Override
    public void cancel(){
        // Only the flag changes here; the run loop sees it before the next document, and calls
        // already in progress are not interrupted.
        running=false;
        callbacks.onStatus("Cancelling...");
    }
    @Override
    public long getSourceSize() {
        return sourceSize;
    }
    @Override
    public long getTransferred() {
        return transferred;
    }
}
