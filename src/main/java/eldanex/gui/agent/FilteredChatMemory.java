/*
 * Wraps another ChatMemory and can shrink the history it hands back. Writes and clears go straight
 * to the wrapped memory. Reads of messages() can be trimmed by a static switch that applies to
 * every instance at once.
 */
package eldanex.gui.agent;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageType;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.memory.ChatMemory;

import java.util.ArrayList;
import java.util.List;

/**
 * A decorator for a ChatMemory instance. In system-only mode the returned history
 * is reduced to the last SystemMessage and the last non-system message.
 */
public class FilteredChatMemory implements ChatMemory {

    private final ChatMemory delegate;
    /**
     * Static, so enabling or disabling it through either method changes the view of every
     * FilteredChatMemory in the process, not one conversation.
     */
    private static boolean systemOnly = false;

    public FilteredChatMemory(ChatMemory delegate) {
        this.delegate = delegate;
    }
    public static void enableSystemOnly() {
        systemOnly = true;
    }
    public static void disableSystemOnly() {
        systemOnly = false;
    }

    @Override
    public Object id() {
        return delegate.id();
    }

    @Override
    public void add(ChatMessage message) {
        delegate.add(message);
    }

    @Override
    public void add(ChatMessage... messages) {
        ChatMemory.super.add(messages);
    }

    @Override
    public void add(Iterable<ChatMessage> messages) {
        ChatMemory.super.add(messages);
    }

    @Override
    public List<ChatMessage> messages() {
        // The trimming applies only to what is read here; the wrapped memory keeps its full
        // history, so turning the mode off restores everything.
        List<ChatMessage> fullHistory = delegate.messages();
        if(systemOnly && !fullHistory.isEmpty()) {
            // In systemOnly mode, return a list with the last system message and the last message
            final List<ChatMessage> modifiedHistory = new ArrayList<>();
            ChatMessage lastSystemMessage = null;
            // Scans from the end to find the newest system message. For example, [S1, U1, A1, S2,
            // U2] picks S2 and returns [S2, U2].
            for (int i = fullHistory.size() - 1; i >= 0; i--) {
                ChatMessage message = fullHistory.get(i);
                if (message instanceof SystemMessage) {
                    lastSystemMessage = message;
                    break;
                }
            }
            if(lastSystemMessage != null) {
                modifiedHistory.add(lastSystemMessage);
            }
            ChatMessage lastMessage = fullHistory.get(fullHistory.size() - 1);
            // A system message in last place is not added twice. So [U1, S1] yields just [S1], and
            // a history with no system message yields only its last entry.
            if(lastMessage.type() != ChatMessageType.SYSTEM) {
                modifiedHistory.add(lastMessage);
            }
            return modifiedHistory;
        }
        return fullHistory;
    }

    @Override
    public void clear() {
        delegate.clear();
    }
}
