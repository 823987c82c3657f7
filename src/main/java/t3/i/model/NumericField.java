/*
 * Stands for all numeric values of one field as a single instance node, split into four part nodes
 * for int, long, decimal and double values. Counts from addCount and values from addValue are
 * routed to the matching part as well as to this node's own totals. Shares, global shares and data
 * presence are derived from the parts that have a non-zero count, which stream() supplies. The
 * node is saved as an ActiveConnection that carries each part's model, and readModel restores the
 * parts the same way.
 */
package t3.i.model;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.Decimal128;

import t3.schema.model.dto.ActiveConnection;
import t3.schema.model.dto.InstanceModel;
import t3.schema.model.dto.NodeModel;
import t3.utils.NumberTypes;
import app.utils.document.FieldType;

public class NumericField extends InstanceNode {

   /**
    * Created once in the constructor and never replaced; parts with a zero count are skipped by
    * stream().
    */
   private InstanceNode intValues, longValues, decimalValues, doubleValues;

   public NumericField(final FieldNode ref) {
      super(ref, FieldType.MULTIPLE);
      intValues = InstanceFactory.createPart(ref, FieldType.NUMBER_INT);
      longValues = InstanceFactory.createPart(ref, FieldType.NUMBER_LONG);
      decimalValues = InstanceFactory.createPart(ref, FieldType.NUMBER_DECIMAL);
      doubleValues = InstanceFactory.createPart(ref, FieldType.NUMBER);
   }

   /**
    * One non-empty part gives that part's type, several give MULTIPLE, and none gives NUMBER;
    * stream() is called twice because a stream can only be consumed once.
    */
   @Override
   public FieldType getType() {
      return stream().count() > 1 ? FieldType.MULTIPLE :
            stream().map(InstanceNode::getType).findAny().orElse(FieldType.NUMBER);
   }

   @Override
   public void computeGlobalShare() {
      globalShare = stream().mapToDouble(n ->
      {
         n.computeGlobalShare();
         return n.getGlobalShare();
      }).sum();
   }

   /**
    * Fixed order int, long, decimal, double, keeping only parts with a positive count.
    */
   public Stream<InstanceNode> stream() {
      final Stream<InstanceNode> tmp = Stream.of(intValues, longValues, decimalValues, doubleValues);
      return tmp.filter(n -> n.getCount() > 0);
   }

   @Override
   public String getTypeName() {
      return "Numeric";
   }

   /**
    * The fraction is the sum of the non-empty parts' fractions, each part being computed first as
    * a side effect.
    */
   @Override
   void computeShares() {
      fraction = stream().mapToDouble(n -> {
         n.computeShares();
         return n.getFraction();
      }).sum();
   }

   @Override
   public double getFraction() {
      return fraction;
   }

   @Override
   public boolean hasData() {
      return stream().findAny().isPresent();
   }

   @Override
   public boolean canExpand() {
      return false;
   }

   @Override
   public boolean hasNestedFields() {
      return false;
   }

   @Override
   public String toString() {
      return "Numeric";
   }

   /**
    * The raw value is counted here and then in the part matching its boxed class.
    */
   @Override
   protected void addValue(Object raw) {
      // A value NumberTypes cannot convert is recorded as Integer 0 and so lands in the int part;
      // number classes other than the four handled ones reach only this node's totals.
      raw = NumberTypes.toNumber(raw).orElse(0);
      super.addValue(raw);
      if (raw instanceof Decimal128) decimalValues.addValue(raw);
      else {
         Number n = (Number) raw;
         if (n instanceof Double) doubleValues.addValue(n);
         else if (n instanceof Integer) intValues.addValue(n);
         else if (n instanceof Long) longValues.addValue(n);
      }
   }

   public InstanceNode[] getParts() {
      return stream().collect(Collectors.toList()).toArray(new InstanceNode[0]);
   }

   /**
    * Raises the total and the counter of the matching part; any other type raises only the total.
    */
   public void addCount(final FieldType type, final long add) {
      count += add;
      switch (type) {
         case NUMBER_INT:
            intValues.count += add;
            break;

         case NUMBER: {
            doubleValues.count += add;
            break;
         }

         case NUMBER_LONG:
            longValues.count += add;
            break;

         case NUMBER_DECIMAL:
            decimalValues.count += add;
            break;
      }
   }

   public ActiveConnection toNumericModel() {

      //Constructing model
      final ActiveConnection tmp = new ActiveConnection();
      fillNumericModel(tmp);
      return tmp;
   }

   /**
    * The base model is written with type NUMBER, and the finally block restores MULTIPLE even if
    * fillModel throws, so the live node never keeps the temporary type.
    */
   protected final void fillNumericModel(final ActiveConnection model) {

      //Constructing model
      type = FieldType.NUMBER;
      try {
         super.fillModel(model);
      } finally {
         type = FieldType.MULTIPLE;
      }
      model.longModel = longValues.toInstanceModel();
      model.decimalModel = decimalValues.toInstanceModel();
      model.intModel = intValues.toInstanceModel();
      model.doubleModel = doubleValues.toInstanceModel();
   }

   @Override
   public void readModel(final NodeModel noode) {
      final ActiveConnection model = (ActiveConnection) noode;
      super.readModel(model);
      // Forced back to MULTIPLE after the base read, because the stored model carries NUMBER.
      type = FieldType.MULTIPLE;
      longValues.readModel(model.longModel);
      decimalValues.readModel(model.decimalModel);
      intValues.readModel(model.intModel);
      doubleValues.readModel(model.doubleModel);
   }

   @Override
   public InstanceModel toInstanceModel() {
      return toNumericModel();
   }

   @Override
   public NodeModel toModel() {
      return toNumericModel();
   }
}
