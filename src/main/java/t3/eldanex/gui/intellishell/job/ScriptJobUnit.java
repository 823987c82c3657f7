package t3.eldanex.gui.intellishell.job;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.export.source.SourceDescriptor;
import t3.utils.export.source.SourceFactory;
import t3.utils.export.source.SourceType;
import t3.utils.io.paths.FilePaths;

/**
 * <p>
 * A "unit" to be processed for "batch runs" eg.: the processing of multiple scripts in serial -> a "job".
 * </p>
 * <p>
 * A script Job contains multiple units.
 * </p>
 * <p>
 * A unit encompasses one source, one script and one target.
 * </p>
 */
public class ScriptJobUnit {

    UUID unitId;
    UUID sourceId;
    String script;
    String targetFilePath;
    ConnectionSourceLabel label;

    SourceDescriptor source;
    ScriptTarget target;

    private List listeners = new ArrayList();
    private Integer unitNumber;

    /**
     * Used only by fromMap; source must be non-null since its id and label are read here.
     */
    private ScriptJobUnit( UUID unitId, String script, String targetFilePath, SourceDescriptor source,
            Integer unitNumber, ScriptTarget target ) {
        this.unitId = unitId;
        this.sourceId = source.getId();
        this.script = script;
        this.targetFilePath = targetFilePath;
        this.source = source;
        this.unitNumber = unitNumber;
        this.target = target;
        this.setLabel( new ConnectionSourceLabel( source ) );
    }

    /**
     * Creates a unit for the given source, keeping the source's id.
     * 
     * @param unitId
     * @param source
     */
    private ScriptJobUnit( UUID unitId, SourceDescriptor source ) {
        this.unitId = unitId;
        this.sourceId = source.getId();
        this.source = source;
        this.setLabel( new ConnectionSourceLabel( source ) );
    }

    /**
     * Creates a unit for the given source, with a random id when none is given.
     * 
     * @param unitId
     * @param source
     * @return the new unit
     */
    public static ScriptJobUnit create( UUID unitId, SourceDescriptor source ) {
        return new ScriptJobUnit( ( null != unitId ) ? unitId : UUID.randomUUID(), source );
    }

    public UUID getUnitId() {
        return unitId;
    }

    public void setLabel( ConnectionSourceLabel label ) {
        this.label = label;
    }

    public Integer getUnitNumber() {
        return this.unitNumber;
    }

    public void setUnitNumber( Integer unitNumber ) {
        this.unitNumber = unitNumber;
    }

    public ConnectionSourceLabel getLabel() {
        return this.label;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    /**
     * Can make the id differ from getSource().getId(); setSource resets both together.
     */
    public void setSourceId( UUID sourceId ) {
        this.sourceId = sourceId;
    }

    public String getScript() {
        return script;
    }

    public void setScript( String script ) {
        this.script = script;
    }

    public SourceDescriptor getSource() {
        return source;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath( String targetFilePath ) {
        this.targetFilePath = targetFilePath;
    }

    public void setSource( SourceDescriptor source ) {
        this.source = source;
        this.sourceId = source.getId();
        this.setLabel( new ConnectionSourceLabel( source ) );
    }

    public boolean hasValidSource() {
        return ( null != source ) && source.isValid();
    }

    /**
     * @return target
     */
    public ScriptTarget getTarget() {
        return target;
    }

    public void setTarget( ScriptTarget target ) {
        this.target = target;
        this.targetFilePath = target.describe();
    }

    public String getFileExtension() {
        return ".txt";
    }

    /**
     * Gives this unit a new random id, so that a copy of a job gets new ids.
     */
    public void regenerateUnitId() {
        this.unitId = UUID.randomUUID();
    }

    /**
     * Allows the reception of notifications about files written on disk.
     * 
     * @param listener
     */
    public void addListener( Consumer listener ) {
        this.listeners.add( listener );
    }

    /**
     * Resolves the given path and notifies the listeners.
     * 
     * @return The path written to.
     */
    public Path export( Path path ) {
        Path tmp = FilePaths.resolve( path );
        notifyListeners( tmp );
        return tmp;
    }

    /**
     * Notifies the listeners of this ScriptJobUnit with the given path, as a string.
     * 
     * @param tmp
     */
    public void notifyListeners( Path tmp ) {
        this.listeners.forEach( listener -> ( (Consumer) listener ).accept( tmp.toString() ) );
    }

    public Map toMap() {
        final Map unitMap = new HashMap();
        unitMap.put( "version", 2 );
        unitMap.put( "unitId", this.unitId.toString() );
        unitMap.put( "script", this.script );
        unitMap.put( "targetFilePath", this.targetFilePath );
        unitMap.put( "source", this.source.toMap() );
        unitMap.put( "unitNumber", this.unitNumber );
        unitMap.put( "intelliShellScriptTarget", ( null != this.target ) ? this.target.toMap() : null );
        return unitMap;
    }

    public static ScriptJobUnit fromMap( Map unitMap ) {
        UUID unitId;
        if ( ( null != unitMap.get( "version" ) ) && ( (int) unitMap.get( "version" ) > 1 ) ) {
            unitId = UUID.fromString( (String) unitMap.get( "unitId" ) );
        } else {
            unitId = (UUID) unitMap.get( "unitId" );
        }

        String script = (String) unitMap.get( "script" );
        String targetFilePath = (String) unitMap.get( "targetFilePath" );
        SourceDescriptor source;
        if ( ( null != unitMap.get( "version" ) ) && ( (int) unitMap.get( "version" ) > 1 ) ) {
            Map sourceMap = (Map) unitMap.get( "source" );
            source = SourceFactory.create( SourceType.valueOf( (String) sourceMap.get( "type" ) ), sourceMap );
        } else {
            source = (SourceDescriptor) unitMap.get( "source" );
        }
        Integer unitNumber = (Integer) unitMap.get( "unitNumber" );
        ScriptTarget target = ( null != unitMap.get( "intelliShellScriptTarget" ) ) ? ScriptTarget.fromMap( (Map) unitMap.get( "intelliShellScriptTarget" ) ) : null;
        return new ScriptJobUnit( unitId, script, targetFilePath, source, unitNumber, target );
    }

    public String describe() {
        ConnectionManager cm = ConnectionManager.getInstance();
        ConnectionConfig cfg = cm.getConnection( getSourceId() );
        StringBuilder sb = new StringBuilder();
        sb.append( "Source connection (MongoDB):\n\t" ).append( ( null != cfg ) ? cfg.getDescription() : "<Connection not found>" );
        sb.append( "\nTarget File path:\n\t " ).append( ( null != getTarget() ) ? getTarget().describe() : "<Target not set>" );
        return sb.toString();
    }
}
