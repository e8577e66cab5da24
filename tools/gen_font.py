#!/usr/bin/env python3
"""Writes the bitmap font that TextRenderer reads: src/main/resources/font and the glyph sheets
font0.png (normal, white), font1.png (highlight, yellow; same glyphs) and font2.png (small,
white). Python 3 standard library only; not part of the MIDlet jar. Run: python3 tools/gen_font.py

The glyphs are this project's own pixel font, one hex string per character from '!' to '~':
two hex digits per row, top row first, bit 0x10 is the leftmost of 5 columns; rows missing at the
end are empty. Empty columns at the sides are trimmed, so the font is proportional. Each glyph
gets a black shadow one pixel right and down and one column of spacing, which the shadow uses.
The layout of /font is described at the top of src/main/java/TextRenderer.java."""
import os, struct, zlib

# 9 rows: 7 above the baseline, 2 below
BIG = """
04040404040004 0a0a 0a0a1f0a1f0a0a 040f140e051e04 18190204081303 0c12140815120d 0404
02040808080402 08040202020408 0004150e1504 0004041f0404 00000000000c0c0408 0000001e
00000000000c0c 000102040810 0e11131519110e 040c040404040e 0e11010204081f 1f02040201110e
02060a121f0202 1f101e0101110e 0608101e11110e 1f010204080808 0e11110e11110e 0e11110f01020c
000c0c000c0c 000c0c000c0c0408 02040810080402 00001f001f 08040201020408 0e110102040004
0e11010d15150e 0e11111f111111 1e11111e11111e 0e11101010110e 1c12111111121c 1f10101e10101f
1f10101e101010 0e11101711110f 1111111f111111 1c08080808081c 0702020202120c 11121418141211
1010101010101f 111b1515111111 11111915131111 0e11111111110e 1e11111e101010 0e11111115120d
1e11111e141211 0f10100e01011e 1f040404040404 1111111111110e 11111111110a04 1111111515150a
11110a040a1111 11110a04040404 1f01020408101f 1c10101010101c 001008040201 1c04040404041c 040a11
00000000000000001f 0804 00000e010f110f 1010161911111e 00000e1010110e 01010d1311110f
00000e111f100e 0609081c080808 00000f1111110f010e 10101619111111 0800180808081c
02000602020202120c 10101214181412 1808080808081c 00001a15151515 00001619111111 00000e1111110e
00001e1111111e1010 00000f1111110f0101 00001619101010 00000f100e011e 08081c08080906
0000111111130d 00001111110a04 0000111115150a 0000110a040a11 0000111111110f010e 00001f0204081f
04080810080804 1010101010101010 10080804080810 0000081502
"""

# 7 rows: 5 above the baseline, 2 below
SMALL = """
1010100010 1414 141c141c14 0c18080c18 1004081004 081408140c 1010 0810101008 1008080810 00140814
00081c08 000000000810 000018 0000000010 0404081010 1c1414141c 081808081c 180408101c 1804080418
14141c0404 1c10180418 0c101c141c 1c04080808 1c141c141c 1c141c0418 00100010 000800080810
0408100804 001c001c 1008040810 1804080008 08141c100c 08141c1414 1814181418 0c1010100c 1814141418
1c1018101c 1c10181010 0c1014140c 14141c1414 1c0808081c 0404041408 1414181414 101010101c
111b151111 121a161212 0814141408 1814181010 081414180c 1814181414 0c10080418 1c08080808
141414141c 1414141408 1111151b11 1414081414 1414080808 1c0408101c 1810101018 1010080404
1808080818 0814 0000000000001c 1008 00000c140c 1010181418 00000c100c 04040c140c 000814180c
0c081c0808 00000c140c0418 1010181414 1000101010 08000808080810 1010141814 1010101008 00001a1515
0000181414 0000081408 00001814181010 00000c140c0404 0000161810 00000c0818 08081c080c 000014140c
0000141408 000011150a 0000140814 000014140c0418 000018080c 0c0810080c 1010101010 1808040818
000a14
"""

# (glyph hex, rows, rows above the baseline, space advance, RGB)
FONTS = [(BIG, 9, 7, 4, (255, 255, 255)), (BIG, 9, 7, 4, (255, 210, 0)),
	(SMALL, 7, 5, 3, (255, 255, 255))]


def png(w, h, pix):
	"""pix[y][x] = (r, g, b, a); colour type 6 (RGBA)."""
	def chunk(t, d):
		return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
	raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in pix)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sheet(hexes, rows, space, rgb):
	"""Returns (widths, PNG bytes) for ' ' .. '~'; each cell is width x (rows + 1)."""
	cells = [[]]  # glyph bitmaps as lists of (x, y); the space is empty
	widths = [space]
	for gh in hexes.split():
		bits = [(x, y) for y in range(len(gh) // 2) for x in range(5)
			if int(gh[2 * y:2 * y + 2], 16) & (0x10 >> x)]
		x0 = min(x for x, y in bits)
		cells.append([(x - x0, y) for x, y in bits])
		widths.append(max(x for x, y in bits) - x0 + 2)
	h = rows + 1
	pix = [[(0, 0, 0, 0)] * sum(widths) for y in range(h)]
	left = 0
	for bits, w in zip(cells, widths):
		for x, y in bits:
			pix[y + 1][left + x + 1] = (0, 0, 0, 255)
		for x, y in bits:
			pix[y][left + x] = rgb + (255,)
		left += w
	return widths, png(sum(widths), h, pix)


def main():
	out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
	os.makedirs(out, exist_ok=True)
	data = bytes([len(FONTS)])
	for i, (hexes, rows, ascent, space, rgb) in enumerate(FONTS):
		widths, image = sheet(hexes, rows, space, rgb)
		assert len(widths) == 95
		with open(os.path.join(out, "font%d.png" % i), "wb") as f:
			f.write(image)
		# image record for GMIDlet.readDiffImageNew: type 0, rawLength 1, one ignored byte
		data += bytes([0]) + struct.pack(">h", 1) + bytes([0])
		data += bytes([rows + 1, ascent, 32, len(widths)] + widths)
	with open(os.path.join(out, "font"), "wb") as f:
		f.write(data)


if __name__ == "__main__":
	main()
