#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, links the
# resources with Debian's aapt (R classes for the libraries, the resource apk for Robolectric) and
# writes Robolectric's test_config.properties. Argument: the android-all jar.
set -euo pipefail
cd "$(dirname "$0")"
T=target
ANDROID_ALL=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/torrolio-vpn.ap_ $T/aar-x $T/generated-sources/r $T/res-android
mkdir -p $T/aar-x $T/generated-sources/r $T/res-android $T/classes $T/test-classes

res_args=()
packages=(de.blinkt.openvpn)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    [ $scope = test ] && [ -d "$dir" ] && continue   # test scope repeats the main AARs
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt1 does not know aapt2's <id name="x"/> form.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ] && [ -f "$dir/classes.jar" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# android:lStar (API 31) is missing from Debian's framework-res: declare it with the id android-all has.
lstar=$(javap -cp "$ANDROID_ALL" -constants 'android.R$attr' | sed -n 's/.* lStar = \([0-9]*\);/\1/p')
mkdir -p $T/res-android/res/values
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/res-android/AndroidManifest.xml
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x%08x"/></resources>\n' "$lstar" \
  > $T/res-android/res/values/attrs.xml
aapt package -f -x -M $T/res-android/AndroidManifest.xml -S $T/res-android/res -I $FRAMEWORK -F $T/res-android/android.apk

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res "${res_args[@]}" -I $FRAMEWORK -I $T/res-android/android.apk \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols $T -F $T/torrolio-vpn.ap_ 2>&1 | grep -v '^ResourceType' || true
[ -f $T/torrolio-vpn.ap_ ] || { echo "aapt failed" >&2; exit 1; }
# The app keeps its hand-written R.java.
rm -f $T/generated-sources/r/com/torrolio/vpn/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/torrolio-vpn.ap_
android_custom_package=com.torrolio.vpn
PROPS
