#!/bin/bash
# Puts the AARs that Maven copied to target/aars on the class path, builds R and the resource
# package with aapt, compiles the platform stand-in of stubs/ for the tests and makes the stub
# server's TLS key, whose certificate the tests trust.
set -e
cd target
res=() packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$extra" -J generated-sources/r -F resources.ap_
javac -nowarn -d classes $(find generated-sources/r -name R.java)
javac -nowarn -d test-classes ../stubs/Predicate.java
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storepass changeit -alias stub -keyalg RSA \
  -dname CN=app-server.example -ext san=dns:app-server.example,dns:quotes.example -validity 3650
