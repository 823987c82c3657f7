/*
 * Moves the selected masking item up one place as an undoable action, and repeats or reverses that
 * move on redo and undo. Each public entry point first checks that the data masking feature is
 * available for the parent's shell, then passes the work to the parent as a UiExecutor. The parent
 * is also cast to MaskingTabHost and LogHost, so it must implement all three. Each move, undo and
 * redo writes a line to the tab's secondary log.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Composite;

import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AbstractTabAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMessage;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingItem;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingSession;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiExecutor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoHistory;

public class MoveUpCommand extends AbstractTabAction implements ActionHandler
{
    private final Composite parent;

    /**
     * Created once when the class loads and shared by every instance, so it does not tell
     * instances apart.
     */
    public static final UUID instanceId = UUID.randomUUID();

    /**
     * Held per instance, so undo and redo only see moves made through this command object.
     */
    private final UndoHistory undoHistory = new UndoHistory();

    public static MoveUpCommand create(final Composite parent)
    {
        return new MoveUpCommand(parent);
    }

    private MoveUpCommand(final Composite parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean moveUp()
    {
        if (!FeatureGuard.isFeatureAvailable(parent.getShell(), Feature.DATA_MASKING)) {
            return false;
        }

        // A lambda cannot assign a local variable, so the outcome of performMoveUp comes back
        // through this holder; it stays false if the task never sets it.
        final AtomicBoolean result = new AtomicBoolean(false);

        final UiExecutor executor = (UiExecutor) parent;

        executor.execute(() -> {
            result.set(performMoveUp());
        });

        return result.get();
    }

    private boolean performMoveUp()
    {
        final MaskingTabHost host = (MaskingTabHost) parent;

        final MaskingSession maskingSession = host.getSession();

        final MaskingItem item = maskingSession.getSelectedItem();

        // With no selection there is nothing to move, so false is returned and no history or log
        // entry is made.
        if (item == null) {
            return false;
        }

        // Only a move that reports success is recorded, so undo never reverses a move that did not
        // happen.
        if (!moveItemUp(item, maskingSession)) {
            return false;
        }

        undoHistory.record(item);

        final LogHost logHost = (LogHost) parent;

        logHost.getTabView().getLogContext().getSecondaryLog()
                .logMessage(LogMessage.create("Move up", item.getTarget().getName()));

        return true;
    }

    @Override
    public void undo()
    {
        if (!FeatureGuard.isFeatureAvailable(parent.getShell(), Feature.DATA_MASKING)) {
            return;
        }

        final UiExecutor executor = (UiExecutor) parent;

        executor.execute(() -> performUndo());
    }

    private void performUndo()
    {
        // An empty Optional means there is nothing to undo, and the call does nothing.
        final Optional<MaskingItem> undoItem = undoHistory.undo();

        if (undoItem.isEmpty()) {
            return;
        }

        final MaskingItem item = undoItem.get();

        final MaskingSession maskingSession = ((MaskingTabHost) parent).getSession();

        // undoing a move up moves the item back down
        moveItemDown(item, maskingSession);

        ((LogHost) parent).getTabView().getLogContext().getSecondaryLog()
                .logMessage(LogMessage.create("Undo: Move up", item.getTarget().getName()));
    }

    @Override
    public void redo()
    {
        if (!FeatureGuard.isFeatureAvailable(parent.getShell(), Feature.DATA_MASKING)) {
            return;
        }

        final UiExecutor executor = (UiExecutor) parent;

        executor.execute(() -> performRedo());
    }

    private void performRedo()
    {
        // The item returned by redo is moved up again through the same moveItemUp used for the
        // original move.
        final Optional<MaskingItem> redoItem = undoHistory.redo();

        if (redoItem.isEmpty()) {
            return;
        }

        final MaskingItem item = redoItem.get();

        final MaskingSession maskingSession = ((MaskingTabHost) parent).getSession();

        moveItemUp(item, maskingSession);

        ((LogHost) parent).getTabView().getLogContext().getSecondaryLog()
                .logMessage(LogMessage.create("Redo: Move up", item.getTarget().getName()));
    }
}
