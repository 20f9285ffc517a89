#!/bin/sh
# Makes R (target/generated-sources/r) and the resource apk that Robolectric reads
# (target/resources.ap_) from the module's manifest and res/. Run from the module's folder with
# the framework's apk first; further arguments go to aapt.
set -e
framework="$1"
shift
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "$@" -I "$framework" -F target/resources.ap_
