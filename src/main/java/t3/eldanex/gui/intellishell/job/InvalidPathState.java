/*
 * Holds whether a script target's path is valid and, if it is not, the rejected path; ScriptTarget
 * owns one and serializes it.
 */
package t3.eldanex.gui.intellishell.job;

import java.util.Optional;

public class InvalidPathState {

    public Optional invalidPath;
    private volatile boolean valid;

    public static InvalidPathState createValid() {
        return new InvalidPathState( true, Optional.empty() );
    }

    public InvalidPathState( Boolean valid, Optional invalidPath ) {
        this.valid = valid;
        this.invalidPath = invalidPath;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid( Boolean valid ) {
        this.valid = valid;
    }

    public void setInvalidPath( String invalidPath ) {
        this.invalidPath = Optional.ofNullable( invalidPath );
    }

    public String getInvalidPath() {
        // An empty Optional reads as "", so callers never get null here.
        return (String) invalidPath.orElse( "" );
    }
}
