#!/usr/bin/env python3
"""Builds every data file the game loads into src/main/resources.

Run from anywhere:   python3 tools/generate.py

Python 3 standard library only. Inputs: the tables, settings, pictures and sprites described in this file,
the scripts in tools/scripts/ (one readable source per script, see tools/scripts/README.txt) and the maps
in tools/maps/ (see tools/maps/README.txt). Every output is rewritten on each run.

Formats (all as the game's own readers read them):
  *.ini      RenroNex.ConfigFile: ASCII KEY=VALUE lines ending in CR LF
  *.db       RenroNex.DataTable: "DB", version 1, flags 0x01 (big-endian, UTF-16 strings)
  *.sprite   RenroNex.AnimatedSprite (format at the top of AnimatedSprite.java): actions of frames cut from the PNG
  *.png      indexed-colour PNG (colour type 3, palette index 0 transparent)
  *.s, *.rc  script.Script / RenroNex.ResourceArchive: compiled scripts packed into archives
  map files  app.tilemap.TileMap / TileSet / TileLayer / TileSetEntry (BSET, BLAY, BEVE, BOBJ)
  *.mid      one-track MIDI files
"""
import ast
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, "src", "main", "resources")

SCREEN_W, SCREEN_H = 240, 320


def write(path, data):
    """Writes bytes to OUT + path (path as the game names it, starting with '/')."""
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- settings (ConfigFile)

def ini(lines):
    """ConfigFile text: one KEY=VALUE per line, every line ends with CR LF, ASCII only."""
    text = "".join(line + "\r\n" for line in lines)
    return text.encode("ascii")


CONFIG_INI = [
    "; read by GameCanvas, ScreenGraphics, TileMap and GameData",
    "WIDTH=%d" % SCREEN_W,
    "HEIGHT=%d" % SCREEN_H,
    "STD_FMS=34",
    "DEBUG=0",
    "TOUCH_SCRIPT_TYPE=1",
    "KEY_0=48", "KEY_1=49", "KEY_2=50", "KEY_3=51", "KEY_4=52",
    "KEY_5=53", "KEY_6=54", "KEY_7=55", "KEY_8=56", "KEY_9=57",
    "KEY_STAR=42", "KEY_POUND=35",
    "KEY_UP=-1", "KEY_DOWN=-2", "KEY_LEFT=-3", "KEY_RIGHT=-4",
    "KEY_OK=-5", "KEY_SELECT=-6", "KEY_BACK=-7",
    "EMU_ARC_BUG=0",
    "MAP_BUF_BG2=0",
    "STRING_SIZE=10",
    "INT_SIZE=100",
    "ROLE_SIZE=20",
    "MAIN_LABEL_SIZE=200",
    "BOX_LABEL_SIZE=1000",
]

DIALOGUE_INI = [
    "; read by ui.Typewriter.loadConfig",
    "SELECT_SKIN=/kuang2.ini",
    "UP_X=0", "UP_Y=4",
    "MIDDLE_X=0", "MIDDLE_Y=124",
    "DOWN_X=0", "DOWN_Y=246",
    "WIDTH=232", "HEIGHT=71",
    "WORDS_COLOR=-1",
    "WORDS_BEGIN_X=8", "WORDS_BEGIN_Y=6",
    "WORDS_WIDTH=12",
    "WORDS_SHOW_MAX_LENGTH=216",
    "WORDS_SHOW_MAX_LINE=4",
    "X_SPEED=50", "Y_SPEED=300",
    "WAIT_SPRITE=/picture/shuangArrow.sprite",
    "WAIT_PNG=/picture/shuangArrow.png",
    "WAIT_BEGIN_X=220", "WAIT_BEGIN_Y=60",
    "SELECT_BEGIN_X=160", "SELECT_BEGIN_Y=-22",
    "SELECT_WIDTH=72", "SELECT_HEIGHT=20",
]

# frame skins, read by ui.FrameLayout (format at the top of FrameLayout.java): tiles of /picture/kuang*.png (skin())
KUANG_INI = {
    "/kuang1.ini": ["; full-screen border, drawn from one pixel outside the screen; two cells, the line blinks",
                    "PNG=/picture/kuang1.png", "TILE_W=4", "TILE_H=4", "FRAMES=2", "DELAY=10"],
    "/kuang2.ini": ["; panels, dialogue, popups, choice boxes", "PNG=/picture/kuang2.png", "TILE_W=4", "TILE_H=4"],
    "/kuang3.ini": ["; bottom HUD bar", "PNG=/picture/kuang2.png", "TILE_W=4", "TILE_H=4"],
}


# ---------------------------------------------------------------- tables (DataTable)

BYTE, SHORT, INT, STR = 1, 2, 3, 4


def db(key_column, columns, rows):
    """DataTable file, big-endian. columns = [(type, name)], rows = lists of values."""
    def s(text):
        data = text.encode("utf-16-be")
        return struct.pack(">H", len(data)) + data
    out = bytearray(b"DB")
    out += struct.pack(">BBiBBH", 1, 0x01, 0, key_column, len(columns), len(rows))
    for ctype, name in columns:
        out += struct.pack(">B", ctype) + s(name)
    for row in rows:
        assert len(row) == len(columns), row
        for (ctype, _), value in zip(columns, row):
            if ctype == BYTE:
                out += struct.pack(">B", value & 0xFF)
            elif ctype == SHORT:
                out += struct.pack(">H", value & 0xFFFF)
            elif ctype == INT:
                out += struct.pack(">i", value)
            else:
                out += s(value)
    return bytes(out)


def int_columns(names, strings=()):
    return [(STR if i in strings else INT, n) for i, n in enumerate(names)]


# /person.db: map characters, read by screen.SpriteCursor.loadSprites (key = name, column 1)
PERSON = db(1, int_columns(["id", "name", "sprite", "png"], strings=(1, 2, 3)), [
    [0, "\u536b\u9053", "/zhujue1.sprite", "/zhujue1.png"],          # 卫道, the hero on the map
    [1, "\u67f3\u95fb\u6a31", "/1632A.sprite", "/liu.png"],           # 柳闻樱, the companion
])

# /allRole.db: party members, read by CombatStats.loadUnit (columns 0-12); the key is the role id (column 0).
# 4 portrait /picture/<n+1>.png, 5 attack, 6 martial attack, 7 dodge % (physical and martial; also the critical
# hit message threshold), 8 defence (physical and martial; also the hit bonus: a hit when 1..100 <= 80 + it + the
# weapon's hit), 9 points shown on the status page; 10-12 are only saved
ROLE_COLUMNS = ["id", "name", "hp", "mp", "portrait", "attack", "martial_attack", "dodge", "defense", "points",
                "c10", "c11", "c12"]
ALL_ROLE = db(0, int_columns(ROLE_COLUMNS, strings=(1,)), [
    [101, "\u674e\u6df3\u98ce", 120, 40, 0, 18, 12, 5, 10, 0, 0, 0, 0],    # 李淳风, the hero (MainGame.addHero(101))
    [102, "\u67f3\u95fb\u6a31", 90, 60, 1, 14, 14, 6, 8, 0, 0, 0, 0],      # 柳闻樱, joins with main_joinFriend
])

# /enemy.db: read by BattleUnit.loadUnit (columns 0-18); the key is the enemy id (column 0)
# 1 gold, 6 exp, 13/15/17 skill slots A/B/C (65535 = empty), 10 png, 11 sprite
ENEMY_COLUMNS = ["id", "gold", "name", "defense", "attack", "hp", "exp", "level", "c8", "c9",
                 "png", "sprite", "c12", "skillA", "c14", "skillB", "c16", "skillC", "c18"]
ALL_ENEMY = db(0, int_columns(ENEMY_COLUMNS, strings=(2, 10, 11)), [
    [1, 20, "\u5c71\u9b48", 4, 14, 60, 15, 1, 0, 0, "/picture/guai1.png", "/picture/guai.sprite",
     0, 65535, 0, 65535, 0, 65535, 0],                                           # 山魈
    [2, 30, "\u6bd2\u86db", 6, 16, 80, 20, 2, 0, 0, "/picture/guai2.png", "/picture/guai.sprite",
     0, 0, 0, 65535, 0, 65535, 0],                                               # 毒蛛, skill 0 in slot A
])

# /allSkill.db: key = id (column 0). 2 category 0xC0|1<<k, 3 name, 4 kind (0 physical, 1 martial), 5 target
# (0 one, 1 all), 6 status, 7 MP cost, 8 next max exp, 9 gain, 10 animation type, 11 animation code (prefix +
# action numbers of /picture/skill.sprite; an all-target skill has one: an enemy's plays each next action after
# the damage shown, which only a single-target skill shows, BattleController.update), 12 physical (kind 0) rate %, 13 martial (kind 1) rate %, 14 gain, 15 learn price, 16 description
SKILL_COLUMNS = ["id", "c1", "category", "name", "kind", "target", "status", "cooldown", "maxexp", "gain0",
                 "anim", "code", "cost", "rate", "gain1", "price", "text"]
ALL_SKILL = db(0, int_columns(SKILL_COLUMNS, strings=(3, 11, 16)), [
    [0, 0, 193, "\u6a2a\u626b\u5343\u519b", 0, 1, 0, 10, 10, 5, 1, "JN00", 120, 120, 5, 100,
     "\u7269\u653b\uff0c\u653b\u51fb\u5168\u90e8\u654c\u4eba"],                     # 横扫千军
    [1, 0, 194, "\u70c8\u706b\u638c", 1, 0, 0, 15, 10, 5, 1, "JN0100", 150, 150, 5, 150,
     "\u6b66\u653b\uff0c\u653b\u51fb\u4e00\u4e2a\u654c\u4eba"],                     # 烈火掌
    [3, 0, 196, "\u75be\u98ce\u5251", 0, 0, 0, 12, 15, 5, 1, "JN0100", 160, 160, 5, 300,
     "\u7269\u653b\uff0c\u653b\u51fb\u4e00\u4e2a\u654c\u4eba"],                     # 疾风剑
    [4, 0, 200, "\u5bd2\u51b0\u638c", 1, 1, 0, 20, 15, 5, 1, "JN01", 130, 130, 5, 400,
     "\u6b66\u653b\uff0c\u653b\u51fb\u5168\u90e8\u654c\u4eba"],                     # 寒冰掌
    [6, 0, 193, "\u7834\u519b\u65a9", 0, 0, 0, 18, 20, 5, 1, "JN0001", 200, 200, 5, 700,
     "\u7269\u653b\uff0c\u91cd\u51fb\u4e00\u4e2a\u654c\u4eba"],                     # 破军斩
    [7, 0, 194, "\u70c8\u7130\u711a\u5929", 1, 1, 0, 28, 20, 5, 1, "JN00", 170, 170, 5, 800,
     "\u6b66\u653b\uff0c\u653b\u51fb\u5168\u90e8\u654c\u4eba"],                     # 烈焰焚天
    [9, 0, 196, "\u98ce\u5377\u6b8b\u4e91", 0, 1, 0, 30, 25, 5, 1, "JN01", 190, 190, 5, 1200,
     "\u7269\u653b\uff0c\u653b\u51fb\u5168\u90e8\u654c\u4eba"],                     # 风卷残云
    [10, 0, 200, "\u51b0\u5c01\u4e07\u91cc", 1, 0, 0, 35, 25, 5, 1, "JN0100", 260, 260, 5, 1500,
     "\u6b66\u653b\uff0c\u91cd\u51fb\u4e00\u4e2a\u654c\u4eba"],                     # 冰封万里
])

# /allProp.db: key = id (column 0). 1 name, 2 effect (0 HP, 1 MP, 2 revive, 3 HP and MP, 4-7 cure bleeding,
# blindness, stun, sealed skills, 8 cure all, 9 none, 10/11/12 attack/defence/dodge up for 3 turns, 13 flee),
# 3 heal %, 4 heal flat, 5 class (0 anywhere, 1 battle only, 3 story item), 6 unused, 7 uses the turn, 8 description,
# 9 buy price, 10 sell price, 11 target (0 choose a hero, 1 the party). The shop of kind 2 lists ids 0-18, the battle shop ("商") 10-14.
PROP_COLUMNS = ["id", "name", "effect", "percent", "flat", "class", "c6", "turn", "text", "buy", "sell", "target"]
ALL_PROP = db(0, int_columns(PROP_COLUMNS, strings=(1, 8)), [
    [0, "\u91d1\u521b\u836f", 0, 30, 20, 0, 0, 1, "\u6062\u590d\u4e09\u6210\u8840\u6c14", 20, 10, 0],      # 金创药
    [1, "\u9041\u5f62\u7b26", 13, 0, 0, 1, 0, 1, "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u9003\u79bb\u6218\u6597", 30, 15, 1],  # 遁形符
    [2, "\u6b62\u8840\u6563", 4, 0, 0, 0, 0, 1, "\u89e3\u9664\u6d41\u8840", 15, 7, 0],  # 止血散
    [3, "\u660e\u76ee\u6563", 5, 0, 0, 0, 0, 1, "\u89e3\u9664\u81f4\u76f2", 15, 7, 0],  # 明目散
    [4, "\u9192\u795e\u6563", 6, 0, 0, 0, 0, 1, "\u89e3\u9664\u7729\u6655", 15, 7, 0],  # 醒神散
    [5, "\u89e3\u5c01\u6563", 7, 0, 0, 0, 0, 1, "\u89e3\u9664\u5c01\u6280", 15, 7, 0],  # 解封散
    [6, "\u5927\u91d1\u521b\u836f", 0, 60, 50, 0, 0, 1, "\u6062\u590d\u516d\u6210\u8840\u6c14", 60, 30, 0],  # 大金创药
    [7, "\u5927\u56de\u6c14\u4e39", 1, 60, 50, 0, 0, 1, "\u6062\u590d\u516d\u6210\u5185\u529b", 70, 35, 0],  # 大回气丹
    [8, "\u5c0f\u8fd8\u4e39", 3, 30, 0, 0, 0, 1, "\u6062\u590d\u4e09\u6210\u8840\u6c14\u548c\u5185\u529b", 90, 45, 0],  # 小还丹
    [9, "\u795e\u529b\u7b26", 10, 0, 0, 1, 0, 1, "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4e09\u56de\u5408\u5185\u63d0\u9ad8\u653b\u51fb", 60, 30, 0],  # 神力符
    [10, "\u56de\u6c14\u4e39", 1, 30, 20, 0, 0, 1, "\u6062\u590d\u4e09\u6210\u5185\u529b", 30, 15, 0],          # 回气丹: MP
    [11, "\u8fd8\u9b42\u4e39", 2, 50, 0, 0, 0, 1, "\u590d\u6d3b\u961f\u53cb", 80, 40, 0],                      # 还魂丹: revive
    [12, "\u5927\u8fd8\u4e39", 3, 20, 0, 0, 0, 1, "\u5168\u4f53\u6062\u590d\u4e24\u6210\u8840\u6c14\u5185\u529b", 120, 60, 1],  # 大还丹
    [13, "\u4e07\u7075\u6563", 8, 0, 0, 0, 0, 1, "\u89e3\u9664\u6240\u6709\u5f02\u5e38\u72b6\u6001", 50, 25, 0],  # 万灵散: cures
    [14, "\u91d1\u521a\u7b26", 11, 0, 0, 1, 0, 1, "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4e09\u56de\u5408\u5185\u63d0\u9ad8\u9632\u5fa1", 60, 30, 0],  # 金刚符
    [15, "\u7075\u52a8\u7b26", 12, 0, 0, 1, 0, 1, "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4e09\u56de\u5408\u5185\u63d0\u9ad8\u56de\u907f", 60, 30, 0],  # 灵动符
    [16, "\u7eed\u547d\u4e39", 2, 100, 0, 0, 0, 1, "\u590d\u6d3b\u961f\u53cb\u5e76\u6062\u590d\u5168\u90e8\u8840\u6c14", 200, 100, 0],  # 续命丹
    [17, "\u4e5d\u82b1\u7389\u9732", 0, 100, 0, 0, 0, 1, "\u6062\u590d\u5168\u90e8\u8840\u6c14", 150, 75, 0],  # 九花玉露
    [18, "\u5929\u738b\u62a4\u5fc3\u4e39", 3, 50, 0, 0, 0, 1, "\u5168\u4f53\u6062\u590d\u4e94\u6210\u8840\u6c14\u5185\u529b", 300, 150, 1],  # 天王护心丹
    # 19-23: the five pieces that a won battle gives while main_mapMessage(1) is set; story items (class 3)
    [19, "\u91d1\u7075\u73e0", 9, 0, 0, 3, 0, 1, "\u4e94\u7075\u73e0\u4e4b\u4e00\uff0c\u5267\u60c5\u9053\u5177", 0, 0, 0],  # 金灵珠
    [20, "\u6728\u7075\u73e0", 9, 0, 0, 3, 0, 1, "\u4e94\u7075\u73e0\u4e4b\u4e00\uff0c\u5267\u60c5\u9053\u5177", 0, 0, 0],  # 木灵珠
    [21, "\u6c34\u7075\u73e0", 9, 0, 0, 3, 0, 1, "\u4e94\u7075\u73e0\u4e4b\u4e00\uff0c\u5267\u60c5\u9053\u5177", 0, 0, 0],  # 水灵珠
    [22, "\u706b\u7075\u73e0", 9, 0, 0, 3, 0, 1, "\u4e94\u7075\u73e0\u4e4b\u4e00\uff0c\u5267\u60c5\u9053\u5177", 0, 0, 0],  # 火灵珠
    [23, "\u571f\u7075\u73e0", 9, 0, 0, 3, 0, 1, "\u4e94\u7075\u73e0\u4e4b\u4e00\uff0c\u5267\u60c5\u9053\u5177", 0, 0, 0],  # 土灵珠
])

# /allEquip.db: key = id (column 0). 1 name, 2 slot (1 weapon, 2 body...), 3 owner role, 4 attack (slots 1, 4, 5)
# or dodge % (slots 2-6), 5 martial dodge % (slots 2-6; shown beside a weapon's attack), 6 hit % (weapon),
# 7 defence, 8 martial defence, 10 martial attack (slots 1, 4, 5), 11 level (shown), 12 required level, 14 skill
# mask 0xC0|bits, 15 bonus, 16 bonus kind (1 max MP, 2 attack, 3 shows col 4, 4 shows col 7), 17 buy price, 18 sell
# price. Bonus kinds 5, 6 and 11 show column 15 as %; a worn slot 6 piece of kind 6 or 11 adds that % to defence.
EQUIP_COLUMNS = ["id", "name", "slot", "owner", "attack_or_dodge", "martial_dodge", "hit", "defense",
                 "martial_defense", "c9", "martial_attack", "level", "needlevel", "c13", "mask", "bonus", "bonuskind",
                 "buy", "sell"]
ALL_EQUIP_ROWS = []


def equip(eid, name, slot, owner, q, need, mask, price):
    """A row of /allEquip.db whose stats, as its slot uses them, grow with its quality q (0 the plainest)."""
    d = q // 2
    c4, c5, c6, c7, c8, c10 = {1: (10 + 6 * q, 4 + 3 * q, 5 + q, 0, 0, 4 + 3 * q), 2: (d, d, 0, 6 + 4 * q, 3 + 3 * q, 0),
                               3: (d, d, 0, 3 + 2 * q, 2 + 2 * q, 0), 4: (2 + 2 * q, d, 0, 2 + q, 1 + q, 2 + 2 * q),
                               5: (1 + q, 2 + d, 0, 2 + q, 1 + q, 1 + q), 6: (d, d, 0, 2 + q, 2 + q, 0)}[slot]
    if slot == 6:
        bonus, kind = 5 + 2 * q, 11
    elif q < 3:
        bonus, kind = 0, 3 if slot == 1 else 4
    else:
        bonus, kind = (2 * q, 2) if slot == 1 else (10 * q, 1)
    return [eid, name, slot, owner, c4, c5, c6, c7, c8, 0, c10, q + 1, need, 0, mask, bonus, kind, price, price // 2]


# The lists of ShopScreen.loadVisibleIds by the hero's level: the ids each level bracket adds, which require that level
EQUIP_SHOP = {1: [22, 23, 30, 31, 38, 39, 46, 47, 54, 55], 15: [24, 32, 40, 48, 56],
              25: [25, 26, 33, 34, 41, 42, 49, 50, 57, 58, 59, 60], 35: [27, 28, 35, 36, 43, 44, 51, 52, 61, 62]}
FORGE = {1: [0, 1, 2, 7, 8], 15: [3, 9, 13, 14], 25: [4, 5, 10, 11, 15, 16, 18, 19], 35: [6, 12, 17, 21]}


def level_of(eid, brackets):
    return [need for need in brackets if eid in brackets[need]][0]


# the equipment shop (tradeType 1): a group of ids a slot, quality by the id's place in its group, priced in money
for first, slot, base, group in [
    (22, 1, 100, ["\u94c1\u5251", "\u9752\u94a2\u5251", "\u7cbe\u94a2\u5251", "\u9f99\u6cc9\u5251", "\u4e03\u661f\u5251", "\u8d64\u9704\u5251", "\u5929\u7f61\u5251"]),  # 铁剑 青钢剑 精钢剑 龙泉剑 七星剑 赤霄剑 天罡剑
    (30, 2, 80, ["\u5e03\u8863", "\u76ae\u7532", "\u9501\u5b50\u7532", "\u9c7c\u9cde\u7532", "\u7384\u94c1\u7532", "\u91d1\u4e1d\u8f6f\u7532", "\u5929\u8695\u5b9d\u8863"]),  # 布衣 皮甲 锁子甲 鱼鳞甲 玄铁甲 金丝软甲 天蚕宝衣
    (38, 3, 60, ["\u5e03\u5e3d", "\u76ae\u5e3d", "\u94c1\u76d4", "\u94f6\u76d4", "\u7384\u94c1\u76d4", "\u7d2b\u91d1\u51a0", "\u51e4\u7fc5\u76d4"]),  # 布帽 皮帽 铁盔 银盔 玄铁盔 紫金冠 凤翅盔
    (46, 4, 60, ["\u5e03\u62a4\u8155", "\u76ae\u62a4\u8155", "\u94c1\u62a4\u8155", "\u94f6\u62a4\u8155", "\u7384\u94c1\u62a4\u8155", "\u7d2b\u91d1\u62a4\u8155", "\u9f99\u9cde\u62a4\u8155"]),  # 布护腕 皮护腕 铁护腕 银护腕 玄铁护腕 紫金护腕 龙鳞护腕
    (54, 5, 50, ["\u8349\u978b", "\u5e03\u9774", "\u76ae\u9774", "\u94c1\u9774", "\u94f6\u9774", "\u5feb\u9774", "\u4e91\u9774", "\u8e0f\u4e91\u9774", "\u51cc\u6ce2\u9774"]),  # 草鞋 布靴 皮靴 铁靴 银靴 快靴 云靴 踏云靴 凌波靴
]:
    for q, name in enumerate(group):
        ALL_EQUIP_ROWS.append(equip(first + q, name, slot, 101, q, level_of(first + q, EQUIP_SHOP),
                                    [207, 199, 203, 205, 206, 207, 207][q] if slot == 1 else 207, base * (q + 1) * (q + 2) // 2))
# the forge (tradeType 3): a group of ids a role, slots 1-6 in turn, priced in gems by level
for owner, first, group in [
    (101, 0, ["\u6df3\u98ce\u5251", "\u6df3\u98ce\u888d", "\u6df3\u98ce\u51a0", "\u6df3\u98ce\u62a4\u8155", "\u6df3\u98ce\u9774", "\u6df3\u98ce\u4f69", "\u6df3\u98ce\u5929\u5251"]),  # 淳风剑 淳风袍 淳风冠 淳风护腕 淳风靴 淳风佩 淳风天剑
    (102, 7, ["\u95fb\u6a31\u7eeb", "\u95fb\u6a31\u88d9", "\u95fb\u6a31\u9497", "\u95fb\u6a31\u956f", "\u95fb\u6a31\u5c65", "\u95fb\u6a31\u4f69"]),  # 闻樱绫 闻樱裙 闻樱钗 闻樱镯 闻樱履 闻樱佩
    (103, 13, ["\u5919\u7476\u6247", "\u5919\u7476\u8863", "\u5919\u7476\u7c2a", "\u5919\u7476\u956f", "\u5919\u7476\u9774"]),  # 夙瑶扇 夙瑶衣 夙瑶簪 夙瑶镯 夙瑶靴
    (104, 18, ["\u6c90\u665f\u5200", "\u6c90\u665f\u7532", None, "\u6c90\u665f\u62a4\u8155"]),  # 沐晟刀 沐晟甲 (20: in no list) 沐晟护腕
]:
    for k, name in enumerate(group):
        if name:
            need = level_of(first + k, FORGE)
            ALL_EQUIP_ROWS.append(equip(first + k, name, k % 6 + 1, owner, {1: 2, 15: 3, 25: 5, 35: 7}[need],
                                        need, {101: 207, 102: 206, 103: 205, 104: 203}[owner] if k % 6 == 0 else 207,
                                        {1: 20, 15: 40, 25: 80, 35: 120}[need]))
ALL_EQUIP = db(0, int_columns(EQUIP_COLUMNS, strings=(1,)), ALL_EQUIP_ROWS)

# /text.db: the dialogue texts, read by app.script.TextTable (key = column 0, text = column 1); the scripts'
# main_toDialogue and main_toSelectDialogue pass the keys
TEXT = db(0, int_columns(["key", "text"], strings=(0, 1)), [
    ["oldwoman_warns", "\u5a46\u5a46\uff1a\u5e74\u8f7b\u4eba\uff0c\u5357\u8fb9\u7684\u8349\u5730\u4e0a\u6709\u5996\u602a\uff0c\u5343\u4e07\u5c0f\u5fc3\u3002"],
    ["oldwoman_sells", "\u5a46\u5a46\uff1a\u8981\u4e70\u4e9b\u836f\u5417\uff1f"],
    ["buy_or_not", "\u4e70\u0007\u4e0d\u4e70"],
    ["liu_joins", "\u67f3\u95fb\u6a31\uff1a\u6211\u548c\u4f60\u4e00\u8d77\u53bb\u5427\uff01"],
])

TABLES = {
    "/person.db": PERSON,
    "/allRole.db": ALL_ROLE,
    "/enemy.db": ALL_ENEMY,
    "/allSkill.db": ALL_SKILL,
    "/allProp.db": ALL_PROP,
    "/allEquip.db": ALL_EQUIP,
    "/text.db": TEXT,
}


# ---------------------------------------------------------------- pictures (indexed PNG)

# one palette for every picture; index 0 is transparent
PALETTE = [
    ("clear", (0, 0, 0)), ("black", (0, 0, 0)), ("white", (255, 255, 255)), ("grey", (128, 128, 128)),
    ("dark", (55, 17, 4)), ("brown", (94, 27, 0)), ("gold", (230, 190, 60)), ("red", (200, 40, 40)),
    ("blue", (50, 80, 200)), ("green", (60, 160, 60)), ("darkgreen", (30, 90, 40)), ("skin", (240, 200, 160)),
    ("hair", (60, 40, 30)), ("sky", (120, 170, 230)), ("water", (40, 90, 190)), ("sand", (200, 170, 110)),
    ("wood", (150, 100, 50)), ("stone", (150, 150, 160)), ("roof", (170, 50, 40)), ("purple", (140, 60, 170)),
    ("pink", (240, 140, 170)), ("yellow", (250, 230, 80)), ("lightgreen", (120, 200, 90)), ("navy", (20, 30, 70)),
]
C = dict((name, i) for i, (name, _) in enumerate(PALETTE))

# 3x5 pixel font: digits, capitals and a few signs
FONT = {
    "0": "111101101101111", "1": "010110010010111", "2": "111001111100111", "3": "111001111001111",
    "4": "101101111001001", "5": "111100111001111", "6": "111100111101111", "7": "111001001001001",
    "8": "111101111101111", "9": "111101111001111", "+": "000010111010000", "-": "000000111000000",
    "/": "001001010100100", "%": "101001010100101", ":": "000010000010000", "!": "010010010000010",
    "?": "111001011000010", ".": "000000000000010", " ": "000000000000000",
    "A": "010101111101101", "B": "110101110101110", "C": "011100100100011", "D": "110101101101110",
    "E": "111100110100111", "F": "111100110100100", "G": "011100101101011", "H": "101101111101101",
    "I": "111010010010111", "J": "001001001101010", "K": "101101110101101", "L": "100100100100111",
    "M": "101111111101101", "N": "110101101101101", "O": "010101101101010", "P": "110101110100100",
    "Q": "010101101110011", "R": "110101110101101", "S": "011100010001110", "T": "111010010010010",
    "U": "101101101101111", "V": "101101101101010", "W": "101101111111101", "X": "101101010101101",
    "Y": "101101010010010", "Z": "111001010100111",
}


class Picture:
    def __init__(self, w, h, fill="clear"):
        self.w, self.h = w, h
        self.px = bytearray([C[fill]]) * (w * h)

    def rect(self, x, y, w, h, colour):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = C[colour]

    def box(self, x, y, w, h, fill, edge):
        """Filled rectangle with a one-pixel edge."""
        self.rect(x, y, w, h, edge)
        self.rect(x + 1, y + 1, w - 2, h - 2, fill)

    def text(self, x, y, s, colour, scale=1):
        for ch in s.upper():
            bits = FONT.get(ch, FONT["?"])
            for i, b in enumerate(bits):
                if b == "1":
                    self.rect(x + (i % 3) * scale, y + (i // 3) * scale, scale, scale, colour)
            x += 4 * scale

    def text_centred(self, x, y, w, h, s, colour, scale=1):
        tw = (4 * len(s) - 1) * scale
        self.text(x + (w - tw) // 2, y + (h - 5 * scale) // 2, s, colour, scale)

    def png(self):
        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            raw += self.px[y * self.w:(y + 1) * self.w]
        plte = b"".join(bytes(rgb) for _, rgb in PALETTE)
        return (b"\x89PNG\r\n\x1a\n"
                + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b"PLTE", plte)
                + chunk(b"tRNS", b"\x00")
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
                + chunk(b"IEND", b""))


def strip(cell_w, cell_h, labels, fill="dark", edge="gold", ink="white", vertical=False, scale=1):
    """A strip of cells, each with a label; cells side by side (horizontal) or stacked (vertical)."""
    n = len(labels)
    pic = Picture(cell_w * (1 if vertical else n), cell_h * (n if vertical else 1))
    for i, label in enumerate(labels):
        x, y = (0, i * cell_h) if vertical else (i * cell_w, 0)
        if fill is not None:
            pic.box(x, y, cell_w, cell_h, fill, edge)
        pic.text_centred(x, y, cell_w, cell_h, label, ink, scale)
    return pic


def plate(w, h, label="", fill="dark", edge="gold", ink="white", scale=1):
    pic = Picture(w, h)
    pic.box(0, 0, w, h, fill, edge)
    if label:
        pic.text_centred(0, 0, w, h, label, ink, scale)
    return pic


def skin(lines):
    """Frame skin, a cell per line colour: 3x3 tiles of 4x4 pixels, a band of dark, the line and brown, clear inside."""
    pic = Picture(12 * len(lines), 12)
    for i, line in enumerate(lines):
        pic.box(i * 12, 0, 12, 12, line, "dark")
        pic.box(i * 12 + 2, 2, 8, 8, "clear", "brown")
    return pic


DIGITS = [str(i) for i in range(10)] + ["/", "-", ":"]    # cells 0-9, 10 '+' or '/', 11 '-', 12 '%' or ':'


def pictures():
    p = {}
    # soft keys and letterbox bars
    p["/picture/sure.png"] = plate(36, 18, "OK", scale=2)
    p["/picture/cancel.png"] = plate(36, 18, "NO", scale=2)
    p["/picture/movie1.png"] = plate(80, 8, fill="black", edge="gold")     # drawn 3 times across the screen
    p["/picture/movie2.png"] = plate(80, 8, fill="black", edge="gold")
    frame = Picture(28, 24)
    frame.box(0, 0, 28, 24, "clear", "yellow")
    p["/picture/selecFrame.png"] = frame
    # hero portraits (also dialogue portraits /picture/<n>.png)
    for i in range(1, 6):
        p["/picture/%d.png" % i] = plate(40, 40, "P%d" % i, fill="navy", scale=2)
    p["/picture/biaoti.png"] = plate(72, 20, "MENU", scale=2)
    p["/picture/nameFrame.png"] = plate(80, 18)
    p["/picture/lvFrame.png"] = plate(100, 28)
    p["/picture/hmFrame.png"] = plate(110, 30)
    p["/picture/HP.png"] = plate(70, 7, fill="red", edge="red")
    p["/picture/MP.png"] = plate(70, 7, fill="blue", edge="blue")
    # label strips: 25x13 / 37x13 cells stacked vertically
    p["/picture/zi1.png"] = strip(25, 13, ["L%d" % i for i in range(15)], vertical=True)
    p["/picture/zi2.png"] = strip(25, 13, ["E%d" % i for i in range(11)], vertical=True)
    p["/picture/zi3.png"] = strip(37, 13, ["F%d" % i for i in range(15)], vertical=True)
    # digit strips: 13 cells side by side
    p["/picture/shuzi1.png"] = strip(6, 7, DIGITS, fill=None)
    p["/picture/shuzi2.png"] = strip(7, 9, DIGITS, fill=None)
    p["/picture/loseBlood.png"] = strip(14, 14, DIGITS, fill=None, ink="red", scale=2)
    p["/picture/kuang.png"] = plate(30, 28, fill="clear", edge="gold")
    p["/picture/kuang1.png"] = skin(["gold", "yellow"])
    p["/picture/kuang2.png"] = skin(["gold"])
    p["/picture/baoshi.png"] = plate(12, 12, fill="red", edge="pink")
    p["/picture/money.png"] = plate(12, 12, fill="gold", edge="yellow")
    p["/picture/skillBack.png"] = plate(200, 120)
    p["/picture/skillZi.png"] = strip(25, 13, ["S%d" % i for i in range(4)], vertical=True)
    p["/picture/skillSelect.png"] = plate(40, 30, fill="clear", edge="yellow")
    p["/picture/skilled.png"] = plate(40, 30, fill="clear", edge="white")
    p["/picture/equip.png"] = strip(23, 19, ["W%d" % i for i in range(6)])
    p["/picture/blueKuang.png"] = plate(30, 24, fill="clear", edge="sky")
    # deal.png: 24x11 cells stacked: 0-6 actions, 7-13 the same highlighted, 14/15 items normal/highlighted
    deal = ["D%d" % i for i in range(7)] + ["D%d" % i for i in range(7)] + ["IT", "IT"]
    pic = strip(24, 11, deal, vertical=True)
    for i in list(range(7, 14)) + [15]:
        pic.rect(0, i * 11, 24, 1, "yellow")
        pic.rect(0, i * 11 + 10, 24, 1, "yellow")
    p["/picture/deal.png"] = pic
    p["/picture/actorName.png"] = strip(35, 13, ["N%d" % i for i in range(15)], vertical=True)
    p["/picture/changtiao1.png"] = plate(190, 28, fill="brown", edge="gold")
    p["/picture/changtiao2.png"] = plate(190, 28, fill="wood", edge="yellow")
    p["/picture/sign.png"] = strip(12, 12, ["+", "-"])
    p["/picture/sound1.png"] = plate(20, 20, "ON", fill="green")
    p["/picture/sound2.png"] = plate(20, 20, "NO", fill="grey")
    arrow = Picture(7, 8)
    for i in range(4):                                 # cell 0 points up, cell 1 down
        arrow.rect(3 - i, i, 2 * i + 1, 1, "yellow")
        arrow.rect(i, 4 + i, 7 - 2 * i, 1, "yellow")
    p["/picture/yellowArrow.png"] = arrow
    # battle pictures
    p["/picture/tack.png"] = strip(17, 15, ["ST", "BL", "SE", "UP", "DN"], fill="navy")
    p["/picture/10.png"] = plate(24, 12, "MISS", fill="clear", edge="clear", ink="yellow")
    p["/picture/fightTiShi.png"] = plate(100, 20, "FIGHT", scale=2)
    # loading screen: jindu.png behind (its width = the number of progress steps x 7), word.png revealed left to right
    p["/picture/jindu.png"] = plate(SCREEN_W, 194, fill="navy", edge="gold")
    p["/picture/word.png"] = plate(200, 97, "LOADING", fill="brown", edge="yellow", ink="gold", scale=4)
    forest = Picture(SCREEN_W, SCREEN_H, "darkgreen")
    forest.rect(0, 200, SCREEN_W, SCREEN_H - 200, "green")
    p["/picture/forest.png"] = forest
    # logo
    logo = Picture(160, 40, "navy")
    logo.text_centred(0, 0, 160, 40, "RENRONEX", "gold", 3)
    p["/logo.png"] = logo
    return p


# ---------------------------------------------------------------- sprites

def sprite(actions):
    """actions = [(label, delay, [(x, y, w, h, dx, dy), ...])]"""
    out = bytearray(struct.pack(">B", len(actions)))
    for label, delay, frames in actions:
        data = label.encode("utf-8")
        out += struct.pack(">H", len(data)) + data + struct.pack(">BB", len(frames), delay)
        for frame in frames:
            out += struct.pack(">6h", *frame)
    return bytes(out)


def character_sprite(w=16, h=24):
    """Map character: 4 rows (down, left, up, right) of 3 cells (stand, step 1, step 2)."""
    names = ["down", "left", "up", "right"]
    acts = []
    for row, name in enumerate(names):
        acts.append(("stand-" + name, 1, [(0, row * h, w, h, -w // 2, -h)]))
    for row, name in enumerate(names):
        acts.append(("walk-" + name, 4, [(w, row * h, w, h, -w // 2, -h), (2 * w, row * h, w, h, -w // 2, -h)]))
    return sprite(acts)


def character_png(shirt, legs="navy", hair="hair", extra=None):
    pic = Picture(48, 96)
    for row in range(4):                               # 0 down, 1 left, 2 up, 3 right
        for cell in range(3):
            x, y = cell * 16, row * 24
            if extra:
                pic.rect(x + 1, y + 20, 14, 4, extra)  # a cloud under the flying hero
            pic.rect(x + 4, y + 2, 8, 8, "skin")       # head
            pic.rect(x + 4, y + 1, 8, 3, hair)
            if row == 2:
                pic.rect(x + 4, y + 1, 8, 7, hair)     # back of the head
            elif row == 0:
                pic.rect(x + 5, y + 6, 2, 2, "black")
                pic.rect(x + 9, y + 6, 2, 2, "black")
            elif row == 1:
                pic.rect(x + 5, y + 6, 2, 2, "black")
            else:
                pic.rect(x + 9, y + 6, 2, 2, "black")
            pic.rect(x + 3, y + 10, 10, 8, shirt)      # body
            left, right = (0, 0) if cell == 0 else ((2, 0) if cell == 1 else (0, 2))
            pic.rect(x + 4, y + 18, 3, 5 - left, legs)
            pic.rect(x + 9, y + 18, 3, 5 - right, legs)
    return pic


def bubble_png(labels):
    pic = Picture(16 * len(labels), 16)
    for i, s in enumerate(labels):
        pic.box(i * 16, 0, 16, 14, "white", "black")
        pic.rect(i * 16 + 6, 14, 3, 2, "black")
        pic.text_centred(i * 16, 0, 16, 14, s, "black")
    return pic


def cells_sprite(cell_w, cell_h, layout, dx, dy):
    """layout = [(label, delay, [cell numbers])]; cells numbered left to right in one row."""
    return sprite([(label, delay, [(n * cell_w, 0, cell_w, cell_h, dx, dy) for n in cells])
                   for label, delay, cells in layout])


def sprites():
    s, p = {}, {}
    # map characters (actions 0-7: stand and walk down/left/up/right)
    s["/zhujue1.sprite"] = character_sprite()
    p["/zhujue1.png"] = character_png("blue")
    s["/fly.sprite"] = character_sprite()
    p["/fly.png"] = character_png("blue", extra="white")
    s["/1632A.sprite"] = character_sprite()
    p["/oldWoman.png"] = character_png("purple", legs="grey", hair="grey")
    p["/liu.png"] = character_png("pink", legs="red")
    p["/monster.png"] = character_png("darkgreen", legs="darkgreen", hair="red")
    # look bubbles: action n = bubble n
    s["/npcface.sprite"] = cells_sprite(16, 16, [("!", 4, [0]), ("?", 4, [1]), ("...", 4, [2]), ("+", 4, [3])], -8, -16)
    p["/npcface.png"] = bubble_png(["!", "?", "...", "+"])
    # hint shown above a ShadowActor
    s["/d.sprite"] = cells_sprite(16, 16, [("hint", 6, [0, 1])], -8, -16)
    p["/d.png"] = bubble_png(["!", " "])
    # falling leaves, actions 0/1 = direction
    s["/picture/fengYe.sprite"] = cells_sprite(6, 6, [("left", 5, [0, 1]), ("right", 5, [1, 0])], -3, -3)
    leaf = Picture(12, 6)
    leaf.rect(1, 1, 4, 4, "lightgreen")
    leaf.rect(7, 2, 4, 2, "green")
    p["/picture/fengYe.png"] = leaf
    # blinking double arrow (menus, dialogue "more" mark)
    s["/picture/shuangArrow.sprite"] = cells_sprite(9, 9, [("arrow", 8, [0, 1])], 0, 0)
    arrows = Picture(18, 9)                            # cell 0 a double arrow pointing down, cell 1 empty (blink)
    for i in range(4):
        arrows.rect(1 + i, i, 7 - 2 * i, 1, "yellow")
        arrows.rect(1 + i, 5 + i, 7 - 2 * i, 1, "yellow")
    p["/picture/shuangArrow.png"] = arrows
    # in-game menu: action n = the whole menu with entry n lit (7 entries, GameMenu)
    entries = ["STATE", "EQUIP", "ITEM", "SKILL", "TASK", "SYSTEM", "BAG"]
    mw, eh = 64, 34
    mh = eh * len(entries)
    menu = Picture(mw * len(entries), mh)
    for a in range(len(entries)):
        for i, e in enumerate(entries):
            lit = (i == a)
            menu.box(a * mw, i * eh, mw, eh - 2, "brown" if lit else "dark", "yellow" if lit else "gold")
            menu.text_centred(a * mw, i * eh, mw, eh - 2, e, "yellow" if lit else "white", 2 if len(e) < 6 else 1)
    s["/picture/menuMain.sprite"] = sprite([(e, 1, [(a * mw, 0, mw, mh, 0, 95 - mh)]) for a, e in enumerate(entries)])
    p["/picture/menuMain.png"] = menu
    # battle
    s["/picture/fight.sprite"] = cells_sprite(16, 16, [("fight", 1, [0])], 0, 0)
    p["/picture/fight.png"] = plate(16, 16, "F")
    s["/picture/arrow.sprite"] = cells_sprite(12, 12, [("target", 4, [0, 1])], -6, -12)
    tgt = Picture(24, 12)
    for i in range(6):
        tgt.rect(i, i, 12 - 2 * i, 1, "yellow")
        tgt.rect(12 + i, 2 + i, 12 - 2 * i, 1, "yellow")
    p["/picture/arrow.png"] = tgt
    s["/picture/baoji.sprite"] = cells_sprite(24, 24, [("crit", 3, [0, 1]), ("hit", 3, [2, 3])], -12, -24)
    p["/picture/baoji.png"] = strip(24, 24, ["!", "!!", "X", "XX"], fill="yellow", edge="red", ink="red", scale=2)
    s["/picture/diedEnemy.sprite"] = cells_sprite(32, 32, [("dead", 6, [0, 1]), ("dead", 6, [1, 0])], -16, -32)
    smoke = Picture(64, 32)
    smoke.rect(6, 14, 20, 16, "grey")
    smoke.rect(36, 8, 24, 22, "stone")
    p["/picture/diedEnemy.png"] = smoke
    s["/picture/skill.sprite"] = cells_sprite(32, 32, [("fire", 3, [0, 1, 2]), ("wind", 3, [3, 4, 5])], -16, -32)
    fx = Picture(192, 32)
    for i in range(3):                                 # cells 0-2 a growing flame, 3-5 a growing gust
        r = 6 + 4 * i
        fx.rect(i * 32 + 16 - r // 2, 32 - 2 * r, r, 2 * r, "yellow" if i < 2 else "red")
        fx.rect((3 + i) * 32 + 16 - r, 30 - r, 2 * r, r, "sky")
    p["/picture/skill.png"] = fx
    # battle enemies: action 0 idle, 1 attack
    s["/picture/guai.sprite"] = cells_sprite(32, 40, [("idle", 8, [0, 1]), ("attack", 4, [2, 1])], -16, -40)
    for name, body in (("/picture/guai1.png", "darkgreen"), ("/picture/guai2.png", "purple")):
        pic = Picture(96, 40)
        for cell, top in ((0, 8), (1, 10), (2, 4)):
            pic.rect(cell * 32 + 4, top, 24, 38 - top, body)
            pic.rect(cell * 32 + 9, top + 6, 4, 4, "yellow")
            pic.rect(cell * 32 + 19, top + 6, 4, 4, "yellow")
        p[name] = pic
    # title screen: background and the button (action n = button n, 6 + n = pressed)
    s["/title.sprite"] = sprite([("title", 1, [(0, 0, SCREEN_W, SCREEN_H, -SCREEN_W // 2, -SCREEN_H)])])
    title = Picture(SCREEN_W, SCREEN_H, "navy")
    title.rect(0, 200, SCREEN_W, 120, "darkgreen")
    title.text_centred(0, 40, SCREEN_W, 60, "RENRONEX", "gold", 5)
    p["/title.png"] = title
    buttons = ["NEW GAME", "LOAD", "MORE GAMES", "HELP", "ABOUT", "EXIT"]
    bw, bh = 120, 28
    menu = Picture(2 * bw, bh * len(buttons))
    for i, b in enumerate(buttons):
        menu.box(0, i * bh, bw, bh, "dark", "gold")
        menu.text_centred(0, i * bh, bw, bh, b, "white", 2)
        menu.box(bw, i * bh, bw, bh, "brown", "yellow")
        menu.text_centred(bw, i * bh, bw, bh, b, "yellow", 2)
    acts = [(b, 1, [(0, i * bh, bw, bh, -bw // 2, -bh)]) for i, b in enumerate(buttons)]
    acts += [(b, 1, [(bw, i * bh, bw, bh, -bw // 2, -bh)]) for i, b in enumerate(buttons)]
    s["/menu.sprite"] = sprite(acts)
    p["/menu.png"] = menu
    return s, p


# ---------------------------------------------------------------- maps

TILESET = "/town.ts"          # loaded from "/tilesets" + name, picture "/tilesets" + name + ".png"
# tile number: (name, flag (0 = blocks, else walkable), depth (0 = under the actors))
TILES = [("grass", 1, 0), ("road", 1, 0), ("floor", 1, 0), ("door", 1, 0),
         ("water", 0, 0), ("tree", 0, 0), ("wall", 0, 0), ("roof", 0, 0)]


def tileset():
    out = bytearray(b"BSET") + struct.pack("<BHHHHi", 1, 16, 16, len(TILES), 1, len(TILES))
    for _, flag, depth in TILES:
        out += struct.pack("<BBBBBB", flag, depth, 0, 0, 0, 0)
    pic = Picture(16 * len(TILES), 16)
    look = {"grass": ("green", "lightgreen"), "road": ("sand", "wood"), "floor": ("wood", "brown"),
            "door": ("brown", "gold"), "water": ("water", "sky"), "tree": ("darkgreen", "green"),
            "wall": ("stone", "grey"), "roof": ("roof", "brown")}
    for i, (name, _, _) in enumerate(TILES):
        base, dot = look[name]
        x = i * 16
        if name == "tree":
            pic.rect(x + 2, 1, 12, 10, base)
            pic.rect(x + 4, 3, 3, 3, dot)
            pic.rect(x + 7, 11, 2, 5, "wood")
        else:
            pic.rect(x, 0, 16, 16, base)
            if name == "door":
                pic.rect(x + 2, 1, 12, 15, dot)
                pic.rect(x + 3, 2, 10, 14, base)
                pic.rect(x + 10, 8, 2, 2, "gold")
            elif name in ("wall", "roof"):
                for yy in (3, 7, 11, 15):
                    pic.rect(x, yy, 16, 1, dot)
            else:
                for dx, dy in ((3, 4), (11, 2), (7, 10), (13, 13)):
                    pic.rect(x + dx, dy, 1, 1, dot)
    return bytes(out), pic


def read_map(path):
    """Map source: a name line, legend lines, a grid, events and objects (tools/maps/README.txt)."""
    name, legend, grid, events, objects = None, {}, [], [], []
    in_grid = False
    for raw in open(path, encoding="utf-8"):
        line = raw.rstrip("\n")
        if in_grid:
            if line.strip() == "end":
                in_grid = False
            else:
                grid.append(line)
            continue
        line = line.split(";", 1)[0].strip()
        if not line:
            continue
        words = line.split()
        if words[0] == "name":
            name = words[1]
        elif words[0] == "legend":
            legend[words[1]] = tuple(None if w == "-" else [t[0] for t in TILES].index(w) for w in words[2:4])
        elif words[0] == "grid":
            in_grid = True
        elif words[0] == "event":
            events.append((int(words[1]), int(words[2]), words[3]))
        elif words[0] == "object":
            objects.append((int(words[1]), int(words[2]), int(words[3]), words[4]))
        else:
            raise SystemExit("%s: unknown line %r" % (path, line))
    cols = len(grid[0])
    assert all(len(r) == cols for r in grid), "%s: rows differ in length" % path
    return name, legend, grid, events, objects


def tm_string(s):
    """GameUtils.readString: u8 character count, then UTF-16LE units."""
    data = s.encode("utf-16-le")
    return struct.pack("<B", len(s)) + data


def build_map(source, directory):
    name, legend, grid, events, objects = read_map(source)
    cols, rows = len(grid[0]), len(grid)
    layers = []
    for layer in range(2):
        out = bytearray(b"BLAY") + struct.pack("<BHHHH", 3, 16, 16, cols, rows)
        for row in grid:
            for ch in row:
                tile = legend[ch][layer]
                out += struct.pack("<H", 0 if tile is None else (tile + 1) | (1 << 12))
        layers.append(bytes(out))
    eve = bytearray(b"BEVE") + struct.pack("<BH", 1, len(events))
    for x, y, script in events:
        eve += struct.pack("<HHH", 0, x, y) + tm_string(script)
    obj = bytearray(b"BOBJ") + struct.pack("<BH", 1, len(objects))
    for kind, x, y, script in objects:
        obj += struct.pack("<BBHH", kind, 0, x * 16, y * 16) + tm_string(script) + struct.pack("<i", 0)
    files = {
        "%s/%s.map" % (directory, name): ini([
            "NAME=%s" % name,
            "SIZE=%d,%d" % (cols, rows),
            "TILESET=%s" % TILESET,
            "LAYER=/%s0.lay,/%s1.lay" % (name, name),
            "EVENT=/%s.eve" % name,
            "OBJECT=/%s.obj" % name,
        ]),
        "%s/%s0.lay" % (directory, name): layers[0],
        "%s/%s1.lay" % (directory, name): layers[1],
        "%s/%s.eve" % (directory, name): bytes(eve),
        "%s/%s.obj" % (directory, name): bytes(obj),
    }
    return files


# ---------------------------------------------------------------- scripts

OPS = {"==": 0x14, "!=": 0x15, ">": 0x16, "<": 0x17, ">=": 0x18, "<=": 0x19}
TOKEN = re.compile(r'"(?:[^"\\]|\\.)*"|-?\d+|[A-Za-z_]\w*')


class Assembler:
    """Compiles one script source (tools/scripts/README.txt) into the .s layout of script.Script."""

    def __init__(self, path):
        self.path = path
        self.pool = []
        self.functions = []          # [name, [instructions or (jump placeholder)], labels]

    def error(self, n, msg):
        raise SystemExit("%s:%d: %s" % (self.path, n, msg))

    def string(self, s):
        if s not in self.pool:
            self.pool.append(s)
        return self.pool.index(s)

    def operand(self, n, tok, writable=False):
        if tok.startswith('"'):
            if writable:
                self.error(n, "cannot write to a string")
            return b"\x03" + struct.pack(">i", self.string(ast.literal_eval(tok)))
        if re.match(r"-?\d+$", tok):
            if writable:
                self.error(n, "cannot write to a number")
            return b"\x01" + struct.pack(">i", int(tok))
        if tok in ("A", "B", "R"):
            return bytes([{"A": 0x0F, "B": 0x10, "R": 0x11}[tok]])
        self.error(n, "unknown operand %r" % tok)

    def emit(self, code):
        self.functions[-1][1].append(code)

    def assemble(self):
        for n, raw in enumerate(open(self.path, encoding="utf-8"), 1):
            line = raw.strip()
            if not line or line.startswith(";"):
                continue
            m = re.match(r"function\s+(\w+)$", line)
            if m:
                self.finish()
                self.functions.append([m.group(1), [], {}])
                continue
            if not self.functions:
                self.error(n, "statement outside a function")
            code = self.functions[-1][1]
            m = re.match(r"(\w+):$", line)
            if m:
                self.functions[-1][2][m.group(1)] = len(code)
                continue
            m = re.match(r"if\s+(\S+)\s*(==|!=|>=|<=|>|<)\s*(\S+)\s+goto\s+(\w+)$", line)
            if m:
                code.append((OPS[m.group(2)], self.operand(n, m.group(1)) + self.operand(n, m.group(3)),
                             m.group(4), n))
                continue
            m = re.match(r"goto\s+(\w+)$", line)
            if m:
                code.append((0x13, b"", m.group(1), n))
                continue
            m = re.match(r"call\s+(\w+)$", line)
            if m:
                code.append(("call", m.group(1), n))
                continue
            if line == "return":
                self.emit(b"\x1d")
                continue
            m = re.match(r"(\w+)\s*(\+?=)\s*(.+)$", line)
            if m and not line.endswith(")"):
                op = b"\x00" if m.group(2) == "=" else b"\x01"
                self.emit(op + self.operand(n, m.group(1), True) + self.operand(n, m.group(3).strip()))
                continue
            m = re.match(r"(\w+)\((.*)\)$", line)
            if m:
                if TOKEN.sub("", m.group(2)).replace(",", "").strip():
                    self.error(n, "cannot read the arguments of %r" % line)
                for tok in TOKEN.findall(m.group(2)):
                    self.emit(b"\x1a" + self.operand(n, tok))
                self.emit(b"\x1e\x12" + struct.pack(">i", self.string(m.group(1))))
                continue
            self.error(n, "cannot read %r" % line)
        self.finish()
        return self.binary()

    def finish(self):
        """Ends the current function with RET unless it ends with one that no label points past."""
        if self.functions:
            _, code, labels = self.functions[-1]
            if not code or code[-1] != b"\x1d" or len(code) in labels.values():
                code.append(b"\x1d")

    def binary(self):
        names = [f[0] for f in self.functions]
        out = bytearray()

        def utf(s):
            data = s.encode("utf-8")            # modified UTF-8 equals UTF-8 here: no NUL, no supplementary chars
            assert "\x00" not in s and all(ord(c) < 0x10000 for c in s)
            return struct.pack(">H", len(data)) + data

        out += struct.pack(">i", 0)                                  # 1 imports
        out += struct.pack(">i", 0)                                  # 2 globals
        out += struct.pack(">i", 0)                                  # 3 initialStackTop
        resolved = []
        for name, code, labels in self.functions:
            instrs = []
            for item in code:
                if isinstance(item, bytes):
                    instrs.append(item)
                elif item[0] == "call":
                    if item[1] not in names:
                        raise SystemExit("%s:%d: no function %s" % (self.path, item[2], item[1]))
                    instrs.append(b"\x1c\x0c" + struct.pack(">i", names.index(item[1])))
                else:
                    op, operands, label, n = item
                    if label not in labels:
                        raise SystemExit("%s:%d: no label %s" % (self.path, n, label))
                    target = b"\x13" + struct.pack(">i", labels[label])
                    instrs.append(bytes([op]) + (target if op == 0x13 else operands + target))
            resolved.append((name, instrs))
        for _ in range(2):                                           # 4 (copy) and 5 literal pool
            out += struct.pack(">i", len(self.pool))
            for s in self.pool:
                out += utf(s)
        out += struct.pack(">i", len(resolved))                      # 6 functions
        for name, instrs in resolved:
            out += utf(name) + struct.pack(">ii", 0, len(instrs))          # no locals
            for ins in instrs:
                out += struct.pack(">i", len(ins)) + ins
        return bytes(out)


def java_hash(s):
    h = 0
    for ch in s:
        h = (31 * h + ord(ch)) & 0xFFFFFFFF
    return h - (1 << 32) if h & 0x80000000 else h


def archive_of(path):
    """script.Script.load: which archive and key hold the script at path."""
    if path.find("/", 1) == -1:
        return "/ss.rc", path
    parts = [p for p in path.split("/") if p]
    return "/" + "/".join(parts[:-1]) + ".rc", "/" + parts[-2] + "/" + parts[-1]


def rc(entries):
    """ResourceArchive: big-endian, n slots filled by linear probing from (hash & 0x7fffffff) % n."""
    n = len(entries)
    slots = [None] * n
    for key, data in entries:
        h = java_hash(key.upper())
        i = (h & 0x7FFFFFFF) % n
        while slots[i] is not None:
            i = (i + 1) % n
        slots[i] = (h, data)
    out = bytearray(b"RC") + struct.pack(">BBiii", 1, 0x01, 0, 0, n)
    blob = bytearray()
    for h, _ in slots:
        out += struct.pack(">i", h)
    for _, data in slots:
        out += struct.pack(">iii", len(blob), len(data), 0)
        blob += data
    return bytes(out + blob)


def scripts():
    """Every tools/scripts/<path>.txt becomes the script /<path>.s, packed into its archive."""
    base = os.path.join(TOOLS, "scripts")
    archives = {}
    for folder, _, files in sorted(os.walk(base)):
        for f in sorted(files):
            if not f.endswith(".txt") or f == "README.txt":
                continue
            rel = os.path.relpath(os.path.join(folder, f), base).replace(os.sep, "/")
            path = "/" + rel[:-4] + ".s"
            name, key = archive_of(path)
            archives.setdefault(name, []).append((key, Assembler(os.path.join(folder, f)).assemble()))
    return dict((name, rc(entries)) for name, entries in archives.items())


# ---------------------------------------------------------------- music

def midi():
    """Format 0, one track: a silent note (velocity 0) and the end of the track half a beat later."""
    track = b"\x00\x90\x3c\x00" + b"\x30\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


# ---------------------------------------------------------------- main

def main():
    files = {}
    files["/config.ini"] = ini(CONFIG_INI)
    files["/Dialogue.ini"] = ini(DIALOGUE_INI)
    for path, lines in KUANG_INI.items():
        files[path] = ini(lines)
    files.update(TABLES)
    for path, pic in pictures().items():
        files[path] = pic.png()
    spr, pics = sprites()
    files.update(spr)
    for path, pic in pics.items():
        files[path] = pic.png()
    ts, ts_png = tileset()
    files["/tilesets" + TILESET] = ts
    files["/tilesets" + TILESET + ".png"] = ts_png.png()
    maps = os.path.join(TOOLS, "maps")
    for f in sorted(os.listdir(maps)):
        if f.endswith(".txt") and f != "README.txt":
            files.update(build_map(os.path.join(maps, f), "/map"))
    files.update(scripts())
    for path in ("/music/bmap.mid", "/music/win.mid", "/music/zhandou.mid"):
        files[path] = midi()
    for path, data in sorted(files.items()):
        write(path, data)
    print("%d files, %d bytes, in %s" % (len(files), sum(len(d) for d in files.values()), OUT))


if __name__ == "__main__":
    sys.exit(main())
