"""Event scripts of the levels (read by unnamed/Script.java): an assembler with one method per opcode, and the
scripts of the NPCs, keyed by trigger id (the NPC's index). tools/levels.py writes them into the level files."""
import struct

from binio import Out

# symbolic name -> record id of /td_i.dat (-1 is gold, not a record)
ITEM_IDS = {
    "GOLD": -1,
    "HERB": 1,          # consumable (type 1): restores hp
    "ELIXIR": 2,        # consumable (type 1): restores mp
    "IRON_SWORD": 3,    # equipment: weapon
    "CLOTH_ARMOR": 4,   # equipment: body armour
    "LETTER": 5,        # quest item (type 2): the elder's letter to the king
    "OLD_COIN": 200,    # quest item (type 2): World.countCoins counts record 200
    "PARTY_REMEDY": 7,  # consumable for the whole party
    "FATIGUE_PILL": 99, # consumable: fatigue for skill changes and card merges
    "STEEL_SWORD": 13,  # equipment: weapon of level 5
    "TORTOISE_ARMOR": 14, "TORTOISE_HELM": 15, "TORTOISE_BOOTS": 16, "TORTOISE_GLOVES": 17,  # the mount's set
    "RUNE_POWER": 30, "RUNE_SPIRIT": 31, "RUNE_SOUL": 32,  # templates (type 3) for the hand slots
    "TIGER_CARD_2": 41, # card (type 17), the merge material of card 40
}
TIGER_CARD_1, TURTLE_CARD = 40, 43   # cards put on the leader

# compare ops of the conditions
EQ, NE, LT, GE = 0, 1, 2, 3
# Character.getStat / applyStat indices
LEVEL, EXP = 0, 1
# unit -1 = the NPC whose trigger runs; member 0 = the party leader
SELF, LEADER = -1, 0

# variables: 8 and 9 unlock the hand and cards tabs; the others are the scripts' own
V_HAND, V_CARDS = 8, 9
V_ELDER, V_ELDER_CHOICE, V_SWORDSMAN, V_LESSONS, V_TABLET, V_KING_CHOICE = 20, 21, 22, 23, 24, 25


class Script:
    """Opcode byte + operands as DataInputStream reads them; jump targets are labels, patched to byte offsets."""

    def __init__(self):
        self.out = Out()
        self.labels = {}
        self.fixups = []

    def op(self, code):
        self.out.byte(code)
        return self.out

    def target(self, name):
        self.fixups.append((len(self.out.data), name))
        self.out.short(0)
        return self

    def label(self, name):
        self.labels[name] = len(self.out.data)
        return self

    def bytes(self):
        data = bytearray(self.out.data)
        for at, name in self.fixups:
            data[at:at + 2] = struct.pack(">h", self.labels[name])
        return bytes(data)

    def end(self):
        self.op(0)
        return self

    def say(self, text, unit=SELF, name=None, image=None, box=8):
        """Dialogue box; name / head image come from the unit unless given. MessageBox flags: 8 head image at the
        right and text from the left edge, 4 head image at the left with the text beside it and the name at the right."""
        flags = (1 if name is not None else 0) | (2 if image is not None else 0)
        self.op(1).short(unit).byte(flags).utf(name or "").short(-1 if image is None else image).utf(text).byte(box)
        return self

    def choice(self, var, *options):
        """The chosen option's index goes into the variable."""
        out = self.op(2).byte(var).byte(len(options))
        for option in options:
            out.utf(option)
        return self

    def if_var(self, var, cmp, value, to):
        self.op(3).byte(var).byte(cmp).byte(value)
        return self.target(to)

    def if_item(self, item, delta, to):
        """Jumps when the change cannot be made (item missing, too few, no room)."""
        self.op(4).short(ITEM_IDS[item]).short(delta)
        return self.target(to)

    def if_coins(self, count, to):
        """Jumps when fewer old coins are held."""
        self.op(5).short(count)
        return self.target(to)

    def if_stat(self, member, stat, cmp, value, to):
        self.op(6).short(member).byte(stat).byte(cmp).short(value)
        return self.target(to)

    def jump(self, to):
        self.op(7)
        return self.target(to)

    def set_var(self, var, value):
        self.op(8).byte(var).byte(value)
        return self

    def add_var(self, var, delta):
        self.op(9).byte(var).byte(delta)
        return self

    def item(self, item, delta):
        """Gives (delta > 0) or takes items or gold; a failing change shows its error."""
        self.op(10).short(ITEM_IDS[item]).short(delta)
        return self

    def shop(self, *items):
        out = self.op(11).byte(len(items))
        for item in items:
            out.short(ITEM_IDS[item])
        return self

    def sell(self):
        self.op(12)
        return self

    def text(self, text):
        """Full-screen scrolling text."""
        self.op(13).utf(text)
        return self

    def join(self, member):
        self.op(14).short(member)
        return self

    def leave(self, member):
        self.op(15).short(member)
        return self

    def stat(self, member, stat, mode, value):
        """mode 0 adds, 1 sets."""
        self.op(16).short(member).byte(stat).byte(mode).short(value)
        return self

    def warp(self, level, x, y):
        self.op(17).byte(level).short(x).short(y)
        return self

    def warp_to(self, level, target):
        self.op(18).byte(level).short(target)
        return self

    def music(self, index):
        self.op(19).byte(index)
        return self

    def npc(self, index, shown):
        self.op(20).short(index).bool(shown)
        return self

    def end_game(self):
        self.op(21)
        return self

    def card(self, member, card_id):
        """Puts a card (type 17) on a member."""
        self.op(22).short(member).short(card_id)
        return self


SWORDSMAN = 5           # party member id in /td_c.dat
ELDER_HEAD, KING_HEAD = 11, 13   # /head_r11.png, /head_r13.png
LEVEL1_RETURN = (13, 12)         # level 1 tile beside the trigger to level 2
LEVEL2_ARRIVAL = 1               # level 2 target the teleport lands on


def elder():
    s = Script()
    s.if_var(V_ELDER, NE, 0, "after")
    s.say("年轻人，村外山贼横行，你可愿意帮忙？", image=ELDER_HEAD)
    s.choice(V_ELDER_CHOICE, "愿意帮忙", "与我无关")
    s.if_var(V_ELDER_CHOICE, NE, 0, "refuse")
    s.say("好！这些东西你拿去，再把这封信交给国王。", image=ELDER_HEAD)
    s.set_var(V_HAND, 1).set_var(V_CARDS, 1).set_var(V_ELDER, 1)
    s.item("HERB", 3).item("LETTER", 1).item("OLD_COIN", 2).item("GOLD", 200)
    for gift in ("TORTOISE_ARMOR", "TORTOISE_HELM", "TORTOISE_BOOTS", "TORTOISE_GLOVES", "STEEL_SWORD",
                 "RUNE_POWER", "RUNE_SPIRIT", "RUNE_SOUL", "TIGER_CARD_2"):
        s.item(gift, 1)
    s.item("FATIGUE_PILL", 2).card(LEADER, TIGER_CARD_1).card(LEADER, TURTLE_CARD)
    s.say("手艺和卡片之术，你也可以修习了。", image=ELDER_HEAD)
    s.end()
    s.label("refuse").say("唉，那你再考虑考虑吧。", image=ELDER_HEAD).end()
    s.label("after").say("路上小心，信要亲手交给国王。", image=ELDER_HEAD)
    return s.bytes()


def merchant():
    s = Script()
    s.say("客官，要买点什么？")
    s.shop("HERB", "ELIXIR", "PARTY_REMEDY", "FATIGUE_PILL", "IRON_SWORD", "CLOTH_ARMOR")
    return s.bytes()


def pawnbroker():
    s = Script()
    s.say("有什么东西要当？价钱公道。")
    s.sell()
    return s.bytes()


def swordsman():
    s = Script()
    s.if_var(V_SWORDSMAN, NE, 0, "gone")
    s.say("在下愿随你闯荡江湖！", image=SWORDSMAN, box=4)
    s.join(SWORDSMAN).set_var(V_SWORDSMAN, 1)
    s.label("gone").npc(SELF, False)
    return s.bytes()


def villager():
    s = Script()
    s.if_stat(LEADER, LEVEL, GE, 5, "master")
    s.say("一枚古钱或五十两银子，换我教你一招。")
    s.if_coins(1, "no_coin")
    s.item("OLD_COIN", -1).jump("teach")
    s.label("no_coin").if_item("GOLD", -50, "poor")
    s.item("GOLD", -50)
    s.label("teach").stat(LEADER, EXP, 0, 60).add_var(V_LESSONS, 1)
    s.say("看好了！（经验增加）")
    s.end()
    s.label("poor").say("没钱也没古钱，那就算了。").end()
    s.label("master").say("你的功夫已经用不着我教了。")
    return s.bytes()


def gate():
    return Script().warp_to(2, LEVEL2_ARRIVAL).bytes()


def tablet():
    s = Script()
    s.if_var(V_TABLET, NE, 0, "read")
    s.music(2)
    s.text("石碑上刻着：\n山贼盘踞北山，\n村民苦不堪言。\n持信见王者，\n可平此乱。")
    s.set_var(V_TABLET, 1)
    s.label("read")
    return s.bytes()


def way_back():
    return Script().warp(1, *LEVEL1_RETURN).bytes()


def old_man():
    s = Script()
    s.if_var(V_SWORDSMAN, NE, 1, "alone")
    s.say("那位剑客，他的家人还在村里等他。")
    s.say("……我该回去了，后会有期！", unit=SWORDSMAN, name="剑客", image=SWORDSMAN, box=4)
    s.leave(SWORDSMAN).set_var(V_SWORDSMAN, 2)
    s.end()
    s.label("alone").say("年轻人，王宫就在前面。")
    return s.bytes()


def king():
    s = Script()
    s.if_item("LETTER", -1, "no_letter")
    s.say("你带来了村长的信？", image=KING_HEAD)
    s.choice(V_KING_CHOICE, "呈上书信", "再等等")
    s.if_var(V_KING_CHOICE, NE, 0, "later")
    s.item("LETTER", -1)
    s.say("山贼之乱终于可平，多谢你了！", image=KING_HEAD)
    s.text("国王发兵北山，山贼四散。\n村子重归太平。\n\n全剧终")
    s.end_game()
    s.end()
    s.label("later").say("准备好了再来见我。", image=KING_HEAD).end()
    s.label("no_letter").say("无凭无据，退下吧。", image=KING_HEAD)
    return s.bytes()


def level_scripts(level_id):
    """{trigger id (NPC index): script bytes} of a level."""
    if level_id == 1:
        return {1: elder(), 2: merchant(), 3: pawnbroker(), 4: swordsman(), 5: villager(), 6: gate(), 7: tablet()}
    if level_id == 2:
        return {1: way_back(), 2: old_man(), 3: king()}
    return {}
