/*
 * Holds either an error or a successful pair of a flags byte and a profiling status; hasError
 * tells which constructor produced the object.
 */
package t3.eldanex.gui.profiler;

import t3.eldanex.gui.profiler.model.ProfilingStatus;

class ProfilingResult {
   private Throwable error;
   ProfilingStatus handle;
   byte flags;

   public ProfilingResult(byte flags, ProfilingStatus handle) {
      this.flags = flags;
      this.handle = handle;
   }

   public ProfilingResult(Throwable error) {
      this.error = error;
   }

   public boolean hasError() {
      return this.error != null;
   }

   public Throwable getError() {
      return this.error;
   }
}
