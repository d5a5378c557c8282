"""Rewrites one unpacked library res folder into forms Debian's aapt (v1) reads.

- values: <id name="x"/> becomes <item type="id" name="x"/>; a format given on a framework
  attribute reference (<attr format=".." name="android:..."/>) is dropped; the API 31 attribute
  android:lStar becomes a local float attribute named android_lStar, which gives the R field
  (ColorStateListItem_android_lStar) that the library's code reads.
- ids that files name with @id/x (possibly before the @+id/x that makes them) are declared in
  values.
- a dimen given as a fraction (30%) is written as an item of format fraction.
- <macro> (aapt2 only) is removed and each @macro/name is replaced by the macro's value.
Usage: fixres.py <res dir>
"""
import os
import re
import sys

res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
texts = {}
for path in files:
    with open(path, encoding='utf-8') as fh:
        texts[path] = fh.read()

macros = {}
macro_re = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
for path, text in texts.items():
    if '/values' in path:
        for name, value in macro_re.findall(text):
            macros[name] = value.strip()

for path, text in texts.items():
    new = text
    if '/values' in path:
        new = macro_re.sub('', new)
        new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
    if macros and '@macro/' in new:
        for _ in range(3):  # a macro's value may name another macro
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
    if new != text:
        with open(path, 'w', encoding='utf-8') as fh:
            fh.write(new)

declared = set()
used = set()
for path in files:
    with open(path, encoding='utf-8') as fh:
        text = fh.read()
    declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
    used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
missing = sorted(used - declared)
if missing:
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    with open(os.path.join(res, 'values', 'fixres_ids.xml'), 'w', encoding='utf-8') as fh:
        fh.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % n for n in missing) + '</resources>\n')
