#!/usr/bin/env python3
"""Makes R.java and the resource package with Debian's aapt, then gives the anim type the type id 1.

Android's current aapt2 numbers types from 1 in the order it meets them, so this app's anims are
0x7f01xxxx, and VideoActivity.finish's two close animations keep those ids (0x7f01000c, 0x7f01000d,
pinned in res/values/public.xml as anim 0x7f02...). aapt version 1 keeps type 1 for attr, which this app has
none of: the two types swap their ids, in the package's type names, its type chunks and R.java.
Usage: aapt.py R_DIR APK FRAMEWORK_RES
"""
import os
import re
import struct
import subprocess
import sys
import zipfile

r_dir, apk, framework = sys.argv[1:4]
os.makedirs(r_dir, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "-J", r_dir, "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", framework, "-F", apk], check=True)
ATTR, ANIM = 1, 2
swap = {ATTR: ANIM, ANIM: ATTR}

with zipfile.ZipFile(apk) as zf:
    entries = [(info, zf.read(info)) for info in zf.infolist()]
with zipfile.ZipFile(apk, "w") as zf:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = bytearray(data)
            header_size = struct.unpack_from("<H", data, 2)[0]
            chunk = header_size
            while chunk < len(data):
                kind, header, size = struct.unpack_from("<HHI", data, chunk)
                if kind == 0x0200:  # the package: its type names, then its type chunks
                    type_strings = chunk + struct.unpack_from("<I", data, chunk + 268)[0]
                    offsets = type_strings + struct.unpack_from("<H", data, type_strings + 2)[0]
                    names = struct.unpack_from("<II", data, offsets)
                    struct.pack_into("<II", data, offsets, names[1], names[0])
                    inner = chunk + header
                    while inner < chunk + size:
                        inner_kind, _, inner_size = struct.unpack_from("<HHI", data, inner)
                        if inner_kind in (0x0201, 0x0202):
                            data[inner + 8] = swap.get(data[inner + 8], data[inner + 8])
                        inner += inner_size
                chunk += size
            data = bytes(data)
        zf.writestr(info, data)

r_java = r_dir + "/tv/zalvilio/flutter/R.java"
with open(r_java) as f:
    text = f.read()
text = re.sub(r"0x7f0([12])", lambda m: "0x7f0%d" % swap[int(m.group(1))], text)
with open(r_java, "w") as f:
    f.write(text)
