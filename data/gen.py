#!/usr/bin/env python3
"""Writes the game's placeholder animations, images and music into src/main/resources.

Sources: data/anims.txt (every .anim with its image) and data/images.txt (images loaded by name);
the music is four MIDI files without notes. The formats are the readers': util.Animation.load for
.anim, PNG bytes under "/<base>.i" for an image "<base>.png", and "/<name>e" for the music
"<name>" (util.SoundPlayer). Run: python3 data/gen.py
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
FLASH = 'ffffff'  # colour of every shape in a boss hit-flash image
MUSIC = ['0.mid', '2.mid', '3.mid', '4.mid']


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def put_image(name, data):
    # Animation.loadImage reads "/" + the name up to its first dot + ".i".
    put(name.split('.')[0] + '.i', data)


# ------------------------------------------------------------------ PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rects):
    """An 8-bit indexed PNG of w x h with the rectangles (x, y, w, h, 'rrggbb') filled in.
    Palette entry 0 is transparent and never used by a shape, so recolouring leaves it alone."""
    colours = sorted(set(r[4] for r in rects))
    rows = [bytearray(w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for row in rows[y:y + rh]:
            row[x:x + rw] = bytes([colours.index(c) + 1]) * rw
    palette = b'\0\0\0' + b''.join(bytes.fromhex(c) for c in colours)
    data = (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', palette) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(r) for r in rows), 9))
            + chunk(b'IEND', b''))
    # Animation.recolorImage takes the first "PLTE" bytes in the file for the palette chunk.
    assert data.find(b'PLTE') == 37
    return data


def gen_images(path):
    for line in open(path):
        words = line.split('#')[0].split()
        if not words:
            continue
        opts = dict(w.split('=') for w in words[4:])
        name, (w, h), colours = words[1], map(int, words[2].split('x')), words[3].split(',')
        cw, ch = map(int, opts.get('cell', '%dx%d' % (w, h)).split('x'))
        gap = int(opts.get('gap', 0))
        cells = [(x, y) for y in range(0, h, ch) for x in range(0, w, cw)]
        put_image(name, png(w, h, [(x, y, cw - gap, ch, colours[min(i, len(colours) - 1)])
                                   for i, (x, y) in enumerate(cells)]))


# ------------------------------------------------------------------ animations
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def shorts(*v):
    return struct.pack('>%dh' % len(v), *v)


def read_anims(path):
    """Parses the source into a list of anims: dicts with name, image, colour, flash, shapes,
    frames (a step list) and seqs (a list of (names, step list))."""
    anims, by_name, a = [], {}, None
    for line in open(path):
        words = line.split('#')[0].split()
        if not words:
            continue
        key = words[0]
        if key in ('anim', 'icon'):
            opts = dict(w.split('=') for w in words[3 if key == 'anim' else 2:] if '=' in w)
            a = {'name': words[1], 'colour': words[-1] if key == 'icon' else words[3],
                 'image': words[1] + '.png' if key == 'icon' else words[2],
                 'flash': opts.get('flash'), 'shapes': {}, 'frames': None, 'seqs': []}
            if 'like' in opts:
                like = by_name[opts['like']]
                a.update(shapes=dict(like['shapes']), frames=like['frames'], seqs=list(like['seqs']))
            if key == 'icon':
                a['shapes'] = {'i': (-8, -8, 16, 16, None), 'g': (-8, -16, 16, 16, None)}
                a['seqs'] = [(['icon'], steps(a, ['i'])), (['0'], steps(a, ['g']))]
            anims.append(a)
            by_name[a['name']] = a
        elif key == 'shape':
            a['shapes'].update((n, shape(r)) for n, r in (w.split('=') for w in words[1:]))
        elif key == 'frames':
            a['frames'] = steps(a, words[1:])
        elif key == 'seq':
            a['seqs'].append((words[1].split(','), steps(a, words[2:])))
        else:
            raise ValueError('unknown line: ' + line)
    return anims


def shape(text):
    """'x,y,w,h[:rrggbb]' -> (x, y, w, h, colour or None for the anim's colour)."""
    r, _, c = text.partition(':')
    return tuple(int(v) for v in r.split(',')) + (c or None,)


def steps(a, words):
    """Token and rect words -> a list of steps, each [parts, clip, box]; a part is a shape tuple."""
    out = []
    for t in [w for w in words if '=' not in w]:
        t, _, k = t.partition('*')
        parts = [] if t == '_' else [a['shapes'][p] if p in a['shapes'] else shape(p)
                                     for p in t.split('+')]
        out += [[parts, None, None] for _ in range(int(k or 1))]
    for w in [w for w in words if '=' in w]:
        m = re.match(r'([cb])(\d+)?(?:-(\d+))?=(.+)$', w)
        lo = int(m.group(2) or 0)
        hi = int(m.group(3) or m.group(2) or len(out) - 1)
        for i in range(lo, hi + 1):
            out[i][1 if m.group(1) == 'c' else 2] = rect(a, m.group(4), out[i][0])
    return out


def rect(a, text, parts):
    if text == '*':  # the outline of the step's own parts
        if not parts:
            return None
        x0, y0 = min(p[0] for p in parts), min(p[1] for p in parts)
        return (x0, y0, max(p[0] + p[2] for p in parts) - x0, max(p[1] + p[3] for p in parts) - y0)
    return a['shapes'][text][:4] if text in a['shapes'] else tuple(int(v) for v in text.split(','))


def mirror(step):
    def flip(r):
        return None if r is None else (-r[0] - r[2],) + tuple(r[1:])
    return [[flip(p) for p in step[0]], flip(step[1]), flip(step[2])]


def gen_anim(a):
    colour = a['colour']
    seqs = []  # (name, steps)
    for names, st in a['seqs']:
        for n in names:
            n, _, m = n.partition('|')
            seqs.append((n, st))
            if m:
                seqs.append((m, [mirror(s) for s in st]))
    if not seqs:  # code reading getSequenceName() needs one
        seqs.append(('0', (a['frames'] or [[[], None, None]])[:1]))

    # Frames: the fixed ones first, in order; sequence steps reuse any identical frame.
    frames, index = [], {}

    def key(step):
        return (tuple((x, y, w, h, c or colour) for x, y, w, h, c in step[0]), step[1], step[2])

    for s in a['frames'] or []:
        index.setdefault(key(s), len(frames))
        frames.append(key(s))

    def frame(step):
        if key(step) not in index:
            index[key(step)] = len(frames)
            frames.append(key(step))
        return index[key(step)]

    seq_frames = [(n, [frame(s) for s in st]) for n, st in seqs]

    # One image: a block per colour, side by side, as large as that colour's largest shape; a
    # sprite is the top-left w x h of its colour's block, so every shape keeps one plain colour.
    blocks = {}
    for parts, _, _ in frames:
        for x, y, w, h, c in parts:
            bw, bh = blocks.get(c, (0, 0))
            blocks[c] = (max(bw, w), max(bh, h))
    left, bx = 0, {}
    for c in sorted(blocks):
        bx[c] = left
        left += blocks[c][0]
    sprites = sorted(set((bx[c], 0, w, h) for parts, _, _ in frames for x, y, w, h, c in parts))

    out = bytearray()
    if blocks:
        rects = [(bx[c], 0, w, h, c) for c, (w, h) in blocks.items()]
        size = (left, max(h for w, h in blocks.values()))
        put_image(a['image'], png(size[0], size[1], rects))
        if a['flash']:  # the hit flash swaps image 0, so it has the same size and layout
            put_image(a['flash'], png(size[0], size[1], [r[:4] + (FLASH,) for r in rects]))
        out += struct.pack('>b', 1) + utf(a['image'])
    else:
        out += struct.pack('>b', 0)
    out += shorts(len(sprites))
    for s in sprites:
        out += shorts(*s)
    out += shorts(len(frames))
    for parts, clip, box in frames:
        out += struct.pack('>b', 0 if clip and box else 1 if clip else 2 if box else 3)
        out += shorts(*clip) if clip else b''
        out += shorts(*box) if box else b''
        out += utf('') + shorts(len(parts))
        for x, y, w, h, c in parts:
            out += shorts(sprites.index((bx[c], 0, w, h)), x, y, 0)
    out += shorts(len(seq_frames))
    for n, idx in seq_frames:
        out += utf(n) + shorts(len(idx), *idx)
    put(a['name'] + '.anim', bytes(out))


# ------------------------------------------------------------------ music
def gen_music():
    # A format-0 MIDI file with one track holding only its end-of-track event.
    track = b'\x00\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in MUSIC:
        put(name + 'e', midi)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for a in read_anims(os.path.join(HERE, 'anims.txt')):
        gen_anim(a)
    gen_images(os.path.join(HERE, 'images.txt'))
    gen_music()
