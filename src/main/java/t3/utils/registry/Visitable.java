/*
 * Declares a single accept method that takes a ValidatorVisitor.
 */
package t3.utils.registry;

public interface Visitable {
	
	public void accept(ValidatorVisitor visitor);

}
