/*
 * Generates the game's resources and writes them into one folder: the packs lang.bin, ls.bin,
 * ef.bin and block0 to block3.bin, then plain PNGs and music.ott. Each pack is built in memory:
 * every body is written into a Body, section() frames it with an id and its length in the pack
 * stream, and finish() adds the end marker and writes the file. Images are drawn into 16-colour
 * indexed BufferedImages by box() and encoded with ImageIO; maps come from a seeded maze, so the
 * same seed always gives the same map. folder must be set, as main does first, before anything is
 * written.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into the folder given as the first argument, in the pack
 * format telmevia.GameCanvas reads: sections of an id byte, a 16-bit length and a body (0 images,
 * 1 tile sheets, 2 animations, 3 maps, 5 strings), ended by -1. The art is a placeholder: flat
 * colour 16x16 cells in indexed PNGs whose palette entry 0 is transparent.
 *
 * Run: java tools/PackWriter.java src/main/resources
 */
public final class PackWriter {
    /**
     * Tile indexes as written into the maps and drawn as cells of tileSheet.
     */
    static final byte WALL = 0, FLOOR = 1, STAIRS = 2, FLOOR_B = 10;

    /**
     * Set once by main; writeFile resolves every file name against it.
     */
    static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        // Creates the folder and any missing parents; an existing folder is left as it is.
        folder.mkdirs();
        writeLang();
        writeLs();
        writeEffects();
        // Four tile sets, block0 to block3.
        for (int set = 0; set < 4; set++)
            writeBlock(set);
        writeFile("title.png", png(flatImage(110, 36, 12, 0xc03020)));
        writeFile("001-ui60-01.png", png(flatImage(96, 64, 14, 0x3060c0)));
        writeFile("001-ui60-02.png", png(flatImage(96, 64, 14, 0x30a050)));
        writeFile("001-ui60-03.png", png(flatImage(96, 64, 14, 0xc09030)));
        writeFile("001-ui60a.png", png(flatImage(128, 20, 4, 0x404040)));
        // The music: a 16-bit length, then the tune's bytes for the phone's sound chip.
        DataOutputStream music = new DataOutputStream(new FileOutputStream(new File(folder, "music.ott")));
        // The file holds a 16-bit length, here 16, then these bytes.
        byte[] tune = {2, 74, 58, 64, 4, 0, 25, 32, 24, 40, 24, 48, 24, 56, 0, 0};
        music.writeShort(tune.length);
        music.write(tune);
        music.close();
    }

    // lang.bin: the game's strings, the player and the five monster kinds.
    static void writeLang() throws IOException {
        // Index 0 is the player and 1 to 5 the monster kinds; names and hues pair up by index.
        String[] names = {"zbj", "lang", "zz", "klb", "ss", "str"};
        int[] hues = {0xe89aa8, 0x8a8a8a, 0x6a3a8a, 0xd8d8c0, 0x5aa0a0, 0x9a7a50};
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // Section 5: a 16-bit count, then each string as writeUTF writes it, a 16-bit byte length
        // followed by modified UTF-8.
        Body strings = new Body();
        strings.writeShort(TEXTS.length);
        for (int i = 0; i < TEXTS.length; i++)
            strings.writeUTF(TEXTS[i]);
        section(pack, 5, strings);
        // The PNGs are kept until every name is known; the sections go into the pack as strings,
        // images, sheets, animations whatever order their bodies are built in.
        byte[][] images = new byte[names.length][];
        Body sheets = new Body();
        Body animations = new Body();
        sheets.writeByte(names.length);
        animations.writeByte(names.length);
        for (int i = 0; i < names.length; i++) {
            images[i] = png(characterSheet(hues[i]));
            // Each sheet names its image and 16x16 cells.
            sheets.writeUTF(names[i]);
            sheets.writeUTF(names[i] + ".png");
            sheets.writeShort(16);
            sheets.writeShort(16);
            animations.writeUTF(names[i]);
            animations.writeUTF(names[i]);
            // The kind named ss gets 12 sequences, the others 9.
            writeCharacter(animations, names[i].equals("ss") ? 12 : 9);
        }
        Body imageSection = new Body();
        imageSection.writeByte(names.length);
        for (int i = 0; i < names.length; i++)
            writeEntry(imageSection, names[i] + ".png", images[i]);
        section(pack, 0, imageSection);
        section(pack, 1, sheets);
        section(pack, 2, animations);
        finish(pack, "lang.bin");
    }

    /**
     * Sequences 0/2/4/6 walk facing down, left, right and up, each one higher attacks that way, and
     * 8 on (8-11 for ss) is fallen or hit. Left is the right-facing cell flipped.
     */
    static void writeCharacter(DataOutputStream out, int sequences) throws IOException {
        // Eight walk and attack sequences, two per facing, then one single-frame sequence from 8
        // up to sequences - 1: one for 9, four for 12.
        out.writeByte(sequences);
        // Facings run down, left, right, up, matching sequences 0, 2, 4 and 6; left reuses the
        // right-facing cells 2 and 3 with flip flag 1.
        int[] walkCell = {0, 2, 2, 4};
        for (int facing = 0; facing < 4; facing++) {
            int flip = facing == 1 ? 1 : 0;
            out.writeByte(2);
            writeFrame(out, 4, walkCell[facing], flip, 0);
            writeFrame(out, 4, walkCell[facing] + 1, flip, 0);
            out.writeByte(2);
            // The attack shows cell 6 raised 2 pixels, then in place, 3 ticks each.
            writeFrame(out, 3, 6, flip, -2);
            writeFrame(out, 3, 6, flip, 0);
        }
        for (int i = 8; i < sequences; i++) {
            out.writeByte(1);
            writeFrame(out, 5, 7, 0, 0);
        }
    }

    /**
     * A frame is its ticks, one part, the cell, and an x, y offset of -8 that centres the 16x16
     * cell on the actor; dy -2 gives a y offset of -10.
     */
    static void writeFrame(DataOutputStream out, int ticks, int cell, int flags, int dy) throws IOException {
        out.writeByte(ticks);
        out.writeByte(1);
        out.writeByte(cell);
        out.writeByte(-8);
        out.writeByte(-8 + dy);
        out.writeByte(flags);
    }

    // ls.bin: herbs and crystals (recoloured per kind by the game) and the shop keeper.
    static void writeLs() throws IOException {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        Body images = new Body();
        // One image, one sheet named wp.
        images.writeByte(1);
        writeEntry(images, "wp.png", png(pickupSheet()));
        section(pack, 0, images);
        section(pack, 1, sheet("wp", "wp.png"));
        Body animations = new Body();
        String[] names = {"leaf", "store", "sz"};
        animations.writeByte(names.length);
        // Animation i uses cell i of wp: one sequence of two 8-tick frames, the second raised a
        // pixel.
        for (int i = 0; i < names.length; i++) {
            animations.writeUTF(names[i]);
            animations.writeUTF("wp");
            animations.writeByte(1);
            animations.writeByte(2);
            writeFrame(animations, 8, i, 0, 0);
            writeFrame(animations, 8, i, 0, -1);
        }
        section(pack, 2, animations);
        finish(pack, "ls.bin");
    }

    // ef.bin: the bomb effects 1 to 3, played once above the monster.
    static void writeEffects() throws IOException {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        Body images = new Body();
        images.writeByte(1);
        writeEntry(images, "ef.png", png(effectSheet()));
        section(pack, 0, images);
        section(pack, 1, sheet("ef", "ef.png"));
        Body animations = new Body();
        animations.writeByte(3);
        // Keys "1" to "3", each one sequence of cell i dropping in from 8 pixels below to 4, then
        // held at 0 for 6 ticks.
        for (int i = 0; i < 3; i++) {
            animations.writeUTF("" + (i + 1));
            animations.writeUTF("ef");
            animations.writeByte(1);
            animations.writeByte(3);
            writeFrame(animations, 2, i, 0, 8);
            writeFrame(animations, 2, i, 0, 4);
            writeFrame(animations, 6, i, 0, 0);
        }
        section(pack, 2, animations);
        finish(pack, "ef.bin");
    }

    // blockN.bin: the tile set of floors 2N+1 and 2N+2 and its map; block3 also holds floor 9's.
    static void writeBlock(int set) throws IOException {
        String name = "block" + set;
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        Body images = new Body();
        images.writeByte(1);
        writeEntry(images, name + ".png", png(tileSheet(set)));
        section(pack, 0, images);
        section(pack, 1, sheet(name, name + ".png"));
        Body maps = new Body();
        // Set 3 carries two maps, stage3 and block40; the others one.
        maps.writeByte(set == 3 ? 2 : 1);
        // The seed is the set number, so each set's maze is the same on every run; only set 2
        // floors its rooms with tile 10.
        writeMap(maps, "stage" + set, name, maze(set, set == 2, true));
        if (set == 3)
            writeMap(maps, "block40", name, maze(40, false, false));
        section(pack, 3, maps);
        finish(pack, name + ".bin");
    }

    /**
     * A 48x48 maze of one-tile corridors with a 7x7 room in each 16x16 block, walls all round;
     * every floor tile reaches every other. Floors 5 and 6 floor their rooms with tile 10; all but
     * the last floor get one stairs tile. Floor 9 also opens a hall from its start (6, 5) to the
     * spider at (13, 8).
     */
    static byte[][] maze(int seed, boolean roomFloorB, boolean stairs) {
        Random random = new Random(seed);
        byte[][] tiles = new byte[48][48];
        // Cells are pushed as x * 48 + y; corridor cells sit on odd coordinates 1 to 45, 23 per
        // axis, 529 in all, which fits the 576 slots.
        int[] stack = new int[24 * 24];
        int top = 0;
        tiles[1][1] = FLOOR;
        stack[top++] = 1 * 48 + 1;
        // Steps of two leave a wall tile between neighbouring corridor cells until the step opens
        // it.
        int[][] steps = {{0, 2}, {0, -2}, {2, 0}, {-2, 0}};
        while (top > 0) {
            int x = stack[top - 1] / 48, y = stack[top - 1] % 48;
            // A random first direction, then the other three in turn, so every neighbour is tried
            // before giving up.
            int start = Math.abs(random.nextInt()) % 4;
            boolean moved = false;
            for (int k = 0; k < 4 && !moved; k++) {
                int nx = x + steps[(start + k) % 4][0], ny = y + steps[(start + k) % 4][1];
                // nx and ny stay within 1 to 45, so rows and columns 0, 46 and 47 stay wall; a
                // cell still WALL has not been visited.
                if (nx > 0 && ny > 0 && nx < 46 && ny < 46 && tiles[nx][ny] == WALL) {
                    // Opens the wall midway between the two cells.
                    tiles[(x + nx) / 2][(y + ny) / 2] = FLOOR;
                    tiles[nx][ny] = FLOOR;
                    stack[top++] = nx * 48 + ny;
                    moved = true;
                }
            }
            // With no unvisited neighbour the cell is popped and the walk backtracks; the loop
            // ends once every reachable odd cell is open, all joined by corridors.
            if (!moved)
                top--;
        }
        // Each 16x16 block gets the room from 5 to 11 on both axes, 7x7 around the block centre at
        // 8, overwriting corridors and walls alike, so corridors crossing it join the room.
        for (int bx = 0; bx < 3; bx++) {
            for (int by = 0; by < 3; by++)
                carve(tiles, bx * 16 + 5, by * 16 + 5, bx * 16 + 11, by * 16 + 11, roomFloorB ? FLOOR_B : FLOOR);
        }
        // Without stairs the hall from (5, 3) to (15, 9) is opened; with stairs they go at a room
        // centre in block column 1 or 2: a draw of 1 gives x 40.
        if (!stairs)
            carve(tiles, 5, 3, 15, 9, FLOOR);
        else
            tiles[(1 + random.nextInt(2)) * 16 + 8][Math.abs(random.nextInt()) % 3 * 16 + 8] = STAIRS;
        return tiles;
    }

    /**
     * Both corner tiles are included.
     */
    static void carve(byte[][] tiles, int x0, int y0, int x1, int y1, byte tile) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++)
                tiles[x][y] = tile;
        }
    }

    /**
     * The body is a header of byte 0, int 0, 3x3 blocks of 16x16 tiles, then each block, row by
     * row, as byte 1 and its 256 tiles with y outer and x inner; tiles is indexed x first. That is
     * 8 + 9 * 257 = 2321 bytes.
     */
    static void writeMap(DataOutputStream out, String key, String sheetName, byte[][] tiles) throws IOException {
        Body map = new Body();
        map.writeByte(0);
        map.writeInt(0);
        map.writeByte(3);
        map.writeByte(3);
        map.writeByte(16);
        map.writeByte(16);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                map.writeByte(1);
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++)
                        map.writeByte(tiles[column * 16 + x][row * 16 + y]);
                }
            }
        }
        out.writeUTF(key);
        out.writeUTF(sheetName);
        // The body's 16-bit length follows key and sheet name, so it can be read as one block.
        out.writeShort(map.size());
        out.write(map.bytes());
    }

    /**
     * A sheet section body with one entry of 16x16 cells.
     */
    static Body sheet(String name, String image) throws IOException {
        Body sheets = new Body();
        sheets.writeByte(1);
        sheets.writeUTF(name);
        sheets.writeUTF(image);
        sheets.writeShort(16);
        sheets.writeShort(16);
        return sheets;
    }

    /**
     * An image entry: key, 16-bit length, then the PNG bytes.
     */
    static void writeEntry(DataOutputStream out, String key, byte[] data) throws IOException {
        out.writeUTF(key);
        out.writeShort(data.length);
        out.write(data);
    }

    /**
     * A section or entry body being written.
     */
    static final class Body extends DataOutputStream {
        /**
         * DataOutputStream writes straight through to this byte array without buffering, so
         * bytes() sees everything written so far without a flush.
         */
        Body() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // out is the stream given to the constructor, the byte array.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /**
     * The header is an id byte and a 16-bit length, then the body's bytes.
     */
    static void section(ByteArrayOutputStream pack, int id, Body body) throws IOException {
        byte[] data = body.bytes();
        DataOutputStream out = new DataOutputStream(pack);
        out.writeByte(id);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    static void finish(ByteArrayOutputStream pack, String file) throws IOException {
        // write(-1) keeps the low 8 bits, so the pack ends with the byte 0xff.
        pack.write(-1);
        writeFile(file, pack.toByteArray());
    }

    static void writeFile(String file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(folder, file));
        out.write(data);
        out.close();
    }

    // Images. Palette entry 0 is transparent, 1 the outline; the cells use entries 2 and up.

    static BufferedImage image(int width, int height, int[] colours) {
        // A 4-bit palette of 16 entries; entry 0 alone has alpha 0, every other is opaque. The
        // byte casts keep each colour channel's low 8 bits.
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) (colours[i] >> 16);
            g[i] = (byte) (colours[i] >> 8);
            b[i] = (byte) colours[i];
            a[i] = (byte) (i == 0 ? 0 : 255);
        }
        // With a 4-bit IndexColorModel, TYPE_BYTE_BINARY packs two pixels per byte.
        return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b, a));
    }

    /**
     * Fourteen shades from dark to light of the hue, in entries 2 to 15.
     */
    static int[] shades(int hue) {
        int[] colours = new int[16];
        // Entry 1 is the near-black outline that box() draws.
        colours[1] = 0x141414;
        for (int i = 2; i < 16; i++) {
            // The scale runs from 64 at entry 2 to 220 at entry 15 over 160, so entry 10 (scale
            // 160) is the hue itself, lower entries darker, higher ones brighter and capped at
            // 255.
            int scale = 40 + i * 12;
            colours[i] = Math.min(255, (hue >> 16 & 255) * scale / 160) << 16 | Math.min(255, (hue >> 8 & 255) * scale / 160) << 8 | Math.min(255, (hue & 255) * scale / 160);
        }
        return colours;
    }

    /**
     * Border pixels get entry 1 and the inside gets fill.
     */
    static void box(WritableRaster raster, int x, int y, int width, int height, int fill) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++)
                raster.setSample(x + i, y + j, 0, i == 0 || j == 0 || i == width - 1 || j == height - 1 ? 1 : fill);
        }
    }

    /**
     * Cells: 0-1 facing down, 2-3 facing right, 4-5 facing up (two walk steps each), 6 attack,
     * 7 fallen or hit. A dark mark shows which way the cell faces.
     */
    static BufferedImage characterSheet(int hue) {
        BufferedImage sheet = image(64, 32, shades(hue));
        WritableRaster raster = sheet.getRaster();
        for (int cell = 0; cell < 8; cell++) {
            int x = cell % 4 * 16, y = cell / 4 * 16;
            // Walk cells alternate step 0 and 1, so the second cell's body sits a pixel lower and
            // uses shade 8 instead of 7.
            int step = cell < 6 ? cell % 2 : 0;
            // The fallen cell is a low, wide box; the attack cell uses shade 12.
            if (cell == 7)
                box(raster, x + 1, y + 8, 14, 7, 13);
            else
                box(raster, x + 3, y + 2 + step, 10, 13 - step, cell == 6 ? 12 : 7 + step);
            // The dark mark sits low in the centre for down, on the right for right-facing and at
            // the top for up; cells 6 and 7 get none.
            if (cell < 2)
                box(raster, x + 6, y + 10, 4, 3, 1);
            else if (cell < 4)
                box(raster, x + 9, y + 5, 3, 4, 1);
            else if (cell < 6)
                box(raster, x + 6, y + 3, 4, 2, 1);
        }
        return sheet;
    }

    /**
     * Cells: 0 a herb, 1 a crystal, 2 the shop keeper.
     */
    static BufferedImage pickupSheet() {
        // Grey shades with entries 5, 6 and 7 replaced by the three pickups' colours.
        int[] colours = shades(0xb0b0b0);
        colours[5] = 0x2040e0;
        colours[6] = 0xe02020;
        colours[7] = 0xe0c060;
        BufferedImage sheet = image(48, 16, colours);
        WritableRaster raster = sheet.getRaster();
        box(raster, 4, 6, 8, 8, 5);
        box(raster, 21, 3, 6, 10, 6);
        box(raster, 35, 1, 10, 14, 7);
        return sheet;
    }

    static BufferedImage effectSheet() {
        int[] colours = shades(0xffffff);
        colours[5] = 0xff6010;
        colours[6] = 0x40c040;
        colours[7] = 0xf0f0a0;
        BufferedImage sheet = image(48, 16, colours);
        for (int i = 0; i < 3; i++)
            box(sheet.getRaster(), i * 16 + 2, 2, 12, 12, 5 + i);
        return sheet;
    }

    /**
     * Twelve tiles: 0 wall, 1 floor, 2 stairs, 10 the second floor of floors 5 and 6; the rest
     * are spare walls.
     */
    static BufferedImage tileSheet(int set) {
        int[] hues = {0x806040, 0xa04020, 0x406080, 0x507040};
        int[] colours = shades(hues[set]);
        colours[0] = 0;
        BufferedImage sheet = image(64, 48, colours);
        WritableRaster raster = sheet.getRaster();
        for (int cell = 0; cell < 12; cell++) {
            int x = cell % 4 * 16, y = cell / 4 * 16;
            // Floor uses entry 6, the second floor 8, stairs 14, every other cell 3.
            int fill = cell == FLOOR ? 6 : cell == FLOOR_B ? 8 : cell == STAIRS ? 14 : 3;
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    int colour = fill;
                    // Walls get a brick pattern in entry 2: a line every 8 rows, and a vertical
                    // joint at x 0 in rows 0 to 7 that moves to x 8 in rows 8 to 15.
                    if (cell != FLOOR && cell != FLOOR_B && cell != STAIRS && (j % 8 == 0 || (i + j / 8 * 8) % 16 == 0))
                        colour = 2;
                    // The stairs get a stripe on every fourth row.
                    if (cell == STAIRS && j % 4 == 0)
                        colour = 4;
                    raster.setSample(x + i, y + j, 0, colour);
                }
            }
        }
        return sheet;
    }

    /**
     * One bordered box filling the whole image.
     */
    static BufferedImage flatImage(int width, int height, int fill, int hue) {
        BufferedImage image = image(width, height, shades(hue));
        box(image.getRaster(), 0, 0, width, height, fill);
        return image;
    }

    /**
     * Encodes in memory, so the bytes can go into a pack entry or straight to a file.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * texts[0..22]: 0-4 the intros of floors 1, 3, 5, 7 and 9; 5-12 the first shop visit; 13 a later
     * visit; 14 leaving the shop; 15-20 floor 9's opening; 21 the story; 22 the ending.
     */
    static final String[] TEXTS = {
            "第一层。洞里阴冷潮湿，灰狼和石头人在此游荡。",
            "第三层。热气扑面，火狼和烈焰蜘蛛守着去路。",
            "第五层。阴风阵阵，亡灵能让人心生恐惧。",
            "第七层。沼泽遍地，僵尸的毒气要当心。",
            "第九层。蜘蛛精的巢穴就在前面。",
            "欢迎光临！小店专卖药品和法宝。",
            "上下键选择物品，按5购买。",
            "疗伤药可以解除着火状态。",
            "解毒药可以解除中毒状态。",
            "退麻药可以解除惊悚状态。",
            "补血药能恢复体力。",
            "燃烧弹、毒气弹、圣光弹和佛珠能伤到远处的妖怪。",
            "按右软键离开小店。",
            "又见面了，这次要点什么？",
            "一路小心，下次再来！",
            "八戒：师父！师父你在哪里？",
            "蜘蛛精：哈哈，唐僧已经落到我的手里了！",
            "八戒：妖精，快放了我师父！",
            "蜘蛛精：想救他？先过我这一关！",
            "八戒：看我的九齿钉耙！",
            "打败蜘蛛精，救出师父！",
            "唐僧误入盘丝洞，八戒只身闯进洞中，要救出师父。",
            "蜘蛛精倒下了。八戒救出师父，师徒二人继续西行。"
    };
}
