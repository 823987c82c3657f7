#!/bin/sh
# Starts the installed MCP server, read-only, on standard input and output; $1 is the common
# settings folder, and the connection string comes in MDB_MCP_CONNECTION_STRING.
exec "$1/mcpserver/bin/mongodb-mcp-server" --readOnly
