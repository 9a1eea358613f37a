// Stand-in for the Paper server: loads a plug-in's jar, then runs console lines, players and ticks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements BukkitScheduler {

	public final Sender console = new Sender("CONSOLE", true);
	public final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Task> tasks = new ArrayList<>();
	private final File root;
	private long tick;

	public StandInServer(File root) {
		this.root = root;
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."));
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
			try {
				server.run(line);
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
	}

	// Reads plugin.yml from the jar itself, registers its commands with their aliases and enables its main class.
	@SuppressWarnings("unchecked")
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		Map<String, PluginCommand> own = new HashMap<>();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		if (declared != null) {
			declared.forEach((name, spec) -> {
				PluginCommand command = new PluginCommand();
				own.put(name, command);
				commands.put(name, command);
				if (spec != null && spec.get("aliases") instanceof List<?> aliases) {
					aliases.forEach(alias -> commands.put(alias.toString(), command));
				}
			});
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(new File(root, "plugins/" + description.get("name")), own);
		plugin.onEnable();
	}

	public void run(String line) {
		String[] words = line.split(" ");
		if (words[0].equals("join") && words.length > 1) {
			players.put(words[1], new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op")));
		} else if (words[0].equals("tick") && words.length > 1) {
			for (long n = Long.parseLong(words[1]); n > 0; n--) {
				tick();
			}
		} else {
			int colon = line.indexOf(": ");
			Sender player = colon > 0 ? players.get(line.substring(0, colon)) : null;
			dispatch(player == null ? console : player, player == null ? line : line.substring(colon + 2));
		}
	}

	private void dispatch(Sender sender, String line) {
		boolean tab = line.startsWith("tab ");
		String[] words = (tab ? line.substring(4) : line).replaceFirst("^/", "").split(" ", -1);
		PluginCommand command = commands.get(words[0].toLowerCase());
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (command == null) {
			sender.show("Неизвестная команда: " + words[0]);
		} else if (tab) {
			// A null list from the completer is printed as null here, whereas Bukkit falls back to
			// completing online player names.
			sender.show(String.valueOf(command.tabComplete(sender, words[0], args)));
		} else {
			// The boolean from execute is dropped, so a false result prints nothing, where Bukkit
			// sends the command's usage text from plugin.yml.
			command.execute(sender, words[0], args);
		}
	}

	private void tick() {
		tick++;
		for (Task task : tasks) {
			if (tick >= task.next) {
				task.next = tick + task.period;
				task.task.run();
			}
		}
	}

	@Override
	public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		// The plugin argument is ignored and nothing is returned, unlike Bukkit's scheduler, which
		// returns a BukkitTask owned by that plugin.
		tasks.add(new Task(task, period, tick + delay));
	}

	private static final class Task {

		private final Runnable task;
		private final long period;
		private long next;

		private Task(Runnable task, long period, long next) {
			this.task = task;
			this.period = period;
			this.next = next;
		}
	}

	// A player or the console: prints and keeps every message it is sent, in MiniMessage form.
	public static class Sender implements CommandSender {

		public final String name;
		public final List<String> received = new ArrayList<>();
		private final boolean op;

		Sender(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		@Override
		public void sendMessage(Component message) {
			show(MiniMessage.miniMessage().serialize(message));
		}

		@Override
		public boolean hasPermission(String permission) {
			// Every permission is granted exactly when the sender was made op, and the console is
			// built as op; Paper instead checks each permission's declared default and any grants.
			return op;
		}

		void show(String text) {
			received.add(text);
			System.out.println("[" + name + "] " + text);
		}
	}

	public static final class OnlinePlayer extends Sender implements Player {

		OnlinePlayer(String name, boolean op) {
			super(name, op);
		}
	}
}
