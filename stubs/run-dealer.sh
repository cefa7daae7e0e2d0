#!/usr/bin/env bash
# Starts the dealer toolbox against the stand-ins: builds (unless TOOLBOX_SKIP_BUILD is set), starts the backend
# stand-in on 127.0.0.1:18080 in the background (stopped when the toolbox ends), creates the USB stick folder
# $TOOLBOX_USB_DIR (default /tmp/toolbox-usb) and starts the toolbox with the USB stand-ins (stubs/usb/df,
# stubs/usb/udevadm) first on PATH and the USB token stand-in (stubs/token: provider "SunMSCAPI", key store
# "Windows-MY", read from stubs/token/token.p12). APPDATA is $TOOLBOX_APPDATA (default /tmp/toolbox-appdata); the
# toolbox runs in $TOOLBOX_RUN_DIR (default /tmp/toolbox-dealer-run), where it writes its lock file and languages
# folder. Its preferences live under $TOOLBOX_PREFS_DIR (default /tmp/toolbox-dealer-prefs, java.util.prefs.userRoot);
# on the first run they get the stand-in's R-Box URL and the first favourite country FR.
set -euo pipefail
source "$(dirname "$0")/start-backend.sh"

export TOOLBOX_USB_DIR=${TOOLBOX_USB_DIR:-/tmp/toolbox-usb}
mkdir -p "$TOOLBOX_USB_DIR"
export APPDATA=${TOOLBOX_APPDATA:-/tmp/toolbox-appdata}
mkdir -p "$APPDATA"

# Preferences node = app.name in lower case (config/config.properties)
prefs_root=${TOOLBOX_PREFS_DIR:-/tmp/toolbox-dealer-prefs}
prefs=$prefs_root/.java/.userPrefs/dealertoolbox/prefs.xml
if [ ! -f "$prefs" ]; then
    mkdir -p "$(dirname "$prefs")"
    cat > "$prefs" <<'PREFS'
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
<map MAP_XML_VERSION="1.0">
  <entry key="com.callemex.toolbox.settings.r.box.url" value="http://127.0.0.1:18080/rbox/"/>
  <entry key="com.callemex.toolbox.settings.first.prefered.country" value="FR"/>
</map>
PREFS
fi

run_dir=${TOOLBOX_RUN_DIR:-/tmp/toolbox-dealer-run}
mkdir -p "$run_dir"
cd "$run_dir"
PATH="$root/stubs/usb:$PATH" java -Dslf4j.provider=ch.qos.logback.classic.spi.LogbackServiceProvider \
    -Djava.security.properties="$root/stubs/token/java.security" -Dstubs.token.keystore="$root/stubs/token/token.p12" \
    -Djava.util.prefs.userRoot="$prefs_root" \
    -cp "$root/target/classes:$root/target/test-classes:$root/001_com/src/main/resources:$deps" \
    com.callemex.toolbox.dealer.Main "$@"
