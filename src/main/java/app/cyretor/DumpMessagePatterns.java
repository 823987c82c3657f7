/*
 * Regular expressions that match single lines of dump-tool output, built from fragments inherited
 * from ToolOutputPatterns. ShellToolExecutor.parseLine reads their named groups: db and
 * collection, numOfDocs, path, message, done and total.
 */
package app.cyretor;

import java.util.regex.Pattern;

import t3.utils.tooloutput.patterns.ToolOutputPatterns;

public class DumpMessagePatterns extends ToolOutputPatterns {
    /**
     * Greedy, so it takes the rest of the line, trailing spaces included, because the closing \s*$
     * can then match empty.
     */
    public static final Pattern pathPattern = Pattern.compile("(?<path>.*)");
    public static final Pattern repairFoundPattern = Pattern.compile("^\\s*" + linePrefixPattern +
        "\\s*(?<message>repair\\s+cursor\\s+found\\s"+docCountPattern+"\\s+in\\s+" 
        + namespacePattern + ")\\s*$"
    );
    public static final Pattern repairWritingPattern = Pattern.compile("^\\s*" + linePrefixPattern +
        "\\s*(?<message>writing\\s+repair\\s+of\\s+" + namespacePattern + "\\s+to\\s+"
        + pathPattern + ")\\s*$"
    );

    /**
     * Needs exactly one whitespace character before "to archive" or "to". parseLine tries this
     * after the repair and metadata forms.
     */
    public static final Pattern writingPattern = Pattern.compile("^\\s*"
        + linePrefixPattern + "\\s*(?<message>writing\\s+" + namespacePattern +"\\s{1}((to archive)|(to))\\s+" 
        + pathPattern + ")\\s*$"
    );

    public static final Pattern writingMetadataPattern = Pattern.compile("^\\s*"
        + linePrefixPattern + "\\s*(?<message>writing\\s+" + namespacePattern 
        + "\\s+metadata\\s+to\\s+" + pathPattern + ")\\s*$"
    );

    public static final Pattern donePattern = Pattern.compile("^\\s*"
        + linePrefixPattern + "\\s*(?<message>done\\s+dumping\\s+" + namespacePattern + "\\s+\\("+docCountPattern+"\\))\\s*$");
    /**
     * A line prefix followed only by whitespace, which parseLine drops without calling the
     * listener.
     */
    public static final Pattern emptyPattern = Pattern.compile("^\\s*" + linePrefixPattern +
        "\\s+$"
    );
    /**
     * Namespace followed by an integer captured as done, with no trailing whitespace allowed
     * before the end.
     */
    public static final Pattern doneMarkerPattern = Pattern.compile("^\\s*" + linePrefixPattern +
        "\\s+" + namespacePattern + "\\s+" + namedGroup(integerPattern, "done") + "$"
    );

    public static final Pattern usersRolesPattern = Pattern.compile("^\\s*" + linePrefixPattern +
        "\\s*(?<message>dumping\\s+users\\s+and\\s+roles\\s+for\\s+" + databasePattern + ")\\s*$"
    );

    /**
     * Progress-bar line: namespace, done and total counts separated by a slash, then a decimal
     * percentage in parentheses.
     */
    public static final Pattern progressPattern = Pattern.compile("^\\s*"
        + linePrefixPattern + "\\s*" + progressBarPattern + "\\s+" + namespacePattern + 
        "\\s+" + namedGroup(integerPattern, "done") + "\\s*/\\s*" + namedGroup(integerPattern, "total") + "\\s+"
        + "\\(" + namedGroup(decimalPattern, "percentageDone") + "\\s*%\\)\\s*$"
    );
}
