// Build step run by the pom (exec-maven-plugin, generate-sources), JDK only:
//  1. fills target/src with src/main/java and stubs/android, less the files named in the held-out list;
//  2. unzips each library AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into
//     target/test-classes) and copies its res/ for aapt, dropping what aapt v1 (API 29) cannot read;
//  3. runs Debian's aapt to make R.java (app and library packages) and target/resources.ap_ for Robolectric.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares the build in a fixed order. It rebuilds target/src, unpacks the library AARs into
 * target/classes or target/test-classes plus target/aar-res, and then runs aapt, which writes
 * R.java into the same target/src. Stamp files let later runs skip AARs already unpacked.
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources resolve at API
     * 29.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // framework attributes newer than API 29, unknown to aapt v1 with the Debian framework-res
    static final Pattern NEW_ATTRS = Pattern.compile(
        "android:(lStar|allowClickWhenDisabled|windowSplashScreen\\w*|enforceNavigationBarContrast"
        + "|enforceStatusBarContrast|fontProviderSystemFontFamily|windowOptOutEdgeToEdgeEnforcement"
        + "|preferKeepClear|requireDeviceScreenOn|dialogCornerRadius_?x)");

    /**
     * args[0] is the project base directory and args[1] the held-out list; a missing argument ends
     * in an ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path heldOut = Paths.get(args[1]);
        Path target = base.resolve("target");
        Set<String> held = new HashSet<>();
        // The held-out list has one path per line, relative to base, such as
        // "src/main/java/a/B.kt"; blank lines and lines starting with # are ignored.
        for (String l : Files.readAllLines(heldOut)) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) held.add(l);
        }
        Path src = target.resolve("src");
        // Emptying target/src first keeps files deleted or newly held out since an earlier run
        // from lingering.
        deleteTree(src);
        Files.createDirectories(src);
        int copied = copySources(base, base.resolve("src/main/java"), src, held)
            + copySources(base, base.resolve("stubs/android"), src, held);
        System.out.println("AndroidPrep: " + copied + " source files, " + held.size() + " held out");

        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        // Any AAR in aar/all that is not also in aar/main counts as test-only: its jars go to
        // test-classes and its res/ is not copied.
        Set<String> mainAars = new TreeSet<>();
        Path mainDir = target.resolve("aar/main");
        if (Files.isDirectory(mainDir)) try (Stream<Path> s = Files.list(mainDir)) {
            s.forEach(p -> mainAars.add(p.getFileName().toString()));
        }
        List<String[]> libs = new ArrayList<>(); // package, res dir
        Path allDir = target.resolve("aar/all");
        List<Path> aars = new ArrayList<>();
        // AARs are unpacked in name order, so a class path present in two jars ends with the later
        // jar's copy.
        if (Files.isDirectory(allDir)) try (Stream<Path> s = Files.list(allDir)) { s.sorted().forEach(aars::add); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            boolean main = mainAars.contains(name);
            // The suffix records the scope, so an AAR that moves between main and test is unpacked
            // again into the other folder; Jetify deletes both stamps after rewriting an AAR,
            // forcing a fresh unpack.
            Path stamp = target.resolve("aar-stamps").resolve(name + (main ? ".main" : ".test"));
            Path out = main ? classes : testClasses;
            Path resOut = resRoot.resolve(name);
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest != null) {
                    // The manifest is read even for stamped AARs, because aapt needs every main
                    // package on each run.
                    String m = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                    // The first package="..." in the raw text is taken; the XML is not parsed.
                    Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    if (mm.find()) pkg = mm.group(1);
                }
                boolean hasRes = false;
                if (!Files.exists(stamp)) {
                    deleteTree(resOut);
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry ze = e.nextElement();
                        String n = ze.getName();
                        if (ze.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzip(zip.getInputStream(ze), out);
                        } else if (main && n.startsWith("res/")) {
                            // The second path segment is the resource folder, so
                            // res/values-v31/values.xml gives "values-v31", which tooNew rejects.
                            String dir = n.split("/")[1];
                            if (tooNew(dir)) continue;
                            Path f = resOut.resolve(n);
                            Files.createDirectories(f.getParent());
                            byte[] data = zip.getInputStream(ze).readAllBytes();
                            if (n.endsWith(".xml")) data = patchXml(new String(data, "UTF-8")).getBytes("UTF-8");
                            Files.write(f, data);
                        }
                    }
                    Files.createDirectories(stamp.getParent());
                    Files.createFile(stamp);
                }
                // This is checked on disk, not in the loop, so a stamped AAR skipped this run
                // still supplies the res/ it extracted earlier.
                hasRes = Files.isDirectory(resOut.resolve("res"));
                if (main && pkg != null) libs.add(new String[] {pkg, hasRes ? resOut.resolve("res").toString() : null});
            }
        }
        runAapt(base, target, src, libs);
    }

    /**
     * Only the first -vN qualifier counts: "values-v31" gives 31 > 29 and is dropped,
     * "drawable-v21" stays, and "values-night" has no match and stays.
     */
    static boolean tooNew(String dir) {
        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    static String patchXml(String s) {
        // Turns self-closing and empty <id> elements into <item type="id"> entries.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // drop attributes / style items that name framework attrs newer than API 29
        s = s.replaceAll("\\s" + NEW_ATTRS.pattern() + "=\"[^\"]*\"", "");
        // Removes style items that set a new attribute, but only ones whose body is plain text
        // without nested elements.
        s = s.replaceAll("<item name=\"" + NEW_ATTRS.pattern() + "\"[^>]*>[^<]*</item>", "");
        s = s.replaceAll("<attr name=\"" + NEW_ATTRS.pattern() + "\"\\s*/>", "");
        return s;
    }

    /**
     * Builds a single aapt package call; -m creates package folders under src for each R.java, and
     * --auto-add-overlay lets later -S folders add resources the app lacks.
     */
    static void runAapt(Path base, Path target, Path src, List<String[]> libs) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", FRAMEWORK, "-J", src.toString(), "-F", target.resolve("resources.ap_").toString()));
        Path appRes = base.resolve("src/main/res");
        // App resources go in before any library folder, so under aapt's left-to-right precedence
        // they win over same-named library resources.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Set<String> pkgs = new TreeSet<>();
        for (String[] l : libs) {
            pkgs.add(l[0]);
            if (l[1] != null) { cmd.add("-S"); cmd.add(l[1]); }
        }
        // The app's own package gets its R from the manifest, so it is excluded; the other
        // packages are joined with colons, as in "a.b:c.d".
        pkgs.remove("com.norvotia.followread");
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build log; a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static int copySources(Path base, Path from, Path to, Set<String> held) throws IOException {
        if (!Files.isDirectory(from)) return 0;
        int n = 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            // Held-out entries are matched relative to base, while dest is relative to from, so
            // both trees merge into one package layout under target/src.
            String rel = base.relativize(f).toString().replace('\\', '/');
            if (held.contains(rel)) continue;
            String name = f.getFileName().toString();
            // Only .kt and .java files are copied and counted.
            if (!name.endsWith(".kt") && !name.endsWith(".java")) continue;
            Path dest = to.resolve(from.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            n++;
        }
        return n;
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Skips directories and META-INF .SF signature files.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                Path f = out.resolve(e.getName()).normalize();
                // An entry that normalizes to a path outside out, such as "../x", is skipped.
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order lists children before their parent directories, so each directory is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
