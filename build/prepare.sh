#!/usr/bin/env bash
# Runs in generate-sources: copies the sources that are in the build (all of src/main/java less the
# pom's build.excluded list), unpacks the AARs that copy-dependencies left in target/aars, and makes
# the resource table and every R class with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/generated-sources/main" "$T/generated-sources/aapt" "$T/aar"
mkdir -p "$T/generated-sources/main" "$T/generated-sources/aapt" "$T/aar" "$T/classes" "$T/test-classes"
excludes=()
for pattern in $EXCLUDED; do excludes+=("--exclude=./${pattern//\*\*/*}"); done
(cd src/main/java && tar cf - "${excludes[@]}" .) | (cd "$T/generated-sources/main" && tar xf -)

resdirs=() packages=()
for scope in main test; do
  [ "$scope" = main ] && classes="$T/classes" || classes="$T/test-classes"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#(<attr name="android:[^"]*")[^>]*format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      resdirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
