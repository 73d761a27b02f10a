#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (stdlib only).

  /db                 the 17 data tables: state graph (tables 0-4), image groups (6), tuning (8-16)
  /outfits, /images0  image banks 0-69, each one blank frame (a 1x1 transparent PNG)
  /levels             map points of the three emergency groups and their three bases
  /logo.png, /title3.png, /last.png   one-colour placeholder pictures
  /res000.mid .. /res008.mid, /blank.mid   one silent bar each

Run: python3 src/resgen/make_resources.py   (from anywhere; paths are relative to this file)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Names used by the state graph.
# ---------------------------------------------------------------------------------------------
# Opcodes (table 4 / table 3): 1..74 go to that state, 75+ run a script, and:
NONE, EXIT, ACTIVATE, CONSUME, BACK = 0, -1, -2, -3, -4   # BACK = the state we came from

# Items (label = GameTexts.texts[item + 3]); 38.. are events raised by the code.
OK, YES, NO, SELECT, MAP, MENU, RETURN, CLOSE, QUIT = 0, 3, 4, 5, 6, 7, 8, 9, 10
MORE, RETRY, LEAVE_RESULT, FLEE, SKIP, GAME_HELP = 12, 14, 15, 16, 17, 18
CONTINUE, RESTART_DAY, NEW_GAME, STORY, CHALLENGE, HELP = 19, 20, 21, 22, 23, 24
SOUND, ASSIST, ABOUT, SETTINGS, RESET, LEAVE, MAIN_MENU, EXIT_GAME = 25, 26, 27, 28, 29, 30, 33, 34
TIMEOUT, DONE, BOOTED, EXPIRED, ARRIVED, DAY_OVER = 38, 42, 44, 45, 46, 47
DAY_MIDWAY, DAY_START, RUN_OVER, TALLY1_DONE, ROUND_PASSED, TALLY2_DONE, COUNTDOWN_DONE = \
    48, 49, 50, 51, 52, 53, 54
ANY_KEY = 39

# Conditions (checkCondition); NOT(c) negates.
ALWAYS, OVERLAY, EMERGENCIES, LAST_LINE, MINIGAME_ON, WEEK_DONE, SAVED_STORY = 0, 1, 3, 4, 5, 7, 8
NEVER, CHALLENGE_OPEN, STORY_MODE = 12, 14, 15


def NOT(c):
    return c | 0x80


# Kinds and pagers (table 0 column 2)
LIST, TEXT = 2, 1
BOX, LINE, TYPEWRITER, NARROW = 0, 1, 2, 3   # pager 0: box, 1: HUD line, 2: dialogue, 3: map line

# ---------------------------------------------------------------------------------------------
# Table 0: per state. Missing keys are 0; music 255 = none; timeout in ms; redraw = every frame.
# text k shows GameTexts.texts[59 + k]; k = 0 uses the state's own builder in changeState.
# Lists 6, 8, 18, 31, 44 keep kind 0: the code moves their cursor itself, and kind 2 would clamp
# their cursor to -1 (changeState counts the list before it is filled).
# ---------------------------------------------------------------------------------------------
S = {
    # boot and menus
    51: dict(entry=15),                                         # boot; 15 builds the skyline
    30: dict(timeout=3000, redraw=1),                           # title picture
    19: dict(kind=TEXT, pager=BOX, text=14),                    # "开启声音?" yes/no
    21: dict(frame=17, redraw=1),                               # loading group 1 + gamedata
    17: dict(frame=18, redraw=1),                               # loading group 6 + /levels
    18: dict(music=0),                                          # main menu
    63: dict(kind=TEXT, pager=BOX, text=1),                     # challenge locked
    6: dict(),                                                  # settings
    61: dict(kind=TEXT, pager=BOX, text=3),                     # reset all data?
    65: dict(entry=63, frame=24, redraw=1),                     # reset all data, save gamedata
    53: dict(kind=LIST),                                        # help topics
    55: dict(kind=TEXT, pager=BOX),                             # help topic text
    57: dict(kind=TEXT, pager=BOX),                             # about
    29: dict(kind=TEXT, pager=BOX, text=2),                     # really exit?
    20: dict(),                                                 # exit (code shows 22 + /last.png)
    # story menu and loading
    31: dict(),                                                 # continue / restart day / new game
    32: dict(kind=TEXT, pager=BOX, text=6),                     # new game? save is lost
    33: dict(kind=TEXT, pager=BOX, text=7),                     # restart the day?
    34: dict(entry=26, frame=40, redraw=1),                     # story on, load the day
    23: dict(timeout=2500),                                     # day title
    24: dict(entry=30, exit=32, kind=TEXT, pager=TYPEWRITER, redraw=1),   # day dialogue
    25: dict(entry=29, exit=32, kind=TEXT, pager=TYPEWRITER, redraw=1),   # ending dialogue
    35: dict(entry=50, kind=TEXT, pager=BOX),                   # briefing (day in progress)
    # map and driving
    10: dict(entry=5, frame=6, kind=TEXT, pager=NARROW, redraw=1),    # pick vehicle/station
    11: dict(frame=8, kind=TEXT, pager=NARROW, redraw=1),              # pick emergency
    # 37/38 put the car in state 2 (brakes hard, no collision penalties) while a stop state waits
    # for it to halt, so they belong to the stop states, not to the driving state.
    12: dict(entry=20, exit=21, frame=42, kind=TEXT, pager=LINE, redraw=1),   # driving
    13: dict(entry=37, exit=38, frame=39, kind=TEXT, pager=LINE, redraw=1),   # arrived: stop
    14: dict(kind=TEXT, pager=LINE, text=11),                   # "开始行动!"
    36: dict(entry=37, exit=38, frame=39, kind=TEXT, pager=LINE, redraw=1),   # day over: stop
    37: dict(kind=TEXT, pager=LINE, text=12),                   # "一天的工作结束了!"
    38: dict(entry=37, exit=38, frame=39, kind=TEXT, pager=LINE, redraw=1),   # too late: stop
    39: dict(kind=TEXT, pager=LINE, text=13),                   # "太慢了!"
    # mini-games (story and challenge)
    16: dict(entry=34, kind=TEXT, pager=BOX),                   # intro
    67: dict(entry=78, frame=79, redraw=1),                     # theme + load images
    69: dict(entry=74, frame=68, once=77, redraw=1),            # setup, countdown, music
    70: dict(entry=80, frame=83, redraw=1),                     # play
    71: dict(frame=84, redraw=1),                               # round passed: tally
    72: dict(entry=69, frame=68, redraw=1),                     # next round countdown
    73: dict(exit=75, frame=85, redraw=1),                      # run over: tally, teardown
    27: dict(kind=TEXT, pager=BOX),                             # mini-game help
    66: dict(entry=65, kind=TEXT, pager=BOX),                   # challenge result
    64: dict(kind=LIST),                                        # challenge game list
    46: dict(kind=TEXT, pager=BOX),                             # finance report
    47: dict(entry=13, frame=25, redraw=1),                     # saving both records
    # day end
    40: dict(kind=TEXT, pager=BOX),                             # day result
    42: dict(entry=13, frame=25, redraw=1),                     # saving both records
    44: dict(),                                                 # continue / restart day / menu
    45: dict(kind=TEXT, pager=BOX, text=7),                     # restart the day?
    41: dict(kind=TEXT, pager=BOX),                             # story end
    43: dict(entry=13, frame=24, redraw=1),                     # saving gamedata
    # pause and in-game help
    8: dict(),                                                  # pause menu
    28: dict(kind=TEXT, pager=BOX, text=4),                     # leave? the task fails
    1: dict(kind=LIST),                                         # help topics (2)
    3: dict(kind=TEXT, pager=BOX),                              # help topic text
}

# ---------------------------------------------------------------------------------------------
# Table 4: (state, item) -> (condition, action, next). next: state, opcode, or script name.
# A row's condition also decides whether the item is shown.
# ---------------------------------------------------------------------------------------------
B = [
    # boot
    (51, BOOTED, ALWAYS, 0, 30),
    (30, TIMEOUT, ALWAYS, 0, 19),
    (30, ANY_KEY, ALWAYS, 0, 19),
    (19, YES, ALWAYS, 2, 21),
    (19, NO, ALWAYS, 3, 21),
    (21, DONE, ALWAYS, 0, 17),
    (17, DONE, ALWAYS, 0, 18),
    # main menu (更多游戏 at list position 2 is handled by the code)
    (18, SELECT, ALWAYS, 0, ACTIVATE),
    (18, STORY, ALWAYS, 0, 31),
    (18, CHALLENGE, ALWAYS, 0, "challenge"),
    (18, HELP, ALWAYS, 0, 53),
    (18, ABOUT, ALWAYS, 0, 57),
    (18, SETTINGS, ALWAYS, 0, 6),
    (18, QUIT, ALWAYS, 0, 29),
    (63, OK, ALWAYS, 0, 18),
    # settings
    (6, SELECT, ALWAYS, 0, ACTIVATE),
    (6, RETURN, ALWAYS, 0, 18),
    (6, SOUND, ALWAYS, 1, NONE),
    (6, ASSIST, ALWAYS, 56, NONE),
    (6, RESET, ALWAYS, 0, 61),
    (61, YES, ALWAYS, 13, 65),         # 13 rewinds the save steps; 63 (65's entry) resets and takes step 1
    (61, NO, ALWAYS, 0, 6),
    (65, DONE, ALWAYS, 0, 6),
    # help and about
    (53, SELECT, ALWAYS, 0, 55),
    (53, RETURN, ALWAYS, 0, 18),
    (55, CLOSE, ALWAYS, 0, 53),
    (57, RETURN, ALWAYS, 0, 18),
    # exit
    (29, YES, ALWAYS, 0, 20),
    (29, NO, ALWAYS, 0, BACK),
    # story menu
    (31, SELECT, ALWAYS, 0, ACTIVATE),
    (31, RETURN, ALWAYS, 0, 18),
    (31, CONTINUE, SAVED_STORY, 44, 34),
    (31, RESTART_DAY, SAVED_STORY, 0, 33),
    (31, NEW_GAME, ALWAYS, 0, "new game"),
    (32, YES, ALWAYS, 45, 34),
    (32, NO, ALWAYS, 0, 31),
    (33, YES, ALWAYS, 43, 34),
    (33, NO, ALWAYS, 0, 31),
    (34, DAY_START, ALWAYS, 0, "day start"),
    (34, DAY_MIDWAY, ALWAYS, 53, 10),
    # day title, dialogue, briefing
    (23, TIMEOUT, ALWAYS, 0, 24),
    (23, ANY_KEY, ALWAYS, 0, 24),
    (24, MORE, NEVER, 0, NONE),        # 更多 is put on the keys by the pager only
    (24, OK, ALWAYS, 0, "dialogue ok"),
    (24, SKIP, ALWAYS, 0, 35),
    (35, OK, ALWAYS, 53, 10),
    # map
    (10, OK, EMERGENCIES, 7, 11),
    (10, MENU, NOT(OVERLAY), 0, 8),
    (10, RETURN, OVERLAY, 53, 12),
    (11, OK, ALWAYS, 51, 12),
    (11, RETURN, ALWAYS, 0, 10),
    # driving
    (12, MAP, ALWAYS, 52, 10),
    (12, MENU, ALWAYS, 0, 8),
    (12, ARRIVED, ALWAYS, 0, 13),
    (12, DAY_OVER, ALWAYS, 0, 36),
    (12, EXPIRED, ALWAYS, 0, 38),
    (13, DONE, ALWAYS, 0, 14),
    (14, OK, ALWAYS, 0, 16),
    (36, DONE, ALWAYS, 0, 37),
    (37, OK, ALWAYS, 0, 40),
    (38, DONE, ALWAYS, 0, 39),
    (39, OK, ALWAYS, 53, 10),
    # mini-game run
    (16, OK, ALWAYS, 0, 67),
    (16, RETURN, NOT(STORY_MODE), 0, 64),
    (16, FLEE, STORY_MODE, 75, 46),
    (67, DONE, ALWAYS, 0, 69),
    (69, COUNTDOWN_DONE, ALWAYS, 0, 70),
    (69, RUN_OVER, ALWAYS, 0, 73),
    (69, MENU, ALWAYS, 0, 8),
    (69, GAME_HELP, ALWAYS, 0, 27),
    (70, ROUND_PASSED, ALWAYS, 0, 71),
    (70, RUN_OVER, ALWAYS, 0, 73),
    (70, MENU, ALWAYS, 0, 8),
    (70, GAME_HELP, ALWAYS, 0, 27),
    (71, TALLY1_DONE, ALWAYS, 0, 72),
    (72, COUNTDOWN_DONE, ALWAYS, 0, 70),
    (72, RUN_OVER, ALWAYS, 0, 73),
    (72, MENU, ALWAYS, 0, 8),
    (72, GAME_HELP, ALWAYS, 0, 27),
    (73, TALLY2_DONE, ALWAYS, 0, "run result"),
    (27, CLOSE, ALWAYS, 0, BACK),
    (46, OK, ALWAYS, 0, 47),
    (47, DONE, ALWAYS, 53, 10),
    (66, RETRY, ALWAYS, 0, 16),
    (66, LEAVE_RESULT, ALWAYS, 0, 64),
    # challenge mode
    (64, SELECT, ALWAYS, 64, 16),
    (64, RETURN, ALWAYS, 0, 18),
    # day end and story end
    (40, OK, ALWAYS, 0, "day end"),
    (42, DONE, ALWAYS, 0, 44),
    (44, SELECT, ALWAYS, 0, ACTIVATE),
    (44, CONTINUE, ALWAYS, 0, "next day"),
    (44, RESTART_DAY, ALWAYS, 0, 45),
    (44, MAIN_MENU, ALWAYS, 0, 18),
    (45, YES, ALWAYS, 43, 34),
    (45, NO, ALWAYS, 0, 44),
    (25, MORE, NEVER, 0, NONE),
    (25, OK, ALWAYS, 0, "ending ok"),
    (25, SKIP, ALWAYS, 47, 41),
    (41, OK, ALWAYS, 0, 43),
    (43, DONE, ALWAYS, 0, 18),
    # pause menu and in-game help
    (8, SELECT, ALWAYS, 0, ACTIVATE),
    (8, RETURN, ALWAYS, 0, BACK),
    (8, HELP, ALWAYS, 0, 1),
    (8, SOUND, ALWAYS, 1, NONE),
    (8, ASSIST, ALWAYS, 56, NONE),
    (8, LEAVE, ALWAYS, 0, 28),
    (8, EXIT_GAME, ALWAYS, 0, 29),
    (28, YES, ALWAYS, 0, "leave"),
    (28, NO, ALWAYS, 0, BACK),
    (1, SELECT, ALWAYS, 0, 3),
    (1, RETURN, ALWAYS, 0, BACK),
    (3, CLOSE, ALWAYS, 0, BACK),
]

# Tables 2/3: scripts, only where one key must branch or run two actions.
# Rows are tried in order; the first whose condition holds runs. Each script ends on ALWAYS.
SCRIPTS = [
    ("challenge", [(CHALLENGE_OPEN, 66, 64), (ALWAYS, 0, 63)]),
    ("new game", [(SAVED_STORY, 0, 32), (ALWAYS, 45, 34)]),
    ("day start", [(WEEK_DONE, 0, 25), (ALWAYS, 0, 23)]),
    ("dialogue ok", [(LAST_LINE, 0, 35), (ALWAYS, 33, NONE)]),
    ("ending ok", [(LAST_LINE, 47, 41), (ALWAYS, 33, NONE)]),
    ("day end", [(ALWAYS, 46, "day end 2")]),            # 46: target met? day++
    ("day end 2", [(ALWAYS, 49, 42)]),                   # 49: day status, then save
    ("next day", [(WEEK_DONE, 0, 25), (ALWAYS, 44, 34)]),
    ("run result", [(STORY_MODE, 0, 46), (ALWAYS, 0, 66)]),
    # Leaving a mini-game fails the run: 34 clears the pass flag (and, in challenge mode, the run's
    # score), so no medal or best score comes from a left run.
    ("leave", [(MINIGAME_ON, 34, 73), (ALWAYS, 0, 18)]),
]

# Table 1: item -> slot. 0 right soft key, 1 left soft key, 2 menu list,
# 5 FIRE (and right soft key when slot 0 is empty). Items 0..37 are the ones state masks offer.
SLOT = {item: 5 for item in range(38)}
SLOT.update({MAP: 0, GAME_HELP: 0})
SLOT.update({n: 1 for n in (NO, MENU, RETURN, QUIT, LEAVE_RESULT, FLEE, SKIP)})
SLOT.update({n: 2 for n in range(19, 38)})

# ---------------------------------------------------------------------------------------------
# Tuning tables
# ---------------------------------------------------------------------------------------------
LEVELS = range(11)          # levels 0..9, plus row 10 read by the setup after the 10th round
T8 = [  # mini-game colours per theme (0-6: random per emergency, 6 in challenge mode):
    (0x607080, 0x203040, 0xC0B090),     # shade, border, wall fill
    (0x706050, 0x403020, 0xB0C0A0),
    (0x506070, 0x302040, 0xA0A0C0),
    (0x607060, 0x304030, 0xC0A0A0),
    (0x705060, 0x402030, 0xA0C0B0),
    (0x507060, 0x204030, 0xB0A0C0),
    (0x606060, 0x303030, 0xC0C0A0),
]
T9 = [  # points per event (x5 when added)
    (10, 2, 5, 1),     # high fall: caught, bounce, -missed drop, -missed bounce
    (5, 10, 1, 3),     # fire: put out, x extra bonus, -water on nothing, -fire burns out
    (5, 20, 5, 5),     # wheelchair: mine, delivered, -hit, -hit
    (10, 0, 5, 0),     # save heart: c0 bonus, c2 penalty
    (10, 5, 10, 2),    # hostage: robber hit, robber hit, -hostage hit, -robber fires
    (10, 5, 5, 0),     # escort animals: reward A, B, -C
]
T10 = [(4 + L * 2 // 3, max(60 - 3 * L, 30)) for L in LEVELS]         # high fall (+2 saves per 3 levels)
T11 = [(4 + L, 1 + L // 2) for L in LEVELS]                            # fire
T12 = [(4 + L, max(80 - 5 * L, 30), (1, 1, 3, 3, 5, 5, 7, 7, 7, 7, 7)[L]) for L in LEVELS]
# save heart: c0 target/50, c1 patients at once, c2 fuse (x1.5 = the patient's timer, which must
# stay under the 150 that pumping fills up to, or one pump saves), c3 % of slow fuses
T13 = [(3 + L // 2, 2 + L // 3, 80 - 4 * L, 20 + 3 * L) for L in LEVELS]
T14 = [(4 + L, 25 - L, 40 - 2 * L, 60 - 3 * L) for L in LEVELS]       # hostage periods (x1.6)
T15 = [(4 + L, 6 + L, 2 + L // 3, L // 3, L // 5) for L in LEVELS]    # escort animals

# Table 16, per day: c0-c5 cumulative % of emergency kinds 0-5 (c5 = 100), c6 money to earn that
# day (the balance starts at 0 each day), c7 min emergencies, c8 max early in the day, c9 spawn interval x16 ticks,
# c10/c11 dialogue map cell, c12 portrait per dialogue line (3 bits each).
DIALOGUE_LINES = (10, 6, 6, 4, 5, 7, 5)    # texts 152-161, 162-167, ... 190-194


def portraits(lines):
    faces = (1, 2, 0, 3)
    return sum(faces[i % 4] << (3 * i) for i in range(lines))


TARGETS = (1500, 2000, 2500, 3000, 3500, 4000, 4500)
T16 = [(17, 33, 50, 67, 83, 100, TARGETS[d], (1, 2, 2, 2, 3, 3, 3)[d], (2, 3, 3, 3, 4, 4, 5)[d],
        14 - d, 55, 40, portraits(DIALOGUE_LINES[d])) for d in range(7)]
T16.append(T16[6])          # row 7: read only if a week-done save is loaded again


# ---------------------------------------------------------------------------------------------
# /db writer
# ---------------------------------------------------------------------------------------------
def table(widths, rows):
    out = bytes([len(widths)]) + bytes(widths) + struct.pack(">H", len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            data = (v & (1 << 8 * w) - 1).to_bytes(w, "big")
            assert int.from_bytes(data, "big", signed=True) == v, (v, w)   # first byte is signed
            out += data
    return out


def build_db():
    names = [name for name, _ in SCRIPTS]

    def opcode(nxt):
        return 75 + names.index(nxt) if isinstance(nxt, str) else nxt

    t0 = []
    for s in range(75):
        d = S.get(s, {})
        t0.append((d.get("frame", 0) | d.get("exit", 0) << 8 | d.get("entry", 0) << 16
                   | d.get("once", 0) << 24,
                   d.get("redraw", 0) | d.get("music", 255) << 8 | d.get("timeout", 0) << 16,
                   d.get("kind", 0) | d.get("pager", 0) << 8 | d.get("text", 0) << 16))
    t1 = [(SLOT[i],) for i in range(38)]
    t2, t3 = [], []
    for _, rows in SCRIPTS:
        t2.append((len(t3),))
        t3 += [(c | a << 8 | opcode(n) << 16,) for c, a, n in rows]
    seen = set()
    t4 = []
    for state, item, cond, action, nxt in B:
        assert (state, item) not in seen, (state, item)
        seen.add((state, item))
        t4.append((state | item << 16, cond | action << 8 | opcode(nxt) << 16))
    tables = [
        table((4, 4, 4), t0),
        table((1,), t1),
        table((1,), t2),
        table((4,), t3),
        table((4, 4), t4),
        table((1,), []),                       # 5: no reader
        table((1,), [(-1,)] * 70),             # 6: every bank in every load group
        table((1,), []),                       # 7: no reader
        table((4, 4, 4), T8),
        table((1, 1, 1, 1), T9),
        table((1, 1), T10),
        table((1, 1), T11),
        table((1, 1, 1), T12),
        table((1, 1, 2, 1), T13),
        table((1, 1, 1, 1), T14),
        table((1, 1, 1, 1, 1), T15),
        table((1,) * 6 + (2,) + (1,) * 5 + (4,), T16),
    ]
    db = b"\0\0\0" + bytes([len(tables)]) + b"".join(tables)
    assert len(db) <= 13380, len(db)
    return db


# ---------------------------------------------------------------------------------------------
# Images, map points, pictures, music
# ---------------------------------------------------------------------------------------------
def png(width, height, rgba):
    """PNG of one colour; rgba = (r, g, b, a)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + \
            struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgba) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def build_outfits():
    # 70 banks, header H = 7: anchor TOP|LEFT (20), no delay, no offset, cell w = 0 (each entry
    # is a whole frame), frame count 0 until the images are loaded; one entry: image entry 0.
    out = b"\0\0\0" + struct.pack(">H", 70)
    for bank in range(70):
        out += struct.pack(">HH", bank, 7) + bytes([20, 0, 0, 0, 0, 0, 0]) + struct.pack(">HH", 1, 0)
    out += struct.pack(">H", 0)                               # no palettes
    out += struct.pack(">H", 1) + bytes([0, 0, 0, 0, 0])      # image entry 0 = file /images0
    return out


def build_image_file():
    picture = png(1, 1, (0, 0, 0, 0))
    return b"\0" * 5 + bytes([1]) + struct.pack(">H", len(picture)) + picture   # type 1 = PNG


# Map grid 110 x 80. Points sit on a 12 x 11 lattice, so no two points (or a point and a base)
# are within 5 of each other on both axes; spawning needs a free point more than 5 away from
# the car on some axis.
XS = range(6, 110, 12)
YS = range(8, 80, 11)
BASES = [(18, 41), (54, 41), (90, 41)]       # police, hospital, fire station
TIERS = (8, 2, 2)                            # points open from day 0, day 2, day 4


def build_levels():
    groups = []
    for g in range(3):   # lattice cells in a diagonal pattern, spread over the whole map
        cells = [(x, y) for j, y in enumerate(YS) for i, x in enumerate(XS)
                 if (i + j) % 3 == g and (x, y) not in BASES]
        groups.append([cells[n * len(cells) // sum(TIERS)] for n in range(sum(TIERS))])
    payload = b"\0\0"
    for col in range(4):
        for g in range(3):
            payload += bytes([TIERS[col] if col < 3 else 0])
    for g in range(3):
        for x, y in groups[g]:
            payload += bytes([x, y])
    for x, y in BASES:
        payload += bytes([x, y])
    return struct.pack(">H", len(payload)) + payload


def midi():
    # Format 0, one track, 96 ticks per beat: tempo, then end of track after one silent bar.
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x83, 0x00, 0xFF, 0x2F, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "db": build_db(),
        "outfits": build_outfits(),
        "images0": build_image_file(),
        "levels": build_levels(),
        "logo.png": png(120, 40, (96, 96, 96, 255)),
        "title3.png": png(176, 204, (32, 64, 128, 255)),
        "last.png": png(120, 60, (64, 64, 64, 255)),
    }
    for n in range(9):
        files["res%03d.mid" % n] = midi()
    files["blank.mid"] = midi()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-12s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
