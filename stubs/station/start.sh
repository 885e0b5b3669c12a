#!/usr/bin/env bash
# Stand-in radio station, not project code: starts Debian's icecast2 on 127.0.0.1:8000, serves
# radio_jan.xml, feeds the /radio mount a generated tone and sets its title from titles.txt, one
# line every TITLE_SECONDS (default 8), looping. Its files and pids go to target/station.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=$here/../../target/station
[ -e "$dir/pids" ] && { echo "station: already running (stubs/station/stop.sh ends it)"; exit 1; }
need=""
for p in icecast2 sox pv curl; do command -v "$p" >/dev/null || need="$need $p"; done
ls /usr/lib/*/sox/libsox_fmt_mp3.so >/dev/null 2>&1 || need="$need libsox-fmt-mp3"
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
mkdir -p "$dir/log" "$dir/web"
dir=$(cd "$dir" && pwd)
chown nobody:nogroup "$dir/log"
cp "$here/radio_jan.xml" "$dir/web/"
sed "s|@DIR@|$dir|g" "$here/icecast.xml" > "$dir/icecast.xml"

setsid icecast2 -c "$dir/icecast.xml" > "$dir/icecast.out" 2>&1 &
echo $! > "$dir/pids"
for i in $(seq 50); do curl -sf -o /dev/null http://127.0.0.1:8000/radio_jan.xml && break; sleep 0.2; done

# 16000 bytes a second is the 128 kbit/s of the mp3 that sox makes.
setsid bash -c 'sox -q -n -r 44100 -c 2 -t mp3 -C 128 - synth sine 440 | pv -q -L 16000 |
  curl -s -T - -H "Content-Type: audio/mpeg" -H "Transfer-Encoding:" -u source:hackme http://127.0.0.1:8000/radio' \
  > "$dir/feed.out" 2>&1 &
echo $! >> "$dir/pids"

setsid bash -c 'sleep 1; while :; do while IFS= read -r t; do
    curl -s -o /dev/null -G -u admin:hackme -d mount=/radio -d mode=updinfo --data-urlencode "song=$t" http://127.0.0.1:8000/admin/metadata
    sleep "${TITLE_SECONDS:-8}"
  done < "$1"; done' titles "$here/titles.txt" > /dev/null 2>&1 &
echo $! >> "$dir/pids"
echo "station: http://127.0.0.1:8000/radio_jan.xml and http://127.0.0.1:8000/radio (pids in $dir/pids)"
