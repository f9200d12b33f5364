#!/bin/sh
# Android build steps Maven has no plugin for (Debian's aapt v1 + the JDK's jar tool).
#  aapt-link.sh explode JAR_TOOL MAIN_DIR TEST_DIR   unzip each *.aar into *.aar.d/ beside it
#  aapt-link.sh link MANIFEST APP_RES AAR_DIR FRAMEWORK_RES_APK R_OUT_DIR RESOURCE_APK [EXTRA_PKGS] [APP_R]
#     R.java for the app package and (--extra-packages) every AAR package and EXTRA_PKGS (colon list),
#     all with the same ids, and a resource apk (resources.arsc + compiled manifest + res/) for
#     Robolectric's binary resources. APP_R=skip: the app keeps a hand-written R.java, so the
#     generated one for the manifest package is moved to RESOURCE_APK's folder as R.generated.java.
set -eu
cmd=$1; shift
case "$cmd" in
explode)
  # first DIR: main AARs; later DIRs (test): AARs already in the first DIR are skipped
  jar=$1; shift; first=$1
  for dir in "$@"; do
    [ -d "$dir" ] || continue
    for aar in "$dir"/*.aar; do
      [ -f "$aar" ] || continue
      [ "$dir" != "$first" ] && [ -f "$first/$(basename "$aar")" ] && continue
      out="$aar.d"
      [ "$out" -nt "$aar" ] && continue
      rm -rf "$out"; mkdir -p "$out"
      (cd "$out" && "$jar" xf "$aar")
      # aapt v1 does not know aapt2's <id name="x"/> shorthand; Debian's framework-res (API 29)
      # lacks android:lStar (API 31), which androidx.core's ColorStateListItem styleable names
      if [ -d "$out/res" ]; then
        find "$out/res" -path '*/values*/*.xml' -exec \
          sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                 -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    done
  done
  ;;
link)
  manifest=$1; appres=$2; aars=$3; framework=$4; rout=$5; apk=$6; extra=${7:-}; appr=${8:-generate}
  mkdir -p "$rout" "$(dirname "$apk")"
  resargs=""
  for d in "$aars"/*.aar.d/res; do
    [ -d "$d" ] && resargs="$resargs -S $d"
  done
  pkgs=$( { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars"/*.aar.d/AndroidManifest.xml; \
            echo "$extra" | tr ':' '\n'; } | grep . | sort -u | paste -sd: -)
  assets=$(dirname "$appres")/assets
  [ -d "$assets" ] && resargs="$resargs -A $assets"
  # shellcheck disable=SC2086
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$manifest" -S "$appres" $resargs \
    -I "$framework" -J "$rout" --extra-packages "$pkgs" -F "$apk"
  if [ "$appr" = skip ]; then
    apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
    mv "$rout/$(echo "$apppkg" | tr . /)/R.java" "$(dirname "$apk")/R.generated.java"
  fi
  ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac
