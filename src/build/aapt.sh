#!/usr/bin/env bash
# Run by Maven from target/: unzips the AARs that copy-dependencies put in aar/, puts their classes
# on the class paths and compiles their res/ with the app's by Debian's aapt into R and resources.ap_.
#   $1 the project folder, $2 framework-res.apk
set -euo pipefail
base=$1
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $dir in
        # Robolectric's own AARs: test class path only, no resources
        aar/androidx.test*) unzip -qo "$dir/classes.jar" -d test-classes -x 'META-INF/*'; continue ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    # only a library with values has an R of its own to generate
    [ -d "$dir/res/values" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$2" -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
