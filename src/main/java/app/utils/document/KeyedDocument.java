/*
 * Models a top-level document that is its own root and has type DOCUMENT, with one child named by
 * keyName serving as its key. The key child is found by name through getChild, and its value is
 * read or evaluated on demand. When children are sorted, the key stays first if it is already at
 * position zero. Adding fields marks the document dirty, and registerConverters sets the XStream
 * names used to serialise it.
 */
package app.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.EvalContext;

public class KeyedDocument extends CommandSubdocument {
   // Field names are looked up by name in registerConverters.
   private String keyName;
   /**
    * Starts at 0, and copyDocument does not carry it over.
    */
   private int index;
   /**
    * Volatile so a change made by addField on one thread is seen by isDirty on another; every
    * addField call sets it.
    */
   protected volatile boolean dirty = false;
   public boolean bPP = false;

   public KeyedDocument() {
      this("", "");
   }

   public KeyedDocument(String pName, String pKeyName) {
      super(pName);
      this.keyName = pKeyName;
      this.root = this;
      this.type = FieldType.DOCUMENT;
      this.index = 0;
   }

   public CommandField findByKeyName() {
      return this.getChild(this.keyName);
   }

   /**
    * Yields null both when no key child is found and when the key child's value is null.
    */
   public Object getValueByKey() {
      CommandField f = this.findByKeyName();
      return f == null ? null : f.getValue();
   }

   public Object evaluateKey(EvalContext pCtx) {
      CommandField f = this.findByKeyName();
      return f == null ? null : f.evaluate(pCtx);
   }

   public String getKeyName() {
      return this.keyName;
   }

   /**
    * Direct children of pType come first. When pRecursive is set, each container child's
    * collectByType results follow, in child order.
    */
   public List collectFieldsByType(FieldType pType, boolean pRecursive) {
      List<CommandField> rv = this.getChildren().stream().filter((child) -> {
         return child.getType() == pType;
      }).collect(Collectors.toList());
      if (pRecursive) {
         List<CommandField> containers = this.getChildren().stream().filter((child) -> {
            return child instanceof ContainerField;
         }).collect(Collectors.toList());
         Iterator iterator = containers.iterator();

         while(iterator.hasNext()) {
            CommandField container = (CommandField)iterator.next();
            rv.addAll(((ContainerField)container).collectByType(pType));
         }
      }

      return rv;
   }

   @Override
   protected void sortChildren() {
      ArrayList<CommandField> theChildren = (ArrayList)this.value;
      this.sortedChildren = new CommandField[0];
      this.sortedChildren = theChildren.toArray(this.sortedChildren);
      int maxSortIndex = theChildren.size();
      int ix = 0;
      if (!theChildren.isEmpty()) {
         CommandField f = theChildren.get(0);
         if (f.name.equals(this.keyName)) {
            ix = 1;
         }
      }

      Arrays.sort(this.sortedChildren, ix, maxSortIndex, this.childComparator);
   }

   @Override
   public void addField(CommandField pField) {
      this.dirty = true;
      super.addField(pField);
   }

   public void setKeyName(String pValue) {
      this.keyName = pValue;
   }

   public int getIndex() {
      return this.index;
   }

   public void setIndex(int pValue) {
      this.index = pValue;
   }

   public boolean isDirty() {
      return this.dirty;
   }

   @Override
   public String getDisplayPrefix() {
      return "";
   }

   /**
    * Copies the name, the key name and deep copies of the children. Adding the children through
    * addField marks the copy dirty when there is at least one, and index and bPP keep their
    * defaults.
    */
   public KeyedDocument copyDocument() {
      KeyedDocument copy = new KeyedDocument();
      copy.keyName = this.keyName;
      copy.root = copy;
      copy.name = this.name;
      Iterator iterator = this.getChildren().iterator();

      while(iterator.hasNext()) {
         CommandField child = (CommandField)iterator.next();
         copy.addField(child.copy());
      }

      return copy;
   }

   /**
    * Registers one type alias and three alias names for each of four fields; a
    * NoSuchFieldException stops the remaining registrations and is only logged.
    */
   public static void registerConverters(XStream pXS) {
      pXS.aliasType("t3.utils.document.g", KeyedDocument.class);

      try {
         pXS.aliasField("aWq", KeyedDocument.class, KeyedDocument.class.getDeclaredField("keyName").getName());
         pXS.aliasField("bge", KeyedDocument.class, KeyedDocument.class.getDeclaredField("index").getName());
         pXS.aliasField("bgf", KeyedDocument.class, KeyedDocument.class.getDeclaredField("dirty").getName());
         pXS.aliasField("bgg", KeyedDocument.class, KeyedDocument.class.getDeclaredField("bPP").getName());
         pXS.aliasField("aXs", KeyedDocument.class, KeyedDocument.class.getDeclaredField("keyName").getName());
         pXS.aliasField("bhg", KeyedDocument.class, KeyedDocument.class.getDeclaredField("index").getName());
         pXS.aliasField("bhh", KeyedDocument.class, KeyedDocument.class.getDeclaredField("dirty").getName());
         pXS.aliasField("bhi", KeyedDocument.class, KeyedDocument.class.getDeclaredField("bPP").getName());
         pXS.aliasField("aXO", KeyedDocument.class, KeyedDocument.class.getDeclaredField("keyName").getName());
         pXS.aliasField("bhI", KeyedDocument.class, KeyedDocument.class.getDeclaredField("index").getName());
         pXS.aliasField("bhJ", KeyedDocument.class, KeyedDocument.class.getDeclaredField("dirty").getName());
         pXS.aliasField("bhK", KeyedDocument.class, KeyedDocument.class.getDeclaredField("bPP").getName());
      } catch (NoSuchFieldException e) {
         Logger.error(e, "Field not found");
      }

   }

   @Override
   public CommandField copy() {
      return this.copyDocument();
   }
}
