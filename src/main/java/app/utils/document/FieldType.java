/*
 * Lists the field types a document can hold, each with a display description and, for many, a
 * shell-style literal value such as "NumberLong". fromString maps a description back to a
 * constant, fromValue a literal value and fromMongoTypeId a numeric id, each by linear scan in
 * declaration order. The static block runs after every constant exists. It sorts the selectable
 * types by description and builds the sorted list of all literal values.
 */
package app.utils.document;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.utils.Describable;
import t3.utils.gui.session.state.map.model.MapConvertible;

public enum FieldType implements Describable, MapConvertible {
   NULL("Null", "null"),
   OBJECT_ID("ObjectId", "ObjectId"),
   DBREF("Reference", "DBRef"),
   OBJECT("Object"),
   ARRAY("Array"),
   STRING("String"),
   NUMBER("Double"),
   NUMBER_INT("Int32", "NumberInt"),
   NUMBER_LONG("Int64", "NumberLong"),
   NUMBER_DECIMAL("Decimal128", "NumberDecimal"),
   BOOLEAN("Bool"),
   DATE("Date", "Date"),
   TIMESTAMP("Timestamp", "Timestamp"),
   CODE("Code"),
   CODE_WITH_SCOPE("Code (with scope)"),
   REGEX("RegEx"),
   BINARY("Binary", "BinData"),
   HEXADECIMAL("HexaDecimal", "HexData"),
   SYMBOL("Symbol", "Symbol"),
   MIN_KEY("Min key", "MinKey"),
   MAX_KEY("Max key", "MaxKey"),
   MIN_KEY_BRACE("MinKey()", "MinKey()"),
   MAX_KEY_BRACE("MaxKey()", "MaxKey()"),
   UNDEFINED("Undefined", "undefined"),
   ISODATE("ISO Date", "ISODate"),
   LUUID("LUUID", "LUUID"),
   CSUUID("CSUUID", "CSUUID"),
   JUUID("JUUID", "JUUID"),
   PYUUID("PYUUID", "PYUUID"),
   UUID("UUID", "UUID"),
   NAN("nan", "nan"),
   INFINITY("infinity", "infinity"),
   PLUS_INFINITY("+infinity", "+infinity"),
   MINUS_INFINITY("-infinity", "-infinity"),
   FUNCTION("function", "function"),
   CODEWSCOPE("CodeWScope", "CodeWScope"),
   TRUE("true", "true"),
   FALSE("false", "false"),
   UNKNOWN("Unknown"),
   MIXED("Mixed"),
   DOCUMENT("Document"),
   COLLECTION("Collection"),
   TIMESERIES_COLLECTION("CollectionTimeseries"),
   CLUSTERED_COLLECTION("CollectionClustered"),
   MULTIPLE("..."),
   ARRAY_DOCUMENT,
   ALL_TEXT_FIELDS;

   /**
    * Sorted in place by the static block; getSelectableTypes hands out this same array, so a
    * caller's changes are seen by all.
    */
   private static FieldType[] selectableTypes = new FieldType[]{STRING, ARRAY, BINARY, BOOLEAN, CODE, CODE_WITH_SCOPE, DATE, DBREF, NULL, NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL, OBJECT, OBJECT_ID, REGEX, SYMBOL, TIMESTAMP, MIN_KEY, MAX_KEY, UNDEFINED};
   /**
    * Filled once by the static block with every non-null value, then sorted; fieldTypes() returns
    * this same mutable list.
    */
   private static List fieldTypes = null;
   private final String description;
   private final String value;

   private FieldType(String pDescription) {
      this.description = pDescription;
      this.value = null;
   }

   private FieldType(String pDescription, String pValue) {
      this.description = pDescription;
      this.value = pValue;
   }

   /**
    * Used by ARRAY_DOCUMENT and ALL_TEXT_FIELDS, which therefore have no description or value and
    * print as "(unknown)".
    */
   private FieldType() {
      this.description = null;
      this.value = null;
   }

   /**
    * Matches the description exactly and case-sensitively, so "Int64" gives NUMBER_LONG. Null,
    * empty or unmatched text gives UNKNOWN.
    */
   public static FieldType fromString(String pDesc) {
      if (Strings.isNullOrEmpty(pDesc)) {
         return UNKNOWN;
      } else {
         FieldType[] types = values();
         int count = types.length;

         for(int i = 0; i < count; ++i) {
            FieldType v = types[i];
            if (pDesc.equals(v.description)) {
               return v;
            }
         }

         return UNKNOWN;
      }
   }

   /**
    * Unlike fromString, null, empty or unmatched input returns null rather than UNKNOWN.
    * "NumberLong" gives NUMBER_LONG, while "Int64" gives null.
    */
   public static FieldType fromValue(String pValue) {
      if (Strings.isNullOrEmpty(pValue)) {
         return null;
      } else {
         FieldType[] types = values();
         int count = types.length;

         for(int i = 0; i < count; ++i) {
            FieldType v = types[i];
            if (pValue.equals(v.value)) {
               return v;
            }
         }

         return null;
      }
   }

   public static List fieldTypes() {
      return fieldTypes;
   }

   /**
    * Returns the constant name, since the override below replaces what toString returns.
    */
   public String toEnumString() {
      return super.toString();
   }

   @Override
   public String toString() {
      return this.description != null ? this.description : "(unknown)";
   }

   @Override
   public String getDescription() {
      return this.description;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * Types not listed fall to the default and all share 0.
    */
   public int getMongoTypeId() {
      switch(this) {
      case ARRAY:
         return 4;
      case BINARY:
         return 5;
      case BOOLEAN:
         return 8;
      case CODE:
         return 13;
      case CODE_WITH_SCOPE:
         return 15;
      case DATE:
         return 9;
      case DBREF:
         return 12;
      case MIN_KEY:
         return -1;
      case MAX_KEY:
         return 127;
      case NULL:
         return 10;
      case NUMBER:
         return 1;
      case NUMBER_INT:
         return 16;
      case NUMBER_LONG:
         return 18;
      case NUMBER_DECIMAL:
         return 19;
      case OBJECT:
         return 3;
      case OBJECT_ID:
         return 7;
      case REGEX:
         return 11;
      case STRING:
         return 2;
      case SYMBOL:
         return 14;
      case TIMESTAMP:
         return 17;
      case UNDEFINED:
         return 6;
      default:
         return 0;
      }
   }

   /**
    * Returns the first constant in declaration order with a matching id. So 0, shared by every
    * unlisted type, maps to HEXADECIMAL, the first of them. An id no constant has, such as 99,
    * gives UNKNOWN.
    */
   public static FieldType fromMongoTypeId(int pId) {
      FieldType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         FieldType ft = types[i];
         if (pId == ft.getMongoTypeId()) {
            return ft;
         }
      }

      return UNKNOWN;
   }

   public static FieldType[] getSelectableTypes() {
      return selectableTypes;
   }

   /**
    * Only the constants in the second group return true; every other constant, listed or not,
    * reaches false through the shared default.
    */
   public static boolean isInPlaceEditable(FieldType pType) {
      switch(pType) {
      case ARRAY:
      case COLLECTION:
      case CLUSTERED_COLLECTION:
      case CSUUID:
      case DOCUMENT:
      case ISODATE:
      case JUUID:
      case LUUID:
      case MAX_KEY:
      case MAX_KEY_BRACE:
      case MIN_KEY:
      case MIN_KEY_BRACE:
      case MIXED:
      case MULTIPLE:
      case NAN:
      case NULL:
      case OBJECT:
      case PLUS_INFINITY:
      case PYUUID:
      case UNDEFINED:
      case UNKNOWN:
      case UUID:
      default:
         return false;
      case BINARY:
      case BOOLEAN:
      case CODE:
      case CODE_WITH_SCOPE:
      case DATE:
      case DBREF:
      case NUMBER:
      case NUMBER_DECIMAL:
      case NUMBER_INT:
      case NUMBER_LONG:
      case OBJECT_ID:
      case REGEX:
      case STRING:
      case SYMBOL:
      case TIMESTAMP:
         return true;
      }
   }

   @Override
   public Map toMap() {
      Map rv = new HashMap();
      rv.put("type", "bsonFieldType");
      rv.put("value", this.name());
      return rv;
   }

   static {
      // Every selectable type has a non-null description, which Comparator.comparing needs because
      // a null key would throw.
      Arrays.sort(selectableTypes, Comparator.comparing(FieldType::getDescription));
      fieldTypes = new ArrayList();
      FieldType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         FieldType t = types[i];
         if (null != t.value) {
            fieldTypes.add(t.value);
         }
      }

      // Uses natural String order, which is case-sensitive, so capitalised literals such as
      // "BinData" sort before lowercase ones such as "function".
      Collections.sort(fieldTypes);
   }
}
