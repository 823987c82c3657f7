package t3.eldanex.gui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.server.ReplicaSetMember;
import stubs.llm.ModelStandIn;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.tree.Node;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;

/**
 * Needs npx, which takes the MCP server mongodb-mcp-server from npm when it is not cached.
 */
class AiChatPanelTest {

    @Test
    void aQuestionAboutTheDatabaseIsAnsweredWithTheResultOfTheMcpToolThatTheModelCalls(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri());
             ModelStandIn model = ModelStandIn.start(0)) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
            ConnectionConfig config = new ConnectionConfig();
            config.setName("local");
            config.setReplicaSetMembers(new ReplicaSetMember[] { new ReplicaSetMember("localhost", server.getPort()) });
            ActiveConnection connection = new ActiveConnection(config, client, null, null, false);
            connection.setDatabases(Map.of("shop", List.of("items")));

            MainWindowRun.run(gui -> {
                OpenAiSettings settings = new OpenAiSettings(AppSettings.getInstance());
                settings.setApiKey(new SecureString("test-key"));
                settings.setEndpoint(model.getBaseUrl());
                AppSettings.getInstance().setConnectionType(settings.getType());

                ConnectionTree tree = gui.getTree();
                tree.addConnection(connection);
                Node database = (Node) tree.getViewer().getTree().getItem(0).getItem(0).getData();
                tree.getViewer().setSelection(new StructuredSelection(database));
                Menu menu = tree.getViewer().getTree().getMenu();
                menu.notifyListeners(SWT.Show, null);
                MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("AI Chat...")).findFirst().orElseThrow();
                item.notifyListeners(SWT.Selection, null);

                assertEquals("AI Chat: shop", gui.getTabFolder().getSelection().getText());
                AiChatPanel panel = (AiChatPanel) gui.getTabFolder().getSelection().getControl();
                panel.question.setText("Please list collections");
                panel.ask();
                long end = System.currentTimeMillis() + 120_000;
                while (!panel.send.isEnabled() && System.currentTimeMillis() < end) {
                    if (!Display.getDefault().readAndDispatch()) {
                        Display.getDefault().sleep();
                    }
                }
                String transcript = panel.transcript.getText();
                assertTrue(transcript.startsWith("You: Please list collections\n\nAssistant: list-collections returned: "), transcript);
                assertTrue(transcript.contains("Found 1 collections for database \"shop\""), transcript);
                assertTrue(transcript.contains("items"), transcript);
            });
        }
    }
}
