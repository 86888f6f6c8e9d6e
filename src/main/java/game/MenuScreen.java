/*
 * Runs the title and main menu. update reads display.keyAction and moves between a title state
 * (100), the main menu (200), a music submenu (300) and a pause screen (500), while paint draws
 * the matching view over a banded background. The field state picks the branch in both methods.
 * timer is shared by the intro slides in update and the title prompt blink in paint. Choosing a
 * start item releases the menu's images and resources before handing the canvas a new GameScreen,
 * and static helpers save and load int arrays in a record store.
 */
package game;

import javax.microedition.rms.RecordStore;

import telmevia.Animation;
import telmevia.BaseScreen;
import telmevia.GameCanvas;

public final class MenuScreen extends BaseScreen {
	GameCanvas display;
	javax.microedition.lcdui.Image titleImage = null;
	javax.microedition.lcdui.Image introImage = null, overlayImage = null;
	Animation titleAnim;
	boolean playingIntro = false;
	/**
	 * Starts on the title state. 500 is entered only through pause, which records the previous
	 * state in returnState.
	 */
	int state = 100;
	int returnState = 0, timer = 0;
	int menuIndex = 0, subIndex = 0;
	private static final String[] menuLabels = {"开始游戏", "继续游戏", "音乐开关", "游戏帮助", "退出游戏", "返回菜单", "音乐开启", "音乐关闭"};

	/**
	 * bandHeight is both the top offset of the color bands and the height of the black bars over
	 * the top and bottom edges. waveTick's parity picks which stripe pattern the lower strip
	 * shows.
	 */
	int phase = 0, waveTick = 0, bandHeight = 18;
	int[] bandColors = {12058732, 15335702, 16070960, 16538437, 16610138, 16753747, 16761939, 16769402};

	public MenuScreen(GameCanvas canvas) {
		super(canvas);
		display = canvas;
		titleAnim = new Animation();
		display.loadResources("/lang.bin");
		// The sprite named zbj replaces the freshly built Animation and starts looping sequence 6.
		titleAnim = display.getSprite("zbj");
		titleAnim.play(6, true);
		try {
			titleImage = javax.microedition.lcdui.Image.createImage("/title.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void update() {
		if (playingIntro) {
			// Intro slides advance every 20 ticks, then the music starts
			try {
				switch (step) {
					case 0:
						introImage = javax.microedition.lcdui.Image.createImage("/001-ui60-01.png");
						++step;
						break;
					case 1:
						++timer;
						if (timer > 20) {
							timer = 0;
							introImage = javax.microedition.lcdui.Image.createImage("/001-ui60-02.png");
							overlayImage = javax.microedition.lcdui.Image.createImage("/001-ui60a.png");
							++step;
						}
						break;
					case 2:
						++timer;
						if (timer > 20) {
							timer = 0;
							introImage = javax.microedition.lcdui.Image.createImage("/001-ui60-03.png");
							++step;
						}
						break;
					case 3:
						++timer;
						if (timer > 20) {
							playingIntro = false;
							timer = 0;
							display.loadSounds(PSMIDlet.musicPaths);
							display.playSound(0, true);
						}
				}
			} catch (Exception e) {
			}
		} else {
			switch (state) {
				case 100:
					if (titleAnim != null) {
						titleAnim.advance();
					}
					// Phase 0 lasts exactly one update, so key action 8 is read only from the
					// second update on the title.
					switch (phase) {
						case 0:
							++phase;
							break;
						case 1:
							if (display.keyAction == 8) {
								state = 200;
								phase = 0;
							}
					}
					break;
				case 200:
					switch (display.keyAction) {
						case 1:
						case 50:
							// Actions 1 and 50 step to the previous item and 6 and 56 to the next,
							// clamped to 0..4 without wrapping.
							--menuIndex;
							if (menuIndex < 0) {
								menuIndex = 0;
							}
							break;
						case 2:
						case 52:
							if (PSMIDlet.level > 0) {}
							break;
						case 5:
						case 54:
							if (PSMIDlet.level < 8) {}
							break;
						case 6:
						case 56:
							++menuIndex;
							if (menuIndex > 4) {
								menuIndex = 4;
							}
							break;
						case 8:
						case 1024:
							// Resets the blink timer shared with paint.
							timer = 0;
							switch (menuIndex) {
								case 0:
									// Drops the menu's images and resources and stops the music
									// before the game screen is built. The boolean passed to
									// GameScreen is the only difference between the first two
									// items.
									release();
									display.playSound(-1, false);
									display.setScene(new GameScreen(display, false));
									break;
								case 1:
									release();
									display.playSound(-1, false);
									display.setScene(new GameScreen(display, true));
									break;
								case 2:
									state = 300;
									return;
								case 3:
									display.showMessage("游戏说明", "游戏说明：\n游戏操作说明：\n这是一个迷宫探险型的RPG游戏，游戏讲述的是唐僧误入盘丝洞，猪八戒只身进入盘丝洞，营救唐僧的故事。\n\n使用规则说明：\n单机下载应用。\n\n按键设置：\n数字键1   查看地图\n数字键2   向上走\n数字键4   向左走\n数字键6   向右走\n数字键8   向下走\n数字键5   攻击\n左软键    调出菜单\n右软键    退出游戏\n\n示例发行\n客服电话：\n800 000 0000\n客服E-mail：\nkefu@publisher.example");
									break;
								case 4:
									display.releaseSounds();
									display.quit();
							}
							break;
						case 1025:
							display.quit();
					}
					break;
				case 300:
					switch (display.keyAction) {
						case 1:
						case 50:
							// Submenu rows are back, music on and music off. subIndex is clamped
							// to 0..2 and maps to menuLabels[subIndex + 5].
							--subIndex;
							if (subIndex < 0) {
								subIndex = 0;
							}
							break;
						case 6:
						case 56:
							++subIndex;
							if (subIndex > 2) {
								subIndex = 2;
							}
							break;
						case 8:
						case 1024:
							switch (subIndex) {
								case 0:
									state = 200;
									return;
								case 1:
									// Unmutes and restarts track 0 looping. Both sound choices
									// leave state at 300, so the player can toggle again.
									display.setSoundMuted(false);
									display.playSound(0, true);
									return;
								case 2:
									display.setSoundMuted(true);
							}
					}
					break;
				case 500:
					if (display.keyAction == 8) {
						// Resuming restarts track 0 unless muted, then returns to the state saved
						// by pause.
						if (!display.isSoundMuted()) {
							display.playSound(0, true);
						}
						state = returnState;
					}
			}
		}
	}

	private void drawBackground(javax.microedition.lcdui.Graphics g) {
		int offset = 0;
		int band;
		// Upper bands shrink in height, the rest are 6 pixels each
		for (band = 0; band < bandColors.length; ++band) {
			g.setColor(bandColors[band]);
			if (band < 4) {
				// Bands 0..3 are 20, 16, 12 and 8 pixels tall, stacked from y=18 to y=74. Bands
				// 4..7 follow at y=74, 80, 86 and 92, since offset has reached 56.
				g.fillRect(0, bandHeight + offset, 128, (5 - band) * 4);
				offset += (5 - band) * 4;
			} else {
				g.fillRect(0, bandHeight + (band - 4) * 6 + offset, 128, 6);
			}
		}

		g.setColor(125, 125, 125);
		// A grey strip from y=99 to y=110 sits above the bottom bar. Its three darker stripes
		// shift down 2 pixels on odd waveTick values.
		g.fillRect(0, 128 - bandHeight - 11, 128, 11);
		g.setColor(100, 100, 100);
		if (waveTick % 2 == 0) {
			g.fillRect(0, 128 - bandHeight - 10, 128, 1);
			g.fillRect(0, 128 - bandHeight - 8, 128, 2);
			g.fillRect(0, 128 - bandHeight - 5, 128, 3);
		} else {
			g.fillRect(0, 128 - bandHeight - 8, 128, 1);
			g.fillRect(0, 128 - bandHeight - 6, 128, 2);
			g.fillRect(0, 128 - bandHeight - 3, 128, 3);
		}

		band = 46;
		// Anchor 3 centers the title image on (64, 46).
		g.drawImage(titleImage, 64, band, 3);
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		// The black bars are painted last, so they cover anything reaching into the top or bottom
		// 18 pixels.
		g.fillRect(0, 0, 128, bandHeight);
		g.fillRect(0, 128 - bandHeight, 128, bandHeight);
	}

	public final void paint(javax.microedition.lcdui.Graphics g) {
		// System face, plain style, small size.
		g.setFont(javax.microedition.lcdui.Font.getFont(0, 0, 8));
		if (playingIntro) {
			if (introImage != null) {
				g.setClip(0, 0, 128, 128);
				g.setColor(16777215);
				g.fillRect(0, 0, 128, 128);
				// The second slide is drawn lower, at y=84, with the overlay anchored top-left
				// (anchor 20) over it.
				if (step == 2) {
					g.drawImage(introImage, 64, 84, 3);
				} else {
					g.drawImage(introImage, 64, 64, 3);
				}
			}

			if (overlayImage != null) {
				if (step == 2) {
					g.drawImage(overlayImage, 0, 0, 17 + 3);
				}
			}
		} else {
			g.setClip(0, 0, 128, 128);
			drawBackground(g);
			switch (state) {
				case 100:
					// timer counts paints here. The prompt shows for values 1 to 4, and on
					// reaching 11 the timer resets and waveTick advances. So the prompt blinks on
					// 4 of every 11 frames, and the stripes alternate every 11 frames.
					++timer;
					if (titleAnim != null) {
						titleAnim.draw(g, 51, 128 - bandHeight - 5);
					}
					if (timer < 5) {
						g.setClip(0, 0, 128, 128);
						g.setColor(255, 255, 255);
						g.drawString("按“确定”进入", 64, 74, 16 | 1);
					}
					if (timer > 10) {
						timer = 0;
						++waveTick;
					}
					break;
				case 200:
					g.setClip(0, 0, 128, 128);
					drawPanel(g, 64, 27);
					for (int i = 0; i < 5; ++i) {
						g.setColor(255, 255, 255);
						// Items sit at y=30, 45, 60, 75 and 90. The selected one is then redrawn
						// in dark blue over its white copy.
						g.drawString(menuLabels[i], 64, 25 + i * 15 + 5, 16 | 1);
					}

					g.setClip(0, 0, 128, 128);
					g.setColor(3, 16, 58);
					g.drawString(menuLabels[menuIndex], 64, 25 + menuIndex * 15 + 5, 16 | 1);
					break;
				case 300:
					drawPanel(g, 64, 27);
					g.setClip(0, 0, 128, 128);
					for (int i = 5; i < 8; ++i) {
						g.setColor(255, 255, 255);
						// Submenu rows sit at y=45, 60 and 75.
						g.drawString(menuLabels[i], 64, 25 + (i - 5) * 15 + 20, 16 | 1);
					}

					g.setClip(0, 0, 128, 128);
					g.setColor(3, 16, 58);
					g.drawString(menuLabels[subIndex + 5], 64, 25 + subIndex * 15 + 20, 16 | 1);
					break;
				case 500:
					g.setClip(0, 0, 128, 128);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(8, 254, 248);
					g.drawString("按5继续", 64, 64, 16 | 1);
			}
		}
	}

	/**
	 * Clears every image and the title animation, then unloads the canvas resources and requests a
	 * collection.
	 */
	private void release() {
		introImage = null;
		titleImage = null;
		overlayImage = null;
		titleAnim = null;
		display.unloadResources();
		System.gc();
	}

	// Stores the array as a length-prefixed list of ints in record 1
	public static void saveInts(String storeName, int[] values) {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			// Layout is a big-endian count followed by each value, so {3, 7} becomes 12 bytes.
			out.writeInt(values.length);

			for (int i = 0; i < values.length; ++i) {
				out.writeInt(values[i]);
			}

			out.flush();
			byte[] data = bytes.toByteArray();
			out.close();
			RecordStore store;
			// In a store with no records, addRecord creates record 1. Otherwise record 1 is
			// overwritten, so one array is kept per store name.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			// Failures are only printed, and the caller gets no signal.
			e.printStackTrace();
		}

	}

	public static int[] loadInts(String storeName) {
		byte[] data = null;

		try {
			RecordStore store;
			// Opening with create=true makes an empty store if none exists. getRecord(1) then
			// throws, the store is closed, and null is returned.
			store = RecordStore.openRecordStore(storeName, true);
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
			// Any read failure, including a short record or a negative count, ends in the catch
			// and returns null.
			java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(data);
			java.io.DataInputStream in = new java.io.DataInputStream(bytes);
			int count = in.readInt();
			int[] values = new int[count];

			for (int i = 0; i < count; ++i) {
				values[i] = in.readInt();
			}

			in.close();
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	public final void pause() {
		// Does nothing when already paused, so returnState is never overwritten with 500. It also
		// does nothing while menuIndex is 3.
		if (state != 500 && menuIndex != 3) {
			returnState = state;
			state = 500;
		}
	}

	private static void drawPanel(javax.microedition.lcdui.Graphics g, int x, int y) {
		g.setClip(0, 0, 128, 128);
		g.setColor(20, 20, 20);
		// A dark 70x80 shadow sits offset 4 pixels right and down, then the lilac panel is drawn.
		// With y=27 the panel covers (27, 25) to (97, 105).
		g.fillRect(31, y + 2, 66 + 4, 78 + 2);
		g.setColor(125, 120, 210);
		g.fillRect(27, y - 2, 66 + 4, 78 + 2);
	}
}
