"""Placeholder sprites: /sprite/NAME.ani (SpriteAnimation) and the frame sheets /sprite/SHEET.fra (SpriteSheet).

.fra: byte count, per frame (byte id, x, y, w, h), then the PNG.
.ani: byte sheet count, per sheet (byte index, UTF sheet name);
      byte part count, per part (byte part id, byte piece count, per piece (byte frame id, byte sheet index,
      byte dx, byte dy, byte mode; 0 = plain));
      byte event count, per event (byte id, short frame count, byte mark count, marks (byte frame index),
      per frame (byte part id, byte duration (shown duration + 1 ticks), byte dx, byte dy; dx/dy add up every tick)).
A sprite's origin is its feet, horizontally centred: the map draws a sprite standing on tile (x, y) at
(x*16 + 8, y*16 + 16); mirrored pieces (direction 0) are reflected about that origin.
"""
from binio import Out, png, write

# animation ids AnimatedSprite.applyState plays: idle up/side/down, walking up/side/down (side = facing left,
# mirrored for right); 6 and 7 are played by the battle (BattleUnit): here running and standing sideways
IDLE_UP, IDLE_SIDE, IDLE_DOWN, WALK_UP, WALK_SIDE, WALK_DOWN, RUN, STAND = range(8)

# party members (the "file key" of /td_c.dat) and NPCs of the levels: name -> body colour
PARTY = {"role1": 0x2060E0, "role2": 0xE060C0, "role3": 0xA06020, "role4": 0x20B0B0, "role5": 0xE0E0E0}
NPCS = {"elder": 0x806040, "merchant": 0xE0A020, "pawn": 0x6040A0, "villager": 0x60C060,
        "bandit": 0x802020, "master": 0xF06000, "oldman": 0xA0A0A0, "king": 0xF0D000}
STILL = {"tablet": 0x909090}   # things without a face
LOADING = {"rb": 0xFFFFFF}     # loaded by SplashScreen (GameResources.currentLevel)


def fra(sheet, colour, width, height, frames):
    """Writes /sprite/SHEET.fra: a flat colour width x height PNG and its frames [(id, x, y, w, h)]."""
    out = Out().byte(len(frames))
    for frame in frames:
        for value in frame:
            out.byte(value)
    write("/sprite/%s.fra" % sheet, out.raw(png(width, height, colour)).bytes())


def ani(name, sheets, parts, events):
    """Writes /sprite/NAME.ani. sheets: sheet names (their index is the position); parts: {part id:
    [(frame id, sheet index, dx, dy)]}; events: {id: ([(part id, duration, dx, dy)], marks)}."""
    out = Out().byte(len(sheets))
    for index, sheet in enumerate(sheets):
        out.byte(index).utf(sheet)
    out.byte(len(parts))
    for part_id, pieces in sorted(parts.items()):
        out.byte(part_id).byte(len(pieces))
        for frame_id, sheet, dx, dy in pieces:
            out.byte(frame_id).byte(sheet).byte(dx).byte(dy).byte(0)
    out.byte(len(events))
    for event_id, (frames, marks) in sorted(events.items()):
        out.byte(event_id).short(len(frames)).byte(len(marks))
        for mark in marks:
            out.byte(mark)
        for part_id, duration, dx, dy in frames:
            out.byte(part_id).byte(duration).byte(dx).byte(dy)
    write("/sprite/%s.ani" % name, out.bytes())


def write_character(name, colour, width=16, height=24, face=True):
    """Writes a walking figure /sprite/NAME.ani (+ /sprite/NAME_body.fra): a flat colour width x height body
    standing on its origin, with black eyes showing the facing (none from behind; face=False: no eyes).
    Animations 0-5 idle/walking per direction (walking bobs 2 px), 6 running and 7 standing sideways."""
    fra(name + "_body", colour, width, height, [(0, 0, 0, width, height)])
    body = (0, 0, -(width // 2), -height)
    eye_y = -height + 4
    up = [body]
    side = [body] + ([(0, 1, -(width // 2) + 2, eye_y)] if face else [])
    down = [body] + ([(0, 1, -(width // 2) + 3, eye_y), (0, 1, width // 2 - 5, eye_y)] if face else [])

    def still(part):
        return [(part, 0, 0, 0)], ()

    def walk(part):
        return [(part, 1, 0, -1), (part, 1, 0, 1)], ()

    def swing(part):
        # the battle plays 1, 2, 8 and 9 as strikes: the marked frame is the hit
        return [(part, 1, 0, 0), (part, 1, 0, 0)], (1,)

    ani(name, [name + "_body", "eye"], {0: up, 1: side, 2: down},
        {IDLE_UP: still(0), IDLE_SIDE: swing(1), IDLE_DOWN: swing(2),
         WALK_UP: walk(0), WALK_SIDE: walk(1), WALK_DOWN: walk(2), RUN: walk(1), STAND: still(1),
         8: swing(1), 9: swing(1)})


def write_effect(name, width, height, colour, frames=4, duration=1, center_y=-12, marks=(), anim_id=0):
    """Writes an effect animation /sprite/NAME.ani (+ its sheet /sprite/NAME_fx.fra).

    One animation, id anim_id (BattleUnit.addEffect plays id 0 once), of `frames` frames: a flat `colour`
    (0xRRGGBB) rectangle growing from 1/frames of width x height to the full size, each frame shown
    duration + 1 ticks, centred horizontally on the point it is drawn at and vertically on center_y below it
    (the point is a unit's feet; -12 is the middle of a 24 px body). marks: indexes of the frames listed as
    marked (FrameAnimation.containsFrame). width and height at most 255."""
    sizes = [(max(1, width * (k + 1) // frames), max(1, height * (k + 1) // frames)) for k in range(frames)]
    fra(name + "_fx", colour, width, height, [(k, 0, 0, w, h) for k, (w, h) in enumerate(sizes)])
    parts = dict((k, [(k, 0, -(w // 2), center_y - h // 2)]) for k, (w, h) in enumerate(sizes))
    ani(name, [name + "_fx"], parts, {anim_id: ([(k, duration, 0, 0) for k in range(frames)], tuple(marks))})


def main():
    fra("eye", 0x000000, 2, 2, [(0, 0, 0, 2, 2)])
    for table in (PARTY, NPCS, LOADING):
        for name, colour in table.items():
            write_character(name, colour)
    for name, colour in STILL.items():
        write_character(name, colour, 16, 20, face=False)


if __name__ == "__main__":
    main()
