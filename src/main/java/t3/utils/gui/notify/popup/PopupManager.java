package t3.utils.gui.notify.popup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Shows popup messages in the bottom right corner of the screen, stacked upwards. A popup stays
 * until the user acknowledges it with its button.
 */
public enum PopupManager {
    INSTANCE;

    private static final int WIDTH = 340;
    private static final int GAP = 8;

    /**
     * The open popups by id, oldest first.
     */
    private final Map<UUID, Shell> open = new LinkedHashMap<>();

    /**
     * Opens a popup that nothing else refers to. Runs on the UI thread.
     */
    public void show(PopupMessage message) {
        // A fresh random id never matches an open popup, so this always opens a new one, and
        // acknowledging it only closes it.
        show(message, UUID.randomUUID(), () -> {
        });
    }

    /**
     * Opens a popup, unless one with the same id is open. Runs on the UI thread.
     *
     * @param onSeen run when the user acknowledges the popup
     */
    public void show(PopupMessage message, UUID id, Runnable onSeen) {
        // Showing an id whose popup is still open does nothing, and the new message is dropped.
        if (open.containsKey(id)) {
            return;
        }
        Display display = FutureUtils.getDisplay();
        Shell popup = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
        popup.setText(message.getKind().getLabel());
        popup.setLayout(LayoutBuilder.create().margins(12, 12, 10, 10).spacing(8, 8).build());

        Label title = new Label(popup, SWT.WRAP);
        title.setText(message.getTitle());
        FontData[] bold = title.getFont().getFontData();
        for (FontData data : bold) {
            data.setStyle(SWT.BOLD);
        }
        // A font made here has to be disposed here, so it goes with the popup; the label's default
        // font is not changed.
        Font boldFont = new Font(display, bold);
        title.setFont(boldFont);
        popup.addDisposeListener(e -> boldFont.dispose());
        // Both labels get the same scaled width hint, so the wrapped text sets the height and
        // every popup is one width.
        title.setLayoutData(GridDataBuilder.create().hint(FutureUtils.scale(WIDTH), SWT.DEFAULT).grab(true, false).build());

        Label text = new Label(popup, SWT.WRAP);
        text.setText(message.getMessage());
        text.setLayoutData(GridDataBuilder.create().hint(FutureUtils.scale(WIDTH), SWT.DEFAULT).grab(true, false).build());

        if (StringUtils.isNotEmpty(message.getActionText())) {
            Link link = new Link(popup, SWT.NONE);
            link.setText("<a>" + message.getActionText() + "</a>");
            link.addListener(SWT.Selection, e -> message.getAction().run());
        }

        Button ok = new Button(popup, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).grab(true, false).build());
        ok.addListener(SWT.Selection, e -> {
            onSeen.run();
            popup.dispose();
        });

        // Removing on dispose, not only on OK, keeps the map right however the shell is closed.
        popup.addDisposeListener(e -> open.remove(id));
        popup.pack();
        Rectangle area = display.getPrimaryMonitor().getClientArea();
        Point size = popup.getSize();
        // Starts GAP above the bottom of the screen and moves up past the top of every open popup.
        // E.g. with the client area ending at 1040 and an open popup at y 900, bottom is min(1032,
        // 892) = 892.
        int bottom = area.y + area.height - GAP;
        for (Shell other : open.values()) {
            bottom = Math.min(bottom, other.getLocation().y - GAP);
        }
        // The right edge sits GAP from the screen's right edge, and the bottom edge sits at
        // bottom.
        popup.setLocation(area.x + area.width - size.x - GAP, bottom - size.y);
        // Added only after the loop, so the popup is not stacked against itself.
        open.put(id, popup);
        popup.open();
    }
}
