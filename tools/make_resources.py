#!/usr/bin/env python3
"""Writes the resource files the game reads, in their plainest working form (art is a blank placeholder)."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RESOURCES = os.path.join(ROOT, 'src/main/resources')


def jhash(s):  # Java String.hashCode, 32-bit signed
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h >> 31 else h


def utf(s):  # DataOutputStream.writeUTF
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def ints(*v):
    return struct.pack('>%di' % len(v), *v)


def cat(entries, count=None):  # int 0, int count, then per entry: int name hash, int length, bytes
    out = ints(0, len(entries) if count is None else count)
    for name, data in entries:
        out += ints(jhash(name), len(data)) + data
    return out


def png(w, h, bands):  # RGB; the rows are split evenly among the band colours
    raw = b''.join(b'\0' + bytes(bands[y * len(bands) // h]) * w for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(notes):  # Standard MIDI File, format 0, one track, 96 ticks a quarter note: (key, ticks) played in turn
    track = b''.join(bytes([0, 0x90, k, 100, t, 0x80, k, 0]) for k, t in notes) + bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Menu words and game texts: index: (English, Spanish); every other index is "".
WORDS = {0: ('Back', 'Atrás'), 1: ('Continue', 'Continuar'), 2: ('Credits', 'Créditos'),
         6: ('Instructions', 'Instrucciones'), 8: ('Next', 'Siguiente'), 10: ('Menu', 'Menú'),
         12: ('Pause', 'Pausa'), 15: ('New game', 'Nueva partida'), 20: ('Quit', 'Abandonar'),
         21: ('Exit', 'Salir'), 22: ('Resume', 'Reanudar'), 26: ('Sound: on', 'Sonido: sí'),
         27: ('Sound: off', 'Sonido: no'), 31: ('Top scores', 'Récords'), 33: ('Vibration: on', 'Vibración: sí'),
         34: ('Vibration: off', 'Vibración: no'), 38: ('Select', 'Elegir'), 39: ('Language', 'Idioma'),
         40: ('Delete', 'Borrar'), 41: ('OK', 'OK')}
TEXTS = {7: ('Next', 'Siguiente'), 20: ('Menu', 'Menú'), 44: ('Special', 'Especial'),
         181: ('Level complete!', '¡Nivel superado!'), 182: ('Time up!', '¡Se acabó el tiempo!'),
         209: ('Time', 'Tiempo'), 213: ('Loading...', 'Cargando...'),
         100: ('The city is under attack, Warrior!', '¡La ciudad está bajo ataque, Guerrero!'),
         101: ('Then I will clear the streets.', 'Entonces limpiaré las calles.'),
         102: ('The first district is safe.', 'El primer distrito está a salvo.'),
         103: ('On to the towers!', '¡Vamos a las torres!'),
         104: ('The towers are full of machines.', 'Las torres están llenas de máquinas.'),
         105: ('Nothing will stop me tonight.', 'Nada me detendrá esta noche.'),
         106: ('The towers are quiet again.', 'Las torres vuelven a estar en calma.'),
         107: ('The city can rest now.', 'La ciudad ya puede descansar.'),
         108: ('You saved the city, Warrior!', '¡Salvaste la ciudad, Guerrero!'),
         109: ('Until the next threat.', 'Hasta la próxima amenaza.'),
         110: ('The machines have won this time.', 'Esta vez ganaron las máquinas.'),
         111: ('I will return.', 'Volveré.')}
DIFFICULTY = (('Easy', 'Normal', 'Hard'), ('Fácil', 'Normal', 'Difícil'))
CREDITS = ('Fight through the city and its towers to stop the machines. '
           'The art and the levels in this build are placeholders.',
           'Lucha por la ciudad y sus torres para detener a las máquinas. '
           'El arte y los niveles de esta versión son provisionales.')
PAGES = (('Menus. Use up and down to choose an item, and FIRE or the left soft key to select it. '
          'The right soft key goes back. On the name entry screen, left and right pick a letter, the left '
          'soft key adds it and the right soft key deletes the last one. '
          'Cutscenes. Before and after each level the heroes talk in short scenes. Press FIRE, 5 or the '
          'left soft key to show the next page of a scene. '
          'The game. The top bar shows your special charge on the left and your health on the right. '
          'The timer appears when a level has a time limit; when it runs out the level starts again. '
          'The right soft key opens the in-game menu, where you can pause and resume, change the sound '
          'and vibration, read these instructions or quit. A game you quit can be continued later from '
          'the main menu.',
          'Goal. Clear each level and watch for the machines on the way. '
          'Some machines come back, so keep moving.',
          'Win both levels to save the city. A good score puts your name in the top scores.'),
         ('Menús. Usa arriba y abajo para elegir y FIRE o la tecla izquierda para seleccionar. '
          'La tecla derecha vuelve atrás. En la pantalla del nombre, izquierda y derecha eligen una '
          'letra, la tecla izquierda la añade y la derecha borra la última. '
          'Escenas. Antes y después de cada nivel los héroes hablan en escenas cortas. Pulsa FIRE, 5 o '
          'la tecla izquierda para ver la siguiente página de una escena. '
          'El juego. La barra superior muestra tu carga especial a la izquierda y tu salud a la '
          'derecha. El tiempo aparece cuando un nivel tiene límite; si se acaba, el nivel empieza de '
          'nuevo. La tecla derecha abre el menú del juego, donde puedes pausar y reanudar, cambiar el '
          'sonido y la vibración, leer estas instrucciones o abandonar. Una partida abandonada se puede '
          'continuar después desde el menú principal.',
          'Objetivo. Supera cada nivel y vigila a las máquinas por el camino. '
          'Algunas máquinas vuelven, así que no te detengas.',
          'Supera los dos niveles para salvar la ciudad. Una buena puntuación pone tu nombre en los '
          'récords.'))


def lang(n):  # BSMenu.loadLangFile's field order
    words = [WORDS.get(i, ('', ''))[n] for i in range(42)]
    texts = [TEXTS.get(i, ('', ''))[n] for i in range(214)]
    return (bytes([n, 42]) + b''.join(map(utf, words)) + bytes(3) + utf('') + bytes([3])
            + b''.join(map(utf, DIFFICULTY[n])) + utf(CREDITS[n]) + utf('') + bytes([3])
            + b''.join(map(utf, PAGES[n])) + bytes([214]) + b''.join(b'\0' + utf(s) for s in texts))


def level(player, sky, boxes):  # shorts: header, objects of 6 (kind, x, y, p0, p1, p2), boxes of 4
    objs = ([(0, 0, 300, player, 0, 0), (1, 0, 0, 150, 1, 0)] + [(3 + i, 0, 0, c, 0, 0) for i, c in enumerate(sky)]
            + [(10, 400, 100, 0, 8, 0), (11, 800, 100, 0, 8 | 0x40, 0), (13, 1200, 100, 0, 16, 0)])
    boxes = [(-3000, -200, 3000, 0), (300, 0, 500, 40), (1500, 0, 1600, 600)] + boxes
    v = [0, 0, len(objs), len(boxes), 24] + [x for o in objs + boxes for x in o]
    return struct.pack('>%dh' % len(v), *v)


def script(a, b, t):  # two pages: speaker a with bubble t, then speaker b on the right with caption t + 1
    return bytes([0, a, 3, 0, 2, 0, t, 4, 0, b, 3, 1, 1, 0, t + 1, 5])


MODELS = ('bannister backgroundcity bed bench bigwin blackpiece boardbeige boarder boiler boileroom bridge building '
          'building01 buildingb buildingc ceilingfloor ceilingpiece cobbledpave computer corricorn corricornb '
          'corricornc corridend corridendb corridendc corridendd corridende corridendf corridoor corrihatch '
          'corriscreen corriwall crate crossing curtain dangerstep doom doomconsole doomcornbl doomcornbr doomcorntl '
          'doomcorntr doomdoor doomeopenwall doomgirder doomlight doomopenwall doompillar doomshaft doomwall '
          'doomwallcomp doomwallend dooropen endbuilds farbuildingbrown farbuildingdark farbuildingreds '
          'farbuildingscraper farbuildingshop farbuildingsky farbuildingyellow farstreet glass girder grass '
          'grassplain grassverge hazard hospdoor hospwall hospwin labdoor labopen labroom labscreen labwall lift '
          'liftoutsid liftshaft lifttop light litgirder lobbychair lobbydesk lobbyfloor lobbygirderm lobbypillar '
          'lobbyplant lobbyroof lobbysky lobbysofa lobbystairs lobbyvase lockers medical parcels pavement pc pillar '
          'pipe planet planstars pobox radiation rail recorder rivets road scraper screen sky skyline spacedoor '
          'spacend spacescreen spaceshadow spacetube spacewall sprinkler stars storedoor streetlite stucco sun '
          'sunrisesky sunsetrooftop sunsetbuilding sunsetbuildings townhall walldoor wallend wallendlef wallendleft '
          'wallendright wallscreen waredoor warewall water waterblue waterbluey watermac').split()  # GameLevel.fileNames
FIGURES = ('bot_floater_1_1 bot_floater_2_1 bot_floater_3_1 pickup powerup health arrow doom debris forcefield '
           'I_forcefire H_explosion explosion bot_fire player_hit H_fireball').split()  # GameLevel.getFigureName
HEADS = 'f_head_a h_head_a i_head_a t_head_a d_head_a j_head_a bax ship group'.split()  # speakerModelNames
FRAMES = ints(8)  # action data for the renderer stand-in: frame count
MBAC = b'MBAC'
# One scenery object per level record (GameLevel.loadLevelObjects): bare model name hash, x, y, z and a Y
# rotation (the last two stored negated), scale - 64 for x and y, z scale (4096 is unit), texture, score, then
# the box isVisibleAt reads as x min, y low, z, x max, y high (wide enough to stay in view).
SCENERY = ints(jhash('road'), 0, 0, 0, 0, 4032, 4032, 4096, 0, 0, -20000, -20000, 0, 20000, 20000)

FILES = {
    'lang': lang(0), 'lang1': lang(1),
    'mlang': bytes([2]) + utf('English') + utf('en') + utf('Español') + utf('es'),
    'bsg.png': png(176, 208, [(8, 8, 40)]), 'title.png': png(176, 208, [(24, 24, 56)]),
    'TopScoreMelody.mid': midi([(60, 48), (64, 48), (67, 48), (72, 96)]),
    'Xbmp.cat': cat([('/%s.bmp' % n, bytes(16)) for n in ('f4tex1', 'f4tex2', 'f4tex3', 'characters')]),
    'XmenMods.cat': cat([('/%s.mbac' % n, MBAC) for n in MODELS]),
    'XmenMS.cat': cat([('/%s_mesh.mbac' % c, MBAC) for c in 'FHITJ'] + [('/%s.mbac' % n, MBAC) for n in FIGURES]),
    'XmenAN.cat': cat([('/%s.mtra' % n, FRAMES) for n in FIGURES]),
    'Xhead.cat': cat([('/%s.mbac' % n, MBAC) for n in HEADS]),
    # levels 1 and 2 (Engine.levelCodes[1..2]): int, int, range count 3, range sizes 1, 0, 0, the object
    'XmenLev3d.cat': ints(0, 0) + (ints(0, 0, 3, 1, 0, 0) + SCENERY) * 2,
    'XmenLvl.cat': cat([('/lev_01.bin', level(0, (200, 96, 40), [])),
                        ('/lev_02.bin', level(2, (24, 32, 96), [(2000, 0, 2600, 200)]))], 0),
    'Xmen.cat': cat([('/%s.bin' % n, script(a, b, t)) for n, a, b, t in (
        ('cut01i', 0, 2, 100), ('cut01s', 1, 3, 102), ('cut02i', 2, 6, 104), ('cut02s', 5, 7, 106),
        ('cutwon', 8, 0, 108), ('cutlost', 4, 1, 110))], 0),
    'img3.png': png(82, 130, [(40, 40, 40), (52, 52, 52), (64, 64, 64), (76, 76, 76), (88, 88, 88)]),
    'img4.png': png(64, 16, [(16, 24, 72)])}
for c in 'FHITJ':
    FILES['XmenT%s.cat' % c] = cat([('/%s_%02d.mtra' % (c, i), FRAMES) for i in range(17)])

os.makedirs(RESOURCES, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(RESOURCES, name), 'wb') as f:
        f.write(data)
