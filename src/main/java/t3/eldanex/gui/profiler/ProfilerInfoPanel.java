/*
 * Builds the profiler's message banner: a three-column composite with an icon, a wrapping
 * styled-text message and a help toolbar, drawn as a rounded box in the colors of a MessageStyle
 * palette. The constructor builds all the children, setMessage replaces the text, and applyPalette
 * swaps the palette and repaints. show and hide change visibility together with the GridData
 * exclude flag, so a hidden banner also gives up its space in the parent's layout.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import t3.eldanex.gui.profiler.model.ProfilerMessage;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.message.style.MessageStyle;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.swt.StyledTextLabel;

public class ProfilerInfoPanel extends Composite {
   /**
    * The paint listener reads this field on every paint, so a palette replaced through
    * applyPalette changes the frame colors at the next redraw.
    */
   private MessageStyle palette;
   private Label iconLabel;
   private StyledTextLabel messageText;
   private ToolBar toolBar;

   public ProfilerInfoPanel(Composite parent, MessageStyle palette) {
      super(parent, 0);
      this.palette = palette;
      this.build();
   }

   /**
    * Called from the constructor; each call adds another paint listener and another set of child
    * widgets.
    */
   public void build() {
      this.setLayout(LayoutBuilder.create().margins(5, 5, 0, 0).numColumns(3).spacing(5, 3).build());
      this.setLayoutData(GridDataBuilder.create().align(4, 16777216).grab(true, true).build());
      // Rounded frame drawn in the palette's colors
      this.addPaintListener(event -> {
         Point size = this.getSize();
         GC gc = event.gc;
         gc.setLineStyle(1);
         gc.setForeground(this.palette.getForegroundColor());
         gc.setBackground(this.palette.getBackgroundColor());
         // The fill covers the full size while the outline uses size minus one, so the right and
         // bottom edges of the border fall inside the widget.
         gc.fillRoundRectangle(0, 0, size.x, size.y, 5, 5);
         gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, 5, 5);
      });
      this.iconLabel = new Label(this, 0);
      this.iconLabel.setLayoutData(GridDataBuilder.create().align(4, 4).grab(false, false).build());
      this.iconLabel.setImage(IconRegistry.getImage(this.palette.getIcon()));
      this.iconLabel.setBackground(this.palette.getBackgroundColor());
      this.messageText = new StyledTextLabel(this, 64);
      this.messageText.setLayoutData(GridDataBuilder.create().align(4, 16777216).grab(false, true).build());
      this.messageText.setForeground(this.palette.getTextColor());
      this.messageText.setBackground(this.palette.getBackgroundColor());
      if (ThemeManager.INSTANCE.currentThemeIsDark()) {
         this.setBackground(this.getDisplay().getSystemColor(2));
      }

      this.messageText.setText("");
      this.toolBar = new ToolBar(this, 0);
      this.toolBar.setLayout(LayoutBuilder.create().build());
      this.toolBar.setLayoutData(GridDataBuilder.create().align(1, 16777216).grab(true, true).build());
      FutureUtils.addHelpItem(this.toolBar, ProfilerMessage.QUERY_PROFILER_INFO_MESSAGE.getMessage(), 200);
   }

   public void setMessage(StyledString message) {
      this.messageText.setStyledText(message);
   }

   public void applyPalette(MessageStyle palette) {
      this.palette = palette;
      this.refreshColors();
      // All descendants are laid out again because a new icon can change the size of the first
      // column; redraw then repaints the frame in the new colors.
      this.layout(true, true);
      this.redraw();
   }

   private void refreshColors() {
      this.iconLabel.setImage(IconRegistry.getImage(this.palette.getIcon()));
      this.iconLabel.setBackground(this.palette.getBackgroundColor());
      this.messageText.setForeground(this.palette.getTextColor());
      this.messageText.setBackground(this.palette.getBackgroundColor());
      // Unlike build, this also sets the toolbar background, so the toolbar takes the palette
      // color only once applyPalette has run.
      this.toolBar.setBackground(this.palette.getBackgroundColor());
   }

   public void show() {
      // A disposed panel is ignored, and the visibility check makes repeated show calls no-ops.
      if (!FutureUtils.isDisposed(this)) {
         if (!this.isVisible()) {
            this.setVisible(true);
            this.getParent().update();
            ((GridData)this.getLayoutData()).exclude = false;
            this.getParent().layout(true, true);
         }

      }
   }

   public void hide() {
      if (!FutureUtils.isDisposed(this)) {
         if (this.isVisible()) {
            this.setVisible(false);
            ((GridData)this.getLayoutData()).exclude = true;
            this.getParent().layout(true, true);
         }
      }
   }

   public void setToolBarVisible(boolean visible) {
      this.toolBar.setVisible(visible);
   }
}
