package t3.utils.gui.chart;

import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Takes a parent container and stacks other containers vertically on that
 * parent container
 */
public class StackedRegion {

    private VBox container = new VBox();
    private DoubleProperty totalHeight = new SimpleDoubleProperty();

    public StackedRegion() {
        // Height listeners are attached whenever the children list changes, because the list
        // starts empty.
        container.getChildren().addListener((Observable observable) -> {
            stream().forEach((region) -> {
                region.heightProperty().addListener(new HeightListener(this));
            });
        });
    }

    /**
     * Updates the container to be large enough to hold all children containers
     * stacked vertically
     */
    final void updateHeight() {
        // The heights are summed first and then truncated, so 10.6 + 10.6 gives 21, not 20.
        int height = (int) stream().mapToDouble((region) -> {
                         return region.getLayoutBounds().getHeight();
                     })
                     .sum();

        // Min, max and pref are pinned to the sum so the box is exactly as tall as its stacked
        // children.
        container.setMinHeight(height);
        container.setMaxHeight(height);
        container.setPrefHeight(height);

        totalHeight.setValue(height);
    }

    /**
     * @return the container holding the stacked regions
     */
    public Region getComponent() {
        return container;
    }

    public void setBackground(Background bg) {
        container.setBackground(bg);
    }

    public void setMaxWidth(int width) {
        container.setMaxWidth(width);
    }

    public void setPrefWidth(int width) {
        container.setPrefWidth(width);
    }

    public void setMinWidth(double width) {
        container.setMinWidth(width);
    }

    public void setFillWidth(boolean fill) {
        container.setFillWidth(fill);
    }

    public void setAlignment(Pos alignment) {
        container.setAlignment(alignment);
    }

    public Stream<Region> stream() {
        // Every child must be a Region. addRegion and addNode keep that true, and any other node
        // fails the cast here.
        return container.getChildren().stream().map((node) -> (Region) node);
    }

    /**
     * Adds the region directly to this.container
     *
     * @param region
     */
    public void addRegion(Region region) {
        container.getChildren().add(region);
    }

    /**
     * Creates a new container, puts the node into that container and
     * adds the container to this.container
     *
     * @param node
     */
    public void addNode(Node node) {
        // The wrapper turns any Node into a Region, which stream() and the height sum require.
        VBox bigBox = new VBox();
        bigBox.getChildren().add(node);
        addRegion(bigBox);
    }

    public void clear() {
        container.getChildren().clear();
    }

    public ReadOnlyDoubleProperty totalHeightProperty() {
        // This is a read-only view, so callers can observe the total but not set it.
        return DoubleProperty.readOnlyDoubleProperty(totalHeight);
    }
}
