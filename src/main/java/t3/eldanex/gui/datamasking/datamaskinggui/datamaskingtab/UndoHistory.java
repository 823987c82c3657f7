package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * The items of the moves done, for undo and redo: undo takes the latest move, redo the latest
 * undone one, and a new move drops the moves that were undone.
 */
public class UndoHistory {
    /**
     * Both are stacks: push and pop work at the head, so the latest item comes first.
     */
    private final Deque<MaskingItem> done = new ArrayDeque<>();
    private final Deque<MaskingItem> undone = new ArrayDeque<>();

    public void record(MaskingItem item) {
        done.push(item);
        // A new move clears redo: move A, move B, undo (B), move C, then redo returns empty.
        undone.clear();
    }

    public Optional<MaskingItem> undo() {
        if (done.isEmpty()) {
            return Optional.empty();
        }
        MaskingItem item = done.pop();
        undone.push(item);
        return Optional.of(item);
    }

    public Optional<MaskingItem> redo() {
        if (undone.isEmpty()) {
            return Optional.empty();
        }
        MaskingItem item = undone.pop();
        done.push(item);
        return Optional.of(item);
    }
}
