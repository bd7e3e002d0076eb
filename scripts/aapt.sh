#!/bin/sh
# Makes R.java for the app and for every library with resources, and target/resources.ap_ for Robolectric.
set -e
mkdir -p target/generated-sources/r
libs=""
for r in $(cat target/aar/res-dirs); do libs="$libs -S $r"; done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(paste -sd: target/aar/packages)" \
    -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $libs -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_
