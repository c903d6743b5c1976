"""Does the Android build's resource part for Maven: unpacks the AARs that copy-dependencies put in target/,
makes R and target/resources.ap_ with Debian's aapt, and points Robolectric at that APK."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = 16844359  # android:lStar, which the API-29 framework-res lacks


def unpack(folder, classes):
    """Unzips each AAR and its jars into the classes folder; returns the unpacked folders."""
    done = []
    for aar in sorted(glob.glob(f'{T}/{folder}/*.aar')):
        out = f'{T}/aar/{os.path.basename(aar)[:-4]}'
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in glob.glob(f'{out}/classes.jar') + glob.glob(f'{out}/libs/*.jar'):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        done.append(out)
    return done


def rewrite(text, macros):
    """Turns what aapt v1 can't read in a library's resources into what it can."""
    text = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen (name="[^"]+")>([\d.]+%)</dimen>', r'<item \1 type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:\w+")', r'<attr \1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>|\s*<item name="android:lStar">[^<]*</item>|\s+android:lStar="[^"]*"', '', text)
    return text.replace('"@id/', '"@+id/')


def library_res(aars):
    """Copies each library's res folder, rewritten; returns (res folders, packages)."""
    libs = [a for a in aars if os.path.isdir(f'{a}/res') and os.path.getsize(f'{a}/R.txt') > 0]
    macros = {}
    for f in glob.glob(f'{T}/aar/*/res/values/*.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    folders, packages = [], []
    for lib in libs:
        out = f'{T}/libres/{os.path.basename(lib)}'
        shutil.rmtree(out, ignore_errors=True)
        for src in glob.glob(f'{lib}/res/*'):
            version = re.search(r'-v(\d+)', os.path.basename(src))
            if version and int(version.group(1)) > 29:
                continue
            dst = f'{out}/{os.path.basename(src)}'
            os.makedirs(dst)
            for f in os.listdir(src):
                if f.endswith('.xml'):
                    open(f'{dst}/{f}', 'w', encoding='utf-8').write(rewrite(open(f'{src}/{f}', encoding='utf-8').read(), macros))
                else:
                    shutil.copy(f'{src}/{f}', dst)
        folders.append(out)
        packages.append(re.search(r'package="([^"]+)"', open(f'{lib}/AndroidManifest.xml').read()).group(1))
    return folders, packages


def put_back_lstar(gen):
    """core reads R.styleable.ColorStateListItem_android_lStar: adds it to the arrays aapt wrote without it."""
    for path in glob.glob(f'{gen}/**/R.java', recursive=True):
        text = open(path).read()
        found = re.search(r'ColorStateListItem = \{([^}]*)\};', text)
        if not found:
            continue
        old = [int(i, 16) for i in found.group(1).replace(',', ' ').split()]
        new = sorted(old + [LSTAR])
        text = re.sub(r'ColorStateListItem_(\w+) = (\d+);',
                      lambda m: f'ColorStateListItem_{m.group(1)} = {new.index(old[int(m.group(2))])};', text)
        text = text.replace(found.group(0), 'ColorStateListItem = {' + ', '.join(map(hex, new)) + '};\n'
                            + f'        public static final int ColorStateListItem_android_lStar = {new.index(LSTAR)};')
        open(path, 'w').write(text)


aars = unpack('aars', f'{T}/classes')
unpack('test-aars', f'{T}/test-classes')
folders, packages = library_res(aars)
gen = f'{T}/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res', '-I', FRAMEWORK, '--extra-packages', ':'.join(packages), '-J', gen, '-F', f'{T}/resources.ap_']
for folder in folders:
    command += ['-S', folder]
subprocess.run(command, check=True)
put_back_lstar(gen)
os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(f'android_resource_apk={T}/resources.ap_\n')
