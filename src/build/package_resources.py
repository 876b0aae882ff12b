#!/usr/bin/env python3
"""Builds the Rime data of the keyboard's two schemas from src/main/rime and Debian's rime-data
with rime_deployer, compiles the native engine (src/main/cpp) against librime, packages res/,
assets/ (with the built Rime tree under assets/rime) and the manifest with Debian's aapt into target/resources.ap_, writes
Robolectric's test_config.properties beside the test classes, and takes classes.jar out of the
androidx.test:monitor AAR that Maven copied to target/monitor. It also makes target/sync-server.p12,
the sync service stand-in's certificate.

Debian's aapt always gives type 0x01 to attr, while the hand-written R.java gives it to color and
has no attr. public.xml therefore pins every type one higher, and this script takes the empty attr
type out of the packaged table and moves each 0x7f reference down by one type, so the packaged ids
are exactly those of R.java."""
import bz2, hashlib, json, os, shutil, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
RIME_DATA = "/usr/share/rime-data"
UNIHAN = "/usr/share/unicode"
RIME_SOURCES = ["luna_pinyin.schema.yaml", "luna_pinyin.dict.yaml", "essay.txt", "pinyin.yaml",
                "key_bindings.yaml", "punctuation.yaml", "symbols.yaml"]
OPENCC = ["t2s.json", "TSPhrases.ocd2", "TSCharacters.ocd2"]
NOTICES = {"librime.txt": "/usr/share/doc/librime1/copyright",
           "rime-luna-pinyin.txt": "/usr/share/doc/rime-data-luna-pinyin/copyright",
           "opencc.txt": "/usr/share/doc/libopencc1.1/copyright"}


def build_rime(target, assets):
    """Deploys the schemas into a staging tree and copies what the engine loads into assets/rime."""
    stage = os.path.join(target, "rime-stage")
    shutil.rmtree(stage, ignore_errors=True)
    os.makedirs(stage)
    sources = {}
    for name in RIME_SOURCES:
        shutil.copy(os.path.join(RIME_DATA, name), stage)
    shutil.copy(os.path.join(RIME_DATA, "default.yaml"), os.path.join(stage, "debian_default.yaml"))
    own = os.path.join(ROOT, "src", "main", "rime")
    for name in sorted(os.listdir(own)):
        shutil.copy(os.path.join(own, name), stage)
    for name in sorted(os.listdir(stage)):
        with open(os.path.join(stage, name), "rb") as data:
            sources[name] = hashlib.sha256(data.read()).hexdigest()
    subprocess.run(["rime_deployer", "--build", stage], check=True, stdout=subprocess.DEVNULL,
                   stderr=subprocess.DEVNULL)
    rime = os.path.join(assets, "rime")
    os.makedirs(os.path.join(rime, "build"))
    for name in os.listdir(os.path.join(stage, "build")):
        if name.startswith(("private_", "default.")):
            shutil.copy(os.path.join(stage, "build", name), os.path.join(rime, "build"))
    if not os.path.exists(os.path.join(rime, "build", "private_pinyin.table.bin")):
        raise SystemExit("rime_deployer built no private_pinyin table")
    os.makedirs(os.path.join(rime, "opencc"))
    for name in OPENCC:
        shutil.copy(os.path.join("/usr/share/opencc", name), os.path.join(rime, "opencc"))
    os.makedirs(os.path.join(rime, "licenses"), exist_ok=True)
    for name, path in NOTICES.items():
        if os.path.exists(path):
            shutil.copy(path, os.path.join(rime, "licenses", name))
    built = build_common_expressions(target, rime) + build_input_quality(rime) + build_charset(rime)
    sources.update({name: hashlib.sha256(open(os.path.join(rime, name), "rb").read()).hexdigest() for name in built})
    with open(os.path.join(rime, "SOURCE.json"), "w") as out:
        json.dump({"version": 1, "schemas": ["private_pinyin", "private_nine"], "sources": sources},
                  out, indent=1, sort_keys=True)


def simplified(target, words):
    """Debian's opencc (t2s.json) turns the words, one a line, into simplified Chinese."""
    listed = os.path.join(target, "words-traditional.txt")
    with open(listed, "w", encoding="utf-8") as out:
        out.write("\n".join(words) + "\n")
    converted = subprocess.run(["opencc", "-c", "t2s.json", "-i", listed], check=True,
                               stdout=subprocess.PIPE).stdout.decode("utf-8").split("\n")
    if len(converted) < len(words):
        raise SystemExit("opencc dropped lines")
    return converted[:len(words)]


def build_common_expressions(target, rime):
    """common-expressions.tsv: rime-essay's words in simplified form, "word\tcount" a line, counts of
    merged words summed, sorted by their UTF-8 bytes, for CommonExpressionOrder."""
    words, counts = [], []
    with open(os.path.join(RIME_DATA, "essay.txt"), encoding="utf-8") as essay:
        for line in essay:
            fields = line.rstrip("\n").split("\t")
            if len(fields) == 2 and fields[0] and fields[1].isdigit():
                words.append(fields[0])
                counts.append(int(fields[1]))
    merged = {}
    for word, count in zip(simplified(target, words), counts):
        if word and "\t" not in word:
            merged[word] = merged.get(word, 0) + count
    body = "".join("%s\t%d\n" % (word, merged[word]) for word in sorted(merged, key=lambda w: w.encode("utf-8")))
    with open(os.path.join(rime, "common-expressions.tsv"), "w", encoding="utf-8") as out:
        out.write(body)
    return ["common-expressions.tsv"]


def essay_counts(rime):
    """The simplified essay words with their summed counts, as common-expressions.tsv holds them."""
    with open(os.path.join(rime, "common-expressions.tsv"), encoding="utf-8") as listed:
        return {word: int(count) for word, count in (line.rstrip("\n").split("\t") for line in listed)}


def han(text):
    return all(0x4E00 <= ord(c) <= 0x9FFF for c in text)


def build_input_quality(rime):
    """InputQuality's nine-lexicon.bin and continuation.bin (formats of PublicLanguageData), with the
    syllable table beside them."""
    readings, phrases = {}, {}
    with open(os.path.join(RIME_DATA, "luna_pinyin.dict.yaml"), encoding="utf-8") as table:
        for line in table:
            fields = line.rstrip("\n").split("\t")
            if len(fields) < 2 or line.startswith("#") or not fields[1].replace(" ", "").isalpha():
                continue
            if len(fields[0]) > 1:
                phrases.setdefault(fields[0], fields[1])
                continue
            weight = float(fields[2].rstrip("%")) if len(fields) > 2 and fields[2].rstrip("%").replace(".", "").isdigit() else 100.0
            if weight > readings.get(fields[0], ("", -1.0))[1]:
                readings[fields[0]] = (fields[1], weight)
    # nine-lexicon.bin: for each nine-key code of a full spelling, the summed count of its words.
    keys = "22233344455566677778889999"
    codes = {}
    with open(os.path.join(RIME_DATA, "essay.txt"), encoding="utf-8") as essay:
        for line in essay:
            fields = line.rstrip("\n").split("\t")
            if len(fields) != 2 or not fields[1].isdigit():
                continue
            word = fields[0]
            spelled = phrases.get(word) or (" ".join(readings[c][0] for c in word) if all(c in readings for c in word) else "")
            code = "".join(keys[ord(c) - 97] for c in spelled if "a" <= c <= "z")
            if 0 < len(code) <= 18:
                codes[code] = codes.get(code, 0) + int(fields[1])
    rows = []
    for code, count in codes.items():
        value = 0
        for digit in code:
            value = value << 3 | (ord(digit) - ord("2"))
        rows.append((len(code) << 54 | value, min(count, 0xFFFFFFFF)))
    rows = sorted(sorted(rows, key=lambda row: -row[1])[:300000])
    with open(os.path.join(rime, "nine-lexicon.bin"), "wb") as out:
        out.write(b"PI9LEX01" + struct.pack("<ii", len(rows), 12))
        for key, count in rows:
            out.write(struct.pack("<qI", key, count))
    # continuation.bin: what follows one to three characters, from the essay words split in two.
    follows = {}
    for word, count in essay_counts(rime).items():
        if not han(word):
            continue
        for cut in range(1, min(3, len(word) - 1) + 1):
            if 1 <= len(word) - cut <= 4:
                key = (cut, word[:cut])
                follows.setdefault(key, {})
                follows[key][word[cut:]] = follows[key].get(word[cut:], 0) + count
    rows = []
    for (length, context), rest in follows.items():
        value = length << 48
        for c in context:
            value = value << 16 & 0x0000FFFFFFFFFFFF | (length << 48) | ord(c)
        for text, count in sorted(rest.items(), key=lambda item: -item[1])[:8]:
            rows.append((value, text, count))
    rows = sorted(sorted(rows, key=lambda row: -row[2])[:240000])
    strings, offsets = bytearray(), {}
    for _, text, _ in rows:
        if text not in offsets:
            offsets[text] = len(strings)
            strings += text.encode("utf-8")
    with open(os.path.join(rime, "continuation.bin"), "wb") as out:
        out.write(b"PINEXT01" + struct.pack("<ii", len(rows), 20))
        for key, text, count in rows:
            out.write(struct.pack("<qIHxxI", key, offsets[text], len(text.encode("utf-8")), min(count, 0xFFFFFFFF)))
        out.write(strings)
    shutil.copy(os.path.join(os.path.dirname(rime), "pinyin-syllables.txt"), rime)
    return ["nine-lexicon.bin", "continuation.bin", "pinyin-syllables.txt"]


def build_charset(rime):
    """charset/standard-8105.txt for CloudLearningPolicy: the characters with a kTGH entry in Debian's
    Unihan files, in the order of their table index, one a line, with no final newline."""
    rows = []
    for name in sorted(os.listdir(UNIHAN)):
        if name.startswith("Unihan_") and name.endswith(".txt.bz2"):
            with bz2.open(os.path.join(UNIHAN, name), "rt", encoding="utf-8") as table:
                for line in table:
                    fields = line.rstrip("\n").split("\t")
                    if len(fields) == 3 and fields[1] == "kTGH":
                        index = fields[2].split("2013:")[1].split()[0]
                        rows.append((int(index), chr(int(fields[0][2:], 16))))
    os.makedirs(os.path.join(rime, "charset"))
    with open(os.path.join(rime, "charset", "standard-8105.txt"), "w", encoding="utf-8") as out:
        out.write("\n".join(character for _, character in sorted(rows)))
    return ["charset/standard-8105.txt"]


def build_native(target):
    java = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    include = os.path.join(java, "include")
    native = os.path.join(target, "native")
    os.makedirs(native, exist_ok=True)
    subprocess.run(["g++", "-std=c++17", "-O2", "-shared", "-fPIC", "-I" + include,
                    "-I" + os.path.join(include, "linux"), os.path.join(ROOT, "src", "main", "cpp", "linghe.cc"),
                    "-lrime", "-o", os.path.join(native, "liblinghe.so")], check=True)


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
    build_native(target)
    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(main_dir, "assets"), assets)
    # Every pinyin syllable that Luna Pinyin's dictionary spells, one a line.
    syllables = set()
    with open(os.path.join(RIME_DATA, "luna_pinyin.dict.yaml"), encoding="utf-8") as table:
        for line in table:
            fields = line.rstrip("\n").split("\t")
            if len(fields) >= 2 and fields[1] and not line.startswith("#"):
                syllables.update(s for s in fields[1].split(" ") if s.isascii() and s.isalpha() and s.islower())
    with open(os.path.join(assets, "pinyin-syllables.txt"), "w", encoding="utf-8") as out:
        out.write("\n".join(sorted(syllables)) + "\n")
    build_rime(target, assets)
    # The English word list of the keyboard's suggestions: Debian's wamerican, lower-case letters only.
    with open("/usr/share/dict/american-english", encoding="utf-8") as words, \
            open(os.path.join(assets, "english-words.txt"), "w", encoding="utf-8") as out:
        out.write("\n".join(w for w in (line.strip() for line in words) if w.isascii() and w.isalpha() and w.islower()) + "\n")
    subprocess.run(["aapt", "package", "-f", "-M", os.path.join(main_dir, "AndroidManifest.xml"),
                    "-S", os.path.join(main_dir, "res"), "-A", assets,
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
                  % (apk, os.path.join(main_dir, "AndroidManifest.xml"), assets))
    # A self-signed certificate for localhost, for the sync service stand-in in stubs/ (the tests
    # trust it through surefire's argLine).
    keystore = os.path.join(target, "sync-server.p12")
    if not os.path.exists(keystore):
        subprocess.run(["keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
                        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "linghe-sync"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


if __name__ == "__main__":
    main()
