# Run by Maven: unpacks the AARs that it copied to target/aar, puts their classes into target/classes
# and makes R (of the app, of com.velrivik.base and of each AAR) and target/resources.ap_ with aapt.
set -e
t=$PWD/target; res=; pkgs=com.velrivik.base
mkdir -p $t/classes $t/gen
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $t/classes && jar xf $j); done
  [ -d $d/res ] || continue
  find $d/res -name 'values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res --extra-packages $pkgs -J $t/gen -F $t/resources.ap_
