// Stand-in for the server API: the top-level keys of a YAML file, read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private Map<String, Object> values = Map.of();

	public FileConfiguration(File file) {
		// Bukkit's FileConfiguration is abstract and filled through YamlConfiguration; this stub
		// reads the file in its own constructor.
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath())) {
				Map<String, Object> loaded = new Yaml().load(reader);
				values = loaded == null ? values : loaded;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public long getLong(String path, long def) {
		return values.get(path) instanceof Number number ? number.longValue() : def;
	}

	public String getString(String path, String def) {
		Object value = values.get(path);
		return value == null ? def : value.toString();
	}

	public List<?> getList(String path) {
		return values.get(path) instanceof List<?> list ? list : null;
	}
}
