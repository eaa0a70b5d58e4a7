#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path (Robolectric's onto the test one), runs Debian's aapt
# over the app's and the AARs' resources (and the font asset), writes the app's R, an R per AAR package (from its R.txt,
# with the app's ids) and Robolectric's test_config.properties.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

# The font the layouts name (fonts/Avenir-Book.ttf) is a copy of Debian's DejaVu Sans
mkdir -p "$T/assets/fonts"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$T/assets/fonts/Avenir-Book.ttf"
res=(-S "$B/src/main/res"); assets=(-A "$T/assets")
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
        done
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done

# Robolectric's own AARs (androidx.test) go on the test class path only
for a in "$T"/aars-test/*.aar; do
    [ -f "$T/test-classes/.$(basename "$a")" ] && continue
    mkdir -p "$T/test-classes" && unzip -q -o -p "$a" classes.jar > "$T/test.jar" && unzip -q -o "$T/test.jar" -d "$T/test-classes"
    rm "$T/test.jar" && touch "$T/test-classes/.$(basename "$a")"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"

# One R per AAR package, its symbols with the ids of the app's R.txt
for d in "$T"/aar/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "it.mivivia.app" ] || continue
    out="$T/generated-sources/r/${pkg//.//}"
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        NR == FNR { key = $2 " " $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); val[key] = line; jt[key] = $1; next }
        { key = $2 " " $3; if (!(key in val) || seen[key]++) next; types[$2] = types[$2] "        public static " jt[key] " " $3 " = " val[key] ";\n" }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (t in types) print "    public static final class " t " {\n" types[t] "    }"
            print "}"
        }' "$T/R.txt" "$d/R.txt" > "$out/R.java"
done

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=it.mivivia.app
PROPS
