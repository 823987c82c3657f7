package app.utils.connman;

/**
 * How a connection is drawn: the colour of its name, as "r,g,b", or none.
 */
public class ConnectionAppearance {
    private String color;

    public ConnectionAppearance() {
    }

    public ConnectionAppearance(ConnectionAppearance other) {
        // String is immutable, so sharing the colour string gives a full copy.
        color = other.color;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void resetColor() {
        color = null;
    }
}
