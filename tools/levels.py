"""The two levels /lv1.dat and /lv2.dat (read by unnamed/Level.java) and their tile pack /map.pak.

Level file: short variant (kept in the save), short width, short height (tiles), UTF tile pack ("" = images at
the resource root); byte layer count, per layer a Sprite.readFrom record (UTF image, byte frame count,
short cell width, short cell height, byte flags, UTF mask image, byte colour count) and byte[width*height] frame
per cell (255 empty; cells are drawn bottom-left on their tile, in layer order); byte[width*height] blocking
(non-zero is a wall); short NPC count + Npc.deserialize records; short spawn count + (short id, short x, short y);
short script count + (short trigger id, short length, code) from tools/scripts.py.
"""
from binio import Out, pak, png, write
from scripts import level_scripts

TILES = {"grass.png": 0x4A8A3A, "sand.png": 0xC8B070, "stone.png": 0x707070,
         "wood.png": 0x8A6A3A, "carpet.png": 0xB02030, "brick.png": 0x9A3A2A}
PACK = "/map.pak"

# fighter ids of /td_m.dat per enemy group (Npc.enemyIds, -1 unused)
BANDIT_GROUP = (1, 2, -1, -1)
MASTER_GROUP = (3, -1, -1, -1)

RIGHT, LEFT, DOWN, UP = 0, 1, 2, 3
TALK, STEP, TOUCH = 1, 2, 3
DEFEAT_ALLOWED = 1 << 25   # Npc.allowsDefeat

# '#' wall, '.' floor, ':' path (floor with the path layer over it)
LEVEL1 = """
##########################
#........................#
#........................#
#........................#
#........................#
#........................#
#........................#
#........................#
#........................#
#........................#
####.################.####
#............:...........#
#.####.......:...........#
#.####.......:...........#
#............:...........#
#............:...........#
#............:...........#
#............:...........#
#............:...........#
#...............####.....#
#...............####.....#
#...............####.....#
#........................#
##########################
"""

LEVEL2 = """
##################
#................#
#.......#.#......#
#........:.......#
#........:.......#
#...#....:...#...#
#........:.......#
#........:.......#
#........:.......#
#........:.......#
#...#....:...#...#
#........:.......#
#........:.......#
#........:.......#
#........:.......#
##################
"""


def npc(index, name, sprite, x, y, target, direction=DOWN, pending=0, hostile=0, state=0, wander=(0, 0),
        move=0, flags=0, fighters=None):
    """An Npc.deserialize record. pending (Npc.visible): hostile and waiting, its name shows when faced."""
    out = Out().short(index).utf(name).utf(sprite).byte(0).short(x).short(y)
    out.byte(target).byte(pending).byte(hostile).byte(1).byte(state).short(wander[0]).short(wander[1])
    out.byte(direction).bool(False).byte(move)
    if move == 2:
        out.int(flags)
        for fighter in fighters:
            out.short(fighter)
    return out.bytes()


NPCS1 = [
    npc(1, "村长", "elder", 8, 13, TALK),
    npc(2, "商人", "merchant", 17, 13, TALK),
    npc(3, "当铺老板", "pawn", 20, 13, TALK),
    npc(4, "剑客", "role5", 6, 18, TALK, direction=RIGHT),
    npc(5, "村民", "villager", 10, 19, TALK, state=1, wander=(2, 2)),
    npc(6, "", "", 13, 11, STEP),
    npc(7, "石碑", "tablet", 22, 20, TOUCH, move=1),
    npc(8, "山贼", "bandit", 5, 5, TOUCH, pending=1, hostile=1, move=2, fighters=BANDIT_GROUP),
    npc(9, "武师", "master", 20, 5, TOUCH, pending=1, hostile=1, move=2, flags=DEFEAT_ALLOWED,
        fighters=MASTER_GROUP),
]
NPCS2 = [
    npc(1, "", "", 9, 14, STEP),
    npc(2, "老人", "oldman", 5, 9, TALK, direction=RIGHT),
    npc(3, "国王", "king", 9, 3, TALK),
]
SPAWNS2 = [(1, 9, 13)]   # where warp_to(2, 1) lands: beside the way back, not on it


def level(level_id, plan, floor, path, wall, npcs, spawns):
    rows = plan.strip().split("\n")
    width, height = len(rows[0]), len(rows)
    out = Out().short(0).short(width).short(height).utf(PACK)
    layers = [(floor, lambda c: 0), (path, lambda c: 0 if c == ":" else 255),
              (wall, lambda c: 0 if c == "#" else 255)]
    out.byte(len(layers))
    for image, frame in layers:
        out.utf(image).byte(1).short(16).short(16).byte(0).utf("").byte(0)
        out.raw(bytes(frame(c) for row in rows for c in row))
    out.raw(bytes(1 if c == "#" else 0 for row in rows for c in row))
    out.short(len(npcs))
    for record in npcs:
        out.raw(record)
    out.short(len(spawns))
    for spawn_id, x, y in spawns:
        out.short(spawn_id).short(x).short(y)
    scripts = level_scripts(level_id)
    out.short(len(scripts))
    for trigger, code in sorted(scripts.items()):
        out.short(trigger).short(len(code)).raw(code)
    write("/lv%d.dat" % level_id, out.bytes())


def main():
    write(PACK, pak([(name, png(16, 16, colour)) for name, colour in TILES.items()]))
    level(1, LEVEL1, "grass.png", "sand.png", "stone.png", NPCS1, [])
    level(2, LEVEL2, "wood.png", "carpet.png", "brick.png", NPCS2, SPAWNS2)


if __name__ == "__main__":
    main()
