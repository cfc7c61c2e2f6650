#!/usr/bin/env bash
# Builds the app and runs every test. Installs what a fresh machine lacks (Debian's aapt,
# android-framework-res, samba), fetches Maven's dependencies, then runs Maven offline in a network
# namespace of its own: only lo, with the device's address 10.72.0.2 on it, and smbd started there,
# so no packet leaves this machine. Arguments go to Maven (e.g. -Dtest=MainActivityTest).
# With START=1 it runs the start example instead (see start.sh).
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v smbd >/dev/null || need+=(samba)
command -v unshare >/dev/null && command -v ip >/dev/null || need+=(util-linux iproute2)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
# Online once, to fetch the dependencies and the test providers; the run itself is offline.
mvn -B -q "$@" test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c '
    set -e
    ip link set lo up
    ip addr add 10.72.0.2/32 dev lo
    eval "$(bash .ci/smbd)"
    if [ "${START:-}" = 1 ]; then
        mvn -B -o -q "$@" test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
    else
        mvn -B -o "$@" test
    fi' test.sh "$@"
