#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes (and libs/*.jar)
# go to target/classes, their res/ folders and manifest packages are listed for aapt (see aapt.sh).
set -e
cd target/aar
mkdir -p ../classes x
: > res-dirs
: > packages
for a in *.aar; do
    d=x/${a%.aar}
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../../$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd ../classes && jar xf "../aar/$j")
    done
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        # androidx 1.0.0 (brought by pinentryedittext) is support 28.0.0 renamed: its R classes are made
        # from the support library's resources of the same names, whose formats would clash with its own
        case "$a" in androidx.*) ;; *) echo "target/aar/$d/res" >> res-dirs ;; esac
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> packages
    fi
done
rm -rf ../classes/META-INF
