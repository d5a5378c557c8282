"""Writes the R class of each library package: the entries its R.txt lists, with the values that
aapt gave them in the app's R.java (all resources share the app's one resource table).
Usage: rclasses.py <app R.java> <out dir> <package>=<R.txt> ...
"""
import os
import re
import sys

app_r, out = sys.argv[1], sys.argv[2]
decls = {}  # (type, name) -> declaration text
cls = None
with open(app_r, encoding='utf-8') as fh:
    lines = iter(fh.read().splitlines())
for line in lines:
    m = re.match(r'\s*public static final class (\w+) \{', line)
    if m:
        cls = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) ?= ?(\w+);', line)
    if m:
        decls[(cls, m.group(1))] = 'public static final int %s=%s;' % m.groups()
        continue
    m = re.match(r'\s*public static final int\[\] (\w+) = \{', line)
    if m:
        body = []
        for more in lines:
            if more.strip() == '};':
                break
            body.append(more.strip())
        decls[(cls, m.group(1))] = 'public static final int[] %s = { %s };' % (m.group(1), ' '.join(body))

for arg in sys.argv[3:]:
    package, rtxt = arg.split('=', 1)
    by_type = {}
    with open(rtxt, encoding='utf-8') as fh:
        for entry in fh:
            parts = entry.split()
            if len(parts) >= 3 and (parts[1], parts[2]) in decls:
                by_type.setdefault(parts[1], []).append(decls[(parts[1], parts[2])])
    folder = os.path.join(out, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as fh:
        fh.write('package %s;\n\npublic final class R {\n' % package)
        for t, fields in by_type.items():
            fh.write('    public static final class %s {\n' % t)
            fh.write(''.join('        %s\n' % f for f in fields))
            fh.write('    }\n')
        fh.write('}\n')
