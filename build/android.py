#!/usr/bin/env python3
"""The Android part of the Maven build (there is no Android Gradle plugin here).

Run by exec-maven-plugin in generate-sources, after copy-dependencies has put the AARs in target/aars:
1. lays out target/src-main: src/main/java less the files left out (arguments), stubs/android/java and the
   generated sources, as symbolic links, so that the Kotlin and Java compilers see one source tree;
2. puts each AAR's classes.jar and libs/*.jar onto the class path (target/classes, test AARs in
   target/aar-test-classes);
3. rewrites the AARs' res/ folders so that Debian's aapt (v1, API 29 framework) takes them, then runs aapt:
   target/resources.ap_ and R.txt;
4. writes com.velrito.witty.R, the R of each library package and of the app's other packages, and the
   kotlinx.android.synthetic properties of each layout;
5. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
Usage: android.py [--exclude GLOB]...
"""
import fnmatch, glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.velrito.witty'
# packages of the app's own code that import an R of their own name
APP_R_PACKAGES = ['com.velrito.push', 'com.velrito.glfly']
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def excludes():
    out, args = [], sys.argv[1:]
    while args:
        a = args.pop(0)
        if a == '--exclude':
            out.append(args.pop(0))
    return out


def lay_out_sources(excluded):
    dest = os.path.join(T, 'src-main')
    shutil.rmtree(dest, ignore_errors=True)
    roots = [os.path.join(ROOT, 'src/main/java'), os.path.join(ROOT, 'stubs/android/java'),
             os.path.join(T, 'generated-sources/android')]
    for root in roots:
        for d, _, files in os.walk(root):
            for f in files:
                if not f.endswith(('.kt', '.java')):
                    continue
                src = os.path.join(d, f)
                rel = os.path.relpath(src, root)
                if root == roots[0] and any(fnmatch.fnmatch(rel, g) for g in excluded):
                    continue
                target = os.path.join(dest, rel)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                if os.path.exists(target):
                    target = target + '.' + hashlib.md5(src.encode()).hexdigest()[:6] + os.path.splitext(f)[1]
                os.symlink(src, target)


def unpack_aars():
    """Each AAR: classes onto the class path, res/ and R.txt kept for aapt. Returns [(package, res dir, R.txt)]."""
    libs = []
    for kind, classes in (('main', os.path.join(T, 'classes')), ('test', os.path.join(T, 'aar-test-classes'))):
        for aar in sorted(glob.glob(os.path.join(T, 'aars', kind, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            out = os.path.join(T, 'aar', name)
            stamp = os.path.join(out, '.unpacked')
            if not os.path.exists(stamp) or not os.path.exists(classes):
                shutil.rmtree(out, ignore_errors=True)
                os.makedirs(out)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(out)
                for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                    if os.path.exists(jar):
                        with zipfile.ZipFile(jar) as z:
                            for member in z.namelist():
                                if not member.endswith('/') and (not member.startswith('META-INF/') or member.endswith('.kotlin_module')):
                                    data = z.read(member)
                                    if member.endswith('.class') and b'android/support/' in data:
                                        data = jetify(data)
                                    path = os.path.join(classes, member)
                                    os.makedirs(os.path.dirname(path), exist_ok=True)
                                    open(path, 'wb').write(data)
                open(stamp, 'w').close()
            if kind == 'main' and os.path.isdir(os.path.join(out, 'res')):
                package = ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package')
                libs.append((package, rewrite_res(name, os.path.join(out, 'res')), os.path.join(out, 'R.txt')))
    return libs


# vlayout 1.3.0 is built on the old support library: its class files are pointed at the AndroidX classes
SUPPORT_TO_ANDROIDX = [(b'android/support/annotation/', b'androidx/annotation/'),
                       (b'android/support/v4/util/', b'androidx/collection/'),
                       (b'android/support/v4/view/ViewCompat', b'androidx/core/view/ViewCompat'),
                       (b'android/support/v4/view/', b'androidx/viewpager/widget/'),
                       (b'android/support/v7/widget/', b'androidx/recyclerview/widget/')]


def jetify(data):
    """Rewrites the support-library names in a class file's constant pool (its UTF-8 entries)."""
    out, pos = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], 'big')
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = int.from_bytes(data[pos + 1:pos + 3], 'big')
            text = data[pos + 3:pos + 3 + length]
            for old, new in SUPPORT_TO_ANDROIDX:
                text = text.replace(old, new)
            out += bytes([1]) + len(text).to_bytes(2, 'big') + text
            pos += 3 + length
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}[tag]
            out += data[pos:pos + 1 + size]
            pos += 1 + size
            i += 1 if tag in (5, 6) else 0
        i += 1
    return bytes(out + data[pos:])


def rewrite_res(name, res):
    """What Debian's aapt v1 refuses in the AARs' resources, rewritten or dropped."""
    out = os.path.join(T, 'aar-res', name)
    if os.path.exists(out + '.done'):
        return out
    shutil.rmtree(out, ignore_errors=True)
    macros, fractions = {}, []
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
        fractions += re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', open(f, encoding='utf-8').read())
    for folder in os.listdir(res):
        api = re.search(r'-v(\d+)', folder)
        if api and int(api.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(res, folder)):
            src, dst = os.path.join(res, folder, f), os.path.join(out, folder, f)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copy(src, dst)
                continue
            text = open(src, encoding='utf-8').read()
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'android:lStar="[^"]*"', '', text)
            text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
                text = re.sub(r'@dimen/(%s)\b' % '|'.join(fractions), r'@fraction/\1', text) if fractions else text
                text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(dst, 'w', encoding='utf-8').write(text)
    open(out + '.done', 'w').close()
    return out


def dedupe_styleable(m):
    seen, out = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr [^>]*name="([^"]+)"', line)
        if a and a.group(1) in seen and line.rstrip().endswith('/>'):
            continue
        if a:
            seen.add(a.group(1))
        out.append(line)
    return '\n'.join(out)


def run_aapt(libs):
    gen = os.path.join(T, 'aapt')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')]
    for _, res, _ in libs:
        cmd += ['-S', res]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    cmd += ['-I', FRAMEWORK, '-m', '-J', gen, '--output-text-symbols', gen, '-F', os.path.join(T, 'resources.ap_')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')
    return os.path.join(gen, 'R.txt')


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, names=None):
    by_type = {}
    for (typ, name), (jtype, value) in sorted(symbols.items()):
        if names is not None and (typ, name) not in names:
            continue
        by_type.setdefault(typ, []).append('    public static %s %s = %s;' % (jtype, name, value.replace('{', 'new int[] {') if jtype == 'int[]' else value))
    body = ['package %s;' % package, '', 'public final class R {']
    for typ, fields in by_type.items():
        body += ['  public static final class %s {' % typ] + fields + ['  }']
    body.append('}')
    path = os.path.join(T, 'generated-sources/android', package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('\n'.join(body) + '\n')


VIEW_PACKAGES = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
                 'TextureView': 'android.view', 'WebView': 'android.webkit'}


def source_exists(cls, excluded):
    """A view class of the app's own or of stubs/: whether its source is in the build."""
    rel = cls.replace('.', '/')
    for root in ('src/main/java', 'stubs/android/java'):
        for ext in ('.kt', '.java'):
            if os.path.exists(os.path.join(ROOT, root, rel + ext)):
                return root != 'src/main/java' or not any(fnmatch.fnmatch(rel + ext, g) for g in excluded)
    return cls.startswith('android.') or os.path.exists(os.path.join(T, 'classes', rel + '.class'))


def write_synthetics(symbols, excluded):
    """kotlinx.android.synthetic.main.<layout>: one property per id, for Activity, Fragment and View."""
    ids = {name for (typ, name) in symbols if typ == 'id'}
    for layout in sorted(glob.glob(os.path.join(ROOT, 'src/main/res/layout*/*.xml'))):
        views = {}
        for el in ET.parse(layout).iter():
            vid = el.get(ANDROID_NS + 'id', '')
            if not vid.startswith('@+id/') and not vid.startswith('@id/'):
                continue
            name = vid.split('/', 1)[1]
            tag = el.tag
            if tag in ('include', 'merge', 'fragment', 'androidx.fragment.app.FragmentContainerView') or tag == 'view':
                tag = 'android.view.View' if tag != 'androidx.fragment.app.FragmentContainerView' else tag
            elif '.' not in tag:
                tag = VIEW_PACKAGES.get(tag, 'android.widget') + '.' + tag
            elif not source_exists(tag, excluded):
                tag = 'android.view.View'  # its class is not in the build yet
            if name in ids and name not in views:
                views[name] = tag
        layout_name = os.path.basename(layout)[:-4]
        for variant, receivers in (('', ('android.app.Activity', 'android.app.Dialog', 'androidx.fragment.app.Fragment')), ('.view', ('android.view.View',))):
            lines = ['@file:Suppress("UNCHECKED_CAST", "USELESS_CAST")',
                     'package kotlinx.android.synthetic.main.%s%s' % (layout_name, variant), '',
                     'import %s.R' % APP_PACKAGE, '']
            for name, cls in views.items():
                for receiver in receivers:
                    finder = 'view?.findViewById<android.view.View>' if receiver.endswith('Fragment') else 'findViewById<android.view.View>'
                    lines.append('val %s.%s: %s get() = %s(R.id.%s) as %s' % (receiver, name, cls, finder, name, cls))
            path = os.path.join(T, 'generated-sources/android/kotlinx/android/synthetic/main', layout_name + variant.replace('.', '_') + '.kt')
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'w').write('\n'.join(lines) + '\n')


def main():
    shutil.rmtree(os.path.join(T, 'generated-sources/android'), ignore_errors=True)
    libs = unpack_aars()
    symbols = read_symbols(run_aapt(libs))
    write_r(APP_PACKAGE, symbols)
    for package in APP_R_PACKAGES:
        write_r(package, symbols)
    done = {APP_PACKAGE}
    for package, _, rtxt in libs:
        if package in done or not os.path.exists(rtxt):
            continue
        done.add(package)
        write_r(package, symbols, set(read_symbols(rtxt)))
    write_synthetics(symbols, excludes())
    lay_out_sources(excludes())
    config = os.path.join(T, 'aar-test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write('\n'.join([
        'android_merged_manifest=' + os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
        'android_resource_apk=' + os.path.join(T, 'resources.ap_'),
        'android_merged_assets=' + os.path.join(ROOT, 'src/main/assets'),
        'android_custom_package=' + APP_PACKAGE, '']))


if __name__ == '__main__':
    main()
