/*
 * Turns a folder of Android library archives plus the app's res folder into merged classes, an
 * R.java per package and a resource APK for Robolectric tests. main runs the steps strictly in
 * order, sharing paths under work: archives are unpacked, their jars merged through unzip and
 * jetify, their res trees rewritten by copyRewrite, then aapt is called through capture and run.
 * Macros are collected from every library before any tree is copied, so one library can use
 * another's macro. The supplement APK is packaged before the main aapt call because that call
 * includes it with -I.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource step for a Maven-only build with Debian's aapt (v1) + framework-res.apk (API 29), for Robolectric.
 * Run by exec-maven-plugin as `java build-tools/AarRes.java key=value...` (JDK single-file source launch).
 *  1. unzips every *.aar in aars=DIR; puts classes.jar + libs/*.jar contents into classes=DIR (jetifying the few
 *     android.support references some Maven Central AARs still carry)
 *  2. copies each AAR's res/ to work=DIR, rewriting what aapt v1 cannot read: <id> tags, <macro> (inlined),
 *     android:-attrs re-declared with a format / twice in one declare-styleable, "30%" dimens, forward @id/ refs
 *  3. builds a supplement "android" package (0x01) with the public framework resources newer than API 29
 *     (android:lStar, @android:color/system_*, ...) at their real IDs, read from android-all's android.R
 *  4. runs aapt over res=DIR + all AAR res dirs -> R.java (app + every library package) in gen=DIR, resources.ap_
 *  5. writes com/android/tools/test_config.properties into testClasses=DIR for Robolectric's binary resource mode
 */
public class AarRes {
  /**
   * Options parsed from key=value arguments; main fills it first and reads it again when opening
   * the androidAll jar.
   */
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Splits at the first '=', so "k=a=b" maps k to "a=b"; an argument without '=' makes
    // substring(0, -1) throw.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    // Every key except aapt must be given; a missing one leaves a null that Paths.get or
    // ProcessBuilder rejects.
    Path aars = Paths.get(a.get("aars")), work = Paths.get(a.get("work")), gen = Paths.get(a.get("gen"));
    Path classes = Paths.get(a.get("classes")), testClasses = Paths.get(a.get("testClasses"));
    Path manifest = Paths.get(a.get("manifest")).toAbsolutePath(), appRes = Paths.get(a.get("res"));
    String aapt = a.getOrDefault("aapt", "aapt"), fw = a.get("framework");
    // work is wiped so removed archives leave nothing behind and later Files.copy calls never meet
    // an existing target; gen is only created, never cleared.
    deleteTree(work); Files.createDirectories(work); Files.createDirectories(gen);

    List<Path> libs = new ArrayList<>();
    try (Stream<Path> s = Files.list(aars)) {
      // Sorting by file name fixes the order of libraries, and so of -S dirs and --extra-packages,
      // from run to run.
      for (Path f : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
        // Each archive gets its own folder named after the file, e.g. core-1.9.0.aar unpacks into
        // work/aar/core-1.9.0.
        Path d = work.resolve("aar").resolve(f.getFileName().toString().replaceAll("\\.aar$", ""));
        // The whole archive is kept here, META-INF included and with no bytecode rewrite; only
        // jars taken from it in step 1 are filtered and rewritten.
        unzip(f, d, false); libs.add(d);
      }
    }

    // 1. classes
    for (Path lib : libs) {
      List<Path> jars = new ArrayList<>();
      if (Files.exists(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
      if (Files.isDirectory(lib.resolve("libs")))
        try (Stream<Path> s = Files.list(lib.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      for (Path j : jars) unzip(j, classes, true);
    }

    // 2. resources: collect macros, then copy+rewrite
    Map<String, String> macros = new HashMap<>();
    // Group 1 is the name, group 2 the body, matched lazily across lines up to the first </macro>;
    // leading whitespace is part of the match so removing a definition later also drops its
    // indentation.
    Pattern macroDef = Pattern.compile("(?s)\\s*<macro name=\"([^\"]+)\">(.*?)</macro>");
    List<Path> resDirs = new ArrayList<>(); List<String> pkgs = new ArrayList<>();
    for (Path lib : libs) {
      Path r = lib.resolve("res");
      // A library with no res dir, or an empty one, adds no -S dir and no extra R package.
      if (!Files.isDirectory(r) || isEmpty(r)) continue;
      for (Path f : xmlFiles(r)) {
        // Every XML under res is scanned, not only values files; for a name defined twice the
        // later library in sorted order wins.
        Matcher m = macroDef.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
      resDirs.add(r);
      // Each kept library must ship an AndroidManifest.xml or readString throws; the first package
      // attribute found names its R package.
      Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
      // A package shared by two archives is listed once.
      if (pm.find() && !pkgs.contains(pm.group(1))) pkgs.add(pm.group(1));
    }
    List<String> sArgs = new ArrayList<>();
    // The app's dir goes first; aapt takes the first match left to right among -S dirs, so app
    // resources win over same-named library ones.
    sArgs.add("-S"); sArgs.add(appRes.toString());
    for (Path r : resDirs) {
      // Each library's rewritten tree sits under work/res in a folder named after its archive
      // folder.
      Path out = work.resolve("res").resolve(r.getParent().getFileName().toString());
      copyRewrite(r, out, macros, macroDef);
      sArgs.add("-S"); sArgs.add(out.toString());
    }

    // 3. supplement "android" package: public framework resources newer than the -I framework (API 29),
    //    with their real IDs read from android-all's android.R (the SDK Robolectric runs on)
    Path sup = work.resolve("android-sup");
    Files.createDirectories(sup.resolve("res/values"));
    // Declaring package "android" puts these definitions in the framework's package, so @android:
    // references can resolve to them in the main run.
    Files.writeString(sup.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Set<String> have = new HashSet<>();
    // Collects type/name pairs the framework APK already defines, e.g. a line ending
    // "android:attr/colorPrimary" adds "attr/colorPrimary"; those are not redeclared.
    Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)").matcher(capture(aapt, "dump", "resources", fw));
    while (dm.find()) have.add(dm.group(1));
    StringBuilder defs = new StringBuilder("<resources>\n"), pubs = new StringBuilder();
    // One placeholder definition per resource type; the keys also decide which android.R inner
    // classes are read.
    Map<String, String> tmpl = Map.of("attr", "<attr name=\"%s\"/>", "color", "<color name=\"%s\">#00000000</color>",
        "dimen", "<dimen name=\"%s\">0dp</dimen>", "style", "<style name=\"%s\"/>", "string", "<string name=\"%s\"></string>",
        "id", "<item type=\"id\" name=\"%s\"/>", "integer", "<integer name=\"%s\">0</integer>", "bool", "<bool name=\"%s\">false</bool>",
        "drawable", "<drawable name=\"%s\">#00000000</drawable>");
    // With a null parent, android.R is loaded from the androidAll jar and not from this launcher's
    // classpath; try-with-resources closes the jar afterward.
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(a.get("androidAll")).toUri().toURL()}, null)) {
      // Map.of has no fixed iteration order, so types are sorted to keep values.xml stable across
      // runs.
      for (String type : new TreeSet<>(tmpl.keySet())) {
        List<java.lang.reflect.Field> fs = new ArrayList<>();
        // Only public int fields are taken; a missing android.R$type class throws
        // ClassNotFoundException and stops the build.
        for (java.lang.reflect.Field f : cl.loadClass("android.R$" + type).getFields()) if (f.getType() == int.class) fs.add(f);
        Map<Integer, Long> byType = new HashMap<>(); // staged (not yet finalized) resources live in other type ids: skip them
        // Counts fields per type byte, bits 16 to 23 of the id: 0x7f020005 gives (>> 16) & 0xff =
        // 0x02.
        for (java.lang.reflect.Field f : fs) byType.merge((f.getInt(null) >> 16) & 0xff, 1L, Long::sum);
        // The most common type byte counts as the finalized one; with no int fields
        // Collections.max throws NoSuchElementException.
        int mainType = Collections.max(byType.entrySet(), Map.Entry.comparingByValue()).getKey();
        for (java.lang.reflect.Field f : fs) {
          // Style fields use '_' where the resource name has '.', so Theme_Material maps back to
          // Theme.Material.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          // Skips fields in any other type byte and resources the framework APK already has.
          if (((f.getInt(null) >> 16) & 0xff) != mainType || have.contains(type + "/" + name)) continue;
          String def = String.format(tmpl.get(type), name);
          // Only lStar gets a format, giving <attr name="lStar" format="float"/>.
          if (name.equals("lStar")) def = def.replace("/>", " format=\"float\"/>");
          defs.append("  ").append(def).append('\n');
          // <public> pins each name to its android.R value, written as 0x plus eight zero-padded
          // hex digits, so the id in the APK equals that field value.
          pubs.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, f.getInt(null)));
        }
      }
    }
    // All definitions come first, then all <public> entries, inside one <resources> element.
    Files.writeString(sup.resolve("res/values/values.xml"), defs.append(pubs).append("</resources>\n").toString());
    // -x makes aapt give these resources the framework package id 0x01 instead of the app one.
    run(aapt, "package", "-f", "-x", "-M", sup.resolve("AndroidManifest.xml").toString(),
        "-S", sup.resolve("res").toString(), "-F", sup.resolve("android-sup.apk").toString());

    // 4. main aapt run
    Path apk = work.resolve("resources.ap_");
    // -m with -J writes R.java into package folders under gen; the framework APK and the
    // supplement are both -I includes.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", fw, "-I", sup.resolve("android-sup.apk").toString(),
        "-J", gen.toString(), "-F", apk.toString()));
    // Colon-separated, e.g. "a.b:c.d", so aapt also writes an R.java for each library package;
    // left out when no library has resources.
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    cmd.addAll(sArgs);
    // Saved as one space-joined line in work/aapt-command.txt.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    // A non-zero exit throws here, so the test config below is never written for a failed build.
    run(cmd.toArray(new String[0]));

    // 5. Robolectric test config
    Path tc = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(tc.getParent());
    // The app manifest must carry a package attribute; otherwise pm.group(1) throws
    // IllegalStateException.
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest)); pm.find();
    // Both paths are absolute (manifest was made absolute when read), so they hold from any
    // working directory.
    Files.writeString(tc, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_custom_package=" + pm.group(1) + "\n");
    System.out.println("[AarRes] " + libs.size() + " AARs, " + resDirs.size() + " with res, " + macros.size() + " macros inlined -> " + apk);
  }

  static void copyRewrite(Path src, Path dst, Map<String, String> macros, Pattern macroDef) throws IOException {
    // Matches both <id name="x"/> and <id name="x"></id>.
    Pattern idTag = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    Pattern styleable = Pattern.compile("(?s)(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)");
    // One <attr> with its name in group 1, self-closing or with a body up to </attr>; leading
    // whitespace is included so a dropped duplicate leaves no blank line.
    Pattern attr = Pattern.compile("(?s)\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Keeps the relative layout, e.g. src/layout/a.xml goes to dst/layout/a.xml.
        Path t = dst.resolve(src.relativize(f).toString());
        Files.createDirectories(t.getParent());
        // Non-XML files such as images are copied byte for byte; Files.copy fails if the target
        // exists, which the wiped work dir rules out.
        if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
        String x = Files.readString(f);
        // Any folder whose name starts with values, qualified ones included, e.g. values-v21 or
        // values-night.
        if (f.getParent().getFileName().toString().startsWith("values")) {
          // Definitions are removed because their bodies are inlined at each use below.
          x = macroDef.matcher(x).replaceAll("");
          x = idTag.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          // Only matches when format comes before name: <attr format="color"
          // name="android:textColor"/> becomes <attr name="android:textColor"/>.
          x = x.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
          // <dimen name="w">30%</dimen> becomes <item type="dimen" format="fraction"
          // name="w">30%</item>; "30%p" is handled the same, "16dp" is not matched.
          x = x.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
          Matcher sm = styleable.matcher(x); StringBuffer sb = new StringBuffer();
          while (sm.find()) {
            // seen is per styleable, so the first <attr> of each name stays and later ones are
            // dropped; one attr in two different styleables is kept in both.
            Set<String> seen = new HashSet<>(); Matcher am = attr.matcher(sm.group(2)); StringBuffer body = new StringBuffer();
            while (am.find()) am.appendReplacement(body, seen.add(am.group(1)) ? Matcher.quoteReplacement(am.group()) : "");
            am.appendTail(body);
            sm.appendReplacement(sb, Matcher.quoteReplacement(sm.group(1) + body + sm.group(3)));
          }
          sm.appendTail(sb); x = sb.toString();
        }
        else x = x.replaceAll("\"@id/", "\"@+id/"); // aapt v1 wants ids declared before use
        // Up to ten passes, so a macro body naming another macro is expanded too; anything still
        // unresolved after ten passes stays as written.
        for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
          Matcher mm = macroRef.matcher(x); StringBuffer sb = new StringBuffer();
          while (mm.find()) mm.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(mm.group(1), mm.group())));
          mm.appendTail(sb); x = sb.toString();
        }
        Files.writeString(t, x);
      }
    }
  }

  /**
   * Extracts every file entry of a zip into dest, creating parent dirs and overwriting existing
   * files; with classesOnly, META-INF entries are skipped except META-INF/services, and .class
   * entries pass through jetify.
   */
  static void unzip(Path jar, Path dest, boolean classesOnly) throws IOException {
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // && binds before ||, so directories are always skipped and the META-INF rule applies only
        // in classesOnly mode.
        if (e.isDirectory() || classesOnly && e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
        Path t = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path leaves dest, e.g. "../x", is skipped.
        if (!t.startsWith(dest)) continue;
        Files.createDirectories(t.getParent());
        byte[] b = z.readAllBytes();
        if (classesOnly && e.getName().endsWith(".class")) b = jetify(b, e.getName());
        Files.write(t, b);
      }
    }
  }

  // Minimal "jetifier": some AARs on Maven Central (io.github.scwang90:refresh-layout-kernel and refresh-header-classics 2.x) still reference the
  // pre-AndroidX support library. Rewrite those names in the class file's constant pool (all type references live there).
  static final String[][] JETIFY = {
    {"android/support/annotation/", "androidx/annotation/"},
    {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
    {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
    {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
    {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
    {"android/support/v4/view/NestedScrolling", "androidx/core/view/NestedScrolling"},
    {"android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView"},
    {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
    {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
    {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
    {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
  };

  /**
   * Rewrites support-library names in a class file's constant pool and returns new bytes, or c
   * itself when none occur. Entries are copied in order and only Utf8 ones change, so the entry
   * count and every index stay the same and the rest of the file is copied untouched; name appears
   * in warnings and errors.
   */
  static byte[] jetify(byte[] c, String name) throws IOException {
    // ISO-8859-1 maps each byte to one char, so this substring test works on the raw bytes.
    if (!new String(c, java.nio.charset.StandardCharsets.ISO_8859_1).contains("android/support/")) return c;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
    ByteArrayOutputStream bo = new ByteArrayOutputStream(c.length + 256);
    DataOutputStream out = new DataOutputStream(bo);
    // Copies the magic number, then minor and major version as one int.
    out.writeInt(in.readInt()); out.writeInt(in.readInt());
    // The count is one more than the slots used; valid indexes run 1 to n-1.
    int n = in.readUnsignedShort(); out.writeShort(n);
    for (int i = 1; i < n; i++) {
      int tag = in.readUnsignedByte(); out.writeByte(tag);
      int len;
      switch (tag) {
        case 1: {
          // readUTF and writeUTF use the same two-byte length and modified UTF-8 as class-file
          // Utf8 entries.
          String u = in.readUTF();
          // Pairs apply in table order to every occurrence, so descriptors change too:
          // Landroid/support/v4/app/Fragment; becomes Landroidx/fragment/app/Fragment;.
          for (String[] m : JETIFY) u = u.replace(m[0], m[1]);
          // A leftover reference is only reported, and only for classes outside android/ and
          // androidx/.
          if (u.contains("android/support/") && !name.startsWith("android/") && !name.startsWith("androidx/"))
            System.out.println("[AarRes] WARN unmapped support-library reference in " + name + ": " + u);
          out.writeUTF(u); continue;
        }
        // Long and double entries take 8 bytes and two pool slots, hence the extra i++.
        case 5: case 6: len = 8; i++; break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: len = 4; break;
        case 15: len = 3; break;
        case 7: case 8: case 16: case 19: case 20: len = 2; break;
        // An unknown tag stops the copy, since its length can't be known.
        default: throw new IOException("bad constant pool tag " + tag + " in " + name);
      }
      byte[] buf = new byte[len]; in.readFully(buf); out.write(buf);
    }
    // Everything after the pool refers to entries only by index, so it is copied unchanged.
    in.transferTo(out); out.flush();
    return bo.toByteArray();
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
  }

  static boolean isEmpty(Path dir) throws IOException {
    // True only when dir has no entries at all; a subfolder counts as an entry.
    try (Stream<Path> s = Files.list(dir)) { return s.findAny().isEmpty(); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order visits children before their parent (a/b sorts after a), so each dir is empty
    // when deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
  }

  static String capture(String... cmd) throws Exception {
    // stderr is merged into stdout; the output is returned whatever the exit code.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes()); p.waitFor(); return out;
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Output is read fully before waitFor, so aapt can't stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    // aapt prints harmless warnings about the supplement package (sparse table sharing id 0x01 with framework-res)
    String shown = out.lines().filter(l -> !l.contains("ResourceType W") && !l.startsWith("warning: Package not found for resource #0101")
        && !l.isBlank()).collect(Collectors.joining("\n"));
    if (!shown.isBlank()) System.out.println(shown);
    // A non-zero exit throws only after the output is printed, naming the full command.
    if (rc != 0) throw new RuntimeException("aapt failed (rc=" + rc + "): " + String.join(" ", cmd));
  }
}
