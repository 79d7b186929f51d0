"""The enemy fighters /td_m.dat (GameResources.loadEnemies, Enemy.readFrom), their battle sprites and the
effect animations the battle plays (BattleScreen: "hit", "item"; BattleUnit: "r" + the skill's animation id).

/td_m.dat: short count, per fighter (short id, int offset into the data block), int data length, the data block.
Fighter record: short id, UTF name, UTF sprite, byte level, byte attack style (0 caster), short hp, short attack,
short defense, short speed, byte[10] talents (Hand kinds 0-9), bool status-immune, int exp, int gold,
byte skill count + short skill ids (type 20 records of /td_i.dat; each id is one cast).
"""
from binio import Out, write
from sprites import ani, fra, write_effect

# skill ids (type 20 of /td_i.dat) the fighters cast, and their animation ids ("r" + id)
POISON_BLADE, HEAL, HEAVY_STRIKE = 301, 302, 303
SKILL_ANIMATIONS = {1: 0x9040C0, 2: 0x40E080, 3: 0xF08020}

# id (Npc.enemyIds of tools/levels.py), name, sprite, colour, level, style, hp, attack, defense, speed,
#   talents, immune, exp, gold, skills
FIGHTERS = [
    (1, "山贼", "bandit_f", 0x803030, 2, 1, 40, 18, 5, 7, [0] * 10, False, 90, 30, []),
    (2, "山贼头目", "thug_f", 0x505080, 3, 1, 50, 22, 6, 5, [10, 0, 0, 0, 10, 0, 0, 0, 0, 0], False, 110, 45,
     [POISON_BLADE, POISON_BLADE]),
    (3, "武师", "master_f", 0xF08000, 5, 1, 200, 32, 14, 12, [20, 0, 0, 15, 10, 0, 0, 0, 0, 0], True, 300, 100,
     [HEAL, HEAVY_STRIKE, HEAVY_STRIKE]),
]


def fighter_sprite(name, colour, width, height):
    """Animation 0 standing, 1 the attack (a lunge of 4 px whose two middle frames are marked: two hits)."""
    fra(name + "_body", colour, width, height, [(0, 0, 0, width, height)])
    parts = {0: [(0, 0, -(width // 2), -height)], 1: [(0, 0, -(width // 2) + 4, -height)]}
    ani(name, [name + "_body"], parts,
        {0: ([(0, 0, 0, 0)], ()), 1: ([(0, 2, 0, 0), (1, 2, 0, 0), (1, 2, 0, 0), (0, 1, 0, 0)], (1, 2))})


def main():
    records = []
    for (fid, name, sprite, colour, level, style, hp, attack, defense, speed, talents, immune, exp, gold,
         skills) in FIGHTERS:
        out = Out().short(fid).utf(name).utf(sprite).byte(level).byte(style)
        out.short(hp).short(attack).short(defense).short(speed)
        for talent in talents:
            out.byte(talent)
        out.bool(immune).int(exp).int(gold).byte(len(skills))
        for skill in skills:
            out.short(skill)
        records.append((fid, out.bytes()))
        fighter_sprite(sprite, colour, 18 + level * 2, 24 + level)

    table = Out().short(len(records))
    offset = 0
    for fid, data in records:
        table.short(fid).int(offset)
        offset += len(data)
    table.int(offset)
    for fid, data in records:
        table.raw(data)
    write("/td_m.dat", table.bytes())

    write_effect("hit", 30, 30, 0xFFFF80)
    write_effect("item", 24, 30, 0x80FF80)
    for anim_id, colour in SKILL_ANIMATIONS.items():
        # two hits on the frames 1 and 3
        write_effect("r%d" % anim_id, 36, 36, colour, frames=4, marks=(1, 3))


if __name__ == "__main__":
    main()
