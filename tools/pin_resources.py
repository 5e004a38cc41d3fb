#!/usr/bin/env python3
"""Pins the resources in src/main/res to the ids of the checked-in R.java.

Writes src/main/res/values/ids.xml (every R.id) and src/main/res/values/public.xml (every
resource that res/ defines, at the id R.java gives it; a resource R.java lacks gets an id after the
last one of its type). Run it again whenever res/ changes:  python3 tools/pin_resources.py
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, 'src/main/java/com/cynenia/phone/R.java')
RES = os.path.join(ROOT, 'src/main/res')
GENERATED = ('public.xml', 'ids.xml')
VALUE_TAGS = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}


def read_r():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'static final int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2), 16)
    return ids


def defined_resources():
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        path = os.path.join(RES, folder)
        for name in sorted(os.listdir(path)):
            if kind != 'values':
                found.add((kind, name.split('.')[0]))
            elif name.endswith('.xml') and name not in GENERATED:
                for el in ET.parse(os.path.join(path, name)).getroot():
                    if el.tag == 'declare-styleable':
                        found.update(('attr', a.get('name')) for a in el.iter('attr')
                                     if not a.get('name').startswith('android:'))
                    elif el.tag == 'item':
                        found.add((el.get('type'), el.get('name')))
                    elif isinstance(el.tag, str) and el.get('name'):
                        found.add((VALUE_TAGS.get(el.tag, el.tag), el.get('name')))
    return found


def write(path, lines):
    with open(path, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py -->\n'
                '<resources>\n' + ''.join('    %s\n' % l for l in lines) + '</resources>\n')


def main():
    r = read_r()
    found = defined_resources() - {('id', n) for n in r.get('id', {})}
    write(os.path.join(RES, 'values/ids.xml'),
          ['<item type="id" name="%s"/>' % n for n in sorted(r.get('id', {}))])
    pins = [('id', n, i) for n, i in r.get('id', {}).items()]
    extra = {}
    for kind, name in sorted(found):
        known = r.get(kind)
        if known is None:
            print('note: type %s is not in R.java; %s left unpinned' % (kind, name))
        elif name.replace('.', '_') in known:  # R fields spell "A.B" as A_B
            pins.append((kind, name, known[name.replace('.', '_')]))
        else:
            extra[kind] = extra.get(kind, max(known.values())) + 1
            pins.append((kind, name, extra[kind]))
            print('note: %s/%s is not in R.java; pinned to 0x%08x' % (kind, name, extra[kind]))
    write(os.path.join(RES, 'values/public.xml'),
          ['<public type="%s" name="%s" id="0x%08x"/>' % p for p in sorted(pins, key=lambda p: p[2])])
    # Resources the Java code names that res/ does not define yet.
    pinned = {(k, n) for k, n, _ in pins}
    used = set()
    for base in ('src/main/java', 'stubs'):
        for d, _, files in os.walk(os.path.join(ROOT, base)):
            for f in files:
                if f.endswith('.java') and f != 'R.java':
                    text = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
                    used.update(re.findall(r'(?<![\w.])(?:com\.cynenia\.phone\.)?R\.(\w+)\.(\w+)', text))
    missing = sorted((k, n) for k, n in used if k != 'styleable' and (k, n) not in pinned)
    for k, n in missing:
        print('missing: R.%s.%s is used by the code but not defined in res/' % (k, n))
    print('pinned %d resources (%d ids)' % (len(pins), len(r.get('id', {}))))
    return 1 if missing else 0


if __name__ == '__main__':
    sys.exit(main())
