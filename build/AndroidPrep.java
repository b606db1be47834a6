/*
 * Prepares AAR libraries for a build that runs aapt and Robolectric directly. main runs fetch
 * first, then walks target/aar/main and target/aar/test in file-name order. It copies plain jars
 * and each AAR's jars into target/aar/lib and unpacks the res folders of main libraries. The walk
 * grows one aapt command with a -S per unpacked folder, plus a sorted set of packages that can
 * only be inserted as --extra-packages once the walk ends. aapt then runs, and the config file is
 * written last.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by the pom in `initialize`. It has Maven copy the libraries of build/libs.txt, flat
 * and without their dependencies, to target/aar/{main,test}, takes classes.jar and libs/*.jar out of
 * each AAR into target/aar/lib, unpacks their res folders so that Debian's aapt
 * (API 29) can read them, packages the app's resources with them into target/aar/app.apk, keeps
 * aapt's R.java of each library package, and writes the test_config.properties through which
 * Robolectric finds the manifest and the resource apk.
 */
public class AndroidPrep {
    /**
     * Captures the first package attribute in the manifest text, e.g. package="a.b" gives a.b;
     * only one find() is made, so later matches are ignored.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /** Resource folders of API 31 and up: only dynamic colour reads them, and aapt rejects them. */
    private static final Pattern NEW_API_DIR = Pattern.compile("res/[^/]*-v(3[1-9]|[4-9][0-9])/.*");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path aar = base.resolve("target/aar");
        // Must finish before the loop, which lists target/aar/main and target/aar/test, folders
        // that only the Maven copy creates.
        fetch(base, aar, args[1]);
        // The app's own res is the first -S, and library folders follow in file-name order; -m
        // with -J has aapt write R.java sources under gen.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", aar.resolve("gen").toString(), "-F", aar.resolve("app.apk").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Sorted and deduplicated, so two libraries with one package add it once and the joined
        // list is the same on every run.
        TreeSet<String> packages = new TreeSet<>();
        for (String kind : List.of("main", "test")) {
            Path lib = Files.createDirectories(aar.resolve("lib/" + kind));
            List<Path> files;
            try (var list = Files.list(aar.resolve(kind))) {
                // Files.list gives no order, so sorting fixes both the jar copies and the order of
                // the -S options.
                files = list.sorted().toList();
            }
            for (Path f : files) {
                String name = f.getFileName().toString();
                if (name.endsWith(".jar")) {
                    Files.copy(f, lib.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                // Any other file is taken as an AAR minus its four-character extension, e.g.
                // foo.aar becomes foo.
                name = name.substring(0, name.length() - 4);
                Path res = aar.resolve("res/" + name);
                boolean hasRes = false;
                String pkg = null;
                boolean hasR = false;
                try (ZipFile zip = new ZipFile(f.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String p = e.getName();
                        if (e.isDirectory()) continue;
                        if (p.equals("classes.jar")) {
                            // Renamed after the library so that the classes.jar of several AARs do
                            // not overwrite each other: foo.aar gives lib/main/foo.jar.
                            copy(zip, e, lib.resolve(name + ".jar"));
                        } else if (p.startsWith("libs/") && p.endsWith(".jar")) {
                            copy(zip, e, lib.resolve(name + "-" + p.substring(5)));
                        } else if (p.equals("R.txt")) {
                            // An empty R.txt counts as no resources, and so does a size of -1,
                            // which getSize returns when the size is unknown.
                            hasR = e.getSize() > 0;
                        } else if (p.equals("AndroidManifest.xml")) {
                            Matcher m = PACKAGE.matcher(read(zip, e));
                            if (m.find()) pkg = m.group(1);
                        } else if (kind.equals("main") && p.startsWith("res/") && !NEW_API_DIR.matcher(p).matches()) {
                            Path out = res.resolve(p.substring(4));
                            Files.createDirectories(out.getParent());
                            // XML goes through fix; other files such as images are copied byte for
                            // byte.
                            if (p.endsWith(".xml")) {
                                Files.writeString(out, fix(read(zip, e)));
                            } else {
                                copy(zip, e, out);
                            }
                            hasRes = true;
                        }
                    }
                }
                // A package reaches aapt only from a main library with a non-empty R.txt and a
                // package in its manifest.
                if (kind.equals("main") && hasR && pkg != null) packages.add(pkg);
                // A library whose res held only skipped folders never set hasRes and adds no -S.
                if (hasRes) {
                    cmd.add("-S");
                    cmd.add(res.toString());
                }
            }
        }
        // Inserted right after aapt package once every library has been read; packages a.b and c.d
        // give a.b:c.d.
        cmd.add(2, "--extra-packages");
        cmd.add(3, String.join(":", packages));
        Files.createDirectories(aar.resolve("gen"));
        // aapt's output goes to the build log; a non-zero exit stops the step.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The committed R.java is the app's R class.
        Files.deleteIfExists(aar.resolve("gen/com/example/nexttrain/R.java"));

        Path config = base.resolve("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + aar.resolve("app.apk") + "\n");
    }

    /** Copies the artifacts of build/libs.txt through a generated pom, one dependency:copy per section. */
    private static void fetch(Path base, Path aar, String mvn) throws Exception {
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId>"
                + "<artifactId>libs</artifactId><version>1</version><build><plugins><plugin>"
                + "<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><executions>");
        // Lines are blank, # comments, [section] headers or group:artifact:version with an
        // optional type that defaults to jar.
        for (String line : Files.readAllLines(base.resolve("build/libs.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                String kind = line.substring(1, line.length() - 1);
                // Every header after the first closes the execution the previous header opened.
                if (pom.indexOf("<execution>") >= 0) pom.append("</artifactItems></configuration></execution>");
                pom.append("<execution><id>").append(kind).append("</id><phase>initialize</phase><goals><goal>copy</goal>")
                        .append("</goals><configuration><outputDirectory>").append(aar.resolve(kind))
                        .append("</outputDirectory><artifactItems>");
                continue;
            }
            String[] c = line.trim().split(":");
            pom.append("<artifactItem><groupId>").append(c[0]).append("</groupId><artifactId>").append(c[1])
                    .append("</artifactId><version>").append(c[2]).append("</version><type>")
                    .append(c.length > 3 ? c[3] : "jar").append("</type></artifactItem>");
        }
        pom.append("</artifactItems></configuration></execution></executions></plugin></plugins></build></project>");
        Path file = Files.createDirectories(aar).resolve("libs-pom.xml");
        Files.writeString(file, pom);
        Process p = new ProcessBuilder(mvn, "-B", "-q", "-f", file.toString(), "initialize").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("fetching build/libs.txt failed");
    }

    /** Rewrites what aapt2 writes and API 29's aapt cannot read. */
    private static String fix(String xml) {
        // Turns id elements into item elements of type id and drops android:lStar attributes along
        // with the whitespace before them.
        xml = xml.replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        // Remaining quoted android:lStar references become android_lStar, declared as a local
        // float attr before </resources>.
        if (xml.contains("\"android:lStar\"")) {
            xml = xml.replace("\"android:lStar\"", "\"android_lStar\"")
                    .replace("</resources>", "<attr name=\"android_lStar\" format=\"float\"/></resources>");
        }
        return xml;
    }

    private static String read(ZipFile zip, ZipEntry e) throws Exception {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void copy(ZipFile zip, ZipEntry e, Path out) throws Exception {
        try (InputStream in = zip.getInputStream(e)) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
