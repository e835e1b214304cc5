// Build step run by Maven (exec-maven-plugin, generate-sources): turns the app's Android dependencies and
// resources into what javac and Robolectric need, since there is no Android Gradle plugin here.
//  1. reads the dependency list that maven-dependency-plugin wrote (class-path order, with scopes);
//  2. jetifies the pre-AndroidX AARs, unpacks every AAR, copies its classes into target/classes
//     (test-scope ones into target/test-classes);
//  3. builds a small "android" package with the framework attributes that framework-res.apk lacks;
//  4. runs aapt: R.java and the resource package, then an R class for every library package;
//  5. writes Robolectric's test_config.properties.
// Usage: java -cp <jetifier> AndroidPrep.java <basedir> <deps.txt> <framework-res.apk>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    /**
     * Used three ways: libraries with this manifest package get no extra R class, the library R
     * classes extend this package's R, and Robolectric is told this is the custom package.
     */
    static final String APP_PACKAGE = "com.minenix.balado";
    /**
     * Matched on the Maven group alone, so every AAR artifact of these groups goes through jetify
     * before it is unpacked.
     */
    static final Set<String> PRE_ANDROIDX = Set.of("com.afollestad.material-dialogs", "me.zhanghai.android.materialprogressbar", "com.astuetz");

    record Dep(String group, String artifact, String type, String version, String scope, File file) {}

    /**
     * Set once at the start of main; jetify, buildFrameworkExtra and the output paths in main all
     * resolve under target, so they rely on main having set it first.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<Dep> deps = readDeps(Paths.get(args[1]));
        Path frameworkRes = Paths.get(args[2]);

        List<Path> resDirs = new ArrayList<>();
        List<String> libPackages = new ArrayList<>();
        // Dependencies are walked in class-path order, so resDirs and libPackages keep that order,
        // and a class file unpacked later replaces an earlier one with the same name.
        for (Dep d : deps) {
            if (!d.type().equals("aar")) continue;
            File aar = PRE_ANDROIDX.contains(d.group()) ? jetify(d) : d.file();
            // The unpack folder is named group-artifact-version and is not emptied first, so files
            // from an earlier run that the AAR no longer holds stay in place.
            Path dir = target.resolve("aar").resolve(d.group() + "-" + d.artifact() + "-" + d.version());
            boolean test = d.scope().equals("test");
            Path classesOut = target.resolve(test ? "test-classes" : "classes");
            unpack(aar, dir);
            for (Path jar : jarsOf(dir)) unpack(jar.toFile(), classesOut, e -> e.endsWith(".class"));
            // Test-scope AARs contribute classes only: no resource folder and no library R class.
            if (test) continue;
            Path res = dir.resolve("res");
            // A res folder that holds only empty subfolders is not passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixIdShorthand(res);
                resDirs.add(res);
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Duplicates and the app's own package are skipped, since aapt already writes the
            // app's R.java itself.
            if (pkg != null && !pkg.equals(APP_PACKAGE) && !libPackages.contains(pkg)) libPackages.add(pkg);
        }

        // Throws NoSuchElementException when android-all is absent from the list; its jar supplies
        // android.R$attr to buildFrameworkExtra.
        Dep androidAll = deps.stream().filter(d -> d.artifact().equals("android-all")).findFirst().orElseThrow();
        Path extra = buildFrameworkExtra(frameworkRes, androidAll.file());

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("robolectric/resources.ap_");
        Files.createDirectories(apk.getParent());
        // The -I packages supply the android: resources that the app's resources refer to. With
        // --auto-add-overlay, the later -S folders may add resources that the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-I", extra.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // The app's res comes first and then the libraries in class-path order; aapt v1 gives the
        // leftmost -S folder precedence when a resource appears in several.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        capture(cmd);
        // Must follow aapt, because it reads and rewrites the R.java that aapt just generated.
        writeLibraryRs(gen, libPackages);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Dep> readDeps(Path list) throws IOException {
        List<Dep> deps = new ArrayList<>();
        // Matches lines such as "   g:a:aar:1.0:compile:/p/a.aar". The optional group absorbs a
        // classifier, as in "g:a:jar:linux:1.0:test:/p", and the path must start with "/" and ends
        // at the first space.
        Pattern p = Pattern.compile("^\\s+([^:\\s]+):([^:]+):([^:]+):(?:[^:]+:)?([^:]+):(compile|runtime|provided|test|system):(/[^ ]+)");
        for (String line : Files.readAllLines(list)) {
            // Colour escape sequences are turned into spaces before matching; header and blank
            // lines do not match and are skipped.
            Matcher m = p.matcher(line.replaceAll("\u001b\\[[0-9;]*m", " "));
            if (m.find()) deps.add(new Dep(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), new File(m.group(6))));
        }
        return deps;
    }

    @SuppressWarnings("deprecation")
    static File jetify(Dep d) throws Exception {
        File out = target.resolve("jetified").resolve(d.file().getName()).toFile();
        // The jetified copy is reused while it is at least as new as the source AAR.
        if (out.isFile() && out.lastModified() >= d.file().lastModified()) return out;
        out.getParentFile().mkdirs();
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(Set.of(new FileMapping(d.file(), out)), true, false);
        return out;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static List<Path> jarsOf(Path aarDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then the libs jars sorted by path, so a libs jar overwrites a
        // same-named class from classes.jar.
        if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        return jars;
    }

    static void unpack(File zip, Path dir) throws IOException { unpack(zip, dir, e -> true); }

    static void unpack(File zip, Path dir, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // After normalizing, an entry such as "../x" that resolves outside dir stops the
                // unpack with an IOException.
                if (!out.startsWith(dir)) throw new IOException("Entry outside its folder: " + e.getName());
                Files.createDirectories(out.getParent());
                // Copies only the bytes of the current entry from the stream, replacing any
                // existing file.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 rejects the newer {@code <id name="x"/>} shorthand. */
    static void fixIdShorthand(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files directly inside a folder whose name starts with values (values,
            // values-v21, ...) are scanned. For example, <id name="foo"/> becomes <item type="id"
            // name="foo"/>. A file is rewritten only when something changed.
            for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f);
                String fixed = xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                if (!fixed.equals(xml)) Files.writeString(f, fixed);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        // Takes the first package="..." in the raw text; a missing manifest or attribute gives
        // null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** The android:attr names that android-all's R$attr has and framework-res.apk (API 29) lacks, at their real ids. */
    static Path buildFrameworkExtra(Path frameworkRes, File androidAll) throws Exception {
        Path out = target.resolve("framework-extra/framework-extra.apk");
        // An existing apk is returned as is, even when framework-res or android-all has changed
        // since it was built.
        if (Files.isRegularFile(out)) return out;
        Set<String> known = new HashSet<>();
        // Collects the attr names that framework-res already defines, taken from dump lines
        // containing "android:attr/<name>:".
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(capture(List.of("aapt", "dump", "resources", frameworkRes.toString())));
        while (m.find()) known.add(m.group(1));
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent keeps this tool's own class path out of the lookup, so android.R$attr
        // comes from the android-all jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toURI().toURL()}, null)) {
            for (Field f : loader.loadClass("android.R$attr").getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || known.contains(f.getName())) continue;
                int id = f.getInt(null);
                // Keeps only ids whose package byte and type byte are both 0x01; for example,
                // 0x01010550 passes and 0x01020000 is skipped.
                if ((id & 0xffff0000) != 0x01010000) continue;
                // The wide format list lets a value of any of these kinds be given for the
                // attribute.
                attrs.append("  <attr name=\"").append(f.getName()).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
                // public.xml pins each attribute to its android-all id, so references compiled
                // against this package match the runtime ids.
                pub.append("  <public type=\"attr\" name=\"").append(f.getName()).append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        Path dir = out.getParent();
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt build this package with non-application resource ids, matching the
        // framework package it stands in for.
        capture(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", out.toString()));
        return out;
    }

    /** The app's R with non-final nested classes, and for each library package an R whose classes extend them. */
    static void writeLibraryRs(Path gen, List<String> packages) throws IOException {
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Drops final from every nested class so the library R classes below can extend them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        List<String> kinds = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) kinds.add(m.group(1));
        for (String pkg : packages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            // For example, the kind string produces "public static final class string extends
            // com.minenix.balado.R.string {}", so lib.R.string.x resolves through inheritance to
            // the app's field.
            for (String k : kinds) sb.append("  public static final class ").append(k).append(" extends ").append(APP_PACKAGE).append(".R.").append(k).append(" {}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }
    }

    static String capture(List<String> cmd) throws Exception {
        // Stderr is merged into stdout and read to the end before waitFor, so the child does not
        // stall on a full pipe. A nonzero exit throws with the command and its output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("Failed: " + String.join(" ", cmd) + "\n" + text);
        return text;
    }
}
