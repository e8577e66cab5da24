#!/usr/bin/env python3
"""Writes the game's resources (all but the font) into src/main/resources.

Placeholder data in the formats the game's readers define: one-colour PNGs (a few shaped by
transparency: digits, road, hills), silent MIDI files and the binary tables. The font (/font,
/font<N>.png) comes from tools/gen_font.py. Run from anywhere: python3 tools/gen_resources.py
Numbers are big-endian, as java.io.DataInputStream reads them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(*v): return struct.pack(">%db" % len(v), *v)
def B(*v): return struct.pack(">%dB" % len(v), *v)
def h(*v): return struct.pack(">%dh" % len(v), *v)
def i32(*v): return struct.pack(">%di" % len(v), *v)
def blob(data): return h(len(data)) + bytes(data)  # short length + bytes


def utf(s):
	d = s.encode("utf-8")  # ASCII only, so equal to Java's modified UTF-8
	return h(len(d)) + d


def write(name, data):
	with open(os.path.join(OUT, name), "wb") as f:
		f.write(data)


# ---- PNG (RGBA, 8 bit) ----

def png(w, hgt, rgb, pix=None):
	"""A w x hgt image in colour rgb; pix(x, y) False leaves a pixel transparent, or gives a colour."""
	rows = b""
	for y in range(hgt):
		row = b"\0"
		for x in range(w):
			p = True if pix is None else pix(x, y)
			c = p if isinstance(p, tuple) else rgb
			row += B(c[0], c[1], c[2], 255 if p else 0)
		rows += row

	def chunk(t, d):
		return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, hgt, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


# 3x5 glyphs for the digit strip l_32: cells 0-9 digits, 10 blank, 11 the separator "/".
DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111",
	"101101111001001", "111100111001111", "111100111101111", "111001001001001",
	"111101111101111", "111101111001111", "000000000000000", "001001010100100"]


def digit_pixel(x, y):
	g, cx, cy = DIGITS[x // 8], (x % 8 - 1) // 2, (y - 1) // 2  # glyphs twice size in 8x12 cells
	return 0 <= cx < 3 and 0 <= cy < 5 and x % 8 >= 1 and y >= 1 and g[cy * 3 + cx] == "1"


# ---- menu images named by /l: slot -> (width, height, colour[, pixels]) ----
# Slot 32 is divided into 12 cells, 42 into 8, 31 into 2 (both ways), 4 into 2, 7 into 4;
# 41 is the tiling step of the menu and road edge bars.
L_IMAGES = {
	1: (96, 48, (200, 40, 40)),  # splash
	2: (16, 16, (200, 200, 0)), 3: (16, 16, (0, 200, 200)),  # nGameState 0 screen
	4: (16, 8, (0, 160, 0)), 7: (32, 8, (0, 120, 200)),  # upgrade screen
	8: (12, 12, (255, 200, 0)),  # lock
	31: (16, 16, (255, 255, 255)),  # arrows
	32: (96, 12, (255, 255, 255), digit_pixel),  # digits
	41: (16, 8, (150, 150, 150)),  # road edge / menu bar tile
	42: (128, 16, (120, 120, 120), lambda x, y: (0, 200, 0) if x < 16 else (220, 0, 0) if x < 32 else True),
}
IMAGE_COUNT = 43  # menu image slots; sprite sheet slot 43 + t is file sx_<t>.png


# ---- sprite sheets (/fr groups), one file per role so that unloading one keeps the others ----
# file -> (width, height, colour, fragments (x, y, w, h))
SHEETS = {
	2: (24, 16, (220, 0, 0), [(0, 0, 24, 16)]),  # player: file 2 is loaded but never drawn, mainCar.png shows it
	12: (32, 16, (0, 0, 220), [(0, 0, 32, 16)]),  # pit car
	13: (8, 16, (255, 140, 0), [(0, 0, 8, 16), (0, 0, 8, 12)]),  # pit crew: standing, crouching
	14: (24, 16, (230, 230, 0), [(0, 0, 24, 16)]),  # opponent cars, prototypes 3..6
	15: (24, 16, (0, 180, 0), [(0, 0, 24, 16)]),
	16: (24, 16, (160, 0, 200), [(0, 0, 24, 16)]),
	17: (24, 16, (0, 200, 220), [(0, 0, 24, 16)]),
	18: (6, 6, (255, 255, 255), [(0, 0, 6, 6)]),  # pit minigame tile squares
	19: (8, 8, (255, 0, 0), [(0, 0, 8, 8)]),  # countdown lights
	20: (12, 12, (200, 200, 200), [(0, 0, 12, 12), (0, 0, 8, 8)]),  # puff: big, small
}
FRAG = {}  # (file, index in sheet) -> global fragment number
for f in sorted(SHEETS):
	for k in range(len(SHEETS[f][3])):
		FRAG[f, k] = len(FRAG)
PAL_COUNT = max(SHEETS) + 1  # cache slots after the menu images


def frame(box, parts):
	"""Frame kind 0 with box (left, top, right, bottom); parts are (dx, dy, file, index)."""
	l, t, r, btm = box
	return h(len(parts)) + b(0, l, t, r, btm + 1) + b"".join(b(x, y) + h(FRAG[f, k]) for x, y, f, k in parts)


def anim(steps, loops=0, end=0):
	"""Animation type 4: steps are (timer, frame); loops 0 repeats forever."""
	return h(len(steps)) + b(4, loops, end) + b"".join(h(t, fr) for t, fr in steps)


def proto(frames, anims):
	return h(0, 0) + struct.pack(">q", 0) + h(len(frames)) + b"".join(frames) + h(len(anims)) + b"".join(anims)


CAR_BOX = (-12, -16, 12, 0)  # bottom edge at posY, as SpriteManager stands opponents on the screen bottom
IDLE = anim([(1, 0)])
TILE = [(-7, -7), (1, -7), (-7, 1), (1, 1)]
CARD_SPRITE, FLAG_SPRITE, PUFF_SPRITE = 7, 8, 9  # /l carSpriteType, flagSpriteType, explosion option
PROTOS = [
	# 0: pit car (minigameCar): 0 drives in and out, 1 plays once on arrival, 2 parked, 3 about to leave
	proto([frame((-16, -16, 16, 0), [(-16, -16, 12, 0)])], [IDLE, anim([(10, 0)], 1), IDLE, IDLE]),
	# 1: the player; steering sequences 0..15 and 21 (timeline op 3)
	proto([frame(CAR_BOX, [(-12, -16, 2, 0)])], [IDLE] * 22),
	# 2: pit crew; 3 and 5 wait, 6..10 work, cheer or sulk once, each ending so the next one starts
	proto([frame((-4, -16, 4, 0), [(-4, -16, 13, 0)]), frame((-4, -16, 4, 0), [(-4, -12, 13, 1)])],
		[IDLE] * 6 + [anim([(1, 1), (1, 0)] * 4, 1)] * 5),
	# 3..6: opponent cars (3 is also the pickup sprite)
] + [proto([frame(CAR_BOX, [(-12, -16, f, 0)])], [IDLE]) for f in (14, 15, 16, 17)] + [
	# 7: pit minigame tiles; sequence k shows k + 1 squares
	proto([frame((-8, -8, 8, 8), [(x, y, 18, 0) for x, y in TILE[:k + 1]]) for k in range(4)],
		[anim([(1, k)]) for k in range(4)]),
	# 8: countdown: three, two, one lights for a second each, then the sequence ends
	proto([frame((-14, -4, 14, 4), [(x, -4, 19, 0) for x in (-14, -4, 6)[:n]]) for n in (3, 2, 1)],
		[anim([(10, 0), (10, 1), (10, 2)], 1)]),
	# 9: puff beside the player after a shove (ghostCar)
	proto([frame((-6, -6, 6, 6), [(-6, -6, 20, 0)]), frame((-6, -6, 6, 6), [(-4, -4, 20, 1)])],
		[anim([(1, 0), (1, 1)])]),
]


# ---- the track: /l blocks, /trx records ----
# Block ids: 0 is one step straight on the map, 11 one step and a turn of +45 degrees. The road
# itself stays straight and flat (curve and slope bytes 0): the player's car does not follow
# bends on its own, so any curve would carry it off the road unless steered.
STRAIGHT, TURN = 0, 11
BLOCK_LEN = {STRAIGHT: 100, TURN: 20}
BLOCKS = [bytes(BLOCK_LEN.get(n, 1)) for n in range(12)]
LAP = [STRAIGHT, TURN] * 8  # an octagon on the map
LAP_LENGTH = sum(len(BLOCKS[n]) for n in LAP)

# carStats: (top speed, acceleration) of cars 0 (the player) .. 5
CAR_STATS = [(100, 120), (90, 100), (92, 100), (94, 105), (96, 105), (98, 110)]
# trackExtraData, taken as the damage amounts (trackFlags): [0] off road, [2] racer contact,
# [4] object type 11, [5] type 3, [6] type 2
DAMAGE = [2, 0, 10, 0, 25, 25, 25]


def gen_l():
	out = b(PAL_COUNT, IMAGE_COUNT)
	for n in range(IMAGE_COUNT):
		out += b(0) + blob(b"\0") if n in L_IMAGES else b(0) + h(0)  # plain record: loads /l_<n>.png
	out += b(0, 0) + blob(b"".join(b(s, a) for s, a in CAR_STATS))
	out += h(0) + h(len(BLOCKS)) + b"".join(blob(x) for x in BLOCKS)  # curves
	out += h(0) + h(len(BLOCKS)) + b"".join(blob(x) for x in BLOCKS)  # slopes
	out += blob(bytes(13)) + blob(bytes(13))  # trackFinishData, trackStartData (overwritten)
	out += blob(bytes(range(12)))  # trackIds
	out += blob(bytes([15] * 6)) + blob(bytes(6)) + blob(bytes(6))  # speedFactors (HUD speed x 15/10), levels1, levels2
	out += blob(bytes(12))  # trackStartDirections
	out += blob(bytes(DAMAGE)) + h(0) + blob(bytes(7))  # trackExtraData, trackOptions
	out += b(CARD_SPRITE, FLAG_SPRITE) + h(1) + b(0, PUFF_SPRITE)
	return out


def records(recs):
	"""Indexed record file: short count, int size of each, then the records."""
	return h(len(recs)) + b"".join(i32(len(r)) for r in recs) + b"".join(recs)


# ---- race: /obj objects, /ob kinds, /lv level, /s scripts ----
# kind -> (object type, colour); kinds below 7 get an image ob_<kind>.png
KINDS = [(10, (0, 255, 255)),  # boost charge
	(1, (255, 215, 0)),  # +100 points
	(2, (140, 80, 20)),  # obstacle, removed when hit
	(3, (60, 60, 60)),  # obstacle that stays
	(8, (0, 255, 0)),  # boost pad
	(9, (120, 60, 160)),  # slow-down
	(7, (255, 255, 255))]  # pit-stop entry
OB_W, OB_H = 24, 16
PIT_DIST, PIT_LANE = 760, 32  # the pit entry; lane 32 is 48 pixels right of the road centre
PIT_DRIVE_LANE = 60  # pixels right of the road centre: inside the pit entry, 48 to 80
# (distance, kind, lane); a lane is the left edge in 2/3 pixel units
OBJECTS = [(60, 1, -8), (120, 0, 16), (200, 4, -8), (300, 3, 20), (380, 1, -30), (460, 5, -30),
	(540, 2, -8), (640, 1, 20), (PIT_DIST, 6, PIT_LANE), (860, 4, -8)]
# racer records: (prototype, lane, start distance); carIndex = prototype - 1, the player's is 0.
# No opponent uses prototype 2: the end of a pit stop unloads the crew's images, which would leave
# that car undrawn; prototype 4 serves two opponents instead.
RACERS = [(1, 0, 0), (3, -30, 4), (4, 30, 8), (5, -30, 12), (6, 30, 16), (4, 0, 20)]
LAPS = 2
START_SCRIPT = 0


def gen_obj():
	d = [o[0] for o in OBJECTS]
	return records([h(len(OBJECTS)) + b(*[x >> 8 for x in d]) + B(*[x & 255 for x in d])
		+ b(*[o[1] for o in OBJECTS]) + b(*[o[2] for o in OBJECTS])])


def gen_ob():
	# near, middle and far views of the image (the drawing picks later ones farther away);
	# the near width is also the collision width (x 4/3)
	views = b"".join(B(0, 0, w, hh) for w, hh in ((OB_W, OB_H), (16, 11), (8, 6)))
	return h(len(KINDS)) + b"".join(b(t) + h(3) + b(0) + views for t, c in KINDS) + blob(b"\0") * len(KINDS)


def gen_lv():
	rec = i32(0, 0, 0) + b(0, 0, 0, 0, LAPS)  # colours (dropped), -, player colour, track bank, object bank
	rec += blob(b(5)) + blob(b"")  # raceParams: pit memorise time 5 x 10 frames; no track text
	rec += i32(0) + i32(0) + blob(b"") + blob(b"")  # hill colour, no horizon shadow, two empty tables
	rec += h(2) + b(13, START_SCRIPT) + b(1, 3)  # events: the start script; unlock level 3 (a win unlocks Medium)
	rec += h(len(RACERS)) + b"".join(b(t) + h(2) + b(1) + h(x) + b(2) + h(d) for t, x, d in RACERS)
	return records([rec + h(0)])


def script(limit, *ops):
	"""A timeline: byte length, the repeat limit, then (op, delay[, args]) shorts."""
	return blob(h(limit, *ops))


def gen_s():
	return h(2) + (
		# 0: countdown (op 4), wait for it to end (op 5, re-checked every frame), start the race (op 6)
		script(1, 4, 0, 5, 1, 6, 0)
		# 1: after the player takes the repair pickup: drive to the pit lane, then the pit stop (op 10)
		+ script(1, 10, 1, PIT_DIST, PIT_DRIVE_LANE))


# ---- music: format 0, one track, tempo 120 bpm, a note-off after 4 s, end of track ----
TRACK = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x86, 0x00, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(TRACK)) + TRACK


# ---- text tables (/text__en.txt): texts, then labels ----
TEXTS = {0: "Yes", 1: "No", 2: "OK", 3: "Exit", 4: "Continue", 5: "Back", 6: "Main Menu", 9: "Info",
	11: "Restart", 12: "Quit", 14: "About", 16: "Career", 17: "Language", 18: "English", 20: "Resume",
	24: "Sound: On", 25: "Sound: Off", 27: "Reset", 28: "High Scores", 29: "Play", 31: "Loading",
	33: "High Scores", 37: "Locked", 38: "Quick Race", 50: "Reset the high scores?",
	52: "More games?", 53: "Enable sound?", 55: "Random Track", 56: "Exit the game?",
	58: "Select Track", 65: "Help", 66: "Options", 67: "Reset all progress?", 75: "Units", 76: "mph",
	77: "km/h", 79: "Easy", 80: "Medium", 81: "Hard", 82: "Difficulty", 83: "Wet Track",
	84: "Dry Track", 86: "Customize", 87: "Quick Start"}
LABELS = {2: "Top Speed", 3: "Acceleration", 14: "Red Roadster", 15: "Ranger", 16: "Green Venom",
	17: "Dirt Yellow", 18: "Twilight", 19: "Blu Lightining",
	20: "Career complete! Start a new career?", 21: "Race lost. Try again?",
	28: "Pit stop! Remember the tiles.", 29: "Now set each tile as it was.",
	30: "Up/Down changes a tile, Select confirms it.", 52: "Controls", 53: "High Score", 66: "Loading"}


def table(words, n, name):
	return h(n) + b"".join(utf(words.get(k, "%s %d" % (name, k))) for k in range(n))


def check():
	"""The cross-file invariants of notes/resources.md section 5."""
	assert IMAGE_COUNT == 43 and all(n < 43 for n in L_IMAGES) and {31, 32, 41, 42} <= set(L_IMAGES)
	assert L_IMAGES[32][0] % 12 == 0 and L_IMAGES[42][0] % 8 == 0 and L_IMAGES[4][0] % 2 == 0
	assert L_IMAGES[31][0] % 2 == 0 and L_IMAGES[31][1] % 2 == 0 and L_IMAGES[7][0] % 4 == 0
	assert all(f not in (0, 1, 3, 4, 5, 6, 7, 8, 11) and f < PAL_COUNT and 43 + f <= 255 for f in SHEETS)
	for f, (w, hh, c, frags) in SHEETS.items():
		assert all(x + fw <= w and y + fh <= hh and 0 < fw < 128 and 0 < fh < 128 for x, y, fw, fh in frags)
	assert len(PROTOS) > max(CARD_SPRITE, FLAG_SPRITE, PUFF_SPRITE, 3, max(t for t, x, d in RACERS))
	assert len(BLOCKS) > max(LAP) and LAP_LENGTH > 165 and len(CAR_STATS) == 6 and len(DAMAGE) >= 7
	assert [r[0] - 1 for r in RACERS].count(0) == 1 and RACERS[0][0] == 1 and len(RACERS) <= 6
	assert all(1 <= t - 1 <= 5 for t, x, d in RACERS[1:]) and 2 not in [t for t, x, d in RACERS]
	d = [o[0] for o in OBJECTS]
	assert d == sorted(set(d)) and d[0] > 7 and d[-1] < LAP_LENGTH - 8
	assert all(0 <= k < len(KINDS) <= 7 for _, k, _ in OBJECTS)
	assert max(TEXTS) < 88 and max(LABELS) < 69


def main():
	check()
	os.makedirs(OUT, exist_ok=True)
	write("sp_en", b(0) + h(0))  # no splash picture (it is read and dropped)
	write("title_en", b(0) + blob(png(16, 46, (40, 40, 120))))  # only its height is used
	groups = sorted(SHEETS)
	write("fr", h(len(FRAG), len(groups)) + b"".join(
		h(len(SHEETS[f][3])) + b(f) + b"".join(B(*r) for r in SHEETS[f][3]) for f in groups))
	write("l", gen_l())
	for n, spec in L_IMAGES.items():
		write("l_%d.png" % n, png(*spec))
	write("spr", h(len(PROTOS)) + b"".join(PROTOS))
	for f, (w, hh, c, frags) in SHEETS.items():
		write("sx_%d.png" % f, png(w, hh, c))
	write("mainCar.png", png(24, 16, SHEETS[2][2]))
	write("vo", h(0))  # no vector models
	write("text__en.txt", table(TEXTS, 88, "Text") + table(LABELS, 69, "Label"))
	write("win_cup.png", png(32, 32, (255, 215, 0)))
	write("trx", records([h(len(LAP)) + bytes(LAP)] * 12))
	write("lv", gen_lv())
	write("obj", gen_obj())
	write("ob", gen_ob())
	for k, (t, c) in enumerate(KINDS):
		write("ob_%d.png" % k, png(OB_W, OB_H, c))
	write("bg1.png", png(176, 16, (30, 90, 30), lambda x, y: y >= abs(x % 44 - 22) * 12 // 22))
	# road: two frames of 20 two-row slices, far (top) to near, a trapezoid over the ground colour
	write("ro_0.png", png(176, 80, (90, 90, 90), lambda x, y: abs(2 * x - 175) < 2 * (16 + 72 * (y % 40 // 2) // 19)
		and ((90, 90, 90) if y < 40 else (110, 110, 110))))
	write("s", gen_s())
	for n in range(3):
		write("%d.mid" % n, MIDI)
	for prefix in ("pitstop_part", "pitstop_queen_part"):
		for n, c in ((1, (160, 160, 160)), (2, (40, 40, 140)), (3, (160, 160, 160))):
			write("%s%d.png" % (prefix, n), png(48, 40, c))


if __name__ == "__main__":
	main()
