/*
 * Represents one named field in a document tree, holding one instance child per observed value
 * type together with counts and share ratios. Counts come in through getOrCreateChild, which
 * merges all numeric types into a single NUMBER child that keeps its own per-subtype counts. After
 * counting, computeShares and computeGlobalShare turn the counts into ratios against the direct
 * parent, the nearest enclosing field and the whole tree. The kind decides how names and paths are
 * built, and toFieldModel and restoreFrom convert the node to and from a FieldModel.
 */
package t3.i.model;

import java.util.Collection;
import java.util.TreeMap;

import javafx.util.Pair;

import t3.schema.model.dto.FieldModel;
import t3.schema.model.dto.NodeModel;
import t3.utils.NumberTypes;
import app.utils.document.FieldType;

public class FieldNode extends DocumentNode {

   //Basic properties
   String                   name;
   /**
    * Keyed and ordered by the string form of the type, so iteration order and serialized order
    * follow those strings, and two types with the same string would share one slot.
    */
   final TreeMap<FieldType, InstanceNode> children =
         new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
   /**
    * count divided by the direct parent's count; a root keeps 1 once computeShares has run.
    */
   double parentShare = 0;
   double ancestorShare = 0;
   /**
    * Chooses between plain field, array element and array summary naming in getName, toString and
    * isElementOfArray.
    */
   TextSetter kind;

   public FieldNode(final DocumentNode parent, final String name) {
      this(parent, name, TextSetter.DOC_FIELD);
   }

   public FieldNode(DocumentNode parent, String name, TextSetter kind) {
      super(parent);
      this.name = name;
      this.kind = kind;
   }

   /**
    * An array summary appends its own name directly to the enclosing field's name with no
    * separator; an array element joins them with a dot, giving "tags.0" for element "0" of "tags",
    * or ".0" when there is no enclosing field.
    */
   public final String getName() {
      final String tmp;
      if (kind == TextSetter.ARRAY_ELEMENTS_SUMMARY) {
         tmp = name;
         final FieldNode parent = getDocumentParent();
         if (parent != null) return (parent.getName()) +  tmp;
      } else if (kind == TextSetter.ARRAY_ELEMENT) {
         final FieldNode parent = getDocumentParent();
         String name = "";
         if (parent != null) name = parent.getName();
         return name+ "." + this.name;
      } else tmp = name;
      return tmp;
   }

   public String getLocalName() {
      return name;
   }

   public final Collection<InstanceNode> getChildren() {
      return children.values();
   }

   public final ObjectField getObjectChild() {
      return (ObjectField) children.get(FieldType.OBJECT);
   }

   public final ArrayField getArrayChild() {
      return (ArrayField) children.get(FieldType.ARRAY);
   }

   public final ObjectField ensureObjectChild() {
      return (ObjectField) getOrCreateChild(FieldType.OBJECT, 0);
   }

   public final ArrayField ensureArrayChild() {
      return (ArrayField) getOrCreateChild(FieldType.ARRAY, 0);
   }

   public final InstanceNode incrementChild(final FieldType type) {
      return getOrCreateChild(type, 1);
   }

   /**
    * Adds add to this field's count and to the matching child, creating the child on first use; an
    * add of 0 creates the child without counting it, as ensureObjectChild and ensureArrayChild do.
    */
   public final InstanceNode getOrCreateChild(final FieldType type, final long add) {
      count += add;
      FieldType actualType = type;
      // Every type that NumberTypes.numericType recognises is stored under the single NUMBER key,
      // while the original type is still passed to addCount so the right numeric part is counted.
      if (NumberTypes.numericType(type).isPresent()) actualType = FieldType.NUMBER;
      InstanceNode child = children.get(actualType);
      if (child == null) {
         child = InstanceFactory.create(this, actualType);
         children.put(actualType, child);
      }
      if (child instanceof NumericField) ((NumericField) child).addCount(type, add);
      else child.count += add;
      return child;
   }

   public final boolean isRoot() {
      return parent == null;
   }

   /**
    * Multiplies by the parent's global share, so parents must be computed before their children; a
    * root uses its parentShare directly.
    */
   @Override
   public void computeGlobalShare() {
      if (parent == null) globalShare = parentShare;
      else globalShare = parentShare * parent.globalShare;
   }

   private void computeParentShare() {
      if (parent == null) {
         parentShare = 1;
         return;
      }
      // Computed in doubles, so a parent count of 0 gives NaN or Infinity rather than an
      // exception.
      parentShare = (double) count / (double) parent.count;
   }

   public final double getParentShare() {
      return parentShare;
   }

   /**
    * Like parentShare but relative to the nearest enclosing field, skipping intermediate instance
    * nodes.
    */
   private void computeAncestorShare() {
      FieldNode ancestor = getDocumentParent();
      if (ancestor == null) ancestorShare = 1;
      else ancestorShare = (double) count / (double) ancestor.count;
   }

   public final double getAncestorShare() {
      return ancestorShare;
   }

   /**
    * Both ratios read counts only, so they are valid only after all counting is done.
    */
   @Override
   public void computeShares() {
      computeParentShare();
      computeAncestorShare();
   }

   @Override
   public boolean hasData() {
      return !children.isEmpty();
   }

   public FieldModel toFieldModel() {

      //Constructing model
      final FieldModel model = new FieldModel();
      super.fillModel(model);
      model.name = name;
      children.forEach((k, v) -> model.instances.put(k.toString(), v.toInstanceModel()));
      model.parentShare = parentShare;
      model.ancestorShare = ancestorShare;
      model.kind = kind.toString();
      return model;
   }

   /**
    * Strips brackets, splits on dots and keeps only the first two segments: "a.b.c" gives ("a",
    * "b") and a name with no dot gives (name, "").
    */
   public final Pair getNamePair() {
      final String[] p = name.replace("[", "").replace("]", "").split("\\.");
      return new Pair<>(p[0], p.length > 1 ? p[1] : "");
   }

   /**
    * Rebuilds children from the model's instance map, converting each key with
    * FieldType.fromString; shares are restored as stored, not recomputed.
    */
   protected final FieldNode restoreFrom(final FieldModel model) {
      super.readModel(model);
      name = model.name;
      model.instances.forEach((k, v) -> children.put(FieldType.fromString(k), (InstanceNode) createFromModel(this, v)));
      parentShare = model.parentShare;
      ancestorShare = model.ancestorShare;
      kind = TextSetter.valueOf(model.kind);
      return this;
   }

   public final FieldNode getDocumentParent() {
      DocumentNode tmp = parent;
      while (tmp != null && !(tmp instanceof FieldNode)) tmp = tmp.parent;
      return (FieldNode) tmp;
   }

   /**
    * Joins local names from this field up to, but not including, the root with dots, so a root
    * field yields an empty string.
    */
   public String getFullPath() {
      final StringBuilder sb = new StringBuilder();
      FieldNode prevField = null;
      FieldNode field = this;
      final int escape = 100;
      int count = 0;
      do {
         // After 100 steps the walk stops and the path is prefixed with "...", which bounds the
         // loop even if the parent chain were to cycle.
         if (count++ >= escape) {
            sb.insert(0, "...");
            break;
         }
         if (field.isRoot()) break;
         if (prevField != null) sb.insert(0, ".");
         sb.insert(0, field.getLocalName());
         prevField = field;
         field = field.getDocumentParent();
      } while (field != null);
      return sb.toString();
   }

   public boolean isArrayElementsSummary() {
      return kind == TextSetter.ARRAY_ELEMENTS_SUMMARY;
   }

   public boolean isArrayElement() {
      return kind == TextSetter.ARRAY_ELEMENT;
   }

   public boolean isDocField() {
      return kind == TextSetter.DOC_FIELD;
   }

   public boolean hasArrayChild() {
      return null != children.get(FieldType.ARRAY);
   }

   /**
    * True only for an array element whose enclosing field is itself an array element, that is, an
    * element of a nested array.
    */
   public boolean isElementOfArray() {
      if (kind != TextSetter.ARRAY_ELEMENT) return false;
      final FieldNode parent = getDocumentParent();
      if (parent == null) return false;
      return parent.isArrayElement();
   }

   /**
    * Array elements show as their name in brackets, such as "[0]"; every other kind shows the
    * plain local name.
    */
   @Override
   public String toString() {

      //Index case
      if (kind == TextSetter.ARRAY_ELEMENT) return "[" + name + "]";
      return getLocalName();
   }

   @Override
   public NodeModel toModel() {
      return toFieldModel();
   }
}
