#!/bin/sh
# Stand-in for the guest's Ubuntu base: builds a rootfs at $1 from the tree beside this script,
# plus wrappers that run this machine's sh, bash and node in place of the guest's programs.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dest=${1:?usage: mkrootfs.sh DEST}
mkdir -p "$dest"
cp -R "$here/rootfs/." "$dest/"
mkdir -p "$dest/bin" "$dest/usr/bin" "$dest/etc" "$dest/run" "$dest/tmp" "$dest/root"
# The app-integration files the app puts in the guest (the port-draft restore page).
mkdir -p "$dest/root/dsha-app-integration"
cp "$here/../../src/main/assets/app-integration/"* "$dest/root/dsha-app-integration/"
wrap() {
  target=$(command -v "$2") || { echo "mkrootfs: $2 not found" >&2; exit 1; }
  printf '#!/bin/sh\nexec %s "$@"\n' "$target" > "$dest/$1"
  chmod 755 "$dest/$1"
}
wrap bin/sh sh
wrap usr/bin/bash bash
wrap usr/local/bin/node node
chmod 755 "$dest/usr/local/bin/dsh" "$dest/usr/local/lib/node_modules/@deepseek-ai/dsh/lib/bin.js"
# The adb and fastboot stand-ins with the loader the app starts them through (and its library folder).
chmod 755 "$dest/usr/bin/adb" "$dest/usr/bin/fastboot" "$dest/usr/lib/ld-linux-aarch64.so.1"
mkdir -p "$dest/usr/lib/aarch64-linux-gnu"
# The guest's installed-version markers.
mkdir -p "$dest/usr/local/share/dsha" "$dest/root/.dsh"
node "$dest/usr/local/lib/node_modules/@deepseek-ai/dsh/lib/bin.js" --version > "$dest/usr/local/share/dsha/dsh-runtime.version"
cp "$dest/usr/local/share/dsha/dsh-runtime.version" "$dest/root/.dsh/script-version"
