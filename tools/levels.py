"""The level files l0..l8 for tools/mkpack.py, in GameController.loadMap's format. Each object
is (t, column, type): t rows after the start, type an index into Entity.behaviorTable."""
import struct

MIG, SWERVE, MIG_FIRING, HELI, BOMBER, BIGJET, LAUNCHER, HANGAR, OILDUMP, GUNBOAT, TANK, \
    PARKED, TRUCK, REPAIR, GUN, FUEL, SHELLS, MISSILES, BOMB, LIFE, CARRIER, BOSS5, BOSS7, \
    WAVE, WAVE5, HELI_WAVE, HOLD_HOOK, LOOP_BACK, HOOK, END, PHASE, \
    CHECK0, CHECK1, CHECK2, CHECK3, CHECK4, CHECK5, \
    MSG_WELCOME, MSG_STEER, MSG_THREE, MSG_WAVE, MSG_PICKUPS, MSG_WEAPONS, MSG_SHELL, MSG_ROLL, \
    MSG_LOOP, MSG_HOOK, MSG_DONE, MSG_HOOK_AHEAD, MSG_CARRIER, MSG_BOSS = range(51)


def level(objects, height):
    """12 columns of tiles 0 and 1; objects ordered from the bottom row up."""
    tiles = bytes((r + c) % 2 for r in range(height) for c in range(12))
    rows = sorted(((height - 18 - t, i, c, k) for i, (t, c, k) in enumerate(objects)), key=lambda o: (-o[0], o[1]))
    data = struct.pack("<HH", 12, height) + tiles + struct.pack("<H", len(rows))
    for row, _, col, kind in rows:
        assert row >= 3, "the camera must stop before row 0"
        data += struct.pack("<BHB", col, row, kind)
    return data


# check n at t jumps back to the message of its step (the jump lengths stand in behaviorTable)
TUTORIAL = [(2, 5, MSG_WELCOME), (3, 5, MSG_STEER), (4, 5, MSG_THREE), (6, 5, MIG), (8, 7, MIG), (10, 6, MIG), (22, 0, CHECK0),
            (24, 5, MSG_WAVE), (26, 6, WAVE), (40, 0, CHECK1),
            (41, 5, MSG_PICKUPS), (42, 5, MSG_WEAPONS), (44, 6, SHELLS), (45, 4, MISSILES), (46, 8, MISSILES), (50, 4, HANGAR),
            (53, 8, OILDUMP), (66, 0, CHECK2),
            (68, 5, MSG_SHELL), (72, 6, HANGAR), (88, 0, CHECK3),
            (90, 5, MSG_ROLL), (100, 0, CHECK4), (102, 5, MSG_LOOP), (112, 0, CHECK5),
            (114, 5, MSG_HOOK), (116, 5, HOOK), (124, 0, HOLD_HOOK), (126, 5, MSG_DONE), (130, 0, END)]

MAP1 = [(3, 5, MIG), (6, 8, SWERVE), (9, 6, WAVE), (14, 4, TANK), (16, 8, LAUNCHER), (20, 6, GUN), (22, 3, HELI),
        (26, 7, OILDUMP), (28, 6, BOMBER), (32, 5, HELI_WAVE), (38, 5, FUEL), (40, 7, MIG_FIRING), (44, 4, LAUNCHER),
        (48, 6, REPAIR), (52, 5, MIG), (60, 0, END)]

MAP2 = [(3, 6, MIG), (6, 4, GUNBOAT), (9, 7, WAVE), (13, 8, GUNBOAT), (15, 5, SHELLS), (18, 3, HANGAR),
        (20, 6, MIG_FIRING), (24, 7, MISSILES), (26, 5, HELI), (30, 6, WAVE5), (38, 6, MSG_CARRIER), (40, 6, CARRIER),
        (72, 0, END)]

MAP3 = [(3, 4, PARKED), (5, 8, PARKED), (7, 6, MIG), (10, 5, TRUCK), (12, 7, TRUCK), (14, 6, WAVE), (18, 3, TANK),
        (20, 8, HANGAR), (22, 5, BOMB), (25, 6, BOMBER), (28, 4, PARKED), (30, 8, LAUNCHER), (33, 6, LIFE),
        (36, 5, HELI_WAVE), (42, 7, TRUCK), (45, 5, MIG_FIRING), (60, 0, END)]

MAP4 = [(3, 6, MIG), (6, 4, TRUCK), (8, 8, TANK), (11, 6, WAVE), (15, 5, HANGAR), (18, 7, HELI),
        (22, 5, MSG_HOOK_AHEAD), (24, 5, HOOK), (30, 0, HOLD_HOOK), (33, 6, MISSILES), (36, 4, LAUNCHER),
        (38, 8, OILDUMP), (41, 6, BOMBER), (45, 5, WAVE5), (50, 7, GUN), (64, 0, END)]

MAP5 = [(3, 6, BIGJET), (6, 4, MIG_FIRING), (9, 7, WAVE), (13, 5, HELI), (16, 8, LAUNCHER), (18, 6, BOMB),
        (21, 4, BIGJET), (24, 6, MSG_BOSS), (26, 6, BOSS5), (28, 0, PHASE), (31, 6, REPAIR), (33, 5, WAVE),
        (38, 0, LOOP_BACK), (46, 0, END)]

MAP6 = [(3, 5, GUNBOAT), (6, 7, SWERVE), (9, 6, HELI_WAVE), (13, 4, HANGAR), (15, 8, GUNBOAT), (18, 6, FUEL),
        (21, 5, BOMBER), (24, 7, MIG_FIRING), (27, 4, GUNBOAT), (30, 6, WAVE), (38, 6, MSG_CARRIER),
        (40, 6, CARRIER), (72, 0, END)]

MAP7 = [(3, 5, TRUCK), (5, 8, TRUCK), (7, 6, MIG), (10, 4, TANK), (13, 6, WAVE), (16, 8, HANGAR), (18, 5, LIFE),
        (21, 6, HELI), (24, 6, MSG_BOSS), (26, 6, BOSS7), (28, 0, PHASE), (31, 6, SHELLS), (33, 5, WAVE),
        (38, 0, LOOP_BACK), (46, 0, END)]

# map 8 scrolls on after its end: the jump back above it keeps the camera off row 0
MAP8 = [(4, 6, MIG), (8, 4, WAVE5), (14, 7, LAUNCHER), (18, 5, MIG_FIRING), (24, 6, BOMBER), (28, 8, OILDUMP),
        (32, 4, WAVE), (38, 6, MISSILES), (42, 5, SWERVE), (46, 7, MIG_FIRING), (52, 6, WAVE),
        (58, 4, LAUNCHER), (62, 8, BOMBER), (68, 6, WAVE5), (76, 5, REPAIR), (80, 0, END), (92, 0, LOOP_BACK)]


def levels():
    maps = [(TUTORIAL, 160), (MAP1, 90), (MAP2, 100), (MAP3, 90), (MAP4, 94), (MAP5, 76), (MAP6, 100), (MAP7, 76),
            (MAP8, 116)]
    return {"l%d" % i: level(objects, height) for i, (objects, height) in enumerate(maps)}
