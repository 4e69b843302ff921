#!/usr/bin/env python3
"""Builds the game's resource packs from the plain sources beside this file.

usage: packs.py OUTDIR

A pack (GameCanvas.loadResource) is an LZMA-alone file (13-byte header with the real size) holding
u8 N, N little-endian int32 offsets (the first 0, the last the end) and the N-1 chunks between them.
Chunks: text tables (strings ending in a 0 byte, from text/LANG/TABLE.txt), the font char map,
fonts and sprites (the layout that Sprite's constructor reads, from sprites/NAME.txt).
"""
import lzma, os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
# languageIndex order (GameCanvas.separatorChars: ',' ' ' ' ' '.' '.' '.' '.')
LANGS = ["en", "fr", "sv", "de", "it", "es", "pt"]
CHARS = " " + "".join(chr(c) for c in range(33, 127)) + "".join(chr(c) for c in range(192, 256))
# fonts: glyph width, height and line spacing, palettes
FONTS = [(6, 11, 1, "ffffff 000000 ffe000 ffffff"), (7, 13, 2, "ffffff 202020 ffe000"), (9, 15, 2, "ffe000")]


def u16(n):
    return struct.pack("<H", n)


def sprite(modules, fmodules, frames, anims, palettes, spacing=0):
    """modules [(w, h)], fmodules [(module, ox, oy, char)], frames [(first fmodule, x, y, w, h)],
    anims [[(frame, time, ox, oy)]], palettes ["rrggbb"]"""
    out = u16(len(modules)) + b"".join(bytes([w, h]) for w, h in modules)
    out += u16(len(fmodules)) + b"".join(struct.pack("<BbbB", *f) for f in fmodules)
    out += u16(len(frames)) + b"".join(struct.pack("<HbbBB", f, x, y, w, h) for f, x, y, w, h in frames)
    out += u16(len(anims))
    start = 0
    for a in anims:
        out += u16(start)
        start += len(a)
    out += u16(start) + b"".join(struct.pack("<BBbbB", f, t, ox, oy, 0) for a in anims for f, t, ox, oy in a)
    out += bytes([len(palettes)]) + b"".join(bytes.fromhex(p) for p in palettes)
    return out + bytes([spacing])


def font(width, height, spacing, palettes):
    modules = [(width // 2 + 1, height)] + [(width, height)] * (len(CHARS) - 1)
    fmodules = [(0, 1, 0, 0)] + [(i, 0, 0, ord(c)) for i, c in enumerate(CHARS) if i]
    return sprite(modules, fmodules, [], [], palettes.split(), spacing)


def charmap():
    m = bytearray(256)
    for i, c in enumerate(CHARS):
        m[ord(c)] = i
    return bytes(m)


def sprite_file(name):
    """lines: 'palette RRGGBB ...', 'frame W H [X Y]' (one module, its box the frame's rectangle),
    'anim F:T[:OX:OY] ...' (aframes: frame, time, offset); '#' starts a comment"""
    modules, fmodules, frames, anims, palettes = [], [], [], [], ["ffffff"]
    for line in open(os.path.join(HERE, "sprites", name + ".txt"), encoding="utf-8"):
        words = line.split("#")[0].split()
        if not words:
            continue
        if words[0] == "palette":
            palettes = words[1:]
        elif words[0] == "frame":
            w, h, x, y = (list(map(int, words[1:])) + [0, 0])[:4]
            frames.append((len(fmodules), x, y, w, h))
            fmodules.append((len(modules), x, y, 0))
            modules.append((w, h))
        elif words[0] == "anim":
            anims.append([tuple((list(map(int, a.split(":"))) + [0, 0])[:4]) for a in words[1:]])
    return sprite(modules, fmodules, frames, anims, palettes)


def text(lang, table):
    """lines 'CODE text' ('\\n' a line break); codes not given are empty strings"""
    strings = {}
    path = os.path.join(HERE, "text", lang, "%d.txt" % table)
    if not os.path.exists(path):
        path = os.path.join(HERE, "text", "en", "%d.txt" % table)
    for line in open(path, encoding="utf-8"):
        line = line.rstrip("\n")
        if line.strip() and not line.startswith("#"):
            code, _, s = line.partition(" ")
            strings[int(code)] = s.replace("\\n", "\n")
    return b"".join(strings.get(i, "").encode("latin-1") + b"\0" for i in range(max(strings) + 1))


def pack(chunks):
    offsets, pos = [], 0
    for c in chunks:
        offsets.append(pos)
        pos += len(c)
    offsets.append(pos)
    raw = bytes([len(offsets)]) + b"".join(struct.pack("<i", o) for o in offsets) + b"".join(chunks)
    data = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    data[5:13] = struct.pack("<Q", len(raw))  # the game's decoder needs the real size
    return bytes(data)


PACKS = {
    # common: char map, fonts uiSprites[0..2], title sprites[11], softkeys sprites[12]
    "u": lambda: [charmap()] + [font(*f) for f in FONTS] + [sprite_file("title"), sprite_file("softkeys")],
    # text: tables 0 (menus, dialogs) and 1 (about, help) of each language
    "t": lambda: [text(l, t) for l in LANGS for t in (0, 1)],
}

if __name__ == "__main__":
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for name, chunks in PACKS.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(pack(chunks()))
