#!/usr/bin/env bash
# Builds R and the binary resources (resources.ap_) with Debian's aapt, from the app's own
# res/ and manifest and the res/ of each AAR; each AAR's classes go into CLASSES.
# Usage: aapt.sh AAR_DIR OUT_DIR CLASSES
set -euo pipefail
aars=$(realpath "$1"); out=$(realpath -m "$2"); classes=$(realpath -m "$3"); base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/gen" "$classes"
args=(); pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "$j"); done
    rm -f "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA
    # aapt reads ids as <item type="id">, not as the newer <id> tag, and its framework
    # resources (Android 10) lack android:lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # These two keep the R classes that src/main/java holds for them.
  case "$p" in ""|androidx.recyclerview|coil.base) ;; *) pkgs+=("$p");; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/gen" -F "$out/resources.ap_"
