#!/usr/bin/env python3
"""Writes src/main/resources/map<id>.mp from data/maps.txt (see the comments at its top).

The layout is util.Screen's read order, big-endian as DataInputStream reads it: UTF tile sheet,
short tileW, tileH, rows, cols, three layer flags and the layers (one byte per cell), then the red,
blue, green and yellow rect lists (short count, then x, y, w, h, value each), the labels (short
count, then x, y and text as UTF) and the scripts (short count, then UTF id, short line count, and
each line as short word count and UTF words).
Usage: python3 data/maps.py [maps.txt [outdir]]
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
TILE = 16
SLOPES = {'r': 1, 'l': 2}  # getBlueRects type: 1 rising to the right, 2 rising to the left


def utf(s):
    b = s.encode('utf-8')  # equals Java's modified UTF-8 for text without NUL or astral chars
    return struct.pack('>H', len(b)) + b


def shorts(*v):
    return struct.pack('>%dh' % len(v), *v)


def parse(path):
    maps, m, script = [], None, None
    for raw in open(path, encoding='utf-8'):
        line = raw.split(' #')[0].rstrip()
        if not line or line.startswith('#'):
            continue
        if raw[0] in ' \t':  # a command of the current script
            script.append(line.split())
            continue
        w = line.split()
        key, nums = w[0], w[1:]
        if key == 'map':
            m = dict(id=int(w[1]), w=int(w[2]), h=int(w[3]), back=int(w[4]),
                     solids=[], fills=[], trigs=[], objs=[], scripts=[])
            maps.append(m)
        elif key == 'solid':
            m['solids'].append([int(n) for n in nums[:4]] + [nums[4], SLOPES.get(nums[5], 0) if len(nums) > 5 else 0])
        elif key == 'fill':
            m['fills'].append([int(n) for n in nums[:4]] + [nums[4], 0])
        elif key == 'trig':
            m['trigs'].append([int(n) for n in nums])
        elif key == 'obj':
            m['objs'].append((w[1], w[2], w[3]))
        elif key == 'script':
            script = []
            m['scripts'].append((w[1], script))
        else:
            raise SystemExit('%s: unknown line: %s' % (path, line))
    return maps


def paint(layer, rect):
    """Paints the cells whose centre lies inside the rect (under the slope line for slopes); the
    top painted cell of each column takes the first tile of "top/body"."""
    x, y, w, h, spec, slope = rect
    top, body = (spec.split('/') + [spec])[:2]
    for c in range(len(layer[0])):
        cx, first = c * TILE + TILE // 2, True
        if not x <= cx < x + w:
            continue
        surface = y
        if slope == 1:
            surface = y + h - (cx - x) * h // w
        elif slope == 2:
            surface = y + h - (x + w - cx) * h // w
        for r in range(len(layer)):
            cy = r * TILE + TILE // 2
            if surface <= cy < y + h:
                layer[r][c] = int(top if first else body)
                first = False


def build(m):
    rows, cols = m['h'] // TILE, m['w'] // TILE
    back = [[m['back']] * cols for _ in range(rows)]
    front = [[0] * cols for _ in range(rows)]
    for rect in m['solids'] + m['fills']:
        paint(front, rect)
    # a flat solid is stored 18 pixels deep: the map code lands a dropped item at the middle of a
    # flat rect and drops it 10 pixels on the next frame, so only a rect deeper than 16 holds it;
    # it rests 9 pixels under the surface, where the hero's clip reaches
    solids = [r[:3] + [r[3] if r[5] else 18, r[5]] for r in m['solids']]
    # walls just outside both sides keep the player inside the map
    solids += [[-TILE, 0, TILE, m['h'], 0], [m['w'], 0, TILE, m['h'], 0]]
    out = utf('tiles.png') + shorts(TILE, TILE, rows, cols) + bytes([1, 1, 0])
    for layer in (back, front):
        out += bytes(v for row in layer for v in row)
    for rects in ([], solids, m['trigs'], []):  # red, blue, green, yellow
        out += shorts(len(rects)) + b''.join(shorts(*r) for r in rects)
    out += shorts(len(m['objs'])) + b''.join(utf(x) + utf(y) + utf(t) for x, y, t in m['objs'])
    out += shorts(len(m['scripts']))
    for sid, lines in m['scripts']:
        out += utf(sid) + shorts(len(lines))
        for words in lines:
            out += shorts(len(words)) + b''.join(utf(s) for s in words)
    return out


def main():
    src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, 'maps.txt')
    outdir = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, '..', 'src', 'main', 'resources')
    os.makedirs(outdir, exist_ok=True)
    for m in parse(src):
        with open(os.path.join(outdir, 'map%d.mp' % m['id']), 'wb') as f:
            f.write(build(m))
        print('map%d.mp' % m['id'])


if __name__ == '__main__':
    main()
