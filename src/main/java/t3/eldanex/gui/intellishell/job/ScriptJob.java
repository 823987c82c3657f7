/*
 * Represents a batch of script units under one UUID and converts it to and from a plain Map for
 * storage. toMap writes a version number, the job id as text and one map per unit from
 * ScriptJobUnit.toMap. The Map constructor reads this back, and it also accepts version 1 maps, in
 * which the id is a UUID object. copy is a round trip through these maps, and copyWithNewIds then
 * replaces the job id and every unit id. registerConverters sets the short XStream field and type
 * names for this class and its related types.
 */
package t3.eldanex.gui.intellishell.job;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.ExportContainer;
import t3.utils.export.ExportFile;

public class ScriptJob {

    /**
     * This value is written into every map from toMap; the Map constructor treats any version
     * above 1 as holding a string id.
     */
    private static final int CURRENT_VERSION = 2;

    UUID jobId;
    private List<ScriptJobUnit> units = new ArrayList<ScriptJobUnit>();

    public ScriptJob( UUID jobId ) {
        this.jobId = jobId;
    }

    public ScriptJob( Map map ) {
        this.units = new ArrayList<ScriptJobUnit>();
        // The version is only unboxed when a jobId key exists, so such maps must also carry an int
        // version. A map without jobId gets a fresh random id, and so does one with version 0 or
        // below.
        if ( map.containsKey( "jobId" ) && ( ( (int) map.get( "version" )
                                               > 1 ) ) ) {
            this.jobId = UUID.fromString( (String) map.get( "jobId" ) );
        } else if ( map.containsKey( "jobId" ) && ( (int) map.get( "version" )
                                                    == 1 ) ) {
            // Version 1 maps hold the id as a UUID object rather than as text.
            this.jobId = (UUID) map.get( "jobId" );
        } else {
            this.jobId = UUID.randomUUID();
        }
        // The unit list key must be present. Each entry is rebuilt through ScriptJobUnit.fromMap,
        // which applies its own per-unit version check.
        List<Map> unitsMaps = (List<Map>) map.get( "intelliShellScriptJobUnits" );
        for ( Map unitMap : unitsMaps ) {
            units.add( ScriptJobUnit.fromMap( unitMap ) );
        }
    }

    public UUID getJobId() {
        return jobId;
    }

    /**
     * This stores the given list itself, so later changes the caller makes to that list show up in
     * this job.
     */
    public void setUnits( List<ScriptJobUnit> units ) {
        this.units = units;
    }

    public List<ScriptJobUnit> getUnits() {
        return this.units;
    }

    public ScriptJob copy() {
        // Because the copy goes through toMap and the Map constructor, it keeps the same job id
        // but has new unit objects. It does not carry the listeners, which toMap leaves out.
        return new ScriptJob( this.toMap() );
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put( "version", CURRENT_VERSION );
        // The id is written as text, which is what readers expect for version 2.
        map.put( "jobId", this.jobId.toString() );
        List<Map> unitsMaps = this.units.stream()
                                     .map( ScriptJobUnit::toMap )
                                     .collect( Collectors.toList() );
        map.put( "intelliShellScriptJobUnits", unitsMaps );
        return map;
    }

    /**
     * Copies the current ScriptJob by generating a new similar script job with new IDs. (including units IDs).
     * 
     * @return ScriptJob - similar but with new IDs
     */
    public ScriptJob copyWithNewIds() {
        // The copy is taken first so that regenerating ids changes only the new job, never this
        // one.
        ScriptJob newJob = this.copy();
        newJob.regenerateIds();
        return newJob;
    }

    public void regenerateIds() {
        this.jobId = UUID.randomUUID();
        // Only the unit ids change; each unit keeps its sourceId.
        for ( ScriptJobUnit unit : this.units ) {
            unit.regenerateUnitId();
        }
    }

    /**
     * Field names come from getDeclaredField, so renaming a field fails here with
     * NoSuchFieldException. The first failure is logged and skips every alias after it, including
     * all the type aliases.
     */
    public static void registerConverters( XStream stream ) {
        try {
            stream.aliasField( "IZ", ScriptJob.class, ScriptJob.class.getDeclaredField( "jobId" )
                                                                     .getName() );
            stream.aliasField( "Ja", ScriptJob.class, ScriptJob.class.getDeclaredField( "units" )
                                                                     .getName() );

            stream.aliasField( "Jb", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "unitId" )
                                                                             .getName() );
            stream.aliasField( "fJ", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "sourceId" )
                                                                             .getName() );
            stream.aliasField( "Jc", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "script" )
                                                                             .getName() );
            stream.aliasField( "Jd", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "targetFilePath" )
                                                                             .getName() );
            stream.aliasField( "Je", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "label" )
                                                                             .getName() );
            // "IA" is used again for ConnectionSourceLabel.source. Field aliases are set per
            // declaring class, so the two do not clash.
            stream.aliasField( "IA", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "source" )
                                                                             .getName() );
            stream.aliasField( "Jf", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "target" )
                                                                             .getName() );
            stream.aliasField( "Jg", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "listeners" )
                                                                             .getName() );
            stream.aliasField( "Jh", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField( "unitNumber" )
                                                                             .getName() );
            stream.aliasField( "IA", ConnectionSourceLabel.class, ConnectionSourceLabel.class.getDeclaredField( "source" )
                                                                                             .getName() );

            stream.aliasField( "Ji", UnitTabEntry.class, UnitTabEntry.class.getDeclaredField( "index" )
                                                                           .getName() );
            stream.aliasField( "Gb", UnitTabEntry.class, UnitTabEntry.class.getDeclaredField( "unit" )
                                                                           .getName() );
            stream.aliasField( "Jj", UnitTabEntry.class, UnitTabEntry.class.getDeclaredField( "tabItem" )
                                                                           .getName() );

            stream.aliasField( "Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField( "invalidPathState" )
                                                                           .getName() );
            stream.aliasField( "Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField( "container" )
                                                                           .getName() );

            stream.aliasField( "Jm", InvalidPathState.class, InvalidPathState.class.getDeclaredField( "invalidPath" )
                                                                                   .getName() );
            stream.aliasField( "Jn", InvalidPathState.class, InvalidPathState.class.getDeclaredField( "valid" )
                                                                                   .getName() );

            stream.aliasField( "bsa", ExportFile.class, ExportFile.class.getDeclaredField( "folder" )
                                                                        .getName() );
            stream.aliasField( "boa", ExportFile.class, ExportFile.class.getDeclaredField( "fileName" )
                                                                        .getName() );

            // Type aliases make XStream write and read these classes under the given names instead
            // of their own class names.
            stream.aliasType( "t3.eldanex.gui.h.a.b.a", ScriptJob.class );
            stream.aliasType( "t3.eldanex.gui.h.a.b.b", ScriptJobUnit.class );
            stream.aliasType( "t3.eldanex.gui.h.a.b.d", UnitTabEntry.class );
            stream.aliasType( "t3.eldanex.gui.h.a.b.e", ScriptTarget.class );
            stream.aliasType( "t3.eldanex.gui.h.a.b.f", InvalidPathState.class );
            stream.aliasType( "t3.utils.export.u", ExportContainer.class );
            stream.aliasType( "t3.utils.export.w", ExportFile.class );

        } catch ( NoSuchFieldException e ) {
            Logger.error( e, "Field not found" );
        }
    }
}
