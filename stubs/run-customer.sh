#!/usr/bin/env bash
# Starts the customer toolbox against the stand-ins: builds (unless TOOLBOX_SKIP_BUILD is set), starts the backend
# stand-in on 127.0.0.1:18080 in the background (stopped when the toolbox ends), fills the USB stick folder
# $TOOLBOX_USB_DIR (default /tmp/toolbox-usb) from stubs/data/usb, and starts the toolbox with the USB stand-ins
# (stubs/usb/df, stubs/usb/udevadm) first on PATH. The toolbox runs in $TOOLBOX_RUN_DIR (default
# /tmp/toolbox-customer-run), where it writes its lock file and folders, with user.country $TOOLBOX_COUNTRY (default GB).
set -euo pipefail
source "$(dirname "$0")/start-backend.sh"

export TOOLBOX_USB_DIR=${TOOLBOX_USB_DIR:-/tmp/toolbox-usb}
mkdir -p "$TOOLBOX_USB_DIR"
cp -R "$root/stubs/data/usb/." "$TOOLBOX_USB_DIR/"

# The toolbox picks its BFF region from user.country, which a machine without a locale (LANG=C) does not set.
country=${TOOLBOX_COUNTRY:-GB}
run_dir=${TOOLBOX_RUN_DIR:-/tmp/toolbox-customer-run}
mkdir -p "$run_dir"
cd "$run_dir"
PATH="$root/stubs/usb:$PATH" java -Dslf4j.provider=org.apache.logging.slf4j.SLF4JServiceProvider -Duser.country="$country" \
    -cp "$root/target/classes:$root/002_com/src/main/resources:$deps" com.callemex.toolbox.customer.Launcher "$@"
