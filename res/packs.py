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
CHARS = " " + "".join(chr(c) for c in range(33, 127)) + "".join(chr(c) for c in range(161, 256))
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
    """lines 'CODE text' ('\\n' a line break); a code the language lacks is taken from English"""
    strings = {}
    for path in [os.path.join(HERE, "text", l, "%d.txt" % table) for l in ("en", lang)]:
        for line in open(path, encoding="utf-8") if os.path.exists(path) else []:
            line = line.rstrip("\n")
            if line.strip() and not line.startswith("#"):
                code, _, s = line.partition(" ")
                strings[int(code)] = s.replace("\\n", "\n")
    return b"".join(strings.get(i, "").encode("latin-1") + b"\0" for i in range(max(strings, default=0) + 1))


def cell(name):
    """res/cells/W-C.txt: the cell's level data (GameEngine.loadCell) followed by its sprite banks.
    lines: 'start STATE', 'color RRGGBB', 'sprite NAME' (banks 0, 1, ...), 'level P V P V ...' (the ctl
    pairs of one difficulty level), 'controller X Y PARAMS', 'player TYPE X Y PARAMS', 'actor TYPE X Y PARAMS',
    'item TYPE X Y PARAMS', 'anim GROUP TYPE X Y PARAMS'"""
    start, color, banks, levels, groups = 1, 0, [], [], {"controller": [], "player": [], "actor": [], "item": []}
    anims = [[], [], [], []]
    for line in open(os.path.join(HERE, "cells", name + ".txt"), encoding="utf-8"):
        w = line.split("#")[0].split()
        if not w:
            continue
        if w[0] == "start":
            start = int(w[1])
        elif w[0] == "color":
            color = int(w[1], 16)
        elif w[0] == "sprite":
            banks.append(w[1])
        elif w[0] == "level":
            levels.append(list(map(int, w[1:])))
        elif w[0] == "controller":
            world, slot = map(int, name.split("-"))
            groups["controller"].append([50 + 8 * (world - 1) + slot - 1] + list(map(int, w[1:])))
        elif w[0] == "anim":
            anims[int(w[1])].append(list(map(int, w[2:])))
        else:
            groups[w[0]].append(list(map(int, w[1:])))
    rows = len(levels[0]) // 2 if levels else 0
    out = [start, color >> 16, color & 0xFFFF, len(banks), rows, len(levels)] + sum(levels, [])

    def actors(list_):
        r = []
        for t, x, y, *p in list_:
            r += [t, x, y, len(p)] + p
        return r
    out += actors(groups["controller"]) + actors(groups["player"])
    for g in (groups["actor"], groups["item"]) + tuple(anims):
        out += [len(g)] + actors(g)
    return [struct.pack("<%dh" % len(out), *out)] + [sprite_file(b) for b in banks]


def cells(world):
    """pack c<world>: chunk 0 the first chunk of each of the 8 cells (0: none), then each cell's chunks"""
    index, chunks = bytearray(8), []
    for c in range(8):
        name = "%d-%d" % (world, c + 1)
        if os.path.exists(os.path.join(HERE, "cells", name + ".txt")):
            index[c] = len(chunks) + 1
            chunks += cell(name)
    return [bytes(index)] + chunks


def maps(name):
    """pack NAME (Actor.spriteNames) from res/maps/NAME.txt: chunk 0 empty, then per map its rows (chunk 2k+1)
    and its tile set (chunk 2k+2). lines: 'map TILESET' starts a map, 'row T T T ...' its tiles (32x32)"""
    chunks = [b""]
    for line in open(os.path.join(HERE, "maps", name + ".txt"), encoding="utf-8"):
        w = line.split("#")[0].split()
        if not w:
            continue
        if w[0] == "map":
            chunks += [bytearray(2), sprite_file(w[1])]
        else:
            data = chunks[-2]
            data[0] += 1
            data[1] = len(w) - 1
            data += bytes(int(t) & 255 for t in w[1:])
    return [bytes(c) for c in chunks]


def campaign():
    """res/campaign.txt: the cells of the campaign in the order it plays them, lines 'TOWER CELL' (1-based)"""
    out = bytearray()
    for line in open(os.path.join(HERE, "campaign.txt"), encoding="utf-8"):
        w = line.split("#")[0].split()
        if w:
            out += bytes([int(w[0]) - 1, int(w[1]) - 1])
    return bytes(out)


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
    # common: char map, fonts uiSprites[0..2], title sprites[11], softkeys sprites[12], the campaign's order
    "u": lambda: [charmap()] + [font(*f) for f in FONTS] + [sprite_file("title"), sprite_file("softkeys"), campaign()],
    # more games: sprites[16..22], then table 7 (the promotion texts) of each language
    "p": lambda: [sprite_file("promo%d" % i) for i in range(16, 23)] + [text(l, 7) for l in LANGS],
    # text: tables 0 (menus, dialogs), 1 (about, help) and 2-5 (the cells of towers 1-4) of each language
    "t": lambda: [text(l, t) for l in LANGS for t in range(6)],
}
PACKS.update(("c%d" % w, lambda w=w: cells(w)) for w in range(1, 5))
PACKS.update((m[:-4], lambda m=m: maps(m[:-4])) for m in os.listdir(os.path.join(HERE, "maps")) if m.endswith(".txt"))

if __name__ == "__main__":
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for name, chunks in PACKS.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(pack(chunks()))
    # music s0..s4 (GameEngine.playMusic): silent placeholders, a MIDI file of one bar's rest
    for i in range(5):
        with open(os.path.join(out, "s%d" % i), "wb") as f:
            f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 5) + b"\x83\x00\xff\x2f\x00")
