#!/usr/bin/env python3
"""Readies the Android side of the Maven build (generate-sources), for the JVM and Robolectric.

- Unpacks each AndroidX AAR's classes onto Maven's class paths (target/classes, target/test-classes).
- Compiles res/ with Debian's aapt against framework-res.apk, with the AARs' resources and their R classes.
- Writes the manifest and test_config.properties that Robolectric reads.

Usage: prepare.py PROJECT_DIR ANDROID_ALL_JAR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, android_all = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'


def run(*cmd):
    return subprocess.run(cmd, check=True, capture_output=True, text=True).stdout


def unpack(aar, classes_dir, res_root, classes_done):
    """Puts the AAR's jars into classes_dir (unless done before); returns (package, res dir or None, has R ids)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        jars = [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in ([] if classes_done else jars):
            with zipfile.ZipFile(z.open(jar)) as j:
                for entry in j.namelist():
                    if entry.endswith("/"):
                        continue
                    out = entry
                    if entry.startswith("META-INF/") and entry.endswith(".kotlin_module"):
                        out = "META-INF/%s.kotlin_module" % name
                    path = os.path.join(classes_dir, out)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(j.read(entry))
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        res_dir = None
        if res:
            res_dir = os.path.join(res_root, name, "res")
            shutil.rmtree(res_dir, ignore_errors=True)
            for n in res:
                path = os.path.join(res_root, name, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(n)
                if n.startswith("res/values") and n.endswith(".xml"):
                    # aapt v1 rejects <id name="x"/>; the item form says the same.
                    text = data.decode()
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
                    data = text.encode()
                with open(path, "wb") as f:
                    f.write(data)
        has_ids = "R.txt" in names and z.read("R.txt").strip() != b""
    return package, res_dir, has_ids


def extra_framework_attrs(work):
    """A tiny "android" package with the attrs android-all has and API 29's framework-res lacks."""
    apk = os.path.join(work, "android-extra.apk")
    if os.path.exists(apk):
        return apk
    known = set(re.findall(r"android:\^?attr(?:-private)?/(\w+)", run("aapt", "dump", "resources", FRAMEWORK)))
    consts = run("javap", "-constants", "-cp", android_all, "android.R$attr")
    wanted = dict((n, int(v)) for n, v in re.findall(r"int (\w+) = (-?\d+);", consts) if n not in known)
    root = os.path.join(work, "android-extra")
    shutil.rmtree(root, ignore_errors=True)
    os.makedirs(os.path.join(root, "res", "values"))
    with open(os.path.join(root, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest %s package="android"/>\n' % ANDROID_NS)
    with open(os.path.join(root, "res", "values", "attrs.xml"), "w") as f:
        f.write("<resources>\n")
        for n, v in wanted.items():
            f.write('  <attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n' % n)
            f.write('  <public type="attr" name="%s" id="0x%08x"/>\n' % (n, v & 0xFFFFFFFF))
        f.write("</resources>\n")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(root, "AndroidManifest.xml"),
        "-S", os.path.join(root, "res"), "-I", FRAMEWORK, "-F", apk)
    return apk


def main():
    work = os.path.join(target, "android")
    os.makedirs(work, exist_ok=True)
    res_dirs, packages = [], []
    for kind, classes in (("main", "classes"), ("test", "test-classes")):
        classes_dir = os.path.join(target, classes)
        os.makedirs(classes_dir, exist_ok=True)
        for aar in sorted(glob.glob(os.path.join(target, "aar", kind, "*.aar"))):
            stamp = os.path.join(work, "unpacked", os.path.basename(aar))
            package, res_dir, has_ids = unpack(aar, classes_dir, os.path.join(work, "res"), os.path.exists(stamp))
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, "w").close()
            if kind == "main" and res_dir:
                res_dirs.append(res_dir)
            if kind == "main" and has_ids and package not in packages:
                packages.append(package)

    # The app's manifest, plus the activity that hosts createComposeRule(), is what Robolectric reads.
    with open(os.path.join(base, "src", "main", "AndroidManifest.xml")) as f:
        manifest = f.read()
    host = '        <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n'
    merged = manifest.replace("</application>", host + "    </application>", 1)
    merged_path = os.path.join(work, "AndroidManifest.xml")
    with open(merged_path, "w") as f:
        f.write(merged)
    app_package = re.search(r'package="([^"]+)"', manifest).group(1)

    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    resources_apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", merged_path, "-I", FRAMEWORK, "-I", extra_framework_attrs(work),
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(p for p in packages if p != app_package),
            "-J", gen, "-F", resources_apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    # The committed R.java of the app's own package is compiled as it is.
    os.remove(os.path.join(gen, *app_package.split("."), "R.java"))

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % merged_path)
        f.write("android_resource_apk=%s\n" % resources_apk)
        f.write("android_custom_package=%s\n" % app_package)


main()
