/*
 * Colours one line of text at a time for a StyledText line style listener. Each language holds two
 * regular expressions: one for quoted strings and one for words of the language. The string
 * pattern is searched first, and keywords are then searched only in the gaps between strings. The
 * ranges come back in document offsets. PLAIN has no patterns and so yields no ranges.
 */
package t3.utils.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

/**
 * The languages that a text editor colours: quoted strings in the string colour and the words of
 * the language in the keyword colour.
 */
public enum SyntaxLanguage {
    /**
     * Double- or single-quoted strings with backslash escapes; the keywords also take any "$word".
     */
    JAVA_JSON("\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'", "\\b(?:true|false|null|var|let|const|function|return|new)\\b|\\$\\w+"),
    /**
     * A quote inside an SQL string is written twice (''); the keywords match in any case through
     * (?i).
     */
    SQL("'(?:[^']|'')*'", "(?i)\\b(?:select|from|where|and|or|not|in|is|null|like|between|order|group|by|having|limit|offset|as|join|on|asc|desc|count|distinct)\\b"),
    PLAIN(null, null);

    private final Pattern strings;
    private final Pattern keywords;

    SyntaxLanguage(String strings, String keywords) {
        this.strings = strings == null ? null : Pattern.compile(strings);
        this.keywords = keywords == null ? null : Pattern.compile(keywords);
    }

    /**
     * The coloured ranges of one line, in order and not overlapping; words inside strings stay in
     * the string colour.
     */
    public StyleRange[] styles(String line, int lineOffset) {
        List<StyleRange> ranges = new ArrayList<>();
        if (strings == null) {
            return new StyleRange[0];
        }
        // Takes the display of the calling thread, so this must run on the UI thread, as line
        // style events do.
        Display display = Display.getCurrent();
        Matcher string = strings.matcher(line);
        int from = 0;
        while (string.find()) {
            addKeywords(ranges, line, from, string.start(), lineOffset, display);
            // Match offsets are relative to the line; adding lineOffset turns them into offsets in
            // the whole text.
            ranges.add(new StyleRange(lineOffset + string.start(), string.end() - string.start(),
                    display.getSystemColor(SWT.COLOR_DARK_GREEN), null));
            from = string.end();
        }
        addKeywords(ranges, line, from, line.length(), lineOffset, display);
        return ranges.toArray(new StyleRange[0]);
    }

    private void addKeywords(List<StyleRange> ranges, String line, int from, int to, int lineOffset, Display display) {
        // The region keeps the search inside one gap, so a keyword is never found within a string.
        Matcher keyword = keywords.matcher(line).region(from, to);
        while (keyword.find()) {
            StyleRange range = new StyleRange(lineOffset + keyword.start(), keyword.end() - keyword.start(),
                    display.getSystemColor(SWT.COLOR_DARK_BLUE), null);
            range.fontStyle = SWT.BOLD;
            ranges.add(range);
        }
    }
}
