#!/usr/bin/env python3
"""Packages res/, assets/ and the manifest with Debian's aapt into target/resources.ap_, writes
Robolectric's test_config.properties beside the test classes, and takes classes.jar out of the
androidx.test:monitor AAR that Maven copied to target/monitor.

Debian's aapt always gives type 0x01 to attr, while the hand-written R.java gives it to color and
has no attr. public.xml therefore pins every type one higher, and this script takes the empty attr
type out of the packaged table and moves each 0x7f reference down by one type, so the packaged ids
are exactly those of R.java."""
import os, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def ref(value):
    return value - 0x10000 if value >> 24 == 0x7F else value


def fix_value(data, at):
    # Res_value: size u16, res0 u8, dataType u8, data u32; references, attributes and their
    # dynamic forms carry resource ids.
    if data[at + 3] in (0x01, 0x02, 0x07, 0x08):
        struct.pack_into("<I", data, at + 4, ref(struct.unpack_from("<I", data, at + 4)[0]))


def read_pool(data, at):
    _, header, size, count, _, flags, start, _ = struct.unpack_from("<HHIIIIII", data, at)
    offsets = struct.unpack_from("<%dI" % count, data, at + header)
    strings = []
    for offset in offsets:
        p = at + start + offset
        if flags & 0x100:
            p += 2 if data[p] & 0x80 else 1
            length = data[p] if not data[p] & 0x80 else ((data[p] & 0x7F) << 8) | data[p + 1]
            p += 2 if data[p] & 0x80 else 1
            strings.append(bytes(data[p:p + length]).decode("utf-8"))
        else:
            length = struct.unpack_from("<H", data, p)[0]
            strings.append(bytes(data[p + 2:p + 2 + 2 * length]).decode("utf-16-le"))
    return strings, size


def write_pool(strings):
    body, offsets = b"", []
    for text in strings:
        offsets.append(len(body))
        encoded = text.encode("utf-16-le")
        body += struct.pack("<H", len(text)) + encoded + b"\0\0"
    body += b"\0" * (-len(body) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(body), len(strings), 0, 0, start, 0) \
        + struct.pack("<%dI" % len(strings), *offsets) + body


def fix_package(data):
    header = struct.unpack_from("<H", data, 2)[0]
    type_at, _, key_at = struct.unpack_from("<III", data, 268)
    types, type_size = read_pool(data, type_at)
    if types[0] != "attr":
        raise SystemExit("unexpected first type " + types[0])
    pool = write_pool(types[1:])
    out = bytearray(data[:type_at]) + pool + data[type_at + type_size:key_at]
    chunk = key_at + read_pool(data, key_at)[1]
    out += data[key_at:chunk]
    while chunk < len(data):
        kind, chunk_header, size = struct.unpack_from("<HHI", data, chunk)
        piece = bytearray(data[chunk:chunk + size])
        chunk += size
        if kind in (0x0201, 0x0202):
            if piece[8] == 1:
                continue
            piece[8] -= 1
        if kind == 0x0201:
            count, entries = struct.unpack_from("<II", piece, 12)
            for offset in struct.unpack_from("<%dI" % count, piece, chunk_header):
                if offset == 0xFFFFFFFF:
                    continue
                p = entries + offset
                entry_size, flags = struct.unpack_from("<HH", piece, p)
                if flags & 1:
                    struct.pack_into("<I", piece, p + 8, ref(struct.unpack_from("<I", piece, p + 8)[0]))
                    for item in range(struct.unpack_from("<I", piece, p + 12)[0]):
                        fix_value(piece, p + entry_size + 12 * item + 4)
                else:
                    fix_value(piece, p + entry_size)
        out += piece
    struct.pack_into("<I", out, 4, len(out))
    struct.pack_into("<III", out, 268, type_at, len(types) - 1, key_at + len(pool) - type_size)
    return out


def fix_table(data):
    data = bytearray(data)
    at = struct.unpack_from("<H", data, 2)[0]
    out = bytearray(data[:at])
    while at < len(data):
        kind, _, size = struct.unpack_from("<HHI", data, at)
        piece = data[at:at + size]
        out += fix_package(piece) if kind == 0x0200 else piece
        at += size
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def fix_xml(data):
    data = bytearray(data)
    at = struct.unpack_from("<H", data, 2)[0]
    while at < len(data):
        kind, header, size = struct.unpack_from("<HHI", data, at)
        if kind == 0x0102:
            start, attribute_size, count = struct.unpack_from("<HHH", data, at + header + 8)
            for index in range(count):
                fix_value(data, at + header + start + attribute_size * index + 12)
        at += size
    return bytes(data)


def main():
    target = os.path.join(ROOT, "target")
    os.makedirs(target, exist_ok=True)
    raw = os.path.join(target, "resources-aapt.ap_")
    main_dir = os.path.join(ROOT, "src", "main")
    subprocess.run(["aapt", "package", "-f", "-M", os.path.join(main_dir, "AndroidManifest.xml"),
                    "-S", os.path.join(main_dir, "res"), "-A", os.path.join(main_dir, "assets"),
                    "-I", FRAMEWORK, "-F", raw], check=True)
    apk = os.path.join(target, "resources.ap_")
    with zipfile.ZipFile(raw) as source, zipfile.ZipFile(apk, "w") as packaged:
        for info in source.infolist():
            data = source.read(info)
            if info.filename == "resources.arsc":
                data = fix_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = fix_xml(data)
            packaged.writestr(info, data, compress_type=info.compress_type)
    monitor = os.path.join(target, "monitor")
    for name in os.listdir(monitor) if os.path.isdir(monitor) else []:
        if name.endswith(".aar"):
            with zipfile.ZipFile(os.path.join(monitor, name)) as aar, \
                    open(os.path.join(monitor, "classes.jar"), "wb") as out:
                out.write(aar.read("classes.jar"))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                  "android_custom_package=live.linghe.privateinput\n"
                  % (apk, os.path.join(main_dir, "AndroidManifest.xml"), os.path.join(main_dir, "assets")))


if __name__ == "__main__":
    main()
