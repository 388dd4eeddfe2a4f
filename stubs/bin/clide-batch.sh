#!/bin/sh
# Stand-in for CLiDE's clide-batch.sh (an OSR program that no registry serves): hands the image
# on to Debian's osra and writes the SDF beside the image, same base name, extension sdf, only
# when osra succeeds.
# Without arguments it names itself, as the probe of the Java code expects.
if [ $# -eq 0 ]; then
  echo "clide-batch.sh stand-in: hands images on to osra"
  exit 0
fi
for image in "$@"; do
  case "$image" in
    --*) ;;
    *)
      out=$(mktemp) || exit 1
      # stopped at its time limit: no output is left behind
      trap 'rm -f "$out"; exit 143' TERM
      if osra -f sdf "$image" > "$out"; then
        exec mv "$out" "${image%.*}.sdf"
      else
        status=$?
        rm -f "$out"
        exit $status
      fi ;;
  esac
done
