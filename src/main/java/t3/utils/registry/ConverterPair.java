/*
 * Exposes two untyped Function objects, one for each text direction.
 */
package t3.utils.registry;

import java.util.function.Function;

public interface ConverterPair {

	public Function getToText();

	public Function getFromText();

}
