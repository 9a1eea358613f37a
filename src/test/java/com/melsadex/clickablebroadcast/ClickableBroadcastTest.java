/*
 * Exercises the ClickableBroadcast plug-in end to end. Each test writes an optional config.yml
 * into a temporary folder, starts a StandInServer that loads the compiled classes, and joins an op
 * player Steve and a plain player Bob. Commands are then typed as console lines or as "Name:
 * line", and the broadcast timer is advanced with "tick n". Every message a sender gets is kept as
 * MiniMessage text, and sent() hands back and clears that backlog, so each assertion sees only
 * what the steps since the last call produced.
 */
package com.melsadex.clickablebroadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Drives the plug-in through the stand-in server, as its admins and players do.
class ClickableBroadcastTest {

	/**
	 * One-minute interval and three one-line messages A, B and C, numbered 0 to 2.
	 */
	private static final String ABC = "interval-minutes: 1\nurl: site.example\nmessages: [[A], [B], [C]]\n";

	@TempDir
	Path dir;
	private StandInServer server;

	private Path start(String config) throws Exception {
		Path file = dir.resolve("plugins/ClickableBroadcast/config.yml");
		if (config != null) {
			Files.createDirectories(file.getParent());
			Files.writeString(file, config);
		}
		server = new StandInServer(dir.toFile());
		// The compiled classes folder is loaded as the plug-in's jar, so it must already hold
		// plugin.yml and the main class.
		server.load(new File("target/classes"));
		server.run("join Steve op");
		server.run("join Bob");
		return file;
	}

	// What the sender was sent since the last call.
	private List<String> sent(String name) {
		StandInServer.Sender sender = name.equals("CONSOLE") ? server.console : server.players.get(name);
		// Copied first because the live list is cleared on the next line.
		List<String> received = List.copyOf(sender.received);
		sender.received.clear();
		return received;
	}

	private List<String> run(String line, String name) {
		server.run(line);
		return sent(name);
	}

	@Test
	void startWritesConfigAndRegistersCommand() throws Exception {
		Path file = start(null);
		// With no config.yml present, start-up copies the bundled default file unchanged.
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(file));
		assertEquals("<gold>Всего рассылок: 3", run("clickablebroadcast list", "CONSOLE").get(0));
		// cb works as an alias, and the partial word l completes to list.
		assertEquals(List.of("[list]"), run("tab cb l", "CONSOLE"));
	}

	@Test
	void timerSendsNextMessageToEveryPlayer() throws Exception {
		start("interval-minutes: 2\nurl: https://site.example/\ndiscord: chat.example\n"
				+ "messages: [['&aСайт {url} {discord}', '{url}', ' {discord}'], [B]]\n");
		// A two-minute interval is 2400 ticks at 20 per second, so after 2399 ticks nothing has
		// been sent, and the single further tick fires the first broadcast.
		assertEquals(List.of(), run("tick 2399", "Steve"));
		server.run("tick 1");
		List<String> first = List.of("<green>Сайт https://site.example/ chat.example",
				"<underlined><click:open_url:'https://site.example/'>  https://site.example/ ",
				"<underlined><click:open_url:'https://chat.example'>  chat.example ");
		assertEquals(first, sent("Steve"));
		assertEquals(first, sent("Bob"));
		// The next broadcast comes one full period of 2400 ticks later.
		assertEquals(List.of("B"), run("tick 2400", "Steve"));
	}

	@Test
	void reloadReplacesMessagesFromDisk() throws Exception {
		Path file = start(ABC);
		// The rewritten file has a single message X and no other keys.
		Files.writeString(file, "messages: [[X]]\n");
		assertEquals(List.of("<green>Конфиг и список рассылок перезагружены."), run("cb reload", "CONSOLE"));
		assertEquals("<gold>Всего рассылок: 1", run("cb list", "CONSOLE").get(0));
		assertEquals(List.of("X"), run("cb next", "Steve"));
	}

	@Test
	void nextSendsToAllAndMovesQueue() throws Exception {
		start(ABC);
		assertEquals(List.of("<green>Рассылка отправллена всем игрокам."), run("cb next", "CONSOLE"));
		assertEquals(List.of("A"), sent("Steve"));
		assertEquals(List.of("A"), sent("Bob"));
		// After next sent A, the one-minute timer of 1200 ticks sends B, which shows the queue
		// moved on.
		assertEquals(List.of("B"), run("tick 1200", "Bob"));
	}

	@Test
	void testSendsWrappedNumberToPlayerOnly() throws Exception {
		start(ABC);
		// With three messages, number 5 wraps to index 2 (5 mod 3), so Steve gets C, while the
		// reply still names #5.
		assertEquals(List.of("C", "<gray>Тест рассылки #5 отправлен тебе."), run("Steve: cb test 5", "Steve"));
		assertEquals(List.of(), sent("Bob"));
		assertEquals(List.of("<yellow>Консоль не может получить тест. Используй: /cb next — отправит всем."),
				run("cb test", "CONSOLE"));
		// The range 0-2 follows from the three messages; the backslash is how MiniMessage
		// serialization escapes a literal <.
		assertEquals(List.of("<red>Укажи номер сообщения (число): /cb test \\<0-2>"), run("Steve: cb test x", "Steve"));
	}

	@Test
	void queueTurnsRoundAndTestDoesNotMoveIt() throws Exception {
		start(ABC);
		// Both a missing number and -1 give A here.
		assertEquals("A", run("Steve: cb test", "Steve").get(0));
		assertEquals("A", run("Steve: cb test -1", "Steve").get(0));
		// Queue walk: next sends A, the timer at tick 1200 sends B, and next sends C, so the queue
		// wraps back to #0; the tests above did not advance it.
		run("cb next", "CONSOLE");
		server.run("tick 1200");
		run("cb next", "CONSOLE");
		// Drops Steve's backlog from these broadcasts, so the last assertion sees only what the
		// final tick sends.
		sent("Steve");
		assertEquals("<gray>Следующая по очереди: #0", run("cb list", "CONSOLE").get(1));
		assertEquals(List.of("A"), run("tick 1200", "Steve"));
	}

	@Test
	void listShowsCountAndNextNumber() throws Exception {
		start(ABC);
		run("cb next", "CONSOLE");
		assertEquals(List.of("<gold>Всего рассылок: 3", "<gray>Следующая по очереди: #1"), run("cb list", "CONSOLE"));
	}

	@Test
	void statusShowsSettings() throws Exception {
		start(ABC);
		assertEquals(List.of("<gold>--- ClickableBroadcast ---", "<gray>Интервал: 1 мин", "<gray>URL: site.example",
				"<gray>Discord: (не задан)", "<gray>Загружено сообщений: 3"), run("cb status", "CONSOLE"));
	}

	@Test
	void helpForNoneHelpAndUnknown() throws Exception {
		start(ABC);
		List<String> help = run("cb", "CONSOLE");
		// The help has seven lines; an upper-case HELP and an unknown word both give exactly the
		// same list.
		assertEquals(7, help.size());
		assertEquals("<yellow>/cb reload<gray> — перезагрузить конфиг", help.get(1));
		assertEquals(help, run("cb HELP", "CONSOLE"));
		assertEquals(help, run("cb what", "CONSOLE"));
	}

	@Test
	void playerWithoutPermissionIsRefused() throws Exception {
		start(ABC);
		assertEquals(List.of("<red>Нет прав. Нужно: clickablebroadcast.admin"), run("Bob: cb next", "Bob"));
		// Steve got nothing, so the refused next did not broadcast.
		assertEquals(List.of(), sent("Steve"));
		// Without the permission, Bob is offered no subcommands at all.
		assertEquals(List.of("[]"), run("Bob: tab cb ", "Bob"));
	}

	@Test
	void tabCompletesSubcommandsAndNumbers() throws Exception {
		start(ABC);
		assertEquals(List.of("[reload]"), run("Steve: tab cb R", "Steve"));
		// The trailing space leaves an empty last argument, because the server splits with limit
		// -1, so test completes to every message number; Test also shows that subcommands match
		// regardless of case.
		assertEquals(List.of("[0, 1, 2]"), run("Steve: tab cb Test ", "Steve"));
		// list takes no argument, so nothing is offered.
		assertEquals(List.of("[]"), run("Steve: tab cb list ", "Steve"));
	}

	@Test
	void urlWithoutHttpAndUnsetDiscord() throws Exception {
		start("url: site.example\nmessages: [['{url}', '{discord}', 'Чат: {discord}!']]\n");
		assertEquals(List.of("<underlined><click:open_url:'https://site.example'>  site.example ", "", "Чат: !"), run("cb next", "Steve"));
	}

	@Test
	void badEntriesAreSkipped() throws Exception {
		// Only list entries count: plain and [] are dropped, and in the third entry only the
		// string &aok survives, which gives 2 messages.
		start("messages: [plain, [], [1, '&aok', [x]], [B]]\n");
		assertEquals("<gold>Всего рассылок: 2", run("cb list", "CONSOLE").get(0));
		assertEquals(List.of("<green>ok"), run("cb next", "Steve"));
	}
}
