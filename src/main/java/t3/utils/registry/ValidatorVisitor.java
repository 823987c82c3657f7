/*
 * Declares callbacks that bind a Function to a Class and receive converter pairs or Visitable
 * objects.
 */
package t3.utils.registry;

import java.util.function.Function;

public interface ValidatorVisitor {

	public void bindFunction(Class<?> type, Function<?, ?> functionType);

	public void visitRangeValidator(ConverterPair converterPair);

	public void visitPositiveValidator(Visitable vis);

}
