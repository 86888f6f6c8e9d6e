/*
 * Loads the game's real resource packs through the telmevia engine and checks what they yield:
 * strings, sprite sheets, animations, tile maps and raw entries. The tests also cover how a
 * section longer than 32767 bytes is skipped, palette patching with a recomputed PNG CRC, tile
 * lookup inside and outside a map, and that incremental scrolling draws the same pixels as a full
 * redraw. Frame timing, mirrored cell drawing and the record store wrapper in MenuScreen are
 * covered too. Each test gets a fresh canvas from Phone.start().
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import telmevia.Animation;
import telmevia.GameCanvas;
import telmevia.Sprite;
import telmevia.TileMap;

/**
 * The telmevia engine on the game's real packs: reading them, recolouring, the scrolling map,
 * animation timing, flipped drawing, and the record store.
 */
public class EngineTest {
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void packsGiveStringsSheetsAnimationsMapsAndRawEntries() {
        canvas.loadResources("/lang.bin");
        assertEquals(23, canvas.stringTable.length);
        assertEquals(9, canvas.getSprite("zbj").frames.length);
        assertEquals(12, canvas.getSprite("ss").frames.length);
        Animation wolf = canvas.getSprite("lang");
        assertEquals(16, wolf.sprite.cellWidth);
        assertNotNull(wolf.sprite.image);
        assertNull(canvas.getSprite("none"));

        TileMap map = canvas.loadMap("/block3.bin", "block40");
        assertEquals("block3", map.name);
        // A 48-tile map is stored as 3 blocks of 16 per side, and tile 6,5 of the first block
        // holds the primary tile for 8.
        assertEquals(3, map.blocks.length);
        assertEquals(16, map.blocks[0][0].length);
        assertEquals(GameBoard.getPrimaryTile(8), map.blocks[0][0][6][5]);
        assertNull(canvas.loadMap("/block3.bin", "stage9"));

        byte[] png = canvas.loadBytes("/lang.bin", "zz.png");
        // Byte -119 is 0x89 as a signed Java byte, the first byte of the PNG signature.
        assertArrayEquals(new byte[]{-119, 'P', 'N', 'G'}, new byte[]{png[0], png[1], png[2], png[3]});
        assertNull(canvas.loadBytes("/lang.bin", "none.png"));
        canvas.unloadResources();
        assertNull(canvas.getSprite("zbj"));
    }

    @Test
    public void aSectionLongerThan32767BytesIsSkippedWhole() throws Exception {
        byte[] png = canvas.loadBytes("/lang.bin", "zz.png");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Each section is a type byte, then a length short. 40000 is above 32767, so its length
        // reads negative if taken as signed, and the test checks the whole body is still skipped.
        out.writeByte(4);
        out.writeShort(40000);
        byte[] body = new byte[40000];
        java.util.Arrays.fill(body, (byte) 127);
        out.write(body);
        out.writeByte(5);
        // The section length is 9: a count short of 2 bytes plus the UTF string "after", which is
        // 2 + 5 bytes.
        out.writeShort(9);
        out.writeShort(1);
        out.writeUTF("after");
        out.writeByte(0);
        // The 11 bytes ahead of the image are the count byte, the UTF name "zz.png" (2 + 6) and
        // the image length short (2).
        out.writeShort(11 + png.length);
        out.writeByte(1);
        out.writeUTF("zz.png");
        out.writeShort(png.length);
        out.write(png);
        out.writeByte(-1);
        // The file is written beside lang.bin so that the classpath lookup of "/long.bin" finds
        // it.
        java.nio.file.Files.write(java.nio.file.Paths.get(EngineTest.class.getResource("/lang.bin").toURI()).resolveSibling("long.bin"), bytes.toByteArray());
        canvas.loadResources("/long.bin");
        assertArrayEquals(new String[]{"after"}, canvas.stringTable);
        assertArrayEquals(png, canvas.loadBytes("/long.bin", "zz.png"));
    }

    @Test
    public void patchImageRewritesThePaletteFromTheEntryOnAndItsCrc() {
        byte[] png = canvas.loadBytes("/lang.bin", "lang.png");
        byte[] before = (byte[]) png.clone();
        byte[] palette = {1, 2, 3, 4, 5, 6};
        assertNotNull(GameCanvas.patchImage(png, 2, palette));
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        // Adding 4 skips the chunk type to the palette data, and only the low byte of the
        // big-endian length is read.
        int data = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE") + 4;
        int length = png[data - 5] & 255;
        assertArrayEquals("entries 0 and 1 stay", java.util.Arrays.copyOfRange(before, data, data + 6), java.util.Arrays.copyOfRange(png, data, data + 6));
        // Each palette entry is 3 bytes, so patching from entry 2 starts 6 bytes into the data and
        // the 6 given bytes replace entries 2 and 3.
        assertArrayEquals(palette, java.util.Arrays.copyOfRange(png, data + 6, data + 12));
        assertArrayEquals(java.util.Arrays.copyOfRange(before, data + 12, data + length), java.util.Arrays.copyOfRange(png, data + 12, data + length));
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and its data, so it starts 4 bytes before data. The
        // stored value is the big-endian int right after the data.
        crc.update(png, data - 4, length + 4);
        int stored = (png[data + length] & 255) << 24 | (png[data + length + 1] & 255) << 16 | (png[data + length + 2] & 255) << 8 | png[data + length + 3] & 255;
        assertEquals((int) crc.getValue(), stored);

        assertNull("no palette chunk", GameCanvas.patchImage(new byte[]{1, 2, 3, 4, 5}, 0, palette));
    }

    @Test
    public void getTileIsMinusOneOutsideABoundedMapAndWrapsAnUnboundedOne() {
        TileMap map = loadedMap();
        assertEquals(-1, map.getTile(-1, 0));
        assertEquals(-1, map.getTile(0, 48));
        // Column 47 is block 47 / 16 = 2, local column 15.
        assertEquals(map.blocks[2][0][15][3], map.getTile(47, 3));
        map.unbounded = true;
        assertEquals(map.getTile(47, 3), map.getTile(-1, 3));
        // An unbounded map wraps each axis modulo 48: 53 becomes 5, 98 becomes 2, and -1 becomes
        // 47.
        assertEquals(map.getTile(5, 2), map.getTile(53, 98));
        map.blocks[0][0] = null;
        assertEquals(-1, map.getTile(5, 2));
    }

    TileMap loadedMap() {
        canvas.loadResources("/block0.bin");
        TileMap map = canvas.loadMap("/block0.bin", "stage0");
        map.init(canvas.getTileSheet(map.name), null, 0, 0, 128, 128);
        return map;
    }

    static int[] drawn(TileMap map) {
        Image image = Image.createImage(128, 128);
        map.draw(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    @Test
    public void scrollingRedrawsOnlyWhatItExposesYetMatchesAFullRedraw() {
        // Both passes run, without and then with the canvas's tile buffering, and the flag is set
        // back to false after them.
        for (int buffered = 0; buffered < 2; buffered++) {
            canvas.bufferTiles = buffered == 1;
            TileMap scrolled = loadedMap();
            TileMap full = loadedMap();
            scrolled.redraw(new int[]{64, 64});
            // The path mixes small steps with jumps larger than the 128-pixel view, so both
            // partial and complete repaints are compared.
            int[][] path = {{70, 64}, {100, 90}, {90, 300}, {88, 296}, {400, 40}, {700, 700}, {300, 320}};
            for (int i = 0; i < path.length; i++) {
                scrolled.scrollTo(path[i]);
                full.redraw(path[i]);
                assertArrayEquals("at " + path[i][0] + "," + path[i][1], drawn(full), drawn(scrolled));
            }
        }
        canvas.bufferTiles = false;
    }

    @Test
    public void aFrameLastsItsTicksPlusOneAndANonLoopingSequenceHoldsItsLastFrame() {
        canvas.loadResources("/lang.bin");
        Animation player = canvas.getSprite("zbj");
        player.play(0, true);
        // The first field of a frame is its tick count. After that many advances the frame is
        // still 0, and one more reaches frame 1, so a frame lasts ticks + 1 advances.
        int ticks = player.frames[0][0][0];
        for (int i = 0; i < ticks; i++)
            player.advance();
        assertEquals(0, player.frameIndex);
        player.advance();
        assertEquals(1, player.frameIndex);
        for (int i = 0; i <= player.frames[0][1][0]; i++)
            player.advance();
        assertEquals("loops", 0, player.frameIndex);

        player.play(1, false);
        for (int i = 0; i < 50; i++)
            player.advance();
        assertEquals(player.frames[1].length - 1, player.frameIndex);
    }

    @Test
    public void aFlippedCellIsDrawnMirroredInPlace() {
        int red = 0xffff0000, green = 0xff00ff00, blue = 0xff0000ff;
        int[] rgb = new int[32 * 16];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = i % 32 < 8 ? red : i % 32 < 16 ? green : blue;
        Sprite sheet = new Sprite();
        sheet.image = Image.createRGBImage(rgb, 32, 16, false);
        sheet.cellWidth = 16;
        sheet.cellHeight = 16;
        Image target = Image.createImage(40, 16);
        Graphics g = target.getGraphics();
        sheet.draw(g, 0, 0, 0, false, false);
        sheet.draw(g, 0, 20, 0, true, false);
        int[] row = new int[40];
        target.getRGB(row, 0, 40, 0, 5, 40, 1);
        assertEquals(red, row[2]);
        assertEquals(green, row[12]);
        // The flipped copy starts at x 20: column 22 is the mirror of cell column 13 (green) and
        // column 32 the mirror of column 3 (red).
        assertEquals(green, row[22]);
        assertEquals(red, row[32]);
        // Column 38 lies past the 16-pixel cell drawn at 20, so it keeps the blank image's white.
        // OR-ing in full alpha ignores the alpha channel in the comparison.
        assertEquals("the clip keeps the other cell out", 0xffffffff, row[38] | 0xff000000);
    }

    @Test
    public void theRecordStoreKeepsTheLastSave() {
        MenuScreen.saveInts("test", new int[]{1, 2, 3});
        // A shorter second save must fully replace the first, not leave the old third value
        // behind.
        MenuScreen.saveInts("test", new int[]{4, 5});
        assertArrayEquals(new int[]{4, 5}, MenuScreen.loadInts("test"));
    }
}
