/*
 * Wraps the ExportContainer a unit writes to, together with an InvalidPathState that starts valid
 * and records a rejected path. Its map form holds the container map and, only for an invalid
 * target, the invalid path, which is how fromMap recovers the state.
 */
package t3.eldanex.gui.intellishell.job;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.export.ExportContainer;

public class ScriptTarget {

    private final InvalidPathState invalidPathState;
    private ExportContainer container;

    public ScriptTarget( ExportContainer container ) {
        this.invalidPathState = InvalidPathState.createValid();
        this.container = container;
    }

    public ExportContainer getContainer() {
        return this.container;
    }

    public String getContainerType() {
        return this.container.getType();
    }

    public Map toMap() {
        final Map scriptTarget = new HashMap();
        scriptTarget.put( "container", this.container.toMap() );
        // An invalid target with no path set still writes "", because getInvalidPath never returns
        // null. fromMap treats that non-null "" as invalid too, so validity survives the round
        // trip.
        if ( ! isValid() ) {
            scriptTarget.put( "invalidPath", getInvalidPath() );
        }
        return scriptTarget;
    }

    public static ScriptTarget fromMap( Map targetMap ) {
        // The container key is required, and the new target starts valid until the check below.
        ScriptTarget scriptTarget = new ScriptTarget( ExportContainer.fromMap( (Map) targetMap.get( "container" ) ) );
        if ( null != targetMap.get( "invalidPath" ) ) {
            scriptTarget.setInvalidPath( (String) targetMap.get( "invalidPath" ) );
            scriptTarget.setValid( false );
        }
        return scriptTarget;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        ScriptTarget that = (ScriptTarget) o;
        // Only the container counts, so a valid and an invalid target over the same container are
        // equal and hash alike.
        return Objects.equals( container, that.container );
    }

    @Override
    public int hashCode() {
        return Objects.hash( container );
    }

    public String describe() {
        return container.toString();
    }

    public void setValid( boolean valid ) {
        this.invalidPathState.setValid( valid );
    }

    public void setInvalidPath( String invalidPath ) {
        this.invalidPathState.setInvalidPath( invalidPath );
    }

    public boolean isValid() {
        return this.invalidPathState.isValid();
    }

    public String getInvalidPath() {
        return this.invalidPathState.getInvalidPath();
    }
}
