#!/bin/sh
# Makes the Java of each .aidl file under src/main/aidl (target/generated-sources/aidl).
set -e
mkdir -p target/generated-sources/aidl
[ -d src/main/aidl ] || exit 0
find src/main/aidl -name '*.aidl' | while read f; do
    aidl -Isrc/main/aidl -otarget/generated-sources/aidl "$f"
done
