/*
 * ToolException that keeps, in a public field, the option that the tool at the given path does not
 * support.
 */
package app.cyretor;

import java.nio.file.Path;

import t3.utils.ToolArg;

public class UnsupportedOptionException extends ToolException {
    public final ToolArg option;

    UnsupportedOptionException (ToolArg option, Path toolPath) {
        super("Option " + option + " is not supported by " + toolPath);
        this.option = option;
    }
}
