package t3.utils.gui.chart;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Sizes a stacked region anew when one of its parts changes height.
 */
class HeightListener implements ChangeListener<Number> {
    private final StackedRegion region;

    HeightListener(StackedRegion region) {
        this.region = region;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // The new height is not used; the region is only told that one of its parts changed.
        region.updateHeight();
    }
}
