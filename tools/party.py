"""The party roster /td_c.dat: byte count, then one record per member as Character.deserialize reads it."""
from binio import Out, write
from fighters import POISON_BLADE, HEAL, HEAVY_STRIKE

LINE_COUNT = 10      # GameConfig.lineCount: one hand level per kind
SLOTS = 6            # Character.slotIndices: equipment record ids, -1 = empty

# id, name, file key (sprite), active, level, slot type (1: item types 6-10, else 11-15), attackStyle (0 melee),
#   (attack, growth), (defense, growth), (speed, growth), (hp, growth), (mp, growth), (exp to next level, growth),
#   hand levels, starting skill (type 20 of /td_i.dat, -1 none)
MEMBERS = [
    (1, "云飞", "role1", True, 3, 1, 0, (14, 3), (9, 2), (8, 1), (140, 16), (30, 4), (100, 60), [1, 1], HEAVY_STRIKE),
    (2, "月儿", "role2", True, 2, 2, 1, (9, 2), (6, 1), (10, 2), (95, 10), (70, 9), (100, 60), [1, 0, 1], HEAL),
    (3, "石头", "role3", True, 2, 1, 0, (12, 3), (12, 3), (5, 1), (170, 20), (15, 2), (100, 60), [0, 1], HEAVY_STRIKE),
    (4, "小雨", "role4", False, 1, 2, 1, (7, 1), (7, 2), (9, 2), (90, 9), (60, 8), (100, 60), [0, 0, 1], HEAL),
    # the swordsman of NPC 4 in level 1, who joins through its script (tools/scripts.py SWORDSMAN)
    (5, "青锋", "role5", False, 4, 1, 0, (16, 4), (10, 2), (11, 2), (150, 17), (25, 3), (100, 60), [2, 1], POISON_BLADE),
]
# starting equipment per member id: record ids of /td_i.dat (tools/items.py) by slot
EQUIPMENT = {1: [3, 4], 2: [11, 19]}


def main():
    out = Out().byte(len(MEMBERS))
    for (cid, name, key, active, level, slot_type, attackStyle, attack, defense, speed, hp, mp, exp, hands,
         buff) in MEMBERS:
        out.short(cid).utf(name).utf(key).bool(active).byte(level).byte(slot_type).byte(attackStyle)
        for base, growth in (attack, defense, speed):
            out.byte(base).byte(growth)
        out.short(hp[0]).byte(hp[1]).short(mp[0]).byte(mp[1]).short(exp[0]).byte(exp[1])
        equipment = EQUIPMENT.get(cid, [])
        for slot in range(SLOTS):
            out.short(equipment[slot] if slot < len(equipment) else -1)
        for kind in range(LINE_COUNT):
            out.byte(hands[kind] if kind < len(hands) else 0)
        out.short(buff)
    write("/td_c.dat", out.bytes())


if __name__ == "__main__":
    main()
