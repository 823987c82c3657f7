package app.cyretor;

import java.nio.file.Path;

import t3.utils.CommandArg;

public class UnsupportedOptionException extends ToolException {
    public final CommandArg option;

    /**
     * The message embeds the option's string form and the tool path.
     */
    UnsupportedOptionException (CommandArg option, Path toolPath) {
        super("Option " + option + " is not supported by " + toolPath);
        this.option = option;
    }
}
