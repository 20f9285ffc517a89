#!/bin/sh
# Makes R (target/generated-sources/r) and the resource apk that Robolectric reads
# (target/resources.ap_) from the module's manifest and res/. Run from the module's folder.
set -e
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res -I "$1" -F target/resources.ap_
