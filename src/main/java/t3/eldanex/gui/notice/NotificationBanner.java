/*
 * An SWT panel that shows one in-app notification at a time from a stack of pending messages,
 * always displaying the most recently pushed one. show() drops empty messages and hands enqueue to
 * FutureUtils.runAsyncIfNotDisposed. enqueue skips opt-out items the user already dismissed,
 * replaces any queued item of the same type, pushes the new one to the front, and refreshes.
 * refreshBanner renders the head or collapses the panel to zero height. closeCurrent pops the head
 * and can record the dismissal in AppSettings so matching opt-out items stay hidden later.
 */
package t3.eldanex.gui.notice;

import com.google.common.base.Strings;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.Features;
import t3.utils.eventbus.EventBus;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.Colors;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.settings.AppSettings;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.WidgetFactory;

public final class NotificationBanner extends Composite implements NotificationDisplay {
    /**
     * The head is the message on screen; push adds at the front, so the newest wins. Compound
     * read-then-modify steps synchronize on this deque, because the concurrent deque only makes
     * single calls atomic.
     */
    private final Deque<NotificationMessage> pending = new ConcurrentLinkedDeque<>();
    /**
     * Created once per banner and released by the dispose listener added at the end of the
     * constructor.
     */
    private final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
    final Label iconLabel;
    final Label spacerLabel;
    final OptOutContainer optOutContainer;
    final Link messageLink;
    final StyledText optOutText;
    final ToolBar closeToolBar;
    final List<Consumer> listeners;

    public NotificationBanner(Composite parent, int style) {
        this(parent, style, false);
    }

    /**
     * With isStatusBar true no close button is created, and the flag is passed to the link
     * listener.
     */
    public NotificationBanner(Composite parent, int style, boolean isStatusBar) {
        super(parent, style);
        // Three columns: icon and spacer rows span the first two, and the close toolbar sits in
        // the third across three rows.
        setLayout(LayoutBuilder.create()
                .numColumns(3)
                .margins(4, 0, 0, 0)
                .spacing(8, 0)
                .build());

        listeners = new LinkedList<>();

        // Thin top row over the first two columns; spacerLabel mirrors it below the message row.
        iconLabel = new Label(this, SWT.NONE);
        iconLabel.setLayoutData(GridDataBuilder.create()
                .hint(0, 2)
                .span(2, 1)
                .build());

        // Spans all three rows of the last column and pins to the top-right, so the close icon
        // stays in the corner as the message wraps.
        closeToolBar = (ToolBar) WidgetFactory.toolBarFactory.createWidget(this);
        closeToolBar.setLayoutData(GridDataBuilder.create()
                .span(1, 3)
                .grab(false, false)
                .align(SWT.END, SWT.TOP)
                .build());
        if (!isStatusBar) {
            var closeButton = new ToolItem(closeToolBar, SWT.PUSH);
            closeButton.setImage(IconRegistry.getImage(IconType.ClosePanel));
            closeButton.addSelectionListener(new CloseButtonListener(this));
        }

        messageLink = new Link(this, SWT.WRAP);
        messageLink.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .align(SWT.BEGINNING, SWT.CENTER)
                .build());
        messageLink.addSelectionListener(new MessageLinkListener(this, isStatusBar));

        var optOutTextString = "(don't show again)";
        optOutContainer = new OptOutContainer(this, this);
        optOutText = new StyledText(optOutContainer, SWT.WRAP);
        optOutText.setText(optOutTextString);
        optOutText.setBackground(optOutContainer.getBackground());
        optOutText.setForeground(Theme.getColor("links", Colors.rgb(68, 128, 234)));
        optOutText.addListener(SWT.MouseEnter, event -> optOutText.setCursor(handCursor));
        // Underlines the whole label; the length comes from the string, so changing the text keeps
        // the underline complete.
        StyleRange style1 = new StyleRange();
        style1.start = 0;
        style1.length = optOutTextString.length();
        style1.underline = true;
        optOutText.setStyleRange(style1);
        optOutText.setLayoutData(GridDataBuilder.create()
                .grab(false, true)
                .build());
        optOutText.addMouseListener(new OptOutMouseListener(this));

        this.spacerLabel = new Label(this, SWT.NONE);
        this.spacerLabel.setLayoutData(GridDataBuilder.create()
                .hint(0, 2)
                .span(2, 1)
                .build());

        // collapsed until a notification is shown
        setLayoutData(GridDataBuilder.create()
                .hint(0, 0)
                .build());

        // The isDisposed check avoids disposing the cursor twice.
        addDisposeListener(event -> {
            if (!handCursor.isDisposed()) {
                handCursor.dispose();
            }
        });
    }

    /**
     * Peeks without removing; null when nothing is pending.
     */
    final NotificationMessage current() {
        return (NotificationMessage) pending.peek();
    }

    @Override
    public void dismiss(NotificationType type) {
        // Holding the lock makes the filter snapshot and the removal one step against enqueue and
        // closeCurrent.
        synchronized (pending) {
            pending.removeAll(pending.stream()
                    .filter(m -> m.getType() == type)
                    .collect(Collectors.toList()));
        }
        // refreshBanner touches widgets, so it is handed to FutureUtils.runAsync rather than run
        // in the caller's thread.
        FutureUtils.runAsync(this::refreshBanner);
    }

    @Override
    public boolean isShowing(NotificationType type) {
        synchronized (pending) {
            return pending.stream()
                    .anyMatch(m -> m.getType() == type);
        }
    }

    /**
     * Pops the displayed message; with closeOnly false it also stores type to server notification
     * in the dismissed map and saves settings, which is what makes enqueue skip later opt-out
     * items of that type with a matching version.
     */
    final void closeCurrent(boolean closeOnly) {
        synchronized (pending) {
            if (!pending.isEmpty()) {
                NotificationMessage removed = (NotificationMessage) pending.pop();
                if (!closeOnly) {
                    AppSettings
                            .getInstance()
                            .getDismissedNotifications()
                            .put(removed.getType(), removed.getServerNotification());
                    AppSettings.getInstance().save();
                }

            }
        }

        // Unlike dismiss, this refresh runs directly on the calling thread.
        refreshBanner();
    }

    private void refreshBanner() {
        // With this feature enabled the queue still changes but the banner is never rendered or
        // hidden.
        if (Features.AUTOMATION_ACCESSIBILITY.isEnabled()) {
            return;
        } else {
            // Async refreshes can arrive after the banner is disposed, so they stop here.
            if (isDisposed()) {
                return;
            }

            NotificationMessage item = null;
            synchronized (pending) {
                if (!pending.isEmpty()) {
                    item = (NotificationMessage) pending.peek();
                }
            }

            if (item != null) {
                render(item);
            } else {
                hide();
            }

        }
    }

    /**
     * Example: an opt-out item of type T whose server notification matches the version stored for
     * T returns here without being queued or logged.
     */
    private void enqueue(NotificationMessage item) {
        if (item.hasOptOut()) {
            ServerVersion seenVersion = (ServerVersion) AppSettings
                    .getInstance()
                    .getDismissedNotifications()
                    .get(item.getType());
            if (seenVersion != null && item.getServerNotification()
                    .matches(seenVersion)) {
                return;
            }
        }

        synchronized (pending) {
            // Any earlier item of the same type is replaced; the shown event is logged only when
            // none was queued, so re-showing a type logs once.
            if (!pending.removeIf(i -> i.getType().equals(item.getType()))) {
                EventBus.INSTANCE.logInAppBannerShown(
                        item.getType()
                                .toString(),
                        item.getMessage());
            }
            // Pushed to the front so it shows at once; older items reappear as closeCurrent pops.
            pending.push(item);
        }

        refreshBanner();
    }

    private void render(NotificationMessage item) {
        // Redraw is suspended over the multi-step update, and finally restores it even if a step
        // throws.
        setRedraw(false);
        try {
            // The theme shift is subtracted from every channel, e.g. HINT with shift 20 gives
            // RGB(220, 200, 160); each result must stay within 0..255 for RGB to accept it.
            var levelOffset = ThemeManager.INSTANCE.getColorShift();
            switch (item.getLevel()) {
            case HINT -> setBackground(Colors.getColor(new RGB(240 - levelOffset, 220 - levelOffset, 180 - levelOffset)));
            case WARNING ->
                    setBackground(Colors.getColor(new RGB(193 - levelOffset, 228 - levelOffset, 255 - levelOffset)));
            case ERROR -> setBackground(Colors.getColor(new RGB(255 - levelOffset, 191 - levelOffset, 191 - levelOffset)));
            // Any level other than HINT, WARNING or ERROR gets the green background.
            default -> setBackground(Colors.getColor(new RGB(190 - levelOffset, 240 - levelOffset, 190 - levelOffset)));
            }

            messageLink.setText(item.getMessage());

            // Children copy the new background so the banner reads as one band; the text is forced
            // black for contrast on these light colors.
            spacerLabel.setBackground(getBackground());

            messageLink.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            messageLink.setBackground(getBackground());
            optOutContainer.setBackground(getBackground());
            optOutText.setBackground(getBackground());
            iconLabel.setBackground(getBackground());
            closeToolBar.setBackground(getBackground());

            // exclude must change together with visibility, otherwise the hidden container still
            // takes its grid cell.
            if (item.hasOptOut()) {
                optOutContainer.setVisible(true);
                ((GridData) optOutContainer.getLayoutData()).exclude = false;
            } else {
                optOutContainer.setVisible(false);
                ((GridData) optOutContainer.getLayoutData()).exclude = true;
            }

            // Restores the default height, undoing the zero-height hint from the constructor or
            // hide, then lays out the parent so it gives the banner room.
            setLayoutData(GridDataBuilder.create()
                    .hint(0, SWT.DEFAULT)
                    .build());
            layout();
            getParent().layout();
            messageLink.redraw();
        } finally {
            setRedraw(true);
        }
    }

    private void hide() {
        setRedraw(false);
        try {
            // Clearing the text and a zero height hint collapse the banner; only the parent needs
            // layout to reclaim the space.
            messageLink.setText("");
            setLayoutData(GridDataBuilder.create()
                    .hint(0, 0)
                    .build());
            getParent().layout();
        } finally {
            setRedraw(true);
        }
    }

    @Override
    public void show(NotificationMessage notification) {
        // Null or empty messages are ignored; queuing is deferred and tied to this widget's
        // lifetime.
        if (!Strings.isNullOrEmpty(notification.getMessage())) {
            FutureUtils.runAsyncIfNotDisposed(this, (Runnable) () -> enqueue(notification));
        }
    }

    @Override
    public void addListener(Consumer listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Consumer listener) {
        listeners.remove(listener);
    }

    @Override
    public void refresh() {
        // Recomputes sizes for all descendants; the pending queue is untouched.
        super.layout(true, true);
    }

}
