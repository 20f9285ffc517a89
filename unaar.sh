#!/bin/sh
# Takes classes.jar out of each AAR in the given folder into <name>/classes.jar, since Maven puts
# no AAR on a class path.
set -e
for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"
    mkdir -p "$d"
    unzip -o -q "$a" classes.jar -d "$d"
done
