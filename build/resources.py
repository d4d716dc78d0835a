#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources (see pom.xml).

The AARs that maven-dependency-plugin copied to target/aars are unpacked: their classes (classes.jar and libs/*.jar)
go onto the classpath in target/classes, their resources are compiled by aapt2 and linked with src/main/res and
src/main/AndroidManifest.xml into target/resources.apk, the APK that Robolectric loads. From the linked symbols it
writes an R class for this library and for every library package (non-final ids, as in an Android library module)
and Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AAPT2 = shutil.which("aapt2") or "/usr/lib/android-sdk/build-tools/debian/aapt2"
CHUNK = 400  # fields initialised per method, so that no method of R passes the JVM's 64 KiB limit


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt2 failed: " + " ".join(args) + "\n" + result.stdout + result.stderr)


def newer(target, *sources):
    if not os.path.exists(target):
        return True
    mtime = os.path.getmtime(target)
    return any(os.path.getmtime(s) > mtime for s in sources)


def inline_macros(res_dir):
    """Debian's aapt2 predates <macro>: each macro is a plain value, so it is written in where it is used."""
    macros = {}
    values = glob.glob(os.path.join(res_dir, "values*", "*.xml"))
    for path in values:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
    if not macros:
        return
    for path in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        changed = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        changed = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], changed)
        if changed != text:
            open(path, "w", encoding="utf-8").write(changed)


def unpack(aar, work, classes):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(work, name)
    stamp = os.path.join(out, ".unpacked")
    if newer(stamp, aar):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            inline_macros(res)
            run(AAPT2, "compile", "--dir", res, "-o", os.path.join(out, "res.zip"))
        open(stamp, "w").close()
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith(".class") and not entry.startswith("META-INF/") and entry != "module-info.class":
                        z.extract(entry, classes)
    return out


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def read_symbols(path):
    """R.txt lines: `int type name value` or `int[] styleable name { v, ... }`."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, merged, sources):
    by_type = {}
    for key in names:
        if key in merged:
            by_type.setdefault(key[0], []).append(key[1])
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type in sorted(by_type):
        fields = sorted(by_type[res_type])
        lines.append("    public static final class %s {" % res_type)
        inits = []
        for field in fields:
            kind, value = merged[(res_type, field)]
            if kind == "int[]":
                lines.append("        public static int[] %s;" % field)
                inits.append("%s = new int[] %s;" % (field, value))
            elif res_type == "styleable":
                lines.append("        public static final int %s = %s;" % (field, value))
            else:
                lines.append("        public static int %s;" % field)
                inits.append("%s = %s;" % (field, value))
        chunks = [inits[i:i + CHUNK] for i in range(0, len(inits), CHUNK)]
        lines.append("        static {")
        lines += ["            init%d();" % i for i in range(len(chunks))]
        lines.append("        }")
        for i, chunk in enumerate(chunks):
            lines.append("        private static void init%d() {" % i)
            lines += ["            " + init for init in chunk]
            lines.append("        }")
        lines.append("    }")
    lines.append("}")
    path = os.path.join(sources, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    work = os.path.join(target, "aar")
    classes = os.path.join(target, "classes")
    sources = os.path.join(target, "generated-sources", "r")
    os.makedirs(classes, exist_ok=True)
    libraries = [unpack(aar, work, classes) for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar")))]

    # Framework resources newer than Debian's framework-res.apk (API 29), with the ids android-all 15 gives them.
    extras_dir = os.path.join(base, "build", "android-extras")
    extras = os.path.join(target, "android-extras.apk")
    if newer(extras, *glob.glob(os.path.join(extras_dir, "*"))):
        run(AAPT2, "compile", "--dir", os.path.join(extras_dir, "res"), "-o", os.path.join(target, "android-extras.zip"))
        run(AAPT2, "link", "-o", extras, "--manifest", os.path.join(extras_dir, "AndroidManifest.xml"),
            "-I", FRAMEWORK, "-x",
            os.path.join(target, "android-extras.zip"))

    own = os.path.join(target, "res.zip")
    run(AAPT2, "compile", "--dir", os.path.join(base, "src", "main", "res"), "-o", own)
    apk = os.path.join(target, "resources.apk")
    symbols = os.path.join(target, "R.txt")
    link = [AAPT2, "link", "-o", apk, "-I", FRAMEWORK, "-I", extras, "--auto-add-overlay",
            "--manifest", os.path.join(base, "src", "main", "AndroidManifest.xml"),
            "--output-text-symbols", symbols]
    for library in libraries:
        if os.path.exists(os.path.join(library, "res.zip")):
            link += ["-R", os.path.join(library, "res.zip")]
    link += ["-R", own]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        link += ["-A", assets]
    run(*link)

    merged = read_symbols(symbols)
    shutil.rmtree(sources, ignore_errors=True)
    write_r("im.crisp.client", merged.keys(), merged, sources)
    for library in libraries:
        r_txt = os.path.join(library, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            write_r(package_of(os.path.join(library, "AndroidManifest.xml")), read_symbols(r_txt).keys(), merged, sources)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=im.crisp.client\n"
                            % (apk, os.path.join(base, "src", "main", "AndroidManifest.xml")))


if __name__ == "__main__":
    main()
