package t3.utils.references;

/**
 * A reference from a document node to something outside its document.
 */
public interface NodeReference {
}
