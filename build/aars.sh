#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path, so this unpacks
# the classes of the AARs that maven-dependency-plugin copied into target/aar (target/aar-test: tests
# only), links their resources with the app's into target/app.ap_ using Debian's aapt, and compiles
# the libraries' R classes. The app's own R stays src/main/java/.../R.java.
set -eu
t=target
rm -rf $t/aarx $t/gen
mkdir -p $t/aarx $t/gen $t/classes $t/test-classes
res=() pkgs=()
unpack() { # aar, class folder
    local d=$t/aarx/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 takes no <id/> tag, nor android:lStar, which its framework lacks
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e '/"android:lStar"/d' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
}
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do unpack "$a" $t/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -m -J $t/gen \
    --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
