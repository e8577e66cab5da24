/** Steps a phone user takes, shared by the race tests. */
final class Play {
	private Play() {
	}

	/** The screen id of the menu now shown, or -99. */
	static int screen() {
		RacingCanvas c = TextMenu.gameCanvas;
		return c == null || c.m_pCurMenu == null ? -99 : c.m_pCurMenu.screenId;
	}

	/** Starts the game (a 10-minute demo, so races end before it) and goes to the main menu. */
	static EmulatorHarness start() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad", "DemoTime", "10");
		MenuTest.toMainMenu(h);
		return h;
	}

	/** Presses a key for ms milliseconds (a race frame is 100 ms). */
	static void hold(EmulatorHarness h, int key, long ms) throws InterruptedException {
		h.press(key);
		Thread.sleep(ms);
		h.release(key);
		Thread.sleep(100);
	}

	/** Presses a key until the condition holds (fails after 3 s), as a player watches the screen. */
	static void holdUntil(EmulatorHarness h, int key, java.util.function.BooleanSupplier condition) throws InterruptedException {
		h.press(key);
		try {
			h.waitUntil(3000, condition);
		} finally {
			h.release(key);
		}
		Thread.sleep(100);
	}

	/** Selects the menu entry below the current one n times, then selects it. */
	static void choose(EmulatorHarness h, int down, int screenAfter) throws InterruptedException {
		for (int i = 0; i < down; i++) {
			h.key(-2);
			Thread.sleep(100);
		}
		h.key(-5);
		h.waitUntil(5000, () -> screen() == screenAfter);
	}

	/** From the track preview: Start, then waits until the car drives. */
	static void startRace(EmulatorHarness h) {
		h.waitUntil(5000, () -> screen() == 19);
		h.key(GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(20000, () -> RacingCanvas.nGameState == 1 && SpriteManager.player.velocity > 0);
	}

	/** The cheat: the eight keys, then '*'. */
	static void cheat(EmulatorHarness h) throws InterruptedException {
		for (int key : new int[] { -1, -1, -2, -2, -3, -4, -3, -4, 42 }) {
			hold(h, key, 150);
		}
	}
}
