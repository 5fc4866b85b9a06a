/*
 * Build-time tool that reads src/build/strings.txt and levels.txt, relative to the working
 * directory, and writes five binary resources into the directory given as its only argument. l0
 * holds the texts as count-prefixed string tables, each closed by a checksum. i holds generated
 * single-colour PNG rectangles. vo holds level records and entity records, in the field order
 * DataTables.load and Entities.load read them back. m0 and m1 get the same silent MIDI bytes.
 * Malformed or missing input throws and stops the build, and files written before that point stay
 * on disk.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/** Writes the resources i, l0, vo, m0, m1 from src/build/strings.txt and levels.txt: java src/build/Pack.java outDir */
public class Pack {
    // image index, width, height, colour; every image is a plain rectangle, the rest are empty
    static final int[][] IMAGES = {
        {0, 96, 48, 0xf08020}, {3, 16, 16, 0xd8dce8}, {4, 16, 16, 0xb8c8e8}, {5, 16, 16, 0x98b0e0},
        {12, 16, 10, 0x20c040}, {13, 16, 10, 0xe03030}, {14, 16, 10, 0x3060e0},
        {30, 16, 16, 0x405048}, {31, 12, 12, 0xffffff}, {32, 12, 12, 0xff5020},
        {33, 12, 12, 0x00e0e0}, {34, 12, 12, 0xff80c0}, {35, 12, 12, 0xa0e040},
        {36, 12, 12, 0xffff90}, {37, 12, 12, 0xe040e0}, {38, 14, 14, 0x8a5a2a},
        {129, 12, 12, 0xffc800}, {130, 12, 12, 0xc0c0c8}, {131, 12, 12, 0x9040e0}};
    /**
     * Image 120 takes FRAME[0] (120 % 3 = 0), 121 takes FRAME[1], 122 takes FRAME[2], 123 takes
     * FRAME[0] again, and so on up to 128.
     */
    static final int[] FRAME = {0x102050, 0x183070, 0x204090}; // images 120..128, cycled
    /**
     * The order in which hint texts go into l0, one single-string table per entry. Each listed
     * type needs a "hint <type> <text>" line in strings.txt, or need() throws.
     */
    static final int[] HINT_TYPES = {0, 1, 2, 3, 5, 14, 4, 6, 8, 7, 9, 13};
    // silent MIDI: header, one track holding only an end-of-track event after 4 beats
    static final int[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 5, 0x83, 0, 0xff, 0x2f, 0};

    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws before anything is written. mkdirs also creates missing
        // parent directories and does nothing if the directory already exists.
        File dir = new File(args[0]);
        dir.mkdirs();

        // l0: title, help, string table, slot names, one hint table per level type
        String[] table = new String[70];
        // Indices that no numbered line sets are written as empty strings, and the checksum skips
        // them.
        Arrays.fill(table, "");
        List<String> slots = new ArrayList<>();
        Map<String, String> named = new HashMap<>();
        for (String line : lines("strings.txt")) {
            // A "slot" line appends a slot name, and a "hint" line is keyed by its second word. A
            // line starting with a digit sets that table index, so a number of 70 or more throws.
            // Any other line is keyed by its first word, and a later duplicate key overwrites an
            // earlier one.
            String[] kv = line.split(" ", 2);
            if (kv[0].equals("slot")) slots.add(kv[1]);
            else if (kv[0].equals("hint")) named.put(line.split(" ", 3)[1], line.split(" ", 3)[2]);
            else if (Character.isDigit(kv[0].charAt(0))) table[Integer.parseInt(kv[0])] = kv[1];
            else named.put(kv[0], kv[1]);
        }
        DataOutputStream out = open(dir, "l0");
        out.writeUTF(need(named, "title"));
        out.writeUTF(need(named, "help"));
        writeTable(out, table);
        // This is checked after the title, help and string table are already written to the
        // buffered stream.
        if (slots.size() != 15) throw new IllegalStateException("15 slot names expected");
        writeTable(out, slots.toArray(new String[0]));
        for (int type : HINT_TYPES) writeTable(out, new String[] {need(named, "" + type)});
        out.close();

        // i: splash, one unused, two skipped, spinner frames 3..5, then images 6..162
        int[][] spec = new int[163][];
        // spec is indexed by image index, so any index not in IMAGES and outside 120..128 stays
        // null and becomes an empty entry.
        for (int[] s : IMAGES) spec[s[0]] = s;
        for (int n = 120; n <= 128; n++) spec[n] = new int[] {n, 8, 8, FRAME[n % 3]};
        out = open(dir, "i");
        for (int e = 0; e < 164; e++) {
            // Entry 0 is image 0, entries 1 to 3 are always empty, and entry e from 4 on is image
            // e - 1, so entry 163 is image 162.
            int[] s = e == 0 ? spec[0] : e < 4 ? null : spec[e - 1];
            if (s == null) {
                out.writeByte(0x80);
                continue;
            }
            // The shifts split the colour into red, green and blue bytes: 0xf08020 gives 0xf0,
            // 0x80, 0x20.
            byte[] rgb = {(byte) (s[3] >> 16), (byte) (s[3] >> 8), (byte) s[3]};
            // A one-bit image whose palette has a single entry, the colour. Every pixel starts at
            // index 0, so the whole rectangle is that colour.
            BufferedImage img = new BufferedImage(s[1], s[2], BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 1, new byte[] {rgb[0]}, new byte[] {rgb[1]}, new byte[] {rgb[2]}));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            // A filled entry is a zero byte, the PNG length as a short, then the PNG bytes. An
            // empty entry is the single byte 0x80.
            out.writeByte(0);
            out.writeShort(png.size());
            png.writeTo(out);
        }
        out.close();

        // vo: level table then entity table
        ByteArrayOutputStream levels = new ByteArrayOutputStream(), types = new ByteArrayOutputStream();
        DataOutputStream levelOut = new DataOutputStream(levels), typeOut = new DataOutputStream(types);
        List<String> src = lines("levels.txt");
        int levelCount = 0, typeCount = 0;
        for (int n = 0; n < src.size(); n++) {
            String[] f = src.get(n).split("\\s+");
            if (f[0].equals("E")) {
                // E line: f[1] is not read; image short, counter byte, points short, effect byte
                // follow.
                typeOut.writeShort(num(f[2]));
                typeOut.writeByte(num(f[3]));
                typeOut.writeShort(num(f[4]));
                typeOut.writeByte(num(f[5]));
                typeCount++;
            } else if (f[0].equals("L") && num(f[1]) == levelCount++ && f.length == 15) {
                levelOut.writeShort(num(f[2]));
                // Nine bytes: rival count, three item goals, then five stat goals.
                for (int k = 3; k < 12; k++) levelOut.writeByte(num(f[k]));
                levelOut.writeShort(num(f[12]));
                levelOut.writeBoolean(num(f[13]) != 0);
                levelOut.writeBoolean(num(f[14]) != 0);
                for (int r = 0; r < 9; r++) {
                    // The next nine kept lines are taken as this level's rows, so they must follow
                    // the L line directly.
                    String row = src.get(++n);
                    if (row.length() != 8) throw new IllegalStateException("row not 8 wide: " + row);
                    levelOut.writeUTF(row);
                }
            } else throw new IllegalStateException("bad line: " + src.get(n));
        }
        out = open(dir, "vo");
        // Each table is prefixed by its record count as one byte.
        out.writeByte(levelCount);
        levels.writeTo(out);
        out.writeByte(typeCount);
        types.writeTo(out);
        out.close();

        // m0, m1: silent track placeholders
        for (String name : new String[] {"m0", "m1"}) {
            out = open(dir, name);
            // The track delta 0x83 0 is a variable-length number: 3 * 128 + 0 = 384 ticks, which
            // is 4 beats at the header's 96 ticks per beat.
            for (int b : MIDI) out.writeByte(b);
            out.close();
        }
    }

    static List<String> lines(String name) throws IOException {
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("src/build", name))) {
            // '#' marks a comment only at column 0, since the test runs before strip(). An
            // indented '#' line is kept.
            if (!line.isBlank() && !line.startsWith("#")) kept.add(line.strip());
        }
        return kept;
    }

    static DataOutputStream open(File dir, String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, name))));
    }

    static String need(Map<String, String> map, String key) {
        // A missing key stops the build instead of writing an empty text.
        if (!map.containsKey(key)) throw new IllegalStateException("missing text: " + key);
        return map.get(key);
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    // count, strings, then the wrapping short sum of each non-empty string's first character
    static void writeTable(DataOutputStream out, String[] strings) throws IOException {
        // Example: the strings "Go", "" and "Ab" give 71 + 65 = 136; the sum wraps at 16 bits.
        short sum = 0;
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
            if (!s.isEmpty()) sum += s.charAt(0);
        }
        out.writeShort(sum);
    }
}
