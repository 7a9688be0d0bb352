#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the classes of the AARs that target/aar holds on the class
# path (androidx.test's on the tests' only), has Debian's aapt make R for the app and for each
# library package, and the resource package, and tells Robolectric where that package is.
set -eu
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/assets $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $(ls $t/aar/*appcompat-v7*.aar; ls $t/aar/*.aar | grep -v appcompat-v7); do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == */androidx.test* ]] && classes=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.lanvaria.fg
END
