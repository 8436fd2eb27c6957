#!/bin/sh
# Run by Maven in generate-sources: unpacks each AAR copied into target/aar, puts its classes into
# target/classes, and has Debian's aapt make R (for the app and each library with res/) and the
# compiled resources target/resources.ap_ that Robolectric loads.
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x gen classes
res=""
packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt 10 takes <item type="id"/>, not <id/>
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J gen -F resources.ap_
