"""Title and menu resources: text tables, the two image packs, screen images and placeholder music."""
import struct

from binio import pak, png, write

# 文本表：每行一个编号，从 1 开始（StringTable.getString(id) 取第 id 行）
TEXT = {
    3: "和",
    4: "确定",
    5: "取消",
    7: "药品",
    8: "静音",
    9: "音量小",
    10: "音量中",
    11: "音量大",
    12: "金",
    13: "人",
    16: "全体",
    17: "否",
    19: "设置",
    22: "对话记录",
    23: "是",
    27: "保存进度",
    28: "读取进度",
    29: "音量设置",
    31: "出售",
    32: "购买",
    35: "任务",
    36: "其他",
    37: "卡片",
    38: "使用",
    39: "基本",
    40: "丢弃",
    41: "删除",
    42: "满级",
    43: "升级",
    44: "装备",
    45: "套装",
    46: "卸下",
    47: "说明",
    48: "返回",
    49: "需要",
    50: "全体队友",
    51: "需要等级",
    52: "HP",
    53: "MP",
    54: "攻击",
    55: "防御",
    56: "速度",
    57: "激活套装",
    58: "恢复",
    66: "消耗品",
    67: "任务品",
    69: "失去套装",
    73: "出售成功",
    74: "金钱不足",
    75: "物品无效",
    76: "数量有误",
    77: "数量超出上限",
    78: "等级不足",
    79: "没有存档记录",
    81: "的效果",
    82: "材料卡",
    83: "点疲劳",
    85: "缺少",
    86: "确定删除",
    89: "基本属性",
    90: "当前疲劳:",
    91: "消耗疲劳:",
    92: "确定要升级吗?",
    94: "技能升级",
    95: "疲劳值不足",
    97: "该技能无法升级",
    98: "没有可用的装备",
    99: "物品栏已满",
    101: "金钱:",
    102: "购买成功",
    104: "尚未开启",
    105: "最多3人出战",
    106: "至少1人出战",
    # 天赋种类说明 0-9（Hand.getKindDescription）
    118: "攻击时有几率追加一次攻击",
    119: "施法时有几率不消耗MP",
    120: "攻击时有几率吸取一半伤害",
    121: "受到攻击时有几率反击",
    122: "受到攻击时有几率闪避",
    123: "受到法术时有几率反弹一半伤害",
    124: "受到法术时有几率吸收伤害为MP",
    125: "施法时有几率再施放一次",
    126: "提高异常状态的命中与抵抗",
    127: "暂无效果",
    # 状态名（StatusEffect.getName）
    138: "中毒",
    139: "虚弱",
    140: "石化",
    141: "封印",
    142: "麻痹",
    143: "沉默",
    144: "混乱",
    145: "攻击状态",
    146: "防御状态",
    147: "速度状态",
    148: "攻击提升",
    149: "防御提升",
    150: "速度提升",
    151: "攻击下降",
    152: "防御下降",
    153: "速度下降",
    154: "阵亡",
    155: "祝福",
    156: "净化",
    # 战斗（BattleScreen）
    157: "进攻",
    158: "技能",
    159: "物品",
    160: "防守",
    161: "逃跑",
    162: "MP不足",
    163: "没有可用的",
    164: "战斗胜利",
    165: "战斗失败",
    166: "获得经验:",
    167: "获得金钱:",
    168: "升到等级",
    171: "逃跑成功",
    172: "逃跑失败",
    # 标题按钮
    182: "开始游戏",
    183: "继续游戏",
    184: "游戏帮助",
    186: "关于游戏",
    187: "游戏设置",
    188: "退出游戏",
    189: "读取失败",
    190: "保存成功",
    191: "场景未就绪不能保存",
    192: "退出",
    246: "甲系专用",
    247: "乙系专用",
    # 天赋种类名 0-9（Hand.getKindName；0 连击，1-8 即 Hand.MANA_SAVE..STATUS_HIT）
    248: "连击",
    249: "省魔",
    250: "吸血",
    251: "反击",
    252: "闪避",
    253: "反弹",
    254: "吸魔",
    255: "连施",
    256: "异常",
    257: "灵性",
}

TIPS = [
    "按左软键打开菜单",
    "#ff0000卡片#可以合成升级",
    "出战最多三人",
    "记得随时保存进度",
]

HELP = [
    "2/4/6/8或方向键:移动",
    "5或确定键:对话,确认",
    "左软键:菜单",
    "右软键:返回",
    "#ff0000存档#请在系统中选择保存进度",
]

HELP2 = [
    "队伍最多三人出战,可在阵形中调整.",
    "装备齐四件同套装备可激活套装.",
    "卡片合成需要材料卡和疲劳.",
]

# 队员编号（td_c.dat 的角色 id），头像 head_rN 和名字 nameN
PARTY_IDS = [1, 2, 3, 4, 5]


def text_lines():
    top = max(TEXT)
    return "".join(TEXT.get(i, "文本%d" % i) + "\n" for i in range(1, top + 1))


def midi(notes):
    """A one-track Standard MIDI File (format 0, 96 ticks per beat) playing notes one after another."""
    track = bytearray(b"\x00\xc0\x00")  # 音色 0
    for note in notes:
        track += bytes([0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x00])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


def main():
    write("/text.dat", text_lines().encode("utf-8"))
    write("/tips.dat", "\n".join(TIPS).encode("utf-8"))
    write("/help.dat", "\n".join(HELP).encode("utf-8"))
    write("/help2.dat", "\n".join(HELP2).encode("utf-8"))

    # c.pak：边角、数字条（13 个字形一行："0123456789+-/"）、箭头、软键图标
    write("/c.pak", pak([
        ("corner1.png", png(6, 6, 0x8B5A2B)),
        ("corner2.png", png(6, 6, 0x6B8E23)),
        ("corner3.png", png(6, 6, 0x5A3A1B)),
        ("num.png", png(13 * 6, 8, 0x202020)),
        ("num_dec.png", png(13 * 6, 8, 0xD02020)),
        ("num_add.png", png(13 * 6, 8, 0x20A020)),
        ("num_big.png", png(13 * 8, 11, 0xF0E060)),
        ("num_big_mp.png", png(13 * 8, 11, 0x4080F0)),
        ("num_big_add.png", png(13 * 8, 11, 0x40D040)),
        ("arrow.png", png(6, 9, 0xFFA000)),
        ("me.png", png(22, 11, 0x3060C0)),
        ("in.png", png(22, 11, 0x808080)),
        ("r.png", png(22, 11, 0xC03030)),
        ("o.png", png(22, 11, 0x30A030)),
    ]))

    # i.pak：状态图标
    icons = [
        ("level.png", png(24, 10, 0xE0C000)),
        ("money.png", png(12, 12, 0xFFD700)),
        ("exp.png", png(14, 8, 0xFEFF01)),
        ("hp.png", png(14, 8, 0xFF01DE)),
        ("mp.png", png(14, 8, 0x00A2D1)),
    ]
    icons += [("pro_%d.png" % i, png(10, 10, c)) for i, c in enumerate([0xC04040, 0x4060C0, 0x40C060])]
    icons += [("elm_%d.png" % i, png(12, 12, c))
              for i, c in enumerate([0xE04020, 0x2060E0, 0x20C040, 0xA0A0A0, 0x806020])]
    icons += [("talent_%d.png" % i, png(10, 10, c))
              for i, c in enumerate([0xFF4040, 0x4040FF, 0xC00060, 0xFF8000, 0x00C0C0,
                                     0x8040FF, 0x0080FF, 0xFF40FF, 0x808000, 0x40FF80])]
    icons += [("equ%d.png" % i, png(12, 12, c))
              for i, c in enumerate([0xB0B0B0, 0x806040, 0x408080, 0x804080, 0x808040, 0x4080C0])]
    write("/i.pak", pak(icons))

    # 整屏与面板
    write("/title.png", png(176, 208, 0x1E3A5F))
    write("/bg.png", png(96, 96, 0xD8D2BC))
    write("/corner.png", png(30, 10, 0x8B4513))
    write("/logo0.png", png(120, 60, 0x2060A0))

    # 菜单标签图标：标签 25 宽 20 高，选中时底色从 (x+1, y+4) 起画图大小
    tab_colors = [0xC04040, 0x4060C0, 0x40A040, 0xA08030, 0x8040A0, 0x30A0A0, 0xA04080, 0x606060]
    for i, c in enumerate(tab_colors):
        write("/m_%d.png" % i, png(22, 12, c))
        # 选中的标签：同色调向白色提亮一半
        write("/mf_%d.png" % i, png(22, 12, (c >> 1 & 0x7F7F7F) + 0x808080))

    # 队员头像（状态页左上、对话框底角）和名字图
    head_colors = [0xE0A080, 0x80A0E0, 0xA0E080, 0xE080C0, 0xC0C060]
    for i, c in zip(PARTY_IDS, head_colors):
        write("/head_r%d.png" % i, png(64, 96, c))
        write("/name%d.png" % i, png(36, 12, c & 0x7F7F7F))
    # 剧情人物头像（脚本里的长老 11 和国王 13）
    for i, c in ((11, 0xD0B090), (13, 0xE0C040)):
        write("/head_r%d.png" % i, png(64, 96, c))

    write("/sel.png", png(8, 10, 0xFF2020))
    write("/inbattle.png", png(36, 16, 0xD04040))
    write("/rest.png", png(36, 16, 0x4070D0))
    write("/skillpoint.png", png(15, 15, 0x30C0C0))

    write("/midi/0.mid", midi([60, 64, 67]))
    write("/midi/1.mid", midi([62, 65]))
    write("/midi/2.mid", midi([57, 60, 64, 69]))


if __name__ == "__main__":
    main()
