#!/usr/bin/env python3
"""Links the app's resources and the AAR libraries' with Debian's aapt (Android 10).

Run by Maven (generate-sources) from the project root. It unpacks each AAR that
maven-dependency-plugin copied to target/aars, puts its classes on the class path
(target/classes), rewrites a copy of its res/ into the value syntax old aapt reads,
links everything into target/resources.ap_, writes R for the app and each library
package, and tells Robolectric where the binary resources are.
"""
import glob, os, re, shutil, subprocess, sys, tarfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")


def unpack(aar, res_root):
    name = os.path.splitext(os.path.basename(aar))[0]
    classes = os.path.join(TARGET, "classes")
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                extract_jar(z.read(entry), classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                version = re.search(r"-v(\d+)$", folder)
                if version and int(version.group(1)) >= 30:
                    continue
                path = os.path.join(res_root, name, entry[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(z.read(entry))
    res = os.path.join(res_root, name)
    return package, (res if os.path.isdir(res) else None)


def extract_jar(data, out):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith(".class") and not entry.startswith("META-INF/"):
                jar.extract(entry, out)


def rewrite(res):
    files = glob.glob(os.path.join(res, "**", "*.xml"), recursive=True)
    texts = {}
    macros = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
        texts[path] = text
    for path, text in texts.items():
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        while "@macro/" in text:
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'<attr([^>]*?) format="[^"]*"([^>]*?name="android:[^"]+")', r"<attr\1\2", text)
        text = re.sub(r'<attr(\s+name="android:[^"]+")([^>]*?) format="[^"]*"', r"<attr\1\2", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def api36_classes():
    """javac 17 reads no class file newer than 61: android-all 16's android/ classes are
    unpacked with that version number (their structure is the same), for compiling only."""
    out = os.path.join(TARGET, "api36")
    if os.path.isdir(os.path.join(out, "android")):
        return
    with zipfile.ZipFile(os.path.join(TARGET, "android-all-16.jar")) as jar:
        for info in jar.infolist():
            if info.filename.startswith("android/") and info.filename.endswith(".class"):
                data = bytearray(jar.read(info))
                data[6:8] = b"\x00\x3d"
                path = os.path.join(out, info.filename)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)


def merged_assets():
    """The app's assets plus its deploy asset: the runtime stand-in's rootfs as a tar (the
    package compresses it; aapt would unpack a .gz)."""
    out = os.path.join(TARGET, "assets")
    shutil.rmtree(out, ignore_errors=True)
    if os.path.isdir(ASSETS):
        shutil.copytree(ASSETS, out)
    script = os.path.join(ROOT, "stubs", "runtime", "mkrootfs.sh")
    if os.path.isfile(script):
        rootfs = os.path.join(TARGET, "runtime-rootfs")
        shutil.rmtree(rootfs, ignore_errors=True)
        subprocess.run(["sh", script, rootfs], check=True)
        os.makedirs(out, exist_ok=True)
        with tarfile.open(os.path.join(out, "runtime-rootfs.tar"), "w") as tar:
            for name in sorted(os.listdir(rootfs)):
                tar.add(os.path.join(rootfs, name), arcname=name)
    return out if os.path.isdir(out) else None


def main():
    api36_classes()
    aars = sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, dirs = [], []
    for aar in aars:
        package, res = unpack(aar, res_root)
        packages.append(package)
        if res:
            rewrite(res)
            dirs.append(res)
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(TARGET, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", MANIFEST, "-S", APP_RES]
    for res in dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", generated, "-F", apk,
                "--extra-packages", ":".join(sorted(set(packages)))]
    assets = merged_assets()
    if assets:
        command += ["-A", assets]
    subprocess.run(command, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=com.talverex.app\n")
        if assets:
            f.write("android_merged_assets=%s\n" % assets)


if __name__ == "__main__":
    sys.exit(main())
