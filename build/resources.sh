#!/usr/bin/env bash
# Android's resource step of the Maven build (pom.xml runs it in generate-sources, with the
# manifest merger's classpath as $1): installs the npm packages, unpacks the AARs that
# copy-dependencies left in target/aar and puts their classes on the classpath, merges the
# manifests, compiles every res folder with Debian's aapt into target/resources.ap_ and writes
# the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
merger_cp=$1
cd "$(dirname "$0")/.."
top=$PWD t=target gen=target/generated-sources/r
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $gen && mkdir -p $t/aar-x $gen $t/classes $t/test-classes/com/android/tools
res=() libs=() pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    libs+=("$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
        # aapt v1 does not take some forms that later tools write; the unpacked copies are
        # rewritten into forms it takes.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/="@id\//="@+id\//g' -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
done
java -cp "$merger_cp" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${libs[*]}")" --out $t/AndroidManifest.xml \
    --placeholder applicationId=com.norsaria.invests
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $gen --extra-packages "$pkgs" -F $t/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -rf $gen/com/norsaria
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/$t/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.norsaria.invests
PROPS
