# Guest root's login profile (stand-in): the proot stand-in does not change the root directory, so a
# login shell reads this machine's /etc/profile first; this puts the guest's programs back in front.
PATH="$DSHA_GUEST_ROOT/usr/local/bin:$DSHA_GUEST_ROOT/usr/bin:$DSHA_GUEST_ROOT/bin:$PATH"
