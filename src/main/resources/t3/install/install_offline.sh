#!/bin/sh
# Installs the offline MCP server bundle into <common settings>/mcpserver, replacing an earlier
# installation. Run from the folder of the extracted installer resources; $1 is the common
# settings folder.
set -e
dest="$1/mcpserver"
rm -rf "$dest"
mkdir -p "$dest"
for bundle in ./mongomcp/offline-bundle-*.tar.gz; do
    tar -xzf "$bundle" -C "$dest"
done
chmod +x "$dest/bin/mongodb-mcp-server"
echo "MCP server bundle $(cat "$dest/version.txt") installed in $dest"
