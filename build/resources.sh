#!/bin/bash
# Resource step, run from app/: compiles the AARs' res and the app's res with aapt2, links them into
# target/resources.apk and writes R (app and libraries) and BuildConfig into target/generated-sources/r.
set -euo pipefail
AARS=../libs/target/aars
WORK=target/aapt2
GEN=target/generated-sources/r
PKG=com.fenbenix.mediaplayer
rm -rf "$WORK" "$GEN" && mkdir -p "$WORK/res" "$GEN"

# A package-"android" APK with the API 30+ framework symbols the libraries use (framework-res.apk is API 29).
aapt2 compile --dir ../build/android35/res -o "$WORK/android35.zip"
aapt2 link --manifest ../build/android35/AndroidManifest.xml \
  -o "$WORK/android35.apk" "$WORK/android35.zip"

overlays=()
for dir in "$AARS"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$WORK/res/$name"
  # aapt2 2.19 does not know <macro>: expand each @macro/x to its value and drop the definitions.
  grep -rh '^ *<macro name=' "$WORK/res/$name" > "$WORK/$name.macros" || true
  if [ -s "$WORK/$name.macros" ]; then
    sed 's|^ *<macro name="\([^"]*\)">\(.*\)</macro>$|s#@macro/\1\\b#\2#g|' "$WORK/$name.macros" > "$WORK/$name.sed"
    grep -rl '@macro/' "$WORK/res/$name" | xargs sed -i -f "$WORK/$name.sed"
    grep -rl '<macro name=' "$WORK/res/$name" | xargs sed -i '/^ *<macro name=/d'
  fi
  aapt2 compile --dir "$WORK/res/$name" -o "$WORK/$name.zip"
  overlays+=(-R "$WORK/$name.zip")
done
aapt2 compile --dir ../src/main/res -o "$WORK/app.zip"

assets=()
[ -d ../src/main/assets ] && assets=(-A ../src/main/assets)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk -I "$WORK/android35.apk" \
  --manifest ../src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$WORK/app.zip" "${assets[@]}" \
  -o target/resources.apk --java "$GEN" --output-text-symbols "$WORK/R.txt"

# Library R classes: each AAR's own symbols, with the final ids of the linked R.txt.
for dir in "$AARS"/*/; do
  [ -s "$dir/R.txt" ] || continue
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ "$lib" = "$PKG" ] && continue
  mkdir -p "$GEN/${lib//.//}"
  awk -v pkg="$lib" '
    FNR == NR { line[$2 " " $3] = $0; next }
    ($2 " " $3) in line && !seen[$2 " " $3]++ {
      v = line[$2 " " $3]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      types[$2] = types[$2] "\n    public static final " $1 " " $3 " = " v ";"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in types) print "  public static final class " t " {" types[t] "\n  }"
      print "}"
    }' "$WORK/R.txt" "$dir/R.txt" > "$GEN/${lib//.//}/R.java"
done

mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
}
JAVA
