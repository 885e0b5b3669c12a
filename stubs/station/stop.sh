#!/usr/bin/env bash
# Stand-in radio station, not project code: ends exactly what start.sh began, by the process
# groups of the pids it wrote down.
here=$(cd "$(dirname "$0")" && pwd)
pids=$here/../../target/station/pids
[ -e "$pids" ] || { echo "station: not running"; exit 0; }
while read -r pid; do kill -- "-$pid" 2>/dev/null; done < "$pids"
rm -f "$pids"
echo "station: stopped"
