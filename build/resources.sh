#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ for
# Robolectric, and makes the stand-in server's certificate, trust store and hosts file.
set -euo pipefail
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=() pkgs=com.getcapacitor.android
for f in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name=".."/>: write it the old way.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
# Robolectric's androidx.test:monitor, kept apart from the test classes that surefire scans.
mkdir -p "$T/monitor" && (cd "$T/monitor" && jar xf "$T"/test-aars/monitor-*.aar classes.jar)

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" --extra-packages "$pkgs" -F "$T/resources.ap_"
# The first commit's R.java is the app's R.
rm "$T/generated-sources/aapt/app/melriza/kurye/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.melriza.kurye
PROPS

# The stand-in server (stubs/) answers for the firm's names on this machine.
echo "127.0.0.1 localhost acmelojistik.example www.acmelojistik.example" > "$T/hosts"
if [ ! -f "$T/truststore.p12" ]; then
  keytool -genkeypair -keystore "$T/server.p12" -storepass changeit -alias acme -keyalg RSA \
    -dname CN=acmelojistik.example -ext san=dns:acmelojistik.example,dns:www.acmelojistik.example -validity 365
  keytool -exportcert -keystore "$T/server.p12" -storepass changeit -alias acme -file "$T/server.crt"
  keytool -importcert -noprompt -keystore "$T/truststore.p12" -storepass changeit -alias acme -file "$T/server.crt"
fi
