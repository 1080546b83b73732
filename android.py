#!/usr/bin/env python3
# Android build step, run by Maven in the initialize phase: Maven can't put AARs on a class path,
# so this fetches the graph of pom.xml's profile "aars", unpacks the classes of its libraries into
# target/classes, and compiles the resources of the app and its libraries with Debian's aapt into
# R classes and the resource table that Robolectric reads. Runs once; `mvn clean` redoes it.
import os, re, subprocess, zipfile
from xml.etree import ElementTree as ET

T = os.path.abspath("target")
CLASSES, LIBS, GEN = f"{T}/classes", f"{T}/aars", f"{T}/generated-sources/r"
REPO = os.path.expanduser("~/.m2/repository")
if os.path.exists(f"{T}/android.done"):
    raise SystemExit


def mvn(*args):
    subprocess.run(["mvn", "-q", "-B", *args], check=True)


# The whole graph; what Maven puts on the class path itself (a jar under a plain dependency) stays.
mvn("dependency:tree", "-P", "aars", "-Dverbose", f"-DoutputFile={T}/tree.txt")
ns = {"m": "http://maven.apache.org/POM/4.0.0"}
profile = {d.findtext("m:artifactId", namespaces=ns) for d in ET.parse("pom.xml").findall(".//m:profile//m:dependency", ns)}
onpath, found, inprofile = set(), {}, False
for line in open(f"{T}/tree.txt").read().splitlines()[1:]:
    indent, g, a, t, v = re.match(r"([|\s]*)[+\\]- \(?([^:]+):([^:]+):([^:]+):([^:]+):", line).groups()
    if not indent:
        inprofile = a in profile
    if t == "jar" and not inprofile:
        onpath.add((g, a))
    key = tuple(int(n) for n in re.findall(r"\d+", v))
    if found.get((g, a), ((),))[0] < key:
        found[(g, a)] = (key, v)


def packaging(g, a, v):
    pom = open(f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").read()
    return (re.findall(r"<packaging>(\w+)", pom) or ["jar"])[0]


# One version a module, the highest; a multiplatform root whose -android or -jvm variant is there
# is left out.
libs = [(g, a, v, packaging(g, a, v)) for (g, a), (_, v) in sorted(found.items())
        if (g, a) not in onpath and not {(g, a + "-android"), (g, a + "-jvm")} & found.keys()]
deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
               f"<type>{'aar' if p == 'aar' else 'jar'}</type><exclusions><exclusion><groupId>*</groupId>"
               "<artifactId>*</artifactId></exclusion></exclusions></dependency>" for g, a, v, p in libs if p != "pom")
os.makedirs(f"{T}/flat", exist_ok=True)
open(f"{T}/flat/pom.xml", "w").write(
    '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>flat</groupId>'
    f"<artifactId>flat</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
mvn("-f", f"{T}/flat/pom.xml", "dependency:copy-dependencies", "-Dmdep.prependGroupId", f"-DoutputDirectory={LIBS}")


def unpack(jar):
    for e in jar.infolist():
        n = e.filename
        if n.endswith("/") or n.endswith("module-info.class") or n.startswith("META-INF/versions/"):
            continue
        os.makedirs(os.path.dirname(f"{CLASSES}/{n}"), exist_ok=True)
        with open(f"{CLASSES}/{n}", "ab" if n.startswith("META-INF/services/") else "wb") as out:
            out.write(jar.read(e))


# aapt 1 reads neither the <id name=".."/> shorthand nor API 29's missing android:lStar.
FIXES = [(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>'),
         (rb'<attr name="android:lStar"\s*/>', rb'<attr name="android_lStar" format="float"/>')]
res, packages = ["src/main/res"], []
for f in sorted(os.listdir(LIBS)):
    z = zipfile.ZipFile(f"{LIBS}/{f}")
    if not f.endswith(".aar"):
        unpack(z)
        continue
    for n in z.namelist():
        if n == "classes.jar" or re.match(r"libs/.*\.jar$", n):
            unpack(zipfile.ZipFile(z.open(n)))
        elif n.startswith("res/") and not n.endswith("/"):
            data = z.read(n)
            for old, new in FIXES:
                data = re.sub(old, new, data)
            os.makedirs(os.path.dirname(f"{LIBS}/{f[:-4]}/{n}"), exist_ok=True)
            open(f"{LIBS}/{f[:-4]}/{n}", "wb").write(data)
    if "R.txt" in z.namelist() and z.read("R.txt").strip():
        res.append(f"{LIBS}/{f[:-4]}/res")
        packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())

os.makedirs(GEN, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                *[a for r in res if os.path.isdir(r) for a in ("-S", r)], "-J", GEN,
                "--extra-packages", ":".join(packages), "-F", f"{T}/resources.ap_"], check=True)
subprocess.run(["javac", "-nowarn", "-d", CLASSES,
                *[f"{d}/{f}" for d, _, fs in os.walk(GEN) for f in fs]], check=True)
os.makedirs(f"{CLASSES}/com/android/tools", exist_ok=True)
open(f"{CLASSES}/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
    f"android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.velrerio.app\n")
open(f"{T}/android.done", "w").close()
