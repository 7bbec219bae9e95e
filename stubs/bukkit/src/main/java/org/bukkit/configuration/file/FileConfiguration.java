// Stand-in for Bukkit's FileConfiguration (not Bukkit's code): the keys of a YAML file, read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new HashMap<String, Object>();

	// A missing file gives no keys.
	public FileConfiguration(File file) {
		if (!file.exists()) return;
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Map<String, Object> loaded = new Yaml().load(in);
			if (loaded != null) values.putAll(loaded);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The value's text (true gives "true"), or null where the key is missing.
	public String getString(String path) {
		return getString(path, null);
	}

	// The same, or def where the key is missing.
	public String getString(String path, String def) {
		// Top-level keys only; Bukkit also follows dotted paths into sections.
		Object value = values.get(path);
		return value == null ? def : value.toString();
	}
}
