/*
 * Holds an ordered list of CommandField children in the inherited value slot, cast to ArrayList at
 * each access. Every element is named after its position as a decimal string. append, setAt and
 * replaceByName each link the new child's parent, link and root to this array. getChild looks
 * children up by that name, while getElementAt uses list position. Removals do not rename later
 * elements, so names and positions can drift apart until renumberChildren rewrites them.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayField extends ContainerField {
   public ArrayField(String name) {
      super(name, FieldType.ARRAY);
      this.value = new ArrayList();
   }

   /**
    * Fills the array with pSize placeholder subdocuments named "0" to pSize-1; a negative pSize
    * makes the ArrayList constructor throw.
    */
   public ArrayField(String name, int pSize) {
      super(name, FieldType.ARRAY);
      this.value = new ArrayList(pSize);

      for(int i = 0; i < pSize; ++i) {
         this.append(new CommandSubdocument("placeholder"));
      }

      this.renumberChildren();
   }

   /**
    * The name is taken from the size before the add, so it equals the new index: appending to a
    * three-element array names the field "3".
    */
   public void append(CommandField pField) {
      ArrayList<CommandField> values = (ArrayList)this.value;
      pField.parent = this;
      pField.root = this.root;
      pField.link = this;
      pField.name = String.valueOf(values.size());
      values.add(pField);
   }

   /**
    * Only the name of pFieldName is used, parsed as an index. A non-numeric name returns false
    * with nothing changed, while an index outside the list throws from ArrayList.set.
    */
   public boolean replaceByName(CommandField pFieldName, CommandField pField) {
      ArrayList<CommandField> values = (ArrayList)this.value;

      int index;
      try {
         index = Integer.parseInt(pFieldName.getName());
      } catch (NumberFormatException e) {
         return false;
      }

      values.set(index, pField);
      pField.parent = this;
      pField.root = this.root;
      pField.link = this;
      pField.name = String.valueOf(index);
      return true;
   }

   /**
    * Works like replaceByName but takes the index text directly.
    */
   public boolean setAt(String pFieldName, CommandField pField) {
      ArrayList<CommandField> values = (ArrayList)this.value;

      int index;
      try {
         index = Integer.parseInt(pFieldName);
      } catch (NumberFormatException e) {
         return false;
      }

      values.set(index, pField);
      pField.parent = this;
      pField.root = this.root;
      pField.link = this;
      pField.name = String.valueOf(index);
      return true;
   }

   @Override
   public List getChildren() {
      return (List)this.value;
   }

   @Override
   public CommandField getChild(String pFieldName) {
      Iterator iterator = ((List)this.value).iterator();

      while(iterator.hasNext()) {
         CommandField field = (CommandField)iterator.next();
         if (field.name.equals(pFieldName)) {
            return field;
         }
      }

      return null;
   }

   public List getElements() {
      return (List)this.value;
   }

   /**
    * Only indexes at or past the end return null; a negative pIndex reaches ArrayList.get and
    * throws.
    */
   public CommandField getElementAt(int pIndex) {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return pIndex >= fields.size() ? null : (CommandField)fields.get(pIndex);
   }

   /**
    * Non-numeric text yields null instead of throwing.
    */
   public CommandField getElementByIndex(String pFieldName) {
      int index;
      try {
         index = Integer.parseInt(pFieldName);
      } catch (NumberFormatException e) {
         return null;
      }

      return this.getElementAt(index);
   }

   public CommandField getFirst() {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return fields.isEmpty() ? null : (CommandField)fields.get(0);
   }

   public CommandField getLast() {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return fields.isEmpty() ? null : (CommandField)fields.get(fields.size() - 1);
   }

   public CommandField removeFirst() {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return fields.isEmpty() ? null : (CommandField)fields.remove(0);
   }

   public CommandField removeLast() {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return fields.isEmpty() ? null : (CommandField)fields.remove(fields.size() - 1);
   }

   /**
    * Unlike getElementAt, both bounds are checked, so any out-of-range index returns null.
    */
   public CommandField removeAt(int pIndex) {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      return pIndex >= 0 && pIndex < fields.size() ? (CommandField)fields.remove(pIndex) : null;
   }

   public void clear() {
      ArrayList<CommandField> fields = (ArrayList)this.value;
      fields.clear();
   }

   /**
    * Compares by reference, so an equal but distinct field is not found and -1 is returned.
    */
   public int indexOf(CommandField pField) {
      ArrayList<CommandField> fields = (ArrayList)this.value;

      for(int i = 0; i < fields.size(); ++i) {
         if (fields.get(i) == pField) {
            return i;
         }
      }

      return -1;
   }

   @Override
   public boolean hasChildren() {
      return !((ArrayList)this.value).isEmpty();
   }

   @Override
   public int getChildCount() {
      return ((ArrayList)this.value).size();
   }

   /**
    * Rewrites each element's name to its current position through setName, restoring the
    * name-equals-index rule after removals.
    */
   public void renumberChildren() {
      ArrayList<CommandField> values = (ArrayList)this.value;
      int maxVal = values.size();

      for(int i = 0; i < maxVal; ++i) {
         ((CommandField)values.get(i)).setName(String.valueOf(i));
      }

   }

   @Override
   public void addChild(CommandField pField) {
      this.append(pField);
   }

   @Override
   public void applyMatchMode(DiffType pDiffType) {
      super.applyMatchMode(pDiffType);
      Iterator iterator = ((List)this.value).iterator();

      while(iterator.hasNext()) {
         CommandField child = (CommandField)iterator.next();
         child.applyMatchMode(pDiffType);
      }

   }

   @Override
   public String toString() {
      List theChildren = (List)this.value;
      int nVal = 0;
      Iterator iterator = theChildren.iterator();

      while(true) {
         while(true) {
            CommandField field;
            do {
               if (!iterator.hasNext()) {
                  return "[ " + nVal + " elements ]";
               }

               field = (CommandField)iterator.next();
            } while(field != null && field.isHidden());

            ++nVal;
         }
      }
   }

   /**
    * True only when at least one element is non-null and every non-null element is of type OBJECT.
    * An empty or all-null array returns false; object, null, object returns true.
    */
   public boolean isObjectArray() {
      boolean allNull = true;
      Iterator iterator = this.getElements().iterator();

      while(iterator.hasNext()) {
         CommandField child = (CommandField)iterator.next();
         if (child != null) {
            allNull = false;
            if (child.getType() != FieldType.OBJECT) {
               return false;
            }
         }
      }

      return !allNull;
   }

   @Override
   public CommandField copy() {
      ArrayField copy = new ArrayField(this.name);
      copy.setType(this.getType());
      Iterator iterator = this.getChildren().iterator();

      while(iterator.hasNext()) {
         CommandField child = (CommandField)iterator.next();
         copy.append(child.copy());
      }

      copy.parent = this.parent;
      return copy;
   }
}
