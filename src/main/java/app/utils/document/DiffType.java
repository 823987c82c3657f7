/*
 * Classifies how a field compares between a source and a target document. The _SOURCE_SIDE and
 * _TARGET_SIDE variants tell which side a value belongs to. Each constant carries a sync colour
 * drawn from three shared static colours. initColours fills them and must run before getSyncColour
 * returns anything but null; dispose releases the shared colours.
 */
package app.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

public enum DiffType {
   IDENTICAL,
   SOURCE_ONLY,
   SOURCE_ONLY_SOURCE_SIDE,
   SOURCE_ONLY_TARGET_SIDE,
   TARGET_ONLY,
   TARGET_ONLY_SOURCE_SIDE,
   TARGET_ONLY_TARGET_SIDE,
   DIFFERING,
   DIFFERING_SOURCE_SIDE,
   DIFFERING_TARGET_SIDE;

   /**
    * Stays null on IDENTICAL, which initColours never sets.
    */
   private Color syncColour;
   public static Color differingColour = null;
   public static Color sourceOnlyColour = null;
   public static Color targetOnlyColour = null;
   public static final Set ONE_SIDE_ONLY;
   public static final Set ONE_SIDE_OTHER_SIDE_ONLY;
   public static final Set IDENTICAL_OR_DIFFERING;

   private DiffType() {
   }

   public Color getSyncColour() {
      return this.syncColour;
   }

   public static void dispose() {
      if (differingColour != null) {
         differingColour.dispose();
      }

      if (sourceOnlyColour != null) {
         sourceOnlyColour.dispose();
      }

      if (targetOnlyColour != null) {
         targetOnlyColour.dispose();
      }

   }

   public void setSyncColour(Color pValue) {
      this.syncColour = pValue;
   }

   /**
    * Display.getCurrent returns null off the SWT user-interface thread, so this must be called on
    * that thread.
    */
   public static void initColours() {
      Display display = Display.getCurrent();
      differingColour = Theme.getColor("dcs-differing-pair-background", display.getSystemColor(7));
      sourceOnlyColour = Theme.getColor("dcs-no-target-match-background", display.getSystemColor(5));
      targetOnlyColour = Theme.getColor("dcs-no-source-match-background", display.getSystemColor(3));
      SOURCE_ONLY.setSyncColour(sourceOnlyColour);
      SOURCE_ONLY_SOURCE_SIDE.setSyncColour(sourceOnlyColour);
      SOURCE_ONLY_TARGET_SIDE.setSyncColour(sourceOnlyColour);
      TARGET_ONLY.setSyncColour(targetOnlyColour);
      TARGET_ONLY_SOURCE_SIDE.setSyncColour(targetOnlyColour);
      TARGET_ONLY_TARGET_SIDE.setSyncColour(targetOnlyColour);
      DIFFERING.setSyncColour(differingColour);
      DIFFERING_SOURCE_SIDE.setSyncColour(differingColour);
      DIFFERING_TARGET_SIDE.setSyncColour(differingColour);
   }

   /**
    * Swaps the side suffix, for example DIFFERING_SOURCE_SIDE gives DIFFERING_TARGET_SIDE.
    * IDENTICAL and the three unsuffixed values return themselves.
    */
   public DiffType getOtherSideType() {
      switch(this) {
      case SOURCE_ONLY_SOURCE_SIDE:
         return SOURCE_ONLY_TARGET_SIDE;
      case SOURCE_ONLY_TARGET_SIDE:
         return SOURCE_ONLY_SOURCE_SIDE;
      case TARGET_ONLY_SOURCE_SIDE:
         return TARGET_ONLY_TARGET_SIDE;
      case TARGET_ONLY_TARGET_SIDE:
         return TARGET_ONLY_SOURCE_SIDE;
      case DIFFERING_SOURCE_SIDE:
         return DIFFERING_TARGET_SIDE;
      case DIFFERING_TARGET_SIDE:
         return DIFFERING_SOURCE_SIDE;
      default:
         return this;
      }
   }

   static {
      ONE_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE, TARGET_ONLY_TARGET_SIDE);
      // Holds the two one-side values whose suffix names the side opposite their prefix.
      ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);
      IDENTICAL_OR_DIFFERING = EnumSet.of(IDENTICAL, DIFFERING, DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE);
   }
}
