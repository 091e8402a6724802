#!/usr/bin/env bash
# Opening a web app in the real workbench: starts it with start.sh under Xvfb, with one thread
# selected, chooses the menu's first entry twice with xdotool, and reads from the stand-in web
# server's log the two requests that the WebAppViews made.
cd "$(dirname "$0")/../.."
export DISPLAY=:97
# A fresh web cache, so that each view requests its page from the server
export XDG_CACHE_HOME=$(mktemp -d)
Xvfb $DISPLAY -screen 0 1280x900x24 -nolisten tcp >/dev/null 2>&1 &
XVFB=$!
setsid bash start.sh -Dccstudio.selectedThreads=XDS110_0/Cortex_M4_0 >target/workbench.log 2>&1 &
WORKBENCH=$!
trap 'kill -- -$WORKBENCH; sleep 3; kill $XVFB; rm -rf "$XDG_CACHE_HOME"' EXIT

for i in $(seq 90); do
	WINDOW=$(xdotool search --name '^workspace' 2>/dev/null | head -1)
	[ -n "$WINDOW" ] && break
	sleep 1
done
sleep 3
for i in 1 2; do
	xdotool windowfocus "$WINDOW"
	sleep 1
	xdotool key alt+c
	sleep 2
	xdotool key Return
	sleep 5
done

QUERY='GET /webapp/index.html?coreName=Cortex_M4_0&coreType=Cortex_M&useCase=memory&depth=4&viewInstance='
if grep -qF "${QUERY}0 " target/webapp-server.log && grep -qF "${QUERY}1 " target/webapp-server.log; then
	echo "workbench: 1 passed, 0 failed"
else
	cat target/webapp-server.log
	echo "workbench: 0 passed, 1 failed"
	exit 1
fi
