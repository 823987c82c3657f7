package t3.eldanex.gui.intellishell.job;

import java.util.Optional;

public class InvalidPathState {

    /**
     * Empty while the path is valid; getInvalidPath turns empty into "".
     */
    public Optional Zv;
    /**
     * Volatile so a change of validity made on one thread is seen by others.
     */
    private volatile boolean Zw;

    public static InvalidPathState createValid() {
        return new InvalidPathState( true, Optional.empty() );
    }

    /**
     * A null valid throws when it is unboxed.
     */
    public InvalidPathState( Boolean valid, Optional invalidPath ) {
        this.Zw = valid;
        this.Zv = invalidPath;
    }

    public boolean isValid() {
        return this.Zw;
    }

    public void setValid( Boolean valid ) {
        this.Zw = valid;
    }

    public void setInvalidPath( String invalidPath ) {
        this.Zv = Optional.ofNullable( invalidPath );
    }

    public String getInvalidPath() {
        return (String) Zv.orElse( "" );
    }
}
