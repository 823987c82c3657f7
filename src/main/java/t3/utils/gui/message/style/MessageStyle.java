/*
 * Pairs each message kind with an icon and two RGB triples, one for the border and one for the
 * background. Each getter builds the colour through Colors.rgb on every call. The text colour is
 * the same fixed triple for every kind.
 */
package t3.utils.gui.message.style;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.Colors;
import t3.utils.gui.icons.IconType;

/**
 * The palette of a message strip: border, background and text colours and the icon, by the kind
 * of message.
 */
public enum MessageStyle {
    INFO(IconType.Info, 0x8c, 0xb4, 0xe0, 0xe8, 0xf1, 0xfb),
    WARNING(IconType.Warning, 0xe0, 0xc0, 0x70, 0xfd, 0xf6, 0xe3),
    ERROR(IconType.Error, 0xe0, 0x8c, 0x8c, 0xfb, 0xe9, 0xe9);

    private final IconType icon;
    private final int[] border;
    private final int[] background;

    /**
     * The first three ints form the border triple and the last three the background triple, each
     * in red, green, blue order.
     */
    MessageStyle(IconType icon, int borderRed, int borderGreen, int borderBlue, int red, int green, int blue) {
        this.icon = icon;
        this.border = new int[] { borderRed, borderGreen, borderBlue };
        this.background = new int[] { red, green, blue };
    }

    /**
     * The foreground colour is the border triple.
     */
    public Color getForegroundColor() {
        return Colors.rgb(border[0], border[1], border[2]);
    }

    public Color getBackgroundColor() {
        return Colors.rgb(background[0], background[1], background[2]);
    }

    public Color getTextColor() {
        return Colors.rgb(0x20, 0x20, 0x20);
    }

    public IconType getIcon() {
        return icon;
    }
}
