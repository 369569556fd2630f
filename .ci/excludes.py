#!/usr/bin/env python3
"""Recomputes each part's compiler excludes: the files that do not compile yet.

Compiles every file of a part with javac against the stubs, the parts it depends on and the
libraries, drops the files that javac names in an error, and repeats until the rest compiles.
Prints what came in and what fell out; with --write, rewrites the <excludes> of each NNN/pom.xml.
Run from the project's root after `mvn -B -q -pl stubs install -DskipTests` has built the stubs
(or pass --stubs to compile them here too). Usage: .ci/excludes.py [--write] [--stubs] [part ...]
"""
import glob, os, re, shutil, subprocess, sys, tempfile

ORDER = ["007_service", "005_gl", "002_gl", "001_kd", "003_gl", "004_gl", "006_report", "008_upgradeservice"]
DEPS = {"007_service": [], "005_gl": [], "002_gl": ["005_gl", "007_service"], "001_kd": ["005_gl"],
        "003_gl": ["005_gl"], "004_gl": ["005_gl", "002_gl", "007_service"], "006_report": ["005_gl"], "008_upgradeservice": ["005_gl"]}
ERR = re.compile(r"^(/[^:]+\.java):\d+: error:", re.M)
EXCL = re.compile(r"(\s*<!-- files that do not compile yet.*?-->\s*<excludes>)(.*?)(\s*</excludes>)", re.S)


def libs():
    out = os.path.join(tempfile.gettempdir(), "gl-cp.txt")
    subprocess.run(["mvn", "-B", "-q", "-pl", "stubs", "dependency:build-classpath", "-Dmdep.outputFile=" + out],
                   check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip()


def javac(files, cp, out):
    if os.path.exists(out):
        shutil.rmtree(out)
    os.makedirs(out)
    if not files:
        return 0, ""
    argf = os.path.join(out, "..", os.path.basename(out) + ".args")
    with open(argf, "w") as f:
        f.write("\n".join(files))
    r = subprocess.run(["javac", "-d", out, "-cp", cp, "-encoding", "UTF-8", "-implicit:none", "-sourcepath", "",
                        "-proc:none", "-nowarn", "-Xmaxerrs", "1000000", "-J-Xmx6g", "@" + argf],
                       capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def current_excludes(part):
    m = EXCL.search(open(os.path.join(part, "pom.xml"), encoding="utf-8").read())
    return set(re.findall(r"<exclude>(.*?)</exclude>", m.group(2))) if m else set()


def write_excludes(part, excl):
    p = os.path.join(part, "pom.xml")
    text = open(p, encoding="utf-8").read()
    body = "".join(f"\n            <exclude>{e}</exclude>" for e in sorted(excl))
    text = EXCL.sub(lambda m: m.group(1) + body + m.group(3), text)
    open(p, "w", encoding="utf-8").write(text)


def main():
    args = [a for a in sys.argv[1:] if not a.startswith("--")]
    parts = [p for p in ORDER if not args or p in args]
    work = os.path.join(tempfile.gettempdir(), "gl-excl")
    os.makedirs(work, exist_ok=True)
    cp = libs()
    if "--stubs" in sys.argv:
        files = sorted(glob.glob("stubs/src/main/java/**/*.java", recursive=True))
        rc, log = javac([os.path.abspath(f) for f in files], cp, os.path.join(work, "stubs")) if files else (0, "")
        if rc:
            print(log[-5000:])
            sys.exit("stubs do not compile")
        stubs = os.path.join(work, "stubs")
    else:
        stubs = os.path.abspath("stubs/target/classes")
    outs = {}
    for part in ORDER:
        src = os.path.abspath(os.path.join(part, "src/main/java"))
        out = os.path.join(work, part)
        outs[part] = out
        if part not in parts:
            outs[part] = os.path.abspath(os.path.join(part, "target/classes"))
            continue
        pcp = ":".join([stubs] + [outs[d] for d in DEPS[part]] + [cp])
        files = set(os.path.abspath(f) for f in glob.glob(src + "/**/*.java", recursive=True))
        good = set(files)
        rounds = 0
        while True:
            rc, log = javac(sorted(good), pcp, out)
            rounds += 1
            with open(out + ".round%d.log" % rounds, "w") as f:
                f.write(log)
            bad = set(ERR.findall(log)) & good
            if rc == 0:
                break
            if not bad:
                print(log[-3000:])
                sys.exit(part + ": javac failed without naming a file")
            good -= bad
        excl = {os.path.relpath(f, src) for f in files - good}
        old = current_excludes(part)
        came, fell = old - excl, excl - old
        print(f"{part}: {len(files) - len(excl)} of {len(files)} files compile; {len(came)} came in, {len(fell)} fell out")
        for f in sorted(fell):
            print("  fell out:", f)
        if "--write" in sys.argv:
            write_excludes(part, excl)


if __name__ == "__main__":
    main()
