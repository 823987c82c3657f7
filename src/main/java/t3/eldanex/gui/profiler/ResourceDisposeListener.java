/*
 * Ties a graphics resource to a widget's lifetime: registered as a dispose listener, it releases
 * the resource through SwtResources when the widget is disposed.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Resource;

class ResourceDisposeListener implements DisposeListener {
   final Resource resource;

   ResourceDisposeListener(Resource resource) {
      this.resource = resource;
   }

   public void widgetDisposed(DisposeEvent event) {
      SwtResources.dispose(this.resource);
   }
}
