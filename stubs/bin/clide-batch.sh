#!/bin/sh
# Stand-in for CLiDE's clide-batch.sh (an OSR program that no registry serves): hands the image
# on to Debian's osra and writes the SDF beside the image, same base name, extension sdf.
# Without arguments it names itself, as the probe of the Java code expects.
if [ $# -eq 0 ]; then
  echo "clide-batch.sh stand-in: hands images on to osra"
  exit 0
fi
for image in "$@"; do
  case "$image" in
    --*) ;;
    *) exec osra -f sdf "$image" > "${image%.*}.sdf" ;;
  esac
done
