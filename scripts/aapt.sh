#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (classes onto the class paths,
# resources for aapt), then runs Debian's aapt: R for the app, its ads library and each AAR
# package, and the resource apk that Robolectric loads.
set -eu
t=target
rm -rf "$t/aar/x"; mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=(com.evbelor.ads.library)
for a in "$t"/aar/test/*.aar; do
  n=$(basename "$a" .aar); d="$t/aar/x/$n"
  unzip -qo "$a" -d "$d"
  if [ -f "$t/aar/main/$n.aar" ]; then out="$t/classes"; else out="$t/test-classes"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
