/*
 * Pairs an option name with its argument list and gives typed access to the arguments. An
 * out-of-range index gives the caller's default, and a value of the wrong type gives null. Numbers
 * are read through NumberFormats by way of their string form. equals and hashCode use both the
 * name and the arguments.
 */
package t3.utils.registry.query;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.NumberFormats;

public class QueryOption {

	private final String name;
	private final List arguments;

	public QueryOption(String name, Object... args) {
		this.name = name;
		// Arrays.asList wraps the varargs array as a fixed-size list.
		arguments = Arrays.asList(args);
	}

	public String getName() {
		return name;
	}

	public int size() {
		return arguments.size();
	}

	public Object get(int i) {
		return arguments.get(i);
	}

	public Object getValueOr(int index, final Class clazz, Object defaultValue) {
		if (index < 0 || index >= arguments.size()) {
			return defaultValue;
		}

		try {
			return clazz.cast(get(index));
		} catch (ClassCastException e) {
			Logger.debug(e);
			// For example, with arguments ("x"), getValueOr(0, Integer.class, 7) gives null, while
			// getValueOr(3, Integer.class, 7) gives 7.
			return null;
		}
	}

	public Object getValue(int index, final Class clazz) {
		return getValueOr(index, clazz, null);
	}
	
	public String getString(int index) {
		if (index < 0 || index >= arguments.size()) {
			// An out-of-range index gives null, which getNumber passes on to parseNumber.
			return null;
		}
		return NumberFormats.asString(get(index));
	}
	
	public Number getNumber(int index) {
		return NumberFormats.parseNumber(getString(index));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		QueryOption that = (QueryOption) o;

		if (!name.equals(that.name))
			return false;
		return arguments.equals(that.arguments);
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + arguments.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// A null argument is shown as "null".
		return name + "(" + arguments.stream()
				.map(String::valueOf)
				.collect(Collectors.toList()) + ")";
	}

	public boolean isFind() {
		return name.equals("find");
	}

	public boolean isAggregate() {
		return name.equals("aggregate");
	}

}
