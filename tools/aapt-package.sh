#!/bin/bash
# Compile src/main/res (+ appcompat-v7's res) into target/resources.ap_ and generate R.java
# for the app and for android.support.v7.appcompat. Usage: aapt-package.sh <target dir>
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "missing $FW: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/generated-sources/r"        # aapt does not create -J or -F's parent itself
rm -f "$T/resources.ap_"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res \
  -S "$T/aar/appcompat-v7/res" \
  "${ASSETS[@]}" \
  -I "$FW" \
  --extra-packages android.support.v7.appcompat \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
# aapt exits 0 even when it cannot write -F: check
[ -s "$T/resources.ap_" ] || { echo "aapt produced no $T/resources.ap_" >&2; exit 1; }
