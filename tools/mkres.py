#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources in their plainest working form.

Formats follow the readers in src/main/java (DataTable.java, ResourceLoader.java /
AnimSprite.parseData, GameScreen loadText/parseStrings, the map reader of script command 002,
SoundPlayer). Started from shared/tools/resgen.py. Missing art is a blank (transparent) or flat
one-colour PNG. Run: python3 tools/mkres.py [outdir]
"""
import os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def path(p):
    full = os.path.join(OUT, p.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    return full


def write(p, data):
    with open(path(p), 'wb') as f:
        f.write(data)


def s16(v):
    return struct.pack('>h', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- PNG (blank or flat colour)
def png(p, w, h, rgba=(0, 0, 0, 0), pixel=None):
    """pixel(x, y) -> rgba overrides the flat colour (used only by the two-tile tileset)."""
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            rows += bytes(pixel(x, y) if pixel else rgba)

    def chunk(t, d):
        c = t + d
        return struct.pack('>I', len(d)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b'')
    write(p, data)


# ---------------------------------------------------------------- DataTable (/data/*.dat)
def datatable(name, widths, rows, texts, notes=None):
    """DataTable.java: s16 K+T, s16 N, u8 K, K widths, N*sum(W) numbers, 2 skipped bytes, then
    T*N cells each ended by ';' (record-major), then optionally '^' and notes ended by ';'."""
    ntext = len(texts[0])
    assert 1 <= ntext <= 4 and len(rows) == len(texts)
    out = bytearray(s16(len(widths) + ntext) + s16(len(rows)) + bytes([len(widths)]) + bytes(widths))
    for r in rows:
        assert len(r) == len(widths)
        for w, v in zip(widths, r):
            out += v.to_bytes(w, 'big', signed=True)
    out += b'\x00\x00'
    cells = [c for rec in texts for c in rec]
    for c in cells + (notes or []):
        assert c and not any(ch in c for ch in ';^\r\n'), c
    txt = ''.join(c + ';' for c in cells)
    if notes:
        txt += '^' + ''.join(n + ';' for n in notes)
    write('/data/' + name, out + txt.encode('utf-8'))


# ---------------------------------------------------------------- .act (/sprite/*.act)
def act(name, rects, frames, seqs):
    """rects: (x, y, w, h) in the PNG; frames: (boxA body, boxB attack, [(rect, dx, dy, transform)]);
    seqs: lists of frame indices. Every value is a big-endian s16."""
    out = bytearray(s16(len(rects)))
    for r in rects:
        out += b''.join(s16(v) for v in r)
    out += s16(len(frames))
    for body, attack, parts in frames:
        out += s16(len(parts)) + b''.join(s16(v) for v in body) + b''.join(s16(v) for v in attack)
        for part in parts:
            assert 0 <= part[0] < len(rects)
            out += b''.join(s16(v) for v in part)
    out += s16(len(seqs))
    for s in seqs:
        assert s
        out += s16(len(s)) + b''.join(s16(v) for v in s)
    write('/sprite/' + name + '.act', out)


NOBOX = (0, 0, 0, 0)
HIDDEN = 1000          # a rect whose source lies outside its PNG is never drawn (drawRegionChecked)


def sprite(name, w, h, rgba, seq_count=1, steps=4, attack=None, centre=False):
    """Flat block w x h; one frame (feet anchored, or centred) repeated in every sequence."""
    png('/sprite/%s.png' % name, w, h, rgba)
    dx, dy = (-w // 2, -h // 2) if centre else (-w // 2, -h)
    act(name, [(0, 0, w, h)], [((dx, dy, w, h), attack or NOBOX, [(0, dx, dy, 0)])],
        [[0] * steps for _ in range(seq_count)])


# ---------------------------------------------------------------- .ms texts (6-byte header, '|' ended)
def mstext(p, entries):
    for e in entries:
        assert '|' not in e and '\n' not in e, e
    write(p, b'\x00' * 6 + ''.join(e + '|' for e in entries).encode('utf-8'))


# ---------------------------------------------------------------- scene map (command 002)
def mapfile(p, size, tile, layer0, events, objects):
    out = bytearray(s16(0) + s16(0) + utf('s1'))
    out += s16(size) + s16(size) + bytes([tile, tile])
    out += bytes(v & 0xff for v in layer0) + bytes(size * size)      # layer 1: no transforms
    out += s16(len(events))
    for cell, name in events:
        out += s16(cell) + utf(name)
    out += s16(len(objects))
    for x, y, t in objects:
        out += s16(x) + s16(y) + utf(t)
    write(p, out)


# ---------------------------------------------------------------- MIDI (SoundPlayer, audio/midi)
def midi(p):
    track = bytes([0x00, 0xC0, 0x00,            # program 0
                   0x00, 0x90, 0x3C, 0x40,      # note on C4
                   0x60, 0x80, 0x3C, 0x40,      # note off after one beat
                   0x00, 0xFF, 0x2F, 0x00])     # end of track
    write(p, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


CLEAR = (0, 0, 0, 0)

# ================================================================ start-up
midi('/music/g+.mid')
midi('/music/b1.mid')

for i in range(11):                                  # slot reel: 10 is the backdrop, 0-9 the symbols
    png('/logo/logo%d.png' % i, 176 if i == 10 else 48, 176 if i == 10 else 48)
png('/logo1.png', 240, 120)
png('/music240.png', 240, 40)
png('/image/main.png', 240, 320)
png('/image/num-1.png', 22 * 15, 22)                 # glyph strip 0-9 ^ / * + . (drawNumberText)
png('/image/num-3.png', 6 * 15, 8)
# HUD (drawHud): 1 frame, 2 hp fill, 3 mp fill, 4 exp fill, 5 enemy bar frame, 6 enemy hp fill,
# 7/8 combo bonus frame and timer bar, 9 skill icon strip (4 cells of 21), 10 bottom-right image.
for i, (w, h, c) in enumerate([(120, 60, CLEAR), (60, 5, (220, 30, 30, 255)), (60, 5, (40, 80, 230, 255)),
                                (60, 3, (230, 200, 40, 255)), (240, 40, CLEAR), (160, 6, (220, 30, 30, 255)),
                                (60, 20, CLEAR), (60, 4, (230, 200, 40, 255)), (84, 21, (150, 150, 170, 255)),
                                (40, 20, CLEAR)]):
    png('/image/br%d.png' % (i + 1), w, h, c)

# hint sprites and title carousel (sequence = selected title entry 0..6)
sprite('sji2', 16, 16, CLEAR)
sprite('sji1', 16, 16, CLEAR)
# the title entries are art in mainMenu.png; the placeholder marks the selected entry by position
png('/sprite/mainMenu.png', 24, 6, (200, 200, 220, 255))
act('mainMenu', [(0, 0, 24, 6)], [(NOBOX, NOBOX, [(0, -84 + 24 * i, -30, 0)]) for i in range(7)],
    [[i] for i in range(7)])

mstext('/about.ms', ['动作角色扮演游戏', '适用于MIDP 2.0手机'])
HELP = ['按键说明', '2 4 6 8或方向键：移动', '5：攻击、对话、开宝箱',
        '1 3 7 9：技能', '*：红药   #：蓝药', '0：关卡地图',
        '右软键：菜单、返回', '左软键或5：确定']
mstext('/help.ms', HELP)
mstext('/help1.ms', HELP)
# init script: declares the script variables the commands read by name (007 name,value):
# story (068), menuid (080), box (059), missid (088) and M0 (quest 0 of buy.dat).
mstext('/script/a.ms', ['007story,0', '007menuid,0', '007box,0', '007missid,0', '007M0,0'])

# ---------------------------------------------------------------- tables
# sprite.dat (Fighter(int)): K=21, T=3 (name; sprite base name; script tag or '-')
#   0 text row, 1 kind (0 hero, 1 enemy, 3 talking NPC, 4 chest), 2 level, 3 hp, 4 mp, 5 attack,
#   6 defense, 7 agility, 8 luck, 9 item dropped, 10 crit %, 11 dodge %, 12 cooldown, 13 stun time,
#   14 experience (hero) / experience given (enemy), 15 gold dropped, 16 move step, 17 hp regen (kind 1),
#   18 mp regen (kind 1), 19 bonus hits (kind 6), 20 special effect type (kind 6)
SPRITES = [
    ([0, 0, 1, 100, 60, 20, 5, 4, 5, 0, 5, 5, 0, 0, 0, 0, 4, 0, 0, 0, 0], ['主角', 'hero', '-']),
    ([1, 1, 1, 60, 0, 10, 2, 2, 0, 0, 0, 0, 0, 0, 20, 50, 2, 0, 0, 0, 0], ['山贼', 'mob', '-']),
    ([2, 3, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], ['村长', 'npc', 'n1']),
    ([3, 4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], ['宝箱', 'box', '-']),
    ([4, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], ['石', 'box', '-']),     # exit blocker
    ([5, 1, 3, 300, 0, 15, 4, 2, 0, 3, 0, 0, 0, 0, 60, 100, 2, 0, 0, 0, 0], ['头目', 'mob', 'A9']),  # boss
] + [([i, 2] + [0] * 19, ['-', 'box', '-']) for i in range(6, 30)] + [
    ([30, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], ['出口', 'box', '-']),  # exit marker
]
datatable('sprite.dat', [2] * 21, [r for r, _ in SPRITES], [t for _, t in SPRITES])

# goods.dat (EquipmentInfo(int)): K=27, T=2 (name; description), 23 notes (stat labels).
#   1 category (0 restore, 13 weapon), 2 level needed, 3 hp % restored, 4 mp %, 5 hp restored,
#   6 mp restored, 7..12 permanent/equip boosts, 13 attack +, 14 defense +, 15 agility +,
#   16 luck +, 17 move step +, 18 shop list price, 19 stackable when > 1, 20 set, 21 set bonus row,
#   22 icon (rect of arm.act), 23 status id, 24 status type, 25 price, 26 tier (name colour)
def goods(cat=0, level=0, hp_pct=0, mp_pct=0, hp=0, mp=0, atk=0, stack=0, icon=0, price=0):
    r = [0] * 27
    r[1], r[2], r[3], r[4], r[5], r[6], r[13] = cat, level, hp_pct, mp_pct, hp, mp, atk
    r[18], r[19], r[22], r[25] = price, stack, icon, price
    return r


GOODS = {0: (goods(hp=50, stack=2, icon=0, price=20), ['红药', '-']),          # HP potion (useItem(0): ids 0-2)
         3: (goods(mp=30, stack=2, icon=1, price=20), ['蓝药', '-']),          # MP potion (useItem(1): ids 3-5)
         6: (goods(cat=13, level=1, atk=10, icon=2, price=100), ['铁剑', '-']),  # weapon
         45: (goods(hp_pct=100, mp_pct=100, stack=2, icon=3, price=50), ['还魂丹', '-'])}  # revive pill
NOTES = ['-', '-', '-', '级', '生命%+', '法力%+', '生命+', '法力+', '生命上限+', '法力上限+', '攻击+', '防御+',
         '暴击+', '闪避+', '攻击+', '防御+', '速度+', '幸运+', '移动+', '价格', '-', '-', '套装']
datatable('goods.dat', [2] * 27, [GOODS.get(i, ([0] * 27, 0))[0] for i in range(46)],
          [GOODS.get(i, (0, ['-', '-']))[1] for i in range(46)], NOTES)

# skill.dat (ItemStats(int)), exactly 4 rows for the keys 1/3/7/9: K=11, T=1 (name).
#   2 shown level, 3 cooldown in frames, 4 damage % of attack, 5 mp cost, 6 defence and 7 attack
#   gained per upgrade, 8 shown, 9 skill points per upgrade, 10 highest level
datatable('skill.dat', [2] * 11, [[0, 0, 1, 40, 100, 10, 1, 2, 0, 1, 5],
                                  [0, 0, 1, 60, 80, 15, 1, 2, 0, 1, 5],
                                  [0, 0, 1, 80, 60, 20, 1, 2, 0, 1, 5],
                                  [0, 0, 1, 120, 150, 30, 1, 2, 0, 1, 5]],
          [['冲刺'], ['升龙'], ['连斩'], ['雷击']])

# exception.dat (Buff(int)): K=9, T=1 (label). 0 type, 1 duration, 2 stops action, 3 holds in
# place, 4 slowdown, 5 amount, 6 interval (not 0), 7 overlay sequence of sji1, 8 anchor mode
datatable('exception.dat', [2] * 9, [[0, 1, 0, 0, 0, 0, 1, 0, 0]], [['-']])

# gamenpc.dat (menu page 3): K=1 (unused), T=2 (title; details, '|' = line break)
datatable('gamenpc.dat', [1], [[0]], [['第一关', '打败山贼。|和村长谈话。|打开宝箱。']])

# buy.dat, the quest table (Quest): K=11, T=3 (name; text; rewards "id,count+id,count" or '-').
#   1 chain type, 6 repeatable when 2, 8 gold, 9 experience, 10 skill points
datatable('buy.dat', [2] * 11, [[0, 0, 0, 0, 0, 0, 0, 0, 30, 10, 1]], [['剿灭山贼', '-', '0,1']])

# ================================================================ first stage
# Fighters: sequences 0 idle, 1 walk, 2 hit, 3 rise, 4 fall, 5 lying, 6-9 attack combo (enemy
# attack 6), 10 landing, 11 skill 1 (sk1 spawns at step 6), 12 skill 3 (role spawns at step 22),
# 13 skill 2, 14 skill 4, 15 dash. Frame 0 has only the body box; frame 1 adds the attack box.
def fighter(name, w, h, rgba):
    png('/sprite/%s.png' % name, w, h, rgba)
    body = (-w // 2, -h, w, h)
    reach = (-w // 2 - 24, -h, w + 48, h)
    low = h - h // 2
    frames = [(body, NOBOX, [(0, -w // 2, -h, 0)]),
              (body, reach, [(0, -w // 2, -h, 0)]),
              (body, NOBOX, [(1, -w // 2, -low, 0)])]           # lower half: an opened chest
    hit = [0, 0, 1, 0, 0, 0]
    seqs = [[0] * 4] * 6 + [hit] * 4 + [[0] * 4, [0, 0, 0, 1, 0, 1, 0, 0], [0, 1, 0] * 8,
                                        [1, 0, 1, 0], [0] * 4, [0] * 4]
    act(name, [(0, 0, w, h), (0, h // 2, w, low)], frames, seqs)


fighter('hero', 20, 36, (60, 120, 230, 255))
fighter('mob', 20, 36, (200, 50, 50, 255))
fighter('npc', 20, 36, (60, 170, 80, 255))
# chest: sequence = faceDirection (0 full, 1 opened), 8 after setNeedRedraw
png('/sprite/box.png', 20, 16, (150, 100, 40, 255))
act('box', [(0, 0, 20, 16), (0, 8, 20, 8)],
    [((-10, -16, 20, 16), NOBOX, [(0, -10, -16, 0)]), ((-10, -16, 20, 16), NOBOX, [(1, -10, -8, 0)])],
    [[0, 0], [1, 1], [0, 0], [0, 0], [0, 0], [0, 0], [0, 0], [0, 0], [1, 1]])

# effects (Sprite.spawn): sequence numbers as the spawn types set them; box B damages
HITBOX = (-20, -20, 40, 40)
sprite('X1', 16, 16, (250, 220, 60, 255), seq_count=2, steps=5, attack=HITBOX, centre=True)   # burst, seq 0/1
sprite('X', 16, 16, (250, 150, 50, 255), seq_count=2, steps=5, attack=HITBOX, centre=True)    # orbit/shot, seq 0/1
sprite('sk1', 32, 32, (120, 230, 250, 255), steps=6, attack=(-24, -24, 48, 48), centre=True)  # skill 1
sprite('sk3', 24, 24, (150, 180, 250, 255), seq_count=6, steps=5, attack=HITBOX, centre=True)  # skill 2: seq 0-3, 4-5
sprite('sk4', 16, 32, (240, 240, 255, 255), seq_count=2, steps=22, attack=HITBOX, centre=True)  # skill 4: seq 0 (spawns at step 20), 1
sprite('role', 32, 32, (220, 90, 220, 255), seq_count=17, steps=5, attack=(-24, -24, 48, 48), centre=True)  # skill 3, seq 16
sprite('W2', 24, 8, (240, 240, 240, 255), steps=5, centre=True)                               # spawn marker, no damage
sprite('X2', 16, 16, (180, 180, 180, 255), seq_count=2, steps=5, centre=True)                 # hop marker, seq 0/1
sprite('E5', 16, 16, CLEAR)                                                                   # preloaded only
sprite('zi', 40, 20, CLEAR)                                                                   # combo counter, seq 0
sprite('gp', 40, 40, CLEAR)                                                                   # page 3 picture, seq = page

# item icons: rect = goods column 22, 15 = gold; pickups use part 0 of the current frame
png('/sprite/arm.png', 16, 16, (210, 210, 210, 255))
act('arm', [(0, 0, 16, 16)] * 16, [((-8, -16, 16, 16), NOBOX, [(0, -8, -16, 0)])], [[0]])

# result screen (W1): seq 0 title, 1 panel (part boxes 2, 5, 9 anchor the numbers), 2/3 button,
# 4 the minimap hint (hidden)
png('/sprite/W1.png', 200, 120, (30, 40, 80, 255))
w1_rects = [(0, 0, 160, 30), (0, 0, 200, 120), (0, 0, 60, 20), (0, HIDDEN, 60, 16)]
anchors = [(3, 10, 10 + 30 * (i // 3), 0) for i in range(9)]     # parts 1..9: rows of 60x16
act('W1', w1_rects,
    [(NOBOX, NOBOX, [(0, -80, -15, 0)] + anchors), (NOBOX, NOBOX, [(1, 0, 0, 0)] + anchors),
     (NOBOX, NOBOX, [(2, -30, -10, 0)] + anchors), (NOBOX, NOBOX, [(3, 0, 0, 0)] + anchors)],
    [[0] * 4, [1] * 4, [2] * 4, [2] * 4, [3] * 4])

# gameMenu: panels drawn from the centre of the screen. Rects 60/61/62/65/66 tile drawFrameBox
# (w, h > 0), 10/27/42/43/45 are the arrow icons; anchor rects lie outside the PNG (not drawn).
# Every frame has 84 parts; sequences 0-4 menu pages, 5 shop, 6-9 skill page in state 12,
# 10 reward grid, 11 dialog (part 20 anchors its text at its bottom-right corner).
png('/sprite/gameMenu.png', 220, 280, (96, 112, 150, 255))   # mid tone: the pages draw black and white text
gm_rects = {0: (0, 0, 220, 280), 1: (0, 0, 220, 110)}
for i in (10, 27, 42, 43, 45, 60, 61, 62, 65, 66):
    gm_rects[i] = (0, 0, 8, 8)
sizes = {}


def anchor(w, h):
    if (w, h) not in sizes:
        free = min(i for i in range(200) if i not in gm_rects)
        gm_rects[free] = (0, HIDDEN, w, h)
        sizes[(w, h)] = free
    return sizes[(w, h)]


def grid(first):
    return {first + i: (anchor(26, 26), -98 + 28 * (i % 7), -95 + 28 * (i // 7)) for i in range(21)}


BASE = {0: (0, -110, -140), 20: (anchor(4, 4), -104, -50), 45: (anchor(100, 16), -100, -125),
        39: (anchor(80, 16), -100, -130), 56: (anchor(80, 16), -100, -130), 46: (anchor(60, 16), -100, -130),
        54: (anchor(200, 16), -100, -110), 41: (anchor(40, 40), -80, -100), 49: (anchor(40, 40), -20, -100),
        36: (anchor(200, 100), -100, 20), 38: (anchor(200, 100), -100, 20), 69: (anchor(200, 16), -100, 0)}
status = {58 + i: (anchor(40, 16), -100, -40 + 20 * i) for i in range(5)}
status.update({63 + i: (anchor(90, 16), -20, -110 + 20 * i) for i in range(3)})
skills = {59 + i: (anchor(20, 16), -100, -100 + 25 * i) for i in range(4)}
skills.update({63 + i: (anchor(30, 16), 60, -100 + 25 * i) for i in range(4)})
skills.update({p: (anchor(40, 16), -100, 28 + 16 * k) for k, p in enumerate([68, 69, 67, 73, 79, 80, 81])})
PAGES = {0: status, 1: grid(63), 2: skills, 3: {58: (anchor(115, 184), -100, -50)}, 4: {}, 5: grid(47),
         6: skills, 7: skills, 8: skills, 9: skills, 10: grid(47), 11: {0: (1, -110, -55)}}
gm_frames = []
for seq in range(12):
    layout = dict(BASE)
    layout.update(PAGES[seq])
    parts = []
    for p in range(84):
        r, dx, dy = layout.get(p, (anchor(8, 8), 0, 0))
        parts.append((r, dx, dy, 0))
    gm_frames.append((NOBOX, NOBOX, parts))
for i in range(70):
    gm_rects.setdefault(i, (0, HIDDEN, 8, 8))
act('gameMenu', [gm_rects[i] for i in range(max(gm_rects) + 1)], gm_frames, [[i] for i in range(12)])

png('/image/index.png', 8, 8, (255, 255, 255, 255))      # selection cursor
# world map (state 9) and its cards (24): s sequences 0/2/3 areas, 4-7 cards; W the newest area
png('/image/world_background.png', 240, 320, (40, 60, 40, 255))
png('/image/a3.png', 8, 8, (255, 255, 255, 255))         # page arrows
sprite('s', 24, 24, (200, 180, 90, 255), seq_count=8, centre=True)
sprite('W', 16, 16, (255, 220, 0, 255), centre=True)
png('/image/bj.png', 40, 20)                             # critical-hit caption
png('/image/miss.png', 40, 20)                           # dodge caption
png('/image/d.png', 20, 6, (40, 40, 40, 255))            # shadow / pickup glow

# map: 15 x 15 cells of 16 px (square, as every reader agrees), floor 1, wall -2 (negative blocks)
N = 15
layer0 = [-2 if r in (0, N - 1) or c in (0, N - 1) else 1 for r in range(N) for c in range(N)]
# the chest object: sprite.dat id 3 (kind 4) + flag id 1 + loot (100 gold * item 6, the sword)
# the exit '4' (row 11, column 13) leads to the next node of the node map; the event "next"
# (row 11, column 1) opens the node map to pick the next node once the stage is cleared
mapfile('/map/s1.map', N, 16, layer0, [(11 * N + 13, '4'), (11 * N + 1, 'next')], [(190, 120, '3+1+-100*0*6')])
# the boss stage: its event "end" (row 11, column 3) shows the result once the boss is down
mapfile('/map/s2.map', N, 16, layer0, [(11 * N + 3, 'end')], [])
png('/map/t1.png', 32, 16, pixel=lambda x, y: (70, 110, 70, 255) if x < 16 else (110, 110, 120, 255))

# stage-node map of chapter 0, group 0 (command 062 picks one of four variants lit000-lit003):
# 3 x 1 cells of 16 px, tile 1 under each node; node 0 is the hero's stage, node 1 the boss stage
def nodemap(p, rows, cols, layer0, nodes):
    out = bytearray(s16(0) + s16(0) + utf('lit') + s16(rows) + s16(cols) + bytes([16, 16]))
    out += bytes(v & 0xff for v in layer0) + bytes(rows * cols)
    out += s16(len(nodes))
    for cell, text in nodes:
        out += s16(cell) + utf(text)
    write(p, out)


for v in range(4):
    nodemap('/map/lit00%d.map' % v, 1, 3, [1, 1, 0], [(0, '1|role'), (1, '2|boss')])
# node-map marks (and legend icons): the hero's node, the boss's node, a reward node
png('/image/ltnpc.png', 12, 12, (60, 140, 255, 255))
png('/image/ltbos.png', 12, 12, (220, 40, 40, 255))
png('/image/ltbox.png', 12, 12, (240, 200, 40, 255))

STAGE = ['009s1', '002/s1.map,/t1.png', '085120,190,0', '0031,120,70,1', '0032,50,120,3',
         '062lit,/t1.png', '010']
# new game: the story text (068, waits; 0 skips) unless a continued save has seen it
mstext('/script/b.ms', ['004story=0', '068很久以前，山谷里来了一伙山贼。/村民们苦不堪言。/少年啊，拿起你的剑吧！,220,120,0,true',
                        '005'] + STAGE)
mstext('/script/0.ms', STAGE[:3] + ['0170,100'] + STAGE[3:])        # restart after death, hp back to 100
mstext('/script/word.ms', ['024第一关/第二关/第三关', '069'] + STAGE)  # world map, its cards (069 closes their hint), the picked stage
mstext('/script/00boss.ms', ['009s2', '002/s2.map,/t1.png', '085120,190,0', '0035,120,70,1', '010'])
mstext('/script/end.ms', ['004&npcnum<1', '106', '005'])           # boss stage: the result once it is down
# the elder: talk, the shop, then a choice (menuid): 0 the quest chain 0 (/script/M0.ms), 1 the
# revival pills, 2 goodbye. 080 is one of the commands after which runScript runs the next line at
# once; the 005 after it (not one of them) ends that run, so the branches wait for the choice.
mstext('/script/n1.ms', ['0012,山贼在山谷里作乱。+去打败他们吧！', '0012,看看我的货物吧。', '0140+3+6+45',
                         '080任务+还魂丹+告辞', '005', '004menuid=0', '0880', '005', '004menuid=1', '107', '005'])
# quest 0: paid once it is active and the bandit is down, else taken when it is new
mstext('/script/M0.ms', ['004M0=1', '004&npcnum<1', '0450', '005', '005', '004M0=0', '0440', '005'])
mstext('/script/next.ms', ['004&npcnum<1', '047', '005'])          # s1's event "next": the node map
mstext('/script/A1.ms', ['004&npcstate=1', '0706', '005'])          # enemy AI: state 1 = attack (sequence 6)
