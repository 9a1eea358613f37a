/*
 * Handles the admin /cb command and its tab completion, turning each subcommand into calls on the
 * plugin instance passed to the constructor. Both paths check the permission first, so a sender
 * without it gets a refusal message or no suggestions. "reload" re-reads the config and then
 * rebuilds the message list, "next" and "test" go through the plugin's send methods, and "list"
 * and "status" only read plugin state and config. Every command path returns true, so Bukkit never
 * prints the command's usage line.
 */
package com.melsadex.clickablebroadcast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /cb — админ-команды: перезагрузка, отправка, тест, список, статус.
 */
public class ClickableBroadcastCommand implements CommandExecutor, TabCompleter {

	/**
	 * Checked before any subcommand runs and before any completion is offered.
	 */
	private static final String PERMISSION = "clickablebroadcast.admin";
	private final ClickableBroadcastPlugin plugin;

	public ClickableBroadcastCommand(ClickableBroadcastPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
			@NotNull String[] args) {
		// Returning true after the refusal keeps Bukkit from adding its own usage message.
		if (!sender.hasPermission(PERMISSION)) {
			sender.sendMessage(Component.text("Нет прав. Нужно: " + PERMISSION).color(NamedTextColor.RED));
			return true;
		}

		if (args.length == 0) {
			sendHelp(sender);
			return true;
		}

		// Lowercased so "RELOAD" matches; any unknown word falls through to the help text.
		switch (args[0].toLowerCase()) {
			case "reload" -> {
				// Order matters: loadMessages reads getConfig(), so the file must be re-read first
				// or the old message list would be rebuilt.
				plugin.reloadConfig();
				plugin.loadMessages();
				sender.sendMessage(Component.text("Конфиг и список рассылок перезагружены.").color(NamedTextColor.GREEN));
			}
			case "next" -> {
				// The plugin sends nothing and leaves its rotation counter unchanged when no
				// player is online or no messages are loaded.
				plugin.sendNextBroadcast(Bukkit.getOnlinePlayers().stream().collect(Collectors.toList()));
				sender.sendMessage(Component.text("Рассылка отправллена всем игрокам.").color(NamedTextColor.GREEN));
			}
			case "test" -> {
				// -1 means no number was given; any negative number typed by the user, such as -3,
				// is treated the same way and falls back to the next message in the rotation.
				int index = -1;
				if (args.length >= 2) {
					try {
						index = Integer.parseInt(args[1]);
					} catch (NumberFormatException e) {
						sender.sendMessage(Component.text("Укажи номер сообщения (число): /cb test <0-" + (plugin.getMessageCount() - 1) + ">").color(NamedTextColor.RED));
						return true;
					}
				}
				// Only a player can receive a test; the console is pointed to /cb next instead.
				if (sender instanceof Player player) {
					// getNextIndex only peeks, so a test does not advance the rotation; a number
					// past the end wraps in sendBroadcast, e.g. 5 with 3 messages sends #2.
					plugin.sendBroadcast(index >= 0 ? index : plugin.getNextIndex(), Collections.singletonList(player));
					sender.sendMessage(index >= 0 ? Component.text("Тест рассылки #" + index + " отправлен тебе.").color(NamedTextColor.GRAY)
							: Component.text("Следующая рассылка по очереди отправллена тебе.").color(NamedTextColor.GRAY));
				} else {
					sender.sendMessage(Component.text("Консоль не может получить тест. Используй: /cb next — отправит всем.").color(NamedTextColor.YELLOW));
				}
			}
			case "list" -> {
				int count = plugin.getMessageCount();
				int current = plugin.getCurrentIndex();
				sender.sendMessage(Component.text("Всего рассылок: " + count).color(NamedTextColor.GOLD));
				// The stored counter keeps growing, so it is reduced modulo the count, e.g.
				// counter 7 with 3 messages shows #1; Math.max(1, …) avoids division by zero when
				// nothing is loaded.
				sender.sendMessage(Component.text("Следующая по очереди: #" + (current % Math.max(1, count))).color(NamedTextColor.GRAY));
			}
			case "status" -> {
				sender.sendMessage(Component.text("--- ClickableBroadcast ---").color(NamedTextColor.GOLD));
				// This is read from the config as it is now, while the timer period was fixed in
				// onEnable; reload does not reschedule it.
				sender.sendMessage(Component.text("Интервал: " + plugin.getConfig().getLong("interval-minutes", 10L) + " мин").color(NamedTextColor.GRAY));
				sender.sendMessage(Component.text("URL: " + plugin.getConfig().getString("url", "")).color(NamedTextColor.GRAY));
				sender.sendMessage(Component.text("Discord: " + plugin.getConfig().getString("discord", "(не задан)")).color(NamedTextColor.GRAY));
				sender.sendMessage(Component.text("Загружено сообщений: " + plugin.getMessageCount()).color(NamedTextColor.GRAY));
			}
			case "help" -> sendHelp(sender);
			default -> sendHelp(sender);
		}
		return true;
	}

	private void sendHelp(CommandSender sender) {
		sender.sendMessage(Component.text("--- ClickableBroadcast ---").color(NamedTextColor.GOLD));
		sender.sendMessage(Component.text("/cb reload").color(NamedTextColor.YELLOW)
				.append(Component.text(" — перезагрузить конфиг").color(NamedTextColor.GRAY)));
		sender.sendMessage(Component.text("/cb next").color(NamedTextColor.YELLOW)
				.append(Component.text(" — отправить следующую рассылку всем").color(NamedTextColor.GRAY)));
		sender.sendMessage(Component.text("/cb test [номер]").color(NamedTextColor.YELLOW)
				.append(Component.text(" — отправить рассылку себе (0,1,2... или без — следующая)").color(NamedTextColor.GRAY)));
		sender.sendMessage(Component.text("/cb list").color(NamedTextColor.YELLOW)
				.append(Component.text(" — сколько рассылок и какая следующая").color(NamedTextColor.GRAY)));
		sender.sendMessage(Component.text("/cb status").color(NamedTextColor.YELLOW)
				.append(Component.text(" — интервал, url, discord, кол-во сообщений").color(NamedTextColor.GRAY)));
		sender.sendMessage(Component.text("/cb help").color(NamedTextColor.YELLOW)
				.append(Component.text(" — эта справка").color(NamedTextColor.GRAY)));
	}

	/**
	 * Suggests the subcommand for the first word and message numbers for the second word after
	 * "test".
	 */
	@Override
	@Nullable
	public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
			@NotNull String alias, @NotNull String[] args) {
		if (!sender.hasPermission(PERMISSION)) {
			return Collections.emptyList();
		}
		// Prefix filter on the lowercased input, e.g. "st" gives [status] and an empty word gives
		// all six names.
		if (args.length == 1) {
			List<String> sub = new ArrayList<>();
			for (String s : new String[]{"reload", "next", "test", "list", "status", "help"}) {
				if (s.startsWith(args[0].toLowerCase())) {
					sub.add(s);
				}
			}
			return sub;
		}
		// Offers indices 0 to count-1 that start with the typed text, e.g. with 12 messages "1"
		// gives 1, 10 and 11.
		if (args.length == 2 && args[0].equalsIgnoreCase("test")) {
			int count = plugin.getMessageCount();
			List<String> nums = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				String n = String.valueOf(i);
				if (n.startsWith(args[1])) {
					nums.add(n);
				}
			}
			return nums;
		}
		// An empty list rather than null stops Bukkit from falling back to suggesting player
		// names.
		return Collections.emptyList();
	}
}
