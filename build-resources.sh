#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path and links the app's resources
# with theirs: their classes go into target/classes, aapt makes target/app.apk and the R classes.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
for file in aars/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    # aapt (v1) rejects <id name="x"/>; <item type="id"/> means the same.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk --extra-packages "${packages#:}"
javac -nowarn -d classes $(find gen -name R.java)
