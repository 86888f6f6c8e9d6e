/*
 * Runs a fixed-rate game loop on its own thread, hosts the current BaseScreen scene and passes
 * update and paint calls to it. Key presses become a keyAction that lasts one frame and a heldKey
 * that lasts until release. Resources come from packed binary streams of tagged, length-prefixed
 * sections: loadResources fills the image, tile-sheet, animation and string tables, while loadMap
 * and loadBytes scan the same layout for one keyed entry. getTileSheet and getSprite link sheets
 * to images and animations to sheets from those tables, so loadResources must run first.
 * playSound, pause handling and setSoundMuted share the current sound index, loop flag and mute
 * flag.
 */
package telmevia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so startLoop can run the loop on a new thread, and CommandListener to handle
 * the back command on showMessage's form.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Counts frames that ran an update; paused iterations do not add to it.
     */
    public int frameCount = 0;
    public boolean showFps = false;
    public boolean exited = false;
    public boolean paused = false;
    public boolean forceGc = false;
    /**
     * The translated key of the latest press; run clears it after each scene update, so a scene
     * sees a press during one update only.
     */
    public int keyAction = 0;
    /**
     * Holds the translated key from keyPressed until the next keyReleased, so a scene can poll a
     * key held across frames.
     */
    public int heldKey = 0;
    public BaseScreen scene = null;
    /**
     * Target milliseconds per frame; the constructor replaces this default.
     */
    public int frameDelay = 33;
    public boolean pauseSoundOnHide = true;
    public boolean useGameActions = true;
    public MIDlet midlet = null;
    public boolean bufferTiles = false;
    public String version = "1.00";
    int fps = 0;
    /**
     * Raw key codes compared by translateKey; the left one maps to 1024 and either right code maps
     * to 1025.
     */
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;
    public int altRightSoftKey = -7;
    /**
     * Non-null only while the form from showMessage is shown, so commandAction can match it.
     */
    Command backCommand = null;
    public String[] stringTable = null;
    public Image[] images = null;
    public Hashtable imageMap = null;
    public Sprite[] tileSheets = null;
    public Hashtable tileSheetMap = null;
    public Animation[] sprites = null;
    public Hashtable spriteMap = null;
    Sound[] sounds = null;
    /**
     * -1 when no sound is current; otherwise the index from playSound, which is kept even while
     * muted so unmuting can restart a loop.
     */
    int currentSoundIndex = -1;
    boolean soundMuted = false;
    boolean soundLoop = false;

    public GameCanvas(MIDlet midlet, int framesPerSecond) {
        // Integer division: 30 frames per second gives 33 ms per frame, and 0 throws
        // ArithmeticException.
        this.frameDelay = 1000 / framesPerSecond;
        this.midlet = midlet;
    }

    protected final void paint(Graphics graphics) {
        // The scene paints first, so the debug text is drawn on top of it.
        if (this.scene != null) {
            this.scene.paint(graphics);
        }

        if (this.showFps) {
            // The clip is reset because the scene may leave a narrowed clip behind.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(255, 0, 0);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
            graphics.drawString("V" + this.version + " FPS:" + this.fps, 0, 0, 20);
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            // Returns the display to the canvas; clearing backCommand stops the same command
            // object from matching again.
            Display.getDisplay(this.midlet).setCurrent(this);
            this.backCommand = null;
        }

    }

    private boolean isCurrentDisplay() {
        return Display.getDisplay(this.midlet).getCurrent() == this;
    }

    /**
     * Each iteration updates and repaints the scene unless paused, then sleeps for the rest of the
     * frame budget. The loop ends when exited is set or an exception escapes.
     */
    public final void run() {
        try {
            long fpsWindowStart = System.currentTimeMillis();
            int framesThisSecond = 0;

            while (!this.exited) {
                long frameStart = System.currentTimeMillis();
                if (!this.paused) {
                    ++this.frameCount;
                    if (this.scene != null) {
                        this.scene.update();
                    }

                    // A scene may call quit during its update; returning here skips the repaint
                    // after notifyDestroyed.
                    if (this.exited) {
                        return;
                    }

                    // Clearing keyAction after the update means a press is handled by one update
                    // only.
                    this.keyAction = 0;
                    // The canvas repaints only while it is the current displayable, for example
                    // not while showMessage's form is shown; serviceRepaints waits for the pending
                    // paint so update and paint do not overlap.
                    if (this.isCurrentDisplay()) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                }

                long elapsed;
                // With frameDelay 33 and a frame that took 20 ms, the loop sleeps 13 ms; a frame
                // that overruns only yields, so the loop never tries to catch up.
                if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelay) {
                    Thread.sleep(this.frameDelay - elapsed);
                } else {
                    Thread.yield();
                }

                if (this.forceGc) {
                    System.gc();
                }

                // fps counts every loop iteration, paused ones included, over a window of at least
                // one second.
                if (this.showFps) {
                    ++framesThisSecond;
                    if (System.currentTimeMillis() - fpsWindowStart >= 1000L) {
                        this.fps = framesThisSecond;
                        fpsWindowStart = System.currentTimeMillis();
                        framesThisSecond = 0;
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from the scene or from sleeping ends the loop thread once it is
            // printed, and nothing here restarts it.
            e.printStackTrace();
        }
    }

    protected final void keyPressed(int keyCode) {
        // heldKey takes the same translated value, so polling and one-shot handling agree on the
        // key.
        this.keyAction = this.translateKey(keyCode);
        this.heldKey = this.keyAction;
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears heldKey, even while a different key is still down.
        this.heldKey = 0;
    }

    // Maps soft keys to 1024/1025 and other keys to their game action when one exists.
    private int translateKey(int keyCode) {
        // A zero code gives 0, the "no key" value used by keyAction and heldKey.
        if (keyCode == 0) {
            return 0;
        } else if (!this.useGameActions) {
            // With game actions turned off, raw key codes pass through unchanged.
            return keyCode;
        } else {
            int action = 0;
            if (keyCode == this.leftSoftKey) {
                action = 1024;
            } else if (keyCode == this.rightSoftKey) {
                action = 1025;
            } else if (keyCode == this.altRightSoftKey) {
                action = 1025;
            }

            if (action != 0) {
                return action;
            } else {
                // When getGameAction returns 0, the raw code is returned, so keys without a game
                // action still reach the scene.
                return (action = this.getGameAction(keyCode)) != 0 ? action : keyCode;
            }
        }
    }

    public final void showMessage(String title, String text) {
        // Clearing the key state stops the press that opened the message from acting again once
        // the canvas returns.
        this.heldKey = 0;
        this.keyAction = 0;
        // The command is kept in backCommand so commandAction can recognise it.
        Form form = new Form(title, new Item[]{new StringItem("", text)});
        form.addCommand(this.backCommand = new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        // Replacing the canvas on the display makes the platform call hideNotify, which pauses the
        // loop until commandAction brings the canvas back.
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    public final void startLoop() {
        // The thread runs until exited is set or run throws.
        new Thread(this).start();
    }

    public final void hideNotify() {
        // The platform calls hideNotify when the canvas leaves the screen and showNotify when it
        // returns.
        this.setPaused(true);
    }

    public final void showNotify() {
        this.setPaused(false);
    }

    public final void setPaused(boolean pause) {
        // Acts only when the state changes, so repeated hide or show notifications do not stop or
        // restart sound twice. The scene's pause method is called both when pausing and when
        // resuming.
        if (this.paused != pause) {
            this.paused = pause;
            if (this.pauseSoundOnHide) {
                this.applySoundPause(this.paused);
            }

            if (this.scene != null) {
                this.scene.pause();
            }

        }
    }

    public final void setScene(BaseScreen newScene) {
        // Clearing the keys stops the press that caused the switch from reaching the new scene in
        // its first update.
        this.scene = newScene;
        this.heldKey = 0;
        this.keyAction = 0;
    }

    public final void quit() {
        // Setting exited first lets run return right after the current update instead of
        // repainting.
        this.exited = true;
        this.midlet.notifyDestroyed();
    }

    /**
     * Reads a signed 16-bit length and then that many bytes, so one blob holds at most 32767
     * bytes; a negative length or a short stream is caught and gives null.
     */
    private static byte[] readSizedBytes(DataInputStream stream) {
        try {
            int length = stream.readShort();
            byte[] data = new byte[length];
            stream.readFully(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads a resource pack made of sections: 0 images, 1 tile sheets, 2 animations, 5 strings; -1 ends it.
    public final void loadResources(String path) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);

            // Sections 0, 1 and 2 with a count of zero or less leave their earlier tables in
            // place, while section 5 always replaces stringTable.
            for (byte section = stream.readByte(); section != -1; section = stream.readByte()) {
                // The section length is used only to skip unknown section types; known sections
                // are parsed field by field.
                int sectionLength = stream.readUnsignedShort();
                if (section == 0) {
                    byte count;
                    // Counts are signed bytes, so each of these sections holds at most 127
                    // entries.
                    if ((count = stream.readByte()) > 0) {
                        this.imageMap = new Hashtable<>();
                        this.images = new Image[count];

                        for (int i = 0; i < count; ++i) {
                            String key = stream.readUTF();
                            byte[] data = readSizedBytes(stream);
                            this.images[i] = Image.createImage(data, 0, data.length);
                            // Images are kept both by position and by key; getImage looks them up
                            // by key.
                            this.imageMap.put(key, this.images[i]);
                        }
                    }
                } else if (section == 5) {
                    // The string count is a signed short, so at most 32767 strings.
                    short count = stream.readShort();
                    this.stringTable = new String[count];

                    for (int i = 0; i < count; ++i) {
                        this.stringTable[i] = stream.readUTF();
                    }
                } else if (section == 1) {
                    byte count;
                    if ((count = stream.readByte()) > 0) {
                        this.tileSheetMap = new Hashtable<>();
                        this.tileSheets = new Sprite[count];

                        for (int i = 0; i < count; ++i) {
                            this.tileSheets[i] = new Sprite();
                            // description is the key of this sheet's image; getTileSheet resolves
                            // it when the sheet is requested.
                            this.tileSheets[i].name = stream.readUTF();
                            this.tileSheets[i].description = stream.readUTF();
                            this.tileSheets[i].cellWidth = stream.readShort();
                            this.tileSheets[i].cellHeight = stream.readShort();
                            this.tileSheetMap.put(this.tileSheets[i].name, this.tileSheets[i]);
                        }
                    }
                } else if (section == 2) {
                    byte count;
                    if ((count = stream.readByte()) > 0) {
                        this.sprites = new Animation[count];
                        this.spriteMap = new Hashtable<>();

                        for (int i = 0; i < count; ++i) {
                            this.sprites[i] = new Animation();
                            this.sprites[i].name = stream.readUTF();
                            // label is the key of the tile sheet this animation draws from;
                            // getSprite resolves it.
                            this.sprites[i].label = stream.readUTF();
                            byte actionCount;
                            // An animation with no actions is never put in spriteMap, so getSprite
                            // cannot find it by name.
                            if ((actionCount = stream.readByte()) != 0) {
                                this.sprites[i].frames = new byte[actionCount][][];

                                for (int action = 0; action < actionCount; ++action) {
                                    byte frameCount;
                                    // An action with zero frames keeps a null entry in frames.
                                    if ((frameCount = stream.readByte()) != 0) {
                                        this.sprites[i].frames[action] = new byte[frameCount][];

                                        for (int frame = 0; frame < frameCount; ++frame) {
                                            byte header = stream.readByte();
                                            byte partCount = stream.readByte();
                                            // Each frame is stored flat as one header byte
                                            // followed by four bytes per part, so a frame with 3
                                            // parts takes 13 bytes.
                                            this.sprites[i].frames[action][frame] = new byte[partCount * 4 + 1];
                                            this.sprites[i].frames[action][frame][0] = header;

                                            for (int part = 0; part < partCount; ++part) {
                                                this.sprites[i].frames[action][frame][part * 4 + 1] = stream.readByte();
                                                this.sprites[i].frames[action][frame][part * 4 + 2] = stream.readByte();
                                                this.sprites[i].frames[action][frame][part * 4 + 3] = stream.readByte();
                                                this.sprites[i].frames[action][frame][part * 4 + 4] = stream.readByte();
                                            }
                                        }
                                    }
                                }

                                this.spriteMap.put(this.sprites[i].name, this.sprites[i]);
                            }
                        }
                    }
                } else {
                    stream.skipBytes(sectionLength);
                }
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first section of type 3 is searched: the result is the map whose key equals mapKey,
     * or null when that section lacks it, no such section exists, or reading fails.
     */
    public final TileMap loadMap(String path, String mapKey) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);

            for (byte section = stream.readByte(); section != -1; section = stream.readByte()) {
                // The length is read unsigned, so sections of up to 65535 bytes can be skipped.
                int sectionLength = stream.readUnsignedShort();
                if (section == 3) {
                    byte mapCount = stream.readByte();
                    int index = 0;

                    while (index < mapCount) {
                        index++;
                        String key = stream.readUTF();
                        String mapName = stream.readUTF();
                        // Every entry carries its own length, so entries with other keys are
                        // skipped without being parsed.
                        short entryLength = stream.readShort();
                        if (mapKey.equals(key)) {
                            TileMap map = new TileMap();
                            map.name = mapName;
                            if (stream.readByte() == 1) {
                                // optional string that is not used
                                stream.readUTF();
                            }

                            map.fillColor = stream.readInt();
                            byte columns = stream.readByte();
                            byte rows = stream.readByte();
                            // blocks is indexed [column][row] and each block [x][y], while the
                            // stream stores rows outer and columns inner; getTile depends on this
                            // indexing.
                            map.blocks = new byte[columns][rows][][];
                            byte blockWidth = stream.readByte();
                            byte blockHeight = stream.readByte();
                            map.blockSize[0] = blockWidth;
                            map.blockSize[1] = blockHeight;

                            for (int row = 0; row < rows; ++row) {
                                for (int column = 0; column < columns; ++column) {
                                    // A zero flag leaves the block null; getTile reports its tiles
                                    // as -1 and fillTiles draws nothing there.
                                    if (stream.readByte() != 0) {
                                        map.blocks[column][row] = new byte[blockWidth][blockHeight];

                                        for (int y = 0; y < blockHeight; ++y) {
                                            for (int x = 0; x < blockWidth; ++x) {
                                                map.blocks[column][row][x][y] = stream.readByte();
                                            }
                                        }
                                    }
                                }
                            }

                            in.close();
                            // buffered is copied from bufferTiles at load time, so later changes
                            // to bufferTiles do not affect maps already loaded.
                            map.buffered = this.bufferTiles;
                            return map;
                        }

                        stream.skipBytes(entryLength);
                    }

                    in.close();
                    return null;
                }

                stream.skipBytes(sectionLength);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Image getImage(String key) {
        // Unknown keys give null; imageMap must already exist from loadResources.
        return this.imageMap.containsKey(key) ? (Image) this.imageMap.get(key) : null;
    }

    /**
     * Links the sheet's image on every call and returns the shared instance from tileSheetMap.
     */
    public final Sprite getTileSheet(String key) {
        if (this.tileSheetMap.containsKey(key)) {
            Sprite sheet = (Sprite) this.tileSheetMap.get(key);
            sheet.image = this.getImage(sheet.description);
            return sheet;
        } else {
            return null;
        }
    }

    /**
     * Sets the sprite link on the stored animation and then returns the result of its copy method.
     */
    public final Animation getSprite(String key) {
        if (this.spriteMap.containsKey(key)) {
            Animation animation = (Animation) this.spriteMap.get(key);
            animation.sprite = this.getTileSheet(animation.label);
            return animation.copy();
        } else {
            return null;
        }
    }

    // One byte step of the CRC-32 used by PNG chunks.
    private static int crcUpdate(byte value, int crc) {
        // Precedence makes this crc ^ (value & 255); the mask stops negative bytes from
        // sign-extending. The CRC is computed bit by bit, without a lookup table.
        int result = crc ^ value & 255;

        for (int bit = 0; bit < 8; ++bit) {
            if ((result & 1) != 0) {
                // The constant is the reflected CRC-32 polynomial.
                result = result >>> 1 ^ 0xedb88320;
            } else {
                result >>>= 1;
            }
        }

        return result;
    }

    // Overwrites PNG palette (PLTE) entries from the given entry on and rewrites the chunk CRC.
    public static Image patchImage(byte[] png, int firstEntry, byte[] palette) {
        int pos = 0;
        byte[] chunkType = new byte[]{80, 76, 84, 69};
        int matched = 0;

        // Looks for the first run of the four chunk-type bytes; when found, pos is just past them,
        // at the start of the chunk data.
        while (pos < png.length) {
            if (png[pos] == chunkType[matched]) {
                matched++;
            } else {
                matched = 0;
            }

            pos++;
            if (matched >= 4) {
                break;
            }
        }

        // Returns null when the chunk type never appears, for example in a PNG that has no
        // palette.
        if (matched != 4) {
            return null;
        } else {
            int dataStart = pos;
            int paletteIndex = 0;
            // The big-endian length field sits 8 bytes before the data, ahead of the four type
            // bytes; a 16-colour palette gives 48.
            int chunkLength = (png[dataStart - 8] & 255) << 24 | (png[dataStart + 1 - 8] & 255) << 16 | (png[dataStart + 2 - 8] & 255) << 8 | png[dataStart + 3 - 8] & 255;
            // The PNG CRC starts at all ones and covers the type bytes and then the data.
            int crc = -1;

            for (int k = 0; k < 4; ++k) {
                crc = crcUpdate(png[dataStart + k - 4], crc);
            }

            // Steps one RGB entry at a time. With firstEntry 2, entries from dataStart + 6 on are
            // replaced by successive triples from palette until it runs out; earlier entries only
            // feed the CRC.
            for (int offset = dataStart; offset < dataStart + chunkLength; offset += 3) {
                // palette is read three bytes at a time, so its length must be a multiple of 3.
                if (offset >= dataStart + 3 * firstEntry && paletteIndex < palette.length) {
                    png[offset] = palette[paletteIndex];
                    png[offset + 1] = palette[paletteIndex + 1];
                    png[offset + 2] = palette[paletteIndex + 2];
                    paletteIndex += 3;
                }

                crc = crcUpdate(png[offset], crc);
                crc = crcUpdate(png[offset + 1], crc);
                crc = crcUpdate(png[offset + 2], crc);
            }

            // The stored CRC is the complement, written big-endian right after the chunk data.
            int finalCrc = ~crc;
            int crcPos = dataStart + chunkLength;
            png[crcPos] = (byte) (finalCrc >> 24);
            png[crcPos + 1] = (byte) (finalCrc >> 16);
            png[crcPos + 2] = (byte) (finalCrc >> 8);
            png[crcPos + 3] = (byte) finalCrc;
            // The png array has been changed in place before it is decoded.
            return Image.createImage(png, 0, png.length);
        }
    }

    /**
     * Uses the same section scan as loadMap but searches the first section 0, whose entries are a
     * key, a signed short length and raw bytes (the layout loadResources reads as images); it
     * returns the undecoded bytes of the first matching key.
     */
    public final byte[] loadBytes(String path, String entryKey) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);

            for (byte section = stream.readByte(); section != -1; section = stream.readByte()) {
                int sectionLength = stream.readUnsignedShort();
                if (section == 0) {
                    byte entryCount = stream.readByte();
                    int index = 0;

                    while (index < entryCount) {
                        index++;
                        String key = stream.readUTF();
                        short entryLength = stream.readShort();
                        if (entryKey.equals(key)) {
                            byte[] data = new byte[entryLength];
                            stream.readFully(data);
                            in.close();
                            return data;
                        }

                        stream.skipBytes(entryLength);
                    }

                    in.close();
                    return null;
                }

                stream.skipBytes(sectionLength);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final void unloadResources() {
        // After the maps are cleared, getImage, getTileSheet and getSprite return null until
        // loadResources runs again. Objects handed out earlier keep their own references, and
        // sounds are left to releaseSounds.
        if (this.spriteMap != null) {
            this.spriteMap.clear();
        }

        if (this.imageMap != null) {
            this.imageMap.clear();
        }

        if (this.tileSheetMap != null) {
            this.tileSheetMap.clear();
        }

        this.sprites = null;
        this.images = null;
        this.stringTable = null;
        this.tileSheets = null;
    }

    /**
     * Each stream holds a signed 16-bit length followed by the sound data; if a path fails to
     * load, its slot stays null and the other paths are still loaded.
     */
    public final void loadSounds(String[] paths) {
        this.sounds = new Sound[paths.length];

        for (int i = 0; i < this.sounds.length; ++i) {
            try {
                String path = paths[i];
                InputStream in = this.getClass().getResourceAsStream(path);
                DataInputStream stream = new DataInputStream(in);
                byte[] data = new byte[stream.readShort()];
                stream.readFully(data);
                in.close();
                this.sounds[i] = new Sound(data, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The previous Sound array is no longer referenced, so no index can point into it.
        this.currentSoundIndex = -1;
    }

    public final void playSound(int index, boolean loop) {
        // The current sound is always stopped first; a negative index only stops it.
        if (this.currentSoundIndex >= 0) {
            this.sounds[this.currentSoundIndex].stop();
        }

        this.currentSoundIndex = -1;
        this.soundLoop = false;
        if (index >= 0) {
            if (!this.soundMuted) {
                // Loop count 0 repeats without end and 1 plays once.
                this.sounds[index].play(loop ? 0 : 1);
            }

            // The index and loop flag are recorded even when muted, so setSoundMuted(false) can
            // restart a looping sound.
            this.currentSoundIndex = index;
            this.soundLoop = loop;
        }
    }

    public final void releaseSounds() {
        // Releases every loaded sound and resets the playback state so playSound starts fresh
        // after loadSounds.
        if (this.sounds != null) {
            for (int i = 0; i < this.sounds.length; ++i) {
                if (this.sounds[i] != null) {
                    this.sounds[i].release();
                }

                this.sounds[i] = null;
            }

            this.sounds = null;
            this.currentSoundIndex = -1;
            this.soundLoop = false;
        }
    }

    private void applySoundPause(boolean pause) {
        // On resume only a looping sound restarts; a one-shot sound cut off by a pause is not
        // replayed.
        if (this.currentSoundIndex >= 0 && !this.soundMuted) {
            if (pause) {
                this.sounds[this.currentSoundIndex].stop();
            } else if (this.soundLoop) {
                this.sounds[this.currentSoundIndex].play(0);
            }
        }
    }

    public final boolean isSoundMuted() {
        return this.soundMuted;
    }

    public final void setSoundMuted(boolean muted) {
        // Muting stops the current sound but keeps its index; unmuting restarts it only if it was
        // looping.
        this.soundMuted = muted;
        if (this.currentSoundIndex >= 0) {
            if (this.soundMuted) {
                this.sounds[this.currentSoundIndex].stop();
            } else if (this.soundLoop) {
                this.sounds[this.currentSoundIndex].play(0);
            }

        }
    }
}
