#!/usr/bin/env bash
# Unpacks the androidx aars onto the class paths and compiles the app's resources with aapt,
# giving R.java for com.example.sb and every aar package, and the resource apk Robolectric loads.
# Also makes the products stand-in's self-signed certificate and the truststore that trusts it.
set -euo pipefail
framework_res=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    # test-only aars go on the test class path alone
    if [ -e "$target/aars/main/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -e "$target/aars/main/$name.aar" ]; then
        # aapt 1 takes neither android:lStar (API 31) nor the <id name=".."/> shorthand
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -e "$target/aars/main/$name.aar" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.sb
PROPS

if [ ! -e "$target/stub-truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/stub-keystore.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias stub -keystore "$target/stub-keystore.p12" -storepass changeit -file "$target/stub.crt"
    keytool -importcert -noprompt -alias stub -file "$target/stub.crt" -storetype PKCS12 \
        -keystore "$target/stub-truststore.p12" -storepass changeit
fi
