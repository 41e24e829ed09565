#!/usr/bin/env python3
"""Packs the game's data files into src/main/resources: the index and df0_0, df1_0, and the
sound samples s<id>.wav.

Run from the project root:  python3 tools/pack.py
Block 0 is the string table and block 1 the level (both in df0_0); blocks 2.. are the sprite
sheets (df1_0). Every sheet is a blank placeholder: plain boxes, no drawn art. The level comes
from tools/level.txt, the texts from tools/strings.txt; a string id not listed there is a
placeholder that names its id. All numbers are little-endian, as ResourceStream reads them.
The samples are blank placeholders too: a second of silence each.
"""
import os
import struct
import wave

ROOT = os.path.join(os.path.dirname(__file__), "..")
OUT = os.path.join(ROOT, "src", "main", "resources")
STRING_COUNT = 1024
SHEETS = 71
FRAMES = 255
ANIMATIONS = 128
SAMPLES = (1, 2, 3, 5, 10, 11, 12)


def strings():
    texts = {}
    for line in open(os.path.join(ROOT, "tools", "strings.txt"), encoding="latin-1"):
        if line.strip() and not line.startswith("#"):
            key, text = line.rstrip("\n").split(" ", 1)
            texts[int(key)] = text
    out = struct.pack("<h", STRING_COUNT)
    for i in range(STRING_COUNT):
        text = texts.get(i, "text %d" % i).encode("latin-1")
        out += struct.pack("<bh", 1, len(text)) + text
    return out


def level():
    """Each line is a list of values: b<n> a byte, s<n> a short, i<n> an int, a bare number a
    byte; the text after # is a comment. A line starting with | is a row of map tiles."""
    out = b""
    tiles = {"#": 3, "~": 2, "!": 4}
    for line in open(os.path.join(ROOT, "tools", "level.txt")):
        if line.startswith("|"):
            out += bytes(tiles.get(c, 0) for c in line[1:].rstrip("\n"))
            continue
        for word in line.split("#")[0].split():
            kind, value = (word[0], word[1:]) if word[0] in "bsi" else ("b", word)
            out += struct.pack({"b": "<B", "s": "<h", "i": "<i"}[kind], int(value) & 0xFF if kind == "b" else int(value))
    return out


def sheet(index):
    """A frame is a box (left, top, width, height) around the anchor and an attach point; an
    animation has two steps of one frame, three ticks each."""
    size = 32 if index in (24, 55) else 16
    out = struct.pack("<B", FRAMES)
    for frame in range(FRAMES):
        out += struct.pack("<bbBBbb", -size // 2, -size, size, size, 0, -size // 2)
    out += struct.pack("<B", ANIMATIONS)
    for anim in range(ANIMATIONS):
        out += struct.pack("<BBBBB", 2, anim % FRAMES, 3, anim % FRAMES, 3)
    return out


def main():
    files = [[strings(), level()], [sheet(i) for i in range(SHEETS)]]
    index = struct.pack("<BHBB", 0, len(files), 4, 0)
    blocks = b""
    last = -1
    for number, file_blocks in enumerate(files):
        data = b""
        for block in file_blocks:
            blocks += struct.pack("<I", len(data))
            data += block
        last += len(file_blocks)
        # Per file: its last block, its size and one spare field.
        index += struct.pack("<HII", last, len(data), 0)
        with open(os.path.join(OUT, "df%d_0" % number), "wb") as f:
            f.write(data)
    index += struct.pack("<H", last + 1) + blocks
    with open(os.path.join(OUT, "index"), "wb") as f:
        f.write(index)
    for sample in SAMPLES:
        with wave.open(os.path.join(OUT, "s%d.wav" % sample), "wb") as w:
            w.setparams((1, 1, 8000, 8000, "NONE", ""))
            w.writeframes(b"\x80" * 8000)


if __name__ == "__main__":
    main()
