/*
 * Loads broadcasts from config.yml, cycles through them on a repeating timer, and renders each
 * line as chat components sent to a given list of players. onEnable saves the default config,
 * loads the messages, schedules the timer and then registers the command executor. The command
 * class shares messages and messageIndex through the public methods. The index only increases and
 * is reduced modulo the list size whenever it is used.
 */
package com.melsadex.clickablebroadcast;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Рассылка сообщений всем игрокам с интервалом. Сообщения из config.yml, строки
 * {url} и {discord} — кликабельные ссылки.
 */
public final class ClickableBroadcastPlugin extends JavaPlugin {

	/**
	 * Number of rotation sends so far; never reset, so readers take it modulo the message count.
	 */
	private int messageIndex = 0;
	/**
	 * Each inner list is one broadcast; its lines are sent in order.
	 */
	private List<List<String>> messages = new ArrayList<>();

	@Override
	public void onEnable() {
		saveDefaultConfig();
		loadMessages();

		// Minutes to ticks at 20 ticks per second, e.g. the default 10 gives 12000 ticks, used as
		// both the first delay and the period.
		long intervalTicks = getConfig().getLong("interval-minutes", 10L) * 60L * 20L;
		Bukkit.getScheduler().runTaskTimer(this, this::broadcastNext, intervalTicks, intervalTicks);

		PluginCommand cmd = getCommand("clickablebroadcast");
		// getCommand returns null when the command is not declared in plugin.yml.
		if (cmd != null) {
			ClickableBroadcastCommand executor = new ClickableBroadcastCommand(this);
			cmd.setExecutor(executor);
			cmd.setTabCompleter(executor);
		}
	}

	public void loadMessages() {
		messages.clear();
		List<?> list = getConfig().getList("messages");
		if (list == null) {
			return;
		}
		for (Object entry : list) {
			// Only nested lists count, and non-string lines are dropped; empty results are
			// skipped, so every stored message has at least one line.
			if (entry instanceof List) {
				List<String> lines = new ArrayList<>();
				for (Object line : (List<?>) entry) {
					if (line instanceof String) {
						lines.add((String) line);
					}
				}
				if (!lines.isEmpty()) {
					messages.add(lines);
				}
			}
		}
	}

	private void broadcastNext() {
		if (messages.isEmpty()) {
			return;
		}
		sendNextBroadcast(new ArrayList<>(Bukkit.getOnlinePlayers()));
	}

	public void sendNextBroadcast(List<Player> recipients) {
		if (messages.isEmpty() || recipients.isEmpty()) {
			return;
		}
		// The index is taken before the increment: counter 4 with 3 messages sends #1 and leaves
		// the counter at 5.
		int index = messageIndex % messages.size();
		messageIndex++;
		sendBroadcast(index, recipients);
	}

	/**
	 * Отправляет рассылку по индексу. Для /cb test передавай список из одного
	 * игрока.
	 */
	public void sendBroadcast(int messageIndex, List<Player> recipients) {
		if (messages.isEmpty() || recipients.isEmpty()) {
			return;
		}
		// The second modulo moves negatives into range: -1 with 3 messages gives (-1 + 3) % 3 = 2.
		int idx = ((messageIndex % messages.size()) + messages.size()) % messages.size();
		List<String> lines = messages.get(idx);
		String url = getConfig().getString("url", "https://broadcast-server.example/").trim();
		String fullUrl = url.startsWith("http") ? url : "https://" + url;
		String discord = getConfig().getString("discord", "").trim();
		// An empty value leaves fullDiscord empty, so a "{discord}" line falls to the plain-text
		// branch and becomes blank.
		String fullDiscord = discord.isEmpty() ? "" : (discord.startsWith("http") ? discord : "https://" + discord);

		LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();

		for (String line : lines) {
			Component component;
			if (line.trim().equals("{url}")) {
				component = Component.text("  " + url + " ")
						.clickEvent(ClickEvent.openUrl(fullUrl))
						.decorate(TextDecoration.UNDERLINED);
			} else if (line.trim().equals("{discord}") && !fullDiscord.isEmpty()) {
				component = Component.text("  " + discord + " ")
						.clickEvent(ClickEvent.openUrl(fullDiscord))
						.decorate(TextDecoration.UNDERLINED);
			} else {
				// Inline placeholders become plain, non-clickable text; & is turned into § so
				// legacy colour codes such as &a are parsed.
				String toSend = line.replace("{url}", url).replace("{discord}", discord);
				component = serializer.deserialize(toSend.replace('&', '§'));
			}
			// Each line is built once and sent to every recipient before the next line.
			for (Player player : recipients) {
				player.sendMessage(component);
			}
		}
	}

	public int getMessageCount() {
		return messages.size();
	}

	public int getCurrentIndex() {
		return messageIndex;
	}

	public int getNextIndex() {
		// Peeks without advancing; Math.max(1, …) keeps an empty list from dividing by zero.
		return messageIndex % Math.max(1, messages.size());
	}
}
