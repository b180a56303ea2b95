#!/bin/bash
# pin-ids.sh SHIPPED_R.java PASS1.apk OUT_RES_DIR
# Writes OUT_RES_DIR/values/public.xml: every resource present in PASS1.apk gets the id that
# SHIPPED_R.java gives it; resources the R.java lacks get ids after the highest shipped id of
# their type (new types after the highest shipped type), so nothing takes the id of a
# resource that R.java names but res/ lacks.
set -euo pipefail
mkdir -p "$3/values"
aapt dump resources "$2" | sed -n 's/^ *spec resource 0x[0-9a-f]* [^:]*:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' |
awk '
  function hex(v) { return sprintf("0x%08x", v) }
  function num(s,  i, n) { if (s !~ /^0x/) return s+0
    n=0; s=tolower(substr(s,3)); for (i=1; i<=length(s); i++) n=n*16+index("0123456789abcdef",substr(s,i,1))-1; return n }
  NR==FNR { if (match($0,/class [a-z]+ \{/)) t=substr($0,RSTART+6,RLENGTH-8)
            else if (t!="styleable" && match($0,/int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/)) {
              split(substr($0,RSTART+4,RLENGTH-5),kv,/ *= */); v=num(kv[2])
              id[t" "kv[1]]=v; ty=int(v/65536)
              if (v>max[t]) max[t]=v; if (ty>maxty) maxty=ty }
            next }
  { f=$2; gsub(/[.:]/,"_",f); k=$1" "f
    if (k in id) v=id[k]
    else { if (!($1 in max)) { maxty++; max[$1]=maxty*65536-1 }
           v=++max[$1] }
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, hex(v)
    if ($1=="id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2 }
' "$1" - | { echo '<resources>'; cat; echo '</resources>'; } > "$3/values/public.xml"
