/*
 * Drives the main window end to end against a local MongoDB server holding one collection and a
 * model server that answers chat requests. Choosing "AI Chat..." on the selected database opens a
 * chat panel. Under OpenAiSettings, the answer to the question must quote the list-collections
 * tool result. Under AzureSettings, with an endpoint that gives no answer, the transcript must end
 * in an error. Both cases wait for the send button to be enabled again.
 */
package t3.eldanex.gui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.pumpUntil;
import static t3.eldanex.gui.TreeDriver.choose;
import static t3.eldanex.gui.TreeDriver.connection;
import static t3.eldanex.gui.TreeDriver.selectDatabase;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ActiveConnection;
import stubs.llm.ModelStandIn;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.MainWindowRun;
import t3.eldanex.gui.ai.model.AzureSettings;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;

/**
 * Needs npx, which takes the MCP server mongodb-mcp-server from npm when it is not cached.
 */
class AiChatPanelTest {

    @Test
    void aQuestionAboutTheDatabaseIsAnsweredWithTheResultOfTheMcpToolThatTheModelCalls(@TempDir Path home) throws Exception {
        // Points user.home at this test's temporary folder before the window starts, so whatever
        // the program reads or writes under the home belongs to this run alone.
        System.setProperty("user.home", home.toString());
        // All three resources close when this block ends, which comes after MainWindowRun.run has
        // returned.
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri());
             ModelStandIn model = ModelStandIn.start(0)) {
            client.getDatabase("shop").getCollection("items").insertOne(new Document("name", "pen"));
            // This overload also records the server's port as a replica set member, because the
            // tool program that the chat starts connects by itself rather than through this
            // client.
            ActiveConnection connection = connection(server, client, Map.of("shop", List.of("items")));

            MainWindowRun.run(gui -> {
                // Settings are made inside the check, on the UI thread once the window is open,
                // and the connection type set here decides which settings the next chat panel
                // uses.
                OpenAiSettings settings = new OpenAiSettings(AppSettings.getInstance());
                settings.setApiKey(new SecureString("test-key"));
                settings.setEndpoint(model.getBaseUrl());
                AppSettings.getInstance().setConnectionType(settings.getType());

                ConnectionTree tree = gui.getTree();
                tree.addConnection(connection);
                selectDatabase(tree);
                choose(tree, "AI Chat...");

                // Choosing the item opens a new tab named after the selected database and selects
                // it.
                assertEquals("AI Chat: shop", gui.getTabFolder().getSelection().getText());
                AiChatPanel panel = (AiChatPanel) gui.getTabFolder().getSelection().getControl();
                panel.question.setText("Please list collections");
                panel.ask();
                // The answer arrives in the background and the send button is enabled again only
                // when it is done. pumpUntil keeps the event loop running and does not fail on
                // timeout, so the assertions below report the transcript instead.
                pumpUntil(120_000, () -> panel.send.isEnabled());
                String transcript = panel.transcript.getText();
                // The transcript opens with the question, then an assistant reply quoting what
                // list-collections returned, which names the one collection inserted above.
                assertTrue(transcript.startsWith("You: Please list collections\n\nAssistant: list-collections returned: "), transcript);
                assertTrue(transcript.contains("Found 1 collections for database \"shop\""), transcript);
                assertTrue(transcript.contains("items"), transcript);

                // The second panel uses AzureSettings with an endpoint at which the request cannot
                // succeed. The only check is that an Error line follows the question.
                AzureSettings azure = new AzureSettings(AppSettings.getInstance());
                azure.setApiKey(new SecureString("test-key"));
                azure.setModelName("gpt-4o");
                azure.setEndpoint("https://localhost:1");
                AppSettings.getInstance().setConnectionType(azure.getType());
                // The database node is still selected, so choosing the item again opens a second
                // panel, and that panel becomes the selected tab.
                choose(tree, "AI Chat...");
                AiChatPanel failing = (AiChatPanel) gui.getTabFolder().getSelection().getControl();
                failing.question.setText("Please list collections");
                failing.ask();
                pumpUntil(120_000, () -> failing.send.isEnabled());
                assertTrue(failing.transcript.getText().contains("\n\nError: "), failing.transcript.getText());
            });
        }
    }
}
