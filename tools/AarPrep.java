// Build helper run by the pom with the JDK alone: `java tools/AarPrep.java <mode> ...`.
// classes <aarDir> <outDir> [skipDir]: unzips each AAR's classes.jar and libs/*.jar into outDir
//   (AARs whose file name also lies in skipDir are left out).
// res <aarDir> <workDir> <aapt command...>: extracts each AAR's res/, makes it readable by Debian's
//   aapt v1 and runs the given aapt command once with every AAR's res and package added.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * args[0] picks the mode: "classes" takes the extraction branch and any other value the aapt
     * branch; if args[1] is not a readable directory, listFiles returns null and the sort throws.
     */
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[1]).listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by file name fixes the order, so later AARs overwrite earlier ones' files in
        // outDir and the -S order passed to aapt is stable.
        Arrays.sort(aars);
        if (args[0].equals("classes")) {
            Path out = Paths.get(args[2]).toAbsolutePath().normalize();
            for (File aar : aars) {
                // Only the presence of a same-named file in skipDir matters; its content is never
                // read.
                if (args.length > 3 && new File(args[3], aar.getName()).exists()) continue;
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        // Matches jars directly under libs/ only, e.g. libs/a.jar but not
                        // libs/x/a.jar.
                        if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                            unjar(zip.getInputStream(e), out, aar.getName());
                        }
                    }
                }
            }
        } else {
            // cmd starts as the caller's aapt command, args[3] onward; the loop then appends one
            // -S per AAR that had resources.
            Path work = Paths.get(args[2]);
            List<String> cmd = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
            List<String> packages = new ArrayList<>();
            for (File aar : aars) {
                // E.g. foo-1.0.aar with entry res/values/values.xml lands in
                // work/foo-1.0/res/values/values.xml, because the entry name keeps its res/ prefix
                // and is resolved against res.getParent().
                Path res = work.resolve(aar.getName().replace(".aar", "")).resolve("res");
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.isDirectory()) continue;
                        if (e.getName().equals("AndroidManifest.xml")) {
                            String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                            // Only the first package attribute counts; a manifest without one adds
                            // no package.
                            if (m.find()) packages.add(m.group(1));
                        } else if (e.getName().startsWith("res/")) {
                            Path to = safe(res.getParent(), e.getName());
                            Files.createDirectories(to.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            // Only XML files whose path contains /values, qualified folders such
                            // as values-v21 included, are rewritten.
                            if (e.getName().endsWith(".xml") && e.getName().contains("/values")) {
                                // aapt v1 knows no <id name=".."/> shorthand.
                                data = new String(data, "UTF-8").replaceAll("<id\\s+name=", "<item type=\"id\" name=")
                                        .replace("</id>", "</item>").getBytes("UTF-8");
                            }
                            Files.write(to, data);
                            hasRes = true;
                        }
                    }
                }
                // An AAR without res entries adds no -S, though its package still goes into
                // --extra-packages.
                if (hasRes) { cmd.add("-S"); cmd.add(res.toString()); }
            }
            cmd.add("--extra-packages");
            // Packages are joined with colons, e.g. a and b become "a:b".
            cmd.add(String.join(":", packages));
            cmd.add("-I");
            cmd.add(missingFrameworkAttrs(work).toString());
            // The directory following -J in the caller's command is created before aapt runs, so
            // the command must contain -J.
            Files.createDirectories(Paths.get(cmd.get(cmd.indexOf("-J") + 1)));
            run(cmd);
        }
    }

    // framework-res.apk (API 29) lacks android:lStar, which androidx.core declares; a tiny "android"
    // package defines it at its real id, read from android-all.
    static Path missingFrameworkAttrs(Path work) throws Exception {
        int id;
        // With a null parent, the loader reads android.R$attr from the jar named by the androidJar
        // system property and not from the running JDK.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File(System.getProperty("androidJar")).toURI().toURL()}, null)) {
            // The static field's value is the attribute's numeric id, written below as hex.
            id = loader.loadClass("android.R$attr").getField("lStar").getInt(null);
        }
        Path dir = work.resolve("android-extra");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x" + Integer.toHexString(id) + "\"/>\n</resources>\n");
        Path apk = dir.resolve("android-extra.apk");
        // -f lets a rerun overwrite an android-extra.apk left from an earlier build.
        run(Arrays.asList("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void unjar(InputStream in, Path out, String from) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Any service registration aborts the build, naming the AAR and the entry.
            if (name.startsWith("META-INF/services/")) throw new IOException(from + " has " + name);
            // Directory entries, module-info.class and META-INF files are skipped, except
            // .kotlin_module files, which are kept.
            if (e.isDirectory() || (name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) || name.equals("module-info.class")) continue;
            Path to = safe(out, name);
            Files.createDirectories(to.getParent());
            // REPLACE_EXISTING lets a later jar's file overwrite one at the same path.
            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Throws when the normalized path falls outside root, e.g. an entry named ../x.
     */
    static Path safe(Path root, String name) throws IOException {
        Path to = root.resolve(name).normalize();
        if (!to.startsWith(root.normalize())) throw new IOException("entry leaves the folder: " + name);
        return to;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output, with stderr merged in, is read fully before waitFor, so the process cannot stall
        // on a full pipe.
        for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
            // Blank lines and ResourceType W lines are dropped; the rest are echoed.
            if (!line.isBlank() && !line.startsWith("ResourceType W")) System.out.println(line);
        }
        // A non-zero exit throws with the whole command line.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
