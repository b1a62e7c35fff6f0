#!/usr/bin/env python3
"""Checks that the R aapt generated (target/generated-sources/r) holds every R.<type>.<name> the
code names and every numeric resource id the code uses, under the type the code uses it as.
Run after `mvn -q generate-sources`. Literals 0x7f08xxxx are an older build's strings and 0x7fffffff is no resource: skipped."""
import os, re, sys
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
gen = os.path.join(root, 'target/generated-sources/r/com/norvovik/powergrasp/R.java')
r, cls = {}, None
for line in open(gen):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cls = m.group(1); continue
    m = re.match(r'\s*public static final int(\[\])? (\w+)\s*=\s*(0x[0-9a-f]+)?', line)
    if m and cls: r.setdefault(cls, {})[m.group(2)] = int(m.group(3), 16) if m.group(3) else None
types = {0x01: 'attr', 0x02: 'drawable', 0x03: 'layout', 0x04: 'anim', 0x0a: 'dimen', 0x0c: 'id',
         0x0e: 'plurals', 0x0f: 'string', 0x11: 'menu'}
src = os.path.join(root, 'src/main/java')
bad = 0
names = set(); literals = {}
for d, _, files in os.walk(src):
    for f in files:
        if not f.endswith('.java') or f == 'R.java': continue
        p = os.path.join(d, f); text = open(p, encoding='utf-8').read()
        names.update(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))
        for v in re.findall(r'\b(0x7[fF][0-9a-fA-F]{6}|21[34]\d{7})\b', text):
            literals.setdefault(int(v, 0), set()).add(os.path.relpath(p, src))
for t, n in sorted(names):
    if n not in r.get(t, {}):
        print('missing R.%s.%s' % (t, n)); bad += 1
for v, where in sorted(literals.items()):
    if v >> 16 == 0x7f08 or v == 0x7fffffff: continue
    t = types.get((v >> 16) & 0xff)
    hit = [n for n, x in r.get(t, {}).items() if x == v] if t else []
    if not hit:
        print('literal 0x%08x (%s) not a defined %s: %s' % (v, v, t, ', '.join(sorted(where)))); bad += 1
print('%d names, %d literals checked, %d problems' % (len(names), len(literals), bad))
sys.exit(1 if bad else 0)
