#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): gathers the classes of the AARs into
# target/aar-classes.jar and target/aar-test-classes.jar, which the POM puts on the class path, packages res/ and the manifest with Debian's aapt into
# target/resources.ap_ for Robolectric, and generates the R classes of the libraries. The two
# committed R.java files (the app's and androidx.compose.material3's) are not generated again.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
# Each AAR is unpacked once into a folder of its own name; its classes go to the class path.
# unzip answers 11 when a named member is missing, which an AAR without res/ is allowed.
extract() { unzip -qqo "$@" 2>/dev/null || [ $? = 11 ]; }
for aar in "$target"/aar/*/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && continue
    classes=aar-classes
    case $aar in */test/*) [ -e "$target/aar/main/${aar##*/}" ] && continue; classes=aar-test-classes ;; esac
    extract "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir"
    # Debian's aapt knows ids only in the long form <item type="id">, and its framework lacks
    # android:lStar (API 31), which androidx.core's colour state lists name.
    [ ! -d "$dir/res" ] || find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/"android:lStar"/d' {} +
    [ ! -e "$dir/classes.jar" ] || extract "$dir/classes.jar" -d "$target/$classes" -x META-INF/MANIFEST.MF
    rm -f "$target/$classes/.jar-done"
done
for classes in aar-classes aar-test-classes; do
    [ -e "$target/$classes/.jar-done" ] && continue
    rm -f "$target/$classes.jar"
    (cd "$target/$classes" && zip -qr -0 "../$classes.jar" . && touch .jar-done)
done
resources=(-S src/main/res)
packages=()
for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] || continue
    resources+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$package" = androidx.compose.material3 ] || packages+=("$package")
done
rm -rf "$target/r-all" "$target/generated-sources/r"
mkdir -p "$target/r-all" "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
    -F "$target/resources.ap_" -J "$target/r-all" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$target/r-all/it/selbevan/turnioperai/R.java"
cp -r "$target"/r-all/* "$target/generated-sources/r/"
# Robolectric loads the resource apk and the manifest named here from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.selbevan.turnioperai\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
