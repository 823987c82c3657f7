/*
 * Keeps one MCP client per database connection string, each talking over stdio to a MongoDB MCP
 * server process it launches. create picks between a local runtime on ARM macOS and npx elsewhere.
 * Both paths store the client and the server's process handle under the same key. closeAll closes
 * every client, ends the child processes each server spawned, and empties both maps so later calls
 * start new servers.
 */
package eldanex.gui.agent;

import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.stdio.StdioMcpTransport;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.Platform;

public final class McpClientRegistry {

    /**
     * Keyed by the exact connection string, so two strings that differ only in spacing or option
     * order get separate clients and servers.
     */
    private static final ConcurrentHashMap<String, McpClient> clients = new ConcurrentHashMap<>();
    /**
     * The server process of each client. npx runs the server as a child of its own, which closing
     * the client leaves running, so the children are ended too.
     */
    private static final ConcurrentHashMap<String, ProcessHandle> processes = new ConcurrentHashMap<>();

    private McpClientRegistry() {
    }

    /**
     * Close and dispose all MCP client sessions.
     */
    public static void closeAll() {
        for (Map.Entry<String, McpClient> entry : clients.entrySet()) {
            String connectionString = entry.getKey();
            McpClient client = entry.getValue();
            try {
                // Descendants are listed before closing the client, because once the server
                // process ends its children may no longer be reachable through its handle.
                List<ProcessHandle> children = processes.containsKey(connectionString)
                        ? processes.get(connectionString).descendants().toList() : List.of();
                client.close();
                children.forEach(ProcessHandle::destroy);
            } catch (Exception e) {
                Logger.error("[McpClientRegistry] Error closing McpClient for key: " + connectionString + ", Error: " + e.getMessage());
            }
        }
        // Both maps are cleared even for entries whose close failed, so those clients are dropped
        // rather than retried.
        clients.clear();
        processes.clear();
    }

    public static McpClient create(String connectionString, boolean logCommunication) {
        // Blank strings are rejected here. createNpx is public and skips this check.
        if (connectionString == null || connectionString.trim().isEmpty()) {
            throw new IllegalArgumentException("Connection string cannot be null or empty.");
        }
        // On ARM macOS the runtime that the MCP bundle installed is launched instead of npx.
        if (isArmMacOs()) {
            return createLocal(connectionString, logCommunication);
        }
        return createNpx(connectionString, logCommunication);
    }

    private static boolean isArmMacOs() {
        return Platform.isArmMacOs();
    }
    public static McpClient createNpx(String connectionString, boolean logCommunication) {
       // computeIfAbsent builds at most one client per key. A later call with the same string
       // returns the stored client, and its logCommunication flag is ignored.
       return clients.computeIfAbsent(connectionString, key -> {
            StdioMcpTransport transport = new StdioMcpTransport.Builder()
                    .command(List.of(
                            "npx",
                            "-y",
                            "mongodb-mcp-server@1.2.0",
                            "--readOnly"
                    ))
                    .environment(Map.of(
                            "MDB_MCP_CONNECTION_STRING", key,
                            "MDB_MCP_TELEMETRY", "disabled"
                    ))
                    .logEvents(logCommunication)
                    .build();

            McpClient client = new DefaultMcpClient.Builder()
                    .transport(transport)
                    .build();
            // The process handle is recorded under the same key as the client, so closeAll can
            // find the server's child processes.
            processes.put(key, transport.getProcess().toHandle());
            return client;
        });
    }
    private static McpClient createLocal(String connectionString, boolean logCommunication) {
        return clients.computeIfAbsent(connectionString, key -> {
            Path commonSettingsPath = AppDirectories.getCommonSettingsPath();
            // Throwing inside computeIfAbsent leaves no entry for the key, so the next call tries
            // again.
            if(commonSettingsPath == null){
                Logger.error("Common settings path unavailable. Failed to run MCP server.");
                throw new IllegalArgumentException("Common settings path unavailable. Failed to run MCP server.");
            }

            // Launches the runtime executable and passes the common settings path as its single
            // argument, in place of the npx package used elsewhere.
            final Path mcpRuntimeExecutablePath = AppDirectories.getRuntimePath(commonSettingsPath);
            StdioMcpTransport transport = new StdioMcpTransport.Builder()
                    .command(List.of(
                            mcpRuntimeExecutablePath.toString(),
                            commonSettingsPath.toString()
                    ))
                    .environment(Map.of(
                            "MDB_MCP_CONNECTION_STRING", key,
                            "MDB_MCP_TELEMETRY", "disabled"
                    ))
                    .logEvents(logCommunication)
                    .build();
            McpClient client = new DefaultMcpClient.Builder()
                    .transport(transport)
                    .build();
            processes.put(key, transport.getProcess().toHandle());
            return client;
        });
    }

    /**
     * Always uses create with event logging off.
     */
    public static McpClient createDefault(String connectionString) {
        return create(connectionString, false);
    }
}
