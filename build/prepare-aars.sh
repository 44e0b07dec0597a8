#!/usr/bin/env bash
# Makes the resolved AARs usable by Maven: their classes go into target/test-classes, their
# resources and the library manifest are linked by aapt into target/aar/res.apk, and the R.java
# files land in target/aar/r. Arguments: the AAR files. Run from the project folder.
set -euo pipefail
rm -rf target/aar
mkdir -p target/aar/r target/test-classes
res=() packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/test-classes -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt is v1 and links against API 29: it knows neither <id> nor android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -F target/aar/res.apk -J target/aar/r \
  --extra-packages "$extra" "${res[@]}"
