package t3.eldanex.gui.ai;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import eldanex.gui.agent.MongoAgent;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.ai.model.ChatRequest;
import t3.utils.ErrorText;
import t3.utils.NamedThread;
import t3.utils.settings.AppSettings;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * A chat with the AI agent about a connection's deployment or one of its databases: the
 * conversation, a question field and the provider settings. The agent reaches the data through
 * the MCP server, which it starts with the first question.
 */
public class AiChatPanel extends Composite {
    private final ConnectionEnvironment connection;
    private final String databaseName;
    final StyledText transcript;
    final Text question;
    final Button send;

    /**
     * Replaced on the UI thread by editSettings and read by the chat thread, hence volatile.
     */
    private volatile MongoAgent agent;
    /**
     * Whether the current agent has been configured and its assistant started; it is reset
     * whenever a new agent replaces it.
     */
    private volatile boolean ready;

    AiChatPanel(Composite parent, ConnectionEnvironment connection, String databaseName) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.databaseName = databaseName;
        agent = new MongoAgent(AppSettings.getInstance());
        setLayout(LayoutBuilder.create().numColumns(3).build());

        transcript = new StyledText(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
        transcript.setLayoutData(GridDataBuilder.create().grab(true, true).span(3, 1).build());
        question = new Text(this, SWT.BORDER | SWT.SINGLE);
        question.setMessage("Ask about the data, e.g. \"list collections\"");
        question.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        question.addListener(SWT.DefaultSelection, event -> ask());
        send = new Button(this, SWT.PUSH);
        send.setText("Send");
        send.addListener(SWT.Selection, event -> ask());
        Button settings = new Button(this, SWT.PUSH);
        settings.setText("Settings...");
        settings.addListener(SWT.Selection, event -> editSettings());
    }

    /**
     * Opens a chat tab about the database, or about the whole deployment when the name is empty.
     */
    public static AiChatPanel open(ConnectionEnvironment connection, String databaseName) {
        GuiController gui = GuiController.getInstance();
        AiChatPanel panel = new AiChatPanel(gui.getTabFolder(), connection, databaseName);
        gui.openTab(panel, "AI Chat: " + (databaseName.isEmpty() ? connection.getName() : databaseName));
        return panel;
    }

    /**
     * Sends the question; the provider settings are asked for first while they are incomplete.
     */
    void ask() {
        String text = question.getText().trim();
        // A disabled Send button means an answer is still pending, so Enter in the field is
        // ignored too until it arrives.
        if (text.isEmpty() || !send.isEnabled()) {
            return;
        }
        // Cancelling the settings dialog keeps the question in the field, since it is only cleared
        // below.
        if (!agent.isConfigured() && !editSettings()) {
            return;
        }
        question.setText("");
        append("You: " + text);
        send.setEnabled(false);
        // The thread keeps the agent it started with, so a settings change while waiting does not
        // switch agents in the middle of a question.
        MongoAgent current = agent;
        new NamedThread(() -> {
            String answer;
            try {
                // The first question configures the agent and starts its assistant; ready is set
                // only after both succeed, so a failure repeats them on the next question.
                if (!ready) {
                    current.configure(connection, databaseName);
                    current.initAssistant();
                    ready = true;
                }
                answer = "Assistant: " + current.chat(new ChatRequest(null, text));
            } catch (RuntimeException e) {
                Logger.error(e, "The AI chat failed");
                answer = "Error: " + ErrorText.describe(e);
            }
            String reply = answer;
            // Back on the UI thread, and skipped when the panel was disposed meanwhile; Send is
            // enabled again only here.
            FutureUtils.runAsyncIfNotDisposed(this, () -> {
                append(reply);
                send.setEnabled(true);
            });
        }, "AI chat").start();
    }

    /**
     * Opens the provider settings; changed settings take a new agent.
     *
     * @return whether they were changed
     */
    boolean editSettings() {
        if (new ProviderSettingsDialog(getShell(), AppSettings.getInstance()).open() != ProviderSettingsDialog.OK) {
            return false;
        }
        // ready is reset so that the next question configures the new agent.
        agent = new MongoAgent(AppSettings.getInstance());
        ready = false;
        return true;
    }

    private void append(String text) {
        // Messages are separated by a blank line; the first one gets none.
        transcript.append((transcript.getCharCount() == 0 ? "" : "\n\n") + text);
        transcript.setTopIndex(transcript.getLineCount() - 1);
    }
}
