#!/usr/bin/env bash
# Puts each AAR's classes in target/classes, then makes R (package resources) and the resources APK
# for Robolectric with Debian's aapt, from src/main/res and each AAR's res.
set -e
out=target/aar
mkdir -p $out target/classes target/r
res=() packages=()
for aar in "$@"; do
  dir=$out/$(basename "$aar" .aar)
  rm -rf $dir && unzip -qo "$aar" -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d target/classes
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
  if [ -d $dir/res ]; then
    # Debian's aapt reads neither the <id name=…/> shorthand nor android:lStar.
    find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
    res+=(-S $dir/res)
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package resources \
  --extra-packages $(IFS=:; echo "${packages[*]}") -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
