import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step (run by exec-maven-plugin at generate-resources): compiles src/main/res with Debian's aapt
 * into target/resources.ap_, keeping the resource ids of the committed R.java. aapt takes fixed ids from
 * public lines, and a public line for a resource that does not exist is an error, so a first pass lists the
 * resources that exist, and the second pass gets a public line for each of them.
 */
public class Aapt {
	static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]{6});");
	static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	public static void main(String[] args) throws Exception {
		Path gen = Path.of("target/generated-res/values");
		Files.createDirectories(gen);
		Map<String, Map<String, String>> committed = read(Path.of("src/main/java/com/milevel/skill/R.java"));
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String id : committed.get("id").keySet()) {
			ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
		}
		Files.writeString(gen.resolve("ids.xml"), ids.append("</resources>\n"));
		Files.deleteIfExists(gen.resolve("public.xml"));
		Path listing = Path.of("target/aapt-listing");
		Files.createDirectories(listing);
		aapt("-J", listing.toString());
		Path listed = listing.resolve("com/milevel/skill/R.java");
		Map<String, Map<String, String>> present = read(Files.exists(listed) ? listed : listing.resolve("R.java"));

		Map<String, String> styles = new HashMap<>();
		Pattern style = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
		for (File f : new File("src/main/res").listFiles()) {
			if (!f.getName().startsWith("values")) continue;
			for (File x : f.listFiles()) {
				Matcher m = style.matcher(Files.readString(x.toPath(), StandardCharsets.UTF_8));
				while (m.find()) styles.put(m.group(1).replace('.', '_'), m.group(1));
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Map<String, String>> type : committed.entrySet()) {
			Map<String, String> exist = present.getOrDefault(type.getKey(), Map.of());
			for (Map.Entry<String, String> e : type.getValue().entrySet()) {
				if (!exist.containsKey(e.getKey())) continue;
				String name = type.getKey().equals("style") ? styles.getOrDefault(e.getKey(), e.getKey()) : e.getKey();
				pub.append("  <public type=\"").append(type.getKey()).append("\" name=\"").append(name)
						.append("\" id=\"").append(e.getValue()).append("\"/>\n");
			}
		}
		Files.writeString(gen.resolve("public.xml"), pub.append("</resources>\n"));
		aapt("-F", "target/resources.ap_");
	}

	static void aapt(String flag, String out) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
				"-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", "target/generated-res",
				"-I", FRAMEWORK, flag, out));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
	}

	/** type -> (name -> id) of the int fields of an R.java file. */
	static Map<String, Map<String, String>> read(Path r) throws Exception {
		Map<String, Map<String, String>> types = new TreeMap<>();
		Map<String, String> current = null;
		for (String line : Files.readAllLines(r, StandardCharsets.UTF_8)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) {
				current = c.group(1).equals("styleable") ? null : types.computeIfAbsent(c.group(1), k -> new TreeMap<>());
				continue;
			}
			Matcher f = FIELD.matcher(line);
			if (current != null && f.find()) current.put(f.group(1), f.group(2));
		}
		return types;
	}
}
