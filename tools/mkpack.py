#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the pack (res-head.bin
and bin0), small.fnt with its image, flags.png and title.mid. Missing art is
plain single-colour placeholders. Run: python3 tools/mkpack.py"""
import os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.join(HERE, "..", "src", "main", "java", "GameResources.java")
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def png(w, h, rgb, row=None):  # plain RGB image, or every row = the given pixel bytes
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\0" + (row or bytes(rgb) * w)) * h  # filter byte 0, then RGB pixels, per row
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(i):  # a distinct, fairly bright colour per image
    return ((i * 97 + 60) % 200 + 55, (i * 53 + 140) % 200 + 55, (i * 151 + 30) % 200 + 55)


# animTable and imageNames, read from the Java source
src = open(JAVA).read()
table = [int(v) for v in re.findall(r"-?\d+", re.search(r"animTable = \{(.*?)\};", src, re.S).group(1))]
names = re.findall(r'"(.*?)"', re.search(r"imageNames = \{(.*?)\};", src, re.S).group(1))
maxrow = {}
for code in range(len(table) // 2):
    row, img = table[2 * code], table[2 * code + 1]
    maxrow[img] = max(row, maxrow.get(img, 0))

# image name -> (image w, h, default frame w, h); frames sit at 0,0, centred on the actor
SIZES = {"f16": (24, 24), "f16roll": (24, 24), "f16loop": (24, 24), "mig": (24, 24),
         "migl": (24, 24), "migr": (24, 24), "misc": (24, 24, 12, 12), "havok": (28, 32),
         "b29": (48, 40), "smoke": (12, 12), "explosion": (24, 24), "bigjet": (48, 64),
         "rotors": (32, 32), "sea-obj": (48, 120, 24, 24), "hangar": (48, 32), "boss1": (64, 64),
         "tankbase": (20, 20), "tankgun": (20, 20), "pickups": (14, 14), "oildump": (24, 24),
         "missile": (6, 12), "migparked": (24, 24), "launcher": (20, 20), "jet": (40, 40),
         "trucks": (16, 20), "tankbasel": (20, 20), "tankgunl": (20, 20)}
# (image, row) -> (w, h, offset x, offset y) where the default does not fit
SPECIAL = {("misc", 0): (3, 6, 1, 3), ("misc", 1): (3, 6, 1, 3),        # player bullets (37, 38)
           ("misc", 17): (3, 6, 1, 3), ("misc", 18): (3, 6, 1, 3), ("misc", 19): (3, 6, 1, 3),
           ("misc", 64): (24, 18, 12, 0),  # 170: lives panel, slides in to x 152..176 at y 16
           ("misc", 65): (20, 10, 0, 10),  # 162: drawn at (10, 320), bottom-left corner
           ("pickups", 7): (7, 8, 0, 0), ("pickups", 8): (7, 8, 0, 0), ("pickups", 9): (7, 8, 0, 0),  # 166-168
           ("jet", 0): (40, 40, 20, 8)}    # 143: the hook's plane, anchor near its top (y 0..24)
for r in list(range(7, 13)) + list(range(33, 51)):  # explosion effects in misc
    SPECIAL[("misc", r)] = (16, 16, 8, 8)
for r in (0, 1):  # the carrier
    SPECIAL[("sea-obj", r)] = (48, 120, 24, 60)


def frames(name, rows):
    size = SIZES[name]
    fw, fh = size[2:] if len(size) > 2 else size
    if name in ("tankgun", "tankgunl"):  # 16 rotations, all in group 0
        return b"".join(bytes([0, 0, 0, fw, fh, fw // 2, fh // 2, 16 * i]) for i in range(16))
    out = b""
    for r in range(rows):
        w, h, ox, oy = SPECIAL.get((name, r), (fw, fh, fw // 2, fh // 2))
        out += bytes([r, 0, 0, w, h, ox, oy, 0])
    return out


entries = {"pub.png": png(120, 60, (40, 60, 140)), "lic.png": png(120, 60, (140, 60, 40)),
           "dm.png": png(120, 60, (200, 200, 60)), "logo.png": png(160, 40, (220, 120, 30)),
           "blueprint.png": png(160, 200, (30, 70, 130)), "numbers.png": png(89, 10, (255, 255, 255)),
           "sea.png": png(96, 24, (20, 60, 160)), "city.png": png(96, 24, (110, 110, 110)),
           "sand.png": png(96, 24, (200, 170, 100)), "mountain.png": png(96, 24, (90, 120, 60))}
for i, name in enumerate(names):
    if name:
        entries[name + ".png"] = png(*SIZES[name][:2], colour(i))
        entries[name + ".fr"] = frames(name, maxrow.get(i, 0) + 1)
sys.dont_write_bytecode = True
import levels  # the levels l0..l8
entries.update(levels.levels())

os.makedirs(OUT, exist_ok=True)
blob, lines = b"", []
for name, data in entries.items():
    lines += [name, str(len(data)), "0", str(len(blob))]
    blob += data
head = [str(len(blob)), str(len(entries))] + lines  # chunkSize = the whole pack: one bin file
open(os.path.join(OUT, "res-head.bin"), "wb").write("".join(s + "\r\n" for s in head).encode("ascii"))
open(os.path.join(OUT, "bin0"), "wb").write(blob)

# outside the pack: the bracket font, the language flags and the title music
open(os.path.join(OUT, "small.fnt"), "wb").write(
    b"small,10,4\r\n{,0,0,6\r\n},7,0,6\r\n[,14,0,6\r\n],21,0,6\r\nEND\r\n")
open(os.path.join(OUT, "smallg.png"), "wb").write(png(32, 10, (255, 220, 0)))
flags = [(30, 40, 140), (0, 85, 164), (20, 20, 20), (0, 146, 70), (198, 11, 30)]  # en fr de it es
open(os.path.join(OUT, "flags.png"), "wb").write(png(200, 27, None, b"".join(bytes(c) * 40 for c in flags)))
track = b"\0\xff\x51\x03\x07\xa1\x20\0\xc0\x00"  # tempo 120 bpm, piano
for note in (60, 64, 67, 72):
    track += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0])
track += b"\0\xff\x2f\0"
open(os.path.join(OUT, "title.mid"), "wb").write(
    b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)
print(len(entries), "entries,", len(blob), "bytes in bin0")
