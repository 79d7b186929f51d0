"""The records /td_i.dat (GameResources.loadIndex / loadObject / readObject) and the skills granted per level
/td_ls.dat (GameResources.loadLevels, SkillInfo.read).

/td_i.dat: int count, per record (short id, int offset into the data block), int data length, the data block.
Record ids are one space over all types (loadObject looks any id up in the one index). A record is its type byte,
then the class's readFrom: the base fields (short id, UTF name, UTF description, short sortOrder = shop price),
then per type:
  1  consumable (Equipment): byte enhanceLevel (127: used on the whole party), byte (unused), short hp, byte hp %,
     short mp, byte mp %, byte effect count + effects. Id 99 is special: its hp value adds fatigue instead.
  2  quest item (QuestItem): nothing more.
  3  template (TemplateRange): byte required hand level, byte min value, byte max value; an inventory entry
     (TemplateEntry, type 4) rolls its value between them when the item is given (GameResources.getWrappedObject).
  5-15 equipment (ObjectRecord): byte member id (type 5 only; 127 = everyone), short set id (not types 5, 10, 15;
     four pieces in slots 1-4 with one set id make the mount record of that id), byte level, short attack,
     short defense, short speed, byte[10] talents (Hand kinds 0-9).
     Slot = position in RecordBase.typesGroupA {5..10} for slot type 1 members, typesGroupB {5, 11..15} otherwise.
  16 mount (Mount): short attack, defense, speed, hp, mp, byte[10] talents.
  17 card (Card): byte kind, byte (unused), short merge result id (0: top of its chain), short fatigue cost
     of the merge, short attack, defense, speed, max hp, max mp, byte[10] talents.
  20 skill (Skill): byte element (1: support, cast on the own side), bool status only, bool reaches the fallen,
     short mp cost, byte animation id ("r" + id, tools/fighters.py), short power %, short hp healed, byte mp %,
     short skill it changes to (-1: none), short fatigue cost of the change, byte effect count + effects.
Effect (StatusEffect.read): byte id, byte rounds, byte hit rate, short percent, byte step.

/td_ls.dat: byte count, per member (byte member id, byte level count, per level (byte n, short level,
n - 1 short skill ids)). Every member of /td_c.dat needs an entry: a member without one gets the last entry's.
"""
from binio import Out, write
from fighters import POISON_BLADE, HEAL, HEAVY_STRIKE
from scripts import ITEM_IDS

TALENTS = 10    # GameConfig.lineCount
NO_TALENTS = [0] * TALENTS

# skills (type 20); the three the fighters cast keep tools/fighters.py's ids
ROUSE, CRUSHING_BLOW, GREATER_HEAL = 304, 305, 306
FATIGUE_PILL = 99   # Equipment.isSpecialId
# set ids of the armour pieces = the mount record's id
TORTOISE_SET = 60
# cards
TIGER_1, TIGER_2, TIGER_3, TURTLE_1 = 40, 41, 42, 43


def talents(**kinds):
    """Hand kinds 0-9 by position: talents(k0=10) gives the first kind 10."""
    values = list(NO_TALENTS)
    for key, value in kinds.items():
        values[int(key[1:])] = value
    return values


def effects(out, entries):
    out.byte(len(entries))
    for eid, rounds, hit, percent, step in entries:
        out.byte(eid).byte(rounds).byte(hit).short(percent).byte(step)


def base(rtype, rid, name, desc, price):
    return Out().byte(rtype).short(rid).utf(name).utf(desc).short(price)


def consumable(rid, name, desc, price, hp=0, hp_pct=0, mp=0, mp_pct=0, whole_party=False, status=()):
    out = base(1, rid, name, desc, price).byte(127 if whole_party else 0).byte(0)
    out.short(hp).byte(hp_pct).short(mp).byte(mp_pct)
    effects(out, status)
    return out


def quest(rid, name, desc):
    return base(2, rid, name, desc, 0)


def template(rid, name, price, level, low, high):
    return base(3, rid, name, "", price).byte(level).byte(low).byte(high)


def equipment(rtype, rid, name, price, level, attack=0, defense=0, speed=0, member=127, set_id=0, bonus=NO_TALENTS):
    out = base(rtype, rid, name, "", price)
    if rtype == 5:
        out.byte(member)
    if rtype not in (5, 10, 15):
        out.short(set_id)
    out.byte(level).short(attack).short(defense).short(speed)
    for value in bonus:
        out.byte(value)
    return out


def mount(rid, name, attack=0, defense=0, speed=0, hp=0, mp=0, bonus=NO_TALENTS):
    out = base(16, rid, name, "", 0).short(attack).short(defense).short(speed).short(hp).short(mp)
    for value in bonus:
        out.byte(value)
    return out


def card(rid, name, price, kind, merges_to=0, cost=0, attack=0, defense=0, speed=0, hp=0, mp=0, bonus=NO_TALENTS):
    out = base(17, rid, name, "", price).byte(kind).byte(0)
    out.short(merges_to).short(cost).short(attack).short(defense).short(speed).short(hp).short(mp)
    for value in bonus:
        out.byte(value)
    return out


def skill(rid, name, desc, element=0, status_only=False, fallen=False, mp=0, animation=0, power=0, heal=0,
          mp_pct=0, changes_to=-1, change_cost=0, status=()):
    out = base(20, rid, name, desc, 0).byte(element).bool(status_only).bool(fallen).short(mp).byte(animation)
    out.short(power).short(heal).byte(mp_pct).short(changes_to).short(change_cost)
    effects(out, status)
    return out


POISON, ATTACK_STATE = 0, 11   # StatusEffect ids

RECORDS = [
    # consumables (type 1)
    consumable(ITEM_IDS["HERB"], "草药", "", 20, hp=60),
    consumable(ITEM_IDS["ELIXIR"], "灵芝露", "", 40, mp=30),
    consumable(6, "大还丹", "", 90, hp_pct=60, mp_pct=30),
    consumable(7, "百草散", "", 150, hp=50, mp=20, whole_party=True),
    consumable(FATIGUE_PILL, "修炼丹", "服用后增加20点疲劳值,可用于技能升级与合卡.", 200, hp=20),
    # quest items (type 2)
    quest(ITEM_IDS["LETTER"], "村长的信", "村长写给国王的信,要亲手交给国王."),
    quest(ITEM_IDS["OLD_COIN"], "古钱", "一枚古旧的铜钱,村里有人收."),
    # equipment (types 5-15): weapons
    equipment(5, ITEM_IDS["IRON_SWORD"], "铁剑", 120, 1, attack=8),
    equipment(5, 11, "桃木杖", 100, 1, attack=4, member=2, bonus=talents(k1=10)),
    equipment(5, 12, "青锋剑", 400, 4, attack=15, member=5, bonus=talents(k0=10)),
    equipment(5, 13, "精钢剑", 300, 5, attack=14),
    # slot type 1 members (types 6-10): body, head, feet, hands, accessory
    equipment(6, ITEM_IDS["CLOTH_ARMOR"], "布甲", 80, 1, defense=5),
    equipment(6, 14, "玄武甲", 260, 2, defense=9, set_id=TORTOISE_SET),
    equipment(7, 15, "玄武盔", 160, 2, defense=5, set_id=TORTOISE_SET),
    equipment(8, 16, "玄武靴", 140, 2, defense=2, speed=3, set_id=TORTOISE_SET),
    equipment(9, 17, "玄武护手", 150, 2, attack=2, defense=2, set_id=TORTOISE_SET),
    equipment(10, 18, "护身符", 120, 1, defense=2, bonus=talents(k8=10)),
    # slot type 2 members (types 11-15)
    equipment(11, 19, "布衣", 70, 1, defense=4),
    equipment(12, 20, "法冠", 110, 3, defense=3, bonus=talents(k7=5)),
    equipment(15, 21, "玉佩", 130, 1, speed=2, bonus=talents(k1=10)),
    # mount (type 16) of the four 玄武 pieces
    mount(TORTOISE_SET, "玄武套装", attack=5, defense=10, hp=40, bonus=talents(k3=10)),
    # templates (type 3) for the hand slots
    template(30, "力之符", 60, 1, 1, 3),
    template(31, "灵之符", 80, 1, 2, 4),
    template(32, "魂之符", 200, 3, 5, 8),
    # cards (type 17): the tiger chain merges with the next card of the chain as material
    card(TIGER_1, "虎卡·壹", 50, 1, merges_to=TIGER_2, cost=8, attack=3, hp=10),
    card(TIGER_2, "虎卡·贰", 100, 1, merges_to=TIGER_3, cost=8, attack=6, hp=20),
    card(TIGER_3, "虎卡·叁", 200, 1, attack=10, hp=35, bonus=talents(k0=5)),
    card(TURTLE_1, "龟卡", 60, 2, defense=5, mp=10),
    # skills (type 20)
    skill(POISON_BLADE, "毒刃", "淬毒的一刀,使敌人中毒", mp=6, animation=1, power=110,
          status=[(POISON, 3, 70, 5, 0)]),
    skill(HEAL, "回春术", "为一名同伴回复HP", element=1, mp=8, animation=2, heal=60,
          changes_to=GREATER_HEAL, change_cost=5),
    skill(HEAVY_STRIKE, "重击", "全力一击", mp=5, animation=3, power=150, changes_to=CRUSHING_BLOW, change_cost=10),
    skill(ROUSE, "鼓舞", "提升一名同伴的攻击", element=1, status_only=True, mp=6, animation=2,
          status=[(ATTACK_STATE, 3, 100, 20, 0)]),
    skill(CRUSHING_BLOW, "破军击", "重击的进阶,威力更大", mp=8, animation=3, power=200),
    skill(GREATER_HEAL, "大回春术", "回春术的进阶,回复更多HP", element=1, mp=14, animation=2, heal=150),
]

# member id (tools/party.py) -> [(level, [skill ids granted on reaching it])]
LEVEL_SKILLS = [
    (1, [(2, [POISON_BLADE]), (5, [ROUSE])]),
    (2, [(2, [ROUSE]), (4, [POISON_BLADE])]),
    (3, [(3, [ROUSE])]),
    (4, [(2, [POISON_BLADE])]),
    (5, [(3, [ROUSE])]),
]


def main():
    records = [r.bytes() for r in RECORDS]
    ids = [int.from_bytes(r[1:3], "big", signed=True) for r in records]
    assert len(set(ids)) == len(ids), "record ids collide"
    table = Out().int(len(records))
    offset = 0
    for rid, data in zip(ids, records):
        table.short(rid).int(offset)
        offset += len(data)
    table.int(offset)
    for data in records:
        table.raw(data)
    write("/td_i.dat", table.bytes())

    out = Out().byte(len(LEVEL_SKILLS))
    for member, levels in LEVEL_SKILLS:
        out.byte(member).byte(len(levels))
        for level, skills in levels:
            out.byte(1 + len(skills)).short(level)
            for sid in skills:
                out.short(sid)
    write("/td_ls.dat", out.bytes())


if __name__ == "__main__":
    main()
