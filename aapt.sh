# Builds R.java and target/resources.ap_ from src/main/res, the AARs' res and src/main/assets,
# and puts each AAR's classes.jar on the class path (Maven puts no AAR there).
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes
# R$id.java and R$string.java give the ids and strings their numbers: public.xml pins each of
# their names that src/main/res defines to that number (an id from a layout is defined here too, as
# aapt wants). Its other lines (layouts, drawables... pinned to the numbers the code uses) are kept.
r=src/main/java/com/android/dk/simple; pub=src/main/res/values/public.xml
{ grep -rhoE --exclude=public.xml '@\+id/[A-Za-z0-9_]+' src/main/res | sed 's|.*/|id |'
  grep -rhoE --exclude=public.xml '<item[^>]*type="id"[^>]*>' src/main/res | sed -n 's/.*name="\([^"]*\)".*/id \1/p'
  grep -rhoE '<string name="[^"]+"' src/main/res | sed 's/.*name="\(.*\)"/string \1/'
} | sort -u > $t/defined.txt
{ echo '<resources>'; grep '<public' $pub 2>/dev/null | grep -vE 'type="(id|string)"' || true
  cat $r/R\$id.java $r/R\$string.java | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) *= *\(0x7f0[8c][0-9a-f]*\);.*/\1 \2/p' |
    awk 'NR==FNR { d[$0]=1; next } { t = substr($2,5,2)=="08" ? "id" : "string"; if ((t" "$1) in d) { if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", $1; printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, $1, $2 } }' $t/defined.txt -
  echo '</resources>'; } > $t/public.xml
mv $t/public.xml $pub
extra=""; res=""; assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../aar/$(basename $d)/classes.jar -x 'META-INF/*' 2>/dev/null)
  if [ -d $d/res ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); extra="$extra:$p"; fi
done
# AARs that only the tests use (androidx.test) go on the test class path.
mkdir -p $t/test-classes
for a in $t/aar-test/*.aar; do [ -f $a ] && (cd $t/test-classes && unzip -qo ../aar-test/$(basename $a) classes.jar && unzip -qo classes.jar -x 'META-INF/*' 2>/dev/null; rm classes.jar); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${extra#:}"
