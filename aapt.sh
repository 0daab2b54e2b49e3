#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs into target/aar: puts each AAR's classes
# into target/classes, and has Debian's aapt make the R classes (the app's and each library's)
# and the resource APK that Robolectric reads through test_config.properties.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$t/classes"
    # constraintlayout declares some attributes twice, which aapt v1 rejects; no layout uses it.
    if [ -d "$dir/res/values" ] && [[ $name != constraintlayout-* ]]; then
        # aapt v1 takes an id declared as <item type="id">, not as <id>.
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.dalletec.find_5g
EOF
