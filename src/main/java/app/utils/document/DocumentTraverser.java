/*
 * Adapts a CommandField tree to Guava's TreeTraverser, so traversals take each node's children
 * from getChildren.
 */
package app.utils.document;

import com.google.common.collect.TreeTraverser;

class DocumentTraverser extends TreeTraverser {
   final CommandField root;

   DocumentTraverser(CommandField pRoot) {
      this.root = pRoot;
   }

   public Iterable childrenOf(CommandField pFieldNode) {
      return pFieldNode.getChildren();
   }

   @Override
   public Iterable children(Object pNode) {
      return this.childrenOf((CommandField)pNode);
   }
}
