#!/usr/bin/env bash
# Maven runs this in generate-sources (see BUILD.md): it unpacks the AARs that Maven copied to
# target/aar, puts their classes where javac and the tests see them, and makes R and the resource
# apk with Debian's aapt.
set -e
cd "$(dirname "$0")/../.."
t=target
res=() packages=()
for kind in main test; do
    classes=$t/classes
    [ $kind = test ] && classes=$t/test-classes
    for aar in $t/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            # Debian's aapt does not take the <id name="x"/> shorthand.
            if [ -d "$dir/res/values" ]; then
                sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
            fi
        fi
        [ -f "$dir/classes.jar" ] && unzip -qn "$dir/classes.jar" -d "$classes"
        if [ $kind = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
apk=$t/resources.ap_
if [ ! -f "$apk" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$apk")" ]; then
    mkdir -p $t/generated-sources/r
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F "$apk"
fi
