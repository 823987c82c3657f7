/*
 * Callback, usable as a lambda, that supplies a Color on demand.
 */
package t3.utils.widgets;

import org.eclipse.swt.graphics.Color;

@FunctionalInterface
public interface ColorProvider {

	public Color getColor();
}
