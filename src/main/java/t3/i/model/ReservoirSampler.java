/*
 * Keeps a bounded uniform random sample of the keys passed to add, together with how many sample
 * slots each distinct key holds. Before the capacity is reached every key is kept; after that each
 * new key replaces a random slot with probability capacity divided by keys seen. Random is seeded
 * with 0, so the same sequence of keys always gives the same sample.
 */
package t3.i.model;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReservoirSampler {

   private final List<SampleCounter> sample = new ArrayList<>();
   /**
    * One counter per distinct key in the sample; a counter is removed once it no longer holds any
    * slot.
    */
   private final Map<Object, SampleCounter> counts = new HashMap<>();
   private final int capacity;
   private       long seen = 0;
   private final Random random = new Random(0);

   public ReservoirSampler(final int capacity) {
      if (capacity < 1) throw new IllegalArgumentException();
      this.capacity = capacity;
   }

   /**
    * Returns whether the key entered the sample; at capacity 10 the 40th key is kept with
    * probability 0.25.
    */
   public boolean add(final Object key) {
      seen++;
      final SampleCounter counter = counts.computeIfAbsent(key, SampleCounter::new);
      SampleCounter removed = null;
      if (sample.size() >= capacity) {
         if (random.nextDouble() > (double) capacity / (double) seen) {
            // A rejected key's counter is dropped only if this call created it, so keys already in
            // the sample keep theirs.
            if (counter.count == 0) counts.remove(key);
            return false;
         } else removed = sample.set(random.nextInt(sample.size()), counter);
      } else sample.add(counter);
      counter.count++;
      // When a slot held the same key's counter, the increment and this decrement cancel and its
      // count stays unchanged.
      if (removed != null) {
         removed.count--;
         if (removed.count == 0) counts.remove(removed.value);
      }
      return true;
   }

   public int size() {
      return sample.size();
   }

   public boolean isEmpty() {
      return sample.isEmpty();
   }

   public Stream<Object> stream() {
      return sample.stream().map(counter -> counter.value);
   }

   /**
    * Returns an unmodifiable multiset in which each key occurs as many times as it holds sample
    * slots.
    */
   public Multiset<Object> toMultiset() {
      final Multiset<Object> tmp = HashMultiset.create();
      for (SampleCounter counter : counts.values()) tmp.add(counter.value, counter.count);
      return Multisets.unmodifiableMultiset(tmp);
   }

   private Collection<Object> values() {
      final List<Object> tmp = stream().collect(Collectors.toList());
      return tmp;
   }
}
