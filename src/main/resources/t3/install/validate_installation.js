// Checks the version file of the installed MCP server bundle (folder in argv[2]); exits 1 when it
// names no version.
const fs = require('fs');
const path = require('path');

const version = fs.readFileSync(path.join(process.argv[2], 'version.txt'), 'utf8').trim();
if (!/^\d+\.\d+\.\d+$/.test(version)) {
    console.error('The MCP server bundle names no version: ' + version);
    process.exit(1);
}
console.log('MCP server bundle ' + version + ' is valid');
