#!/usr/bin/env python3
"""Rewrite aar res/ folders (already unpacked, AAPT2 output) into what aapt v1 (API 29, Debian) accepts.
Each rule and the aapt v1 error it fixes:
 * <id name="x"/>              -> <item type="id" name="x"/>      'Found tag id where item is expected'
                                  (activity>=1.5, savedstate>=1.1, lifecycle-runtime/viewmodel>=2.3)
 * <macro name="m">v</macro>   -> removed, every @macro/m inlined   'Found tag macro where item is expected' (material 1.9)
 * <dimen name="x">30%</dimen> -> <item type="dimen" format="fraction">  'Fraction types not allowed' (material>=1.6)
 * <attr format=".." name="android:x"/> in a styleable -> <attr name="android:x"/>
                                                          'Attribute "android:translationX" has already been defined'
                                                          (constraintlayout>=2.0)
 * duplicate <attr name=..> inside one <declare-styleable> dropped
 * res dirs qualified -vNN, NN > MAX_API, deleted   'No resource identifier found for attribute 'lStar' in package
                                                   'android'' / '@android:color/system_neutral1_600' (material>=1.6 v31)
 * <attr name="android:lStar"/> in a styleable -> stand-in attr android_lStar__compat; android-resources.sh renames
   the R field back to ColorStateListItem_android_lStar   'unable to find attribute android:lStar' (core>=1.7)
 * every @id/x used anywhere in aar res is declared in target/generated-res/values/aar_ids.xml
                                                   (aapt1 rejects forward refs: material>=1.4 time picker layouts)
Idempotent; a .sanitized stamp per unpacked aar avoids redoing work."""
import os, re, sys
aars = sys.argv[1]
NEW_ANDROID_ATTRS = ['lStar']   # add names here if aapt reports 'unable to find attribute android:X'
MAX_API = int(sys.argv[2]) if len(sys.argv) > 2 else 29   # API level of the -I framework-res.apk
import shutil
macros = {}
files = []
for d in sorted(os.listdir(aars)):
    res = os.path.join(aars, d, 'res')
    if not os.path.isdir(res) or os.path.exists(os.path.join(aars, d, '.sanitized')):
        continue
    # resources for newer platforms reference framework attrs/colors that API-29 framework-res lacks
    # (android:lStar, @android:color/system_neutral1_600 ...): drop res dirs qualified -vNN with NN > MAX_API
    for q in os.listdir(res):
        m = re.search(r'-v(\d+)$', q)
        if m and int(m.group(1)) > MAX_API:
            shutil.rmtree(os.path.join(res, q))
    for root, _, fs in os.walk(res):
        files += [os.path.join(root, f) for f in fs if f.endswith('.xml')]
texts = {f: open(f, encoding='utf-8').read() for f in files}
for f, t in texts.items():
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
        macros[m.group(1)] = m.group(2).strip()
def inline(v, depth=0):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: inline(macros[m.group(1)], depth + 1) if m.group(1) in macros and depth < 10 else m.group(0), v)
def dedupe_styleable(m):
    seen, out = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if a and a.group(1) in seen:
            continue
        if a: seen.add(a.group(1))
        out.append(line)
    return '\n'.join(out)
changed = 0
# aapt1 rejects forward references @id/x before the @+id/x that defines it: declare every id up front
ids = set()
for t in texts.values():
    ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_.]+)"', t))
if texts:
    gen = os.path.join(aars, '..', 'generated-res', 'values')
    os.makedirs(gen, exist_ok=True)
    if os.path.exists(os.path.join(gen, 'aar_ids.xml')):   # keep the ids of aars sanitized by an earlier run
        ids.update(re.findall(r'name="([^"]+)"', open(os.path.join(gen, 'aar_ids.xml')).read()))
    with open(os.path.join(gen, 'aar_ids.xml'), 'w') as o:
        o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        o.write(''.join(f'    <item type="id" name="{i}"/>\n' for i in sorted(ids)))
        o.write('</resources>\n')
for f, t in texts.items():
    n = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
    n = inline(n)
    n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', n)
    n = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', n)
    # <attr format="dimension" name="android:translationX"/> redefines a framework attr for aapt1
    n = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', n)
    n = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', n)
    # <dimen name="x">30%</dimen> -> aapt1 'Fraction types not allowed'
    n = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', n)
    # framework attrs newer than API 29 used in styleables (core >= 1.7: ColorStateListItem/android:lStar):
    # stand-in local attr; android-resources.sh renames the R.styleable field back to *_android_<name>
    for a in NEW_ANDROID_ATTRS:
        n = re.sub(r'<attr name="android:%s"\s*/>' % a, r'<attr name="android_%s__compat" format="float"/>' % a, n)
        n = re.sub(r'\s+android:%s="[^"]*"' % a, '', n)
    n = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe_styleable, n, flags=re.S)
    if n != t:
        open(f, 'w', encoding='utf-8').write(n); changed += 1
for d in sorted(os.listdir(aars)):
    if os.path.isdir(os.path.join(aars, d, 'res')):
        open(os.path.join(aars, d, '.sanitized'), 'w').close()
print(f'sanitize-res: {len(files)} xml files scanned, {changed} rewritten, {len(macros)} macros inlined')
