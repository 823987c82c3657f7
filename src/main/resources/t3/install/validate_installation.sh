#!/bin/sh
# Checks the MCP server installed in <common settings>/mcpserver ($1): exits 0 when it is complete.
dest="$1/mcpserver"
if [ ! -f "$dest/version.txt" ] || [ ! -x "$dest/bin/mongodb-mcp-server" ]; then
    echo "The MCP server in $dest is incomplete"
    exit 1
fi
if ! command -v node >/dev/null 2>&1; then
    echo "Node.js, which runs the MCP server, is not on the PATH"
    exit 1
fi
exec node "$(dirname "$0")/validate_installation.js" "$dest"
