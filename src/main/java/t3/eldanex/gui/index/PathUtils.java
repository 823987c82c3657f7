/*
 * Builds file system paths from user-supplied strings, replacing characters that Windows forbids
 * in file names with fixed placeholder tokens; on other platforms strings pass through unchanged.
 * resolvePath sanitizes every segment, including the first, before joining them.
 */
package t3.eldanex.gui.index;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import t3.utils.Platform;

/**
 * Utility methods for resolving paths from sanitized strings.
 * Only sanitizes when the current OS is Windows.
 *
 */
public class PathUtils {

	/**
	 * Insertion order fixes the order of replacement. No token contains any of the replaced
	 * characters, so later replacements never alter a token inserted earlier.
	 */
	private static final Map REPLACEMENTS = new LinkedHashMap<>();

	static {
		REPLACEMENTS.put("\\", "_3t_backslash_");
		REPLACEMENTS.put("/", "_3t_slash_");
		REPLACEMENTS.put(":", "_3t_colon_");
		REPLACEMENTS.put("*", "_3t_asterisk_");
		REPLACEMENTS.put("?", "_3t_question_");
		REPLACEMENTS.put("\"", "_3t_quote_");
		REPLACEMENTS.put("<", "_3t_lt_");
		REPLACEMENTS.put(">", "_3t_gt_");
		REPLACEMENTS.put("|", "_3t_pipe_");
	}

	public static boolean allNotBlank(final String... strings) {
		return Arrays.stream(strings).allMatch(StringUtils::isNotBlank);
	}

	public static Path resolvePath(final String first, final String... strings) {
		return Path.of(sanitize(first), Arrays.stream(strings).map(PathUtils::sanitize).toArray(String[]::new));
	}

	/**
	 * For example, on Windows "a:b" becomes "a_3t_colon_b".
	 */
	public static String sanitize(String str) {
		if (!Platform.isWindows()) {
			return str;
		}

		for (Map.Entry<String, String> entry : (Set<Map.Entry>) REPLACEMENTS.entrySet()) {
			str = str.replace(entry.getKey(), entry.getValue());
		}
		return str;
	}

}
