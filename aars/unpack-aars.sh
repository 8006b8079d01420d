#!/usr/bin/env bash
# Unpacks every AAR that copy-dependencies put in target/aar: its classes (classes.jar, libs/*.jar) go into
# target/classes, its res/ (with the fixes Debian's aapt needs) and manifest package into target/aar-res.
set -euo pipefail
cd "$(dirname "$0")/target"
# Done already when no AAR is newer than the last unpack.
if [ -f aar-res/packages.txt ] && [ -z "$(find aar -name '*.aar' -newer aar-res/packages.txt)" ]; then exit 0; fi
rm -rf aar-res tmp && mkdir -p classes aar-res tmp
: > aar-res/packages.txt
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf tmp/* && unzip -q -o "$aar" -d tmp
  for jar in tmp/classes.jar tmp/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
  done
  pkg=$(python3 -c "import re,sys; print(re.search(r'package=\"([^\"]+)\"', open(sys.argv[1]).read()).group(1))" tmp/AndroidManifest.xml)
  if [ -d tmp/res ]; then
    mkdir -p "aar-res/$name" && cp -r tmp/res "aar-res/$name/res"
    # aapt1: <id name=".."/> in values files is "item type=id"; no format= on android: attrs in a styleable.
    find "aar-res/$name/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"( */)?>#<item type="id" name="\1"/>#g' -e 's#</id>##g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  fi
  if [ -s tmp/R.txt ] || [ -d tmp/res ]; then echo "$pkg" >> aar-res/packages.txt; fi
done
rm -rf tmp
sort -u -o aar-res/packages.txt aar-res/packages.txt
