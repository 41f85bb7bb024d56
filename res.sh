# Run by maven-antrun (generate-sources) after maven-dependency-plugin copied every AAR (all scopes) to target/aar.
set -e; cd target; S=; P=com.otpless
for f in aar/*.aar; do d=${f%.aar}; unzip -qo $f classes.jar AndroidManifest.xml 'res/*' -d $d || true   # no res/ -> exit 11
  unzip -qo $d/classes.jar -d classes -x 'META-INF/*' || true                                   # target/classes is on both class paths
  [ -d $d/res ] && S="$S -S $d/res" && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's aapt1 knows neither <id name=../> nor the API 31 attr android:lStar (androidx.core >= 1.7); keep the R field core reads.
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
# com.otpless.R is written from the app's own resources, so com.otpless.R.color.white is the app's white.
mkdir -p r && aapt package -f -m --auto-add-overlay --extra-packages $P -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p classes/com/android/tools && printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=co.hodor.fyhld\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
