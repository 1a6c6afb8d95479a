# Makes R.java and the resource apk with Debian's aapt; unpacks each aar's classes.jar for the compiler and the tests.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes $T/test-aar-classes $T/res
res=(); pkgs=()
unpack() { # aar, classes folder
  local d=${1%.aar}; mkdir -p $d; unzip -qo $1 -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $2 -x 'META-INF/*'
  [ -d $d/res ] && res+=(-S $d/res)
  local p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
  return 0
}
for a in $T/aars/*.aar; do unpack $a $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack $a $T/test-aar-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/res/resources.ap_
