#!/bin/bash
# Brings Capacitor from npm, puts each AAR's classes on the class path and links all
# resources with Debian's aapt into target/app.apk and the R classes in target/gen.
set -e
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
args=(-S src/main/res -S $cap/res) pkgs=
for f in target/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  args+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
