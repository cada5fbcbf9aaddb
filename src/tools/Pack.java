/*
 * Builds a resource archive from text sources: a generated sine table plus one entry per file in
 * src/res, compiled by file name into plain bytes, a script table (act) or a text table with its
 * character table (txt). Entries sit in a name-sorted map and are concatenated into one stream. A
 * CRLF-separated ASCII header lists the entry count and chunk size, then each entry's name,
 * length, starting chunk and offset within that chunk. The stream is then cut into fixed-size
 * chunk files.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Packs the readable sources in src/res into the archive that GameMain.openEntry reads:
 * the header reshd and the chunk files res0, res1, ... in src/main/resources.
 * Run from the project root: java src/tools/Pack.java
 */
public class Pack {

    static final int CHUNK_SIZE = 4096;

    public static void main(String[] args) throws Exception
    {
        // Sorting by name makes the layout the same whatever order listFiles returns.
        Map<String, byte[]> entries = new TreeMap<>();

        entries.put("sin", sinTable());

        for (File file : new File("src/res").listFiles())
        {
            // Every ".txt" in the name is removed, so "map.txt" becomes the key "map".
            String name = file.getName().replace(".txt", "");

            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

            if (name.equals("txt")) {
                textTable(lines, entries);
            } else if (name.equals("act")) {
                entries.put(name, scripts(lines));
            } else {
                entries.put(name, bytes(lines));
            }
        }

        ByteArrayOutputStream all = new ByteArrayOutputStream();

        StringBuilder header = new StringBuilder();

        header.append(entries.size()).append("\r\n").append(CHUNK_SIZE).append("\r\n");

        for (Map.Entry<String, byte[]> entry : entries.entrySet())
        {
            // Entries are not padded, so one may span chunks; a start of 5000 gives chunk 1,
            // offset 904.
            int start = all.size();

            header.append(entry.getKey()).append("\r\n")
                  .append(entry.getValue().length).append("\r\n")
                  .append(start / CHUNK_SIZE).append("\r\n")
                  .append(start % CHUNK_SIZE).append("\r\n");

            all.write(entry.getValue());
        }

        File out = new File("src/main/resources");

        // Latin-1 keeps one byte per header character.
        write(new File(out, "reshd"), header.toString().getBytes(StandardCharsets.ISO_8859_1));

        byte[] data = all.toByteArray();

        // This writes ceil(length / 4096) files, the last possibly shorter; with no data, no chunk
        // file is written.
        for (int chunk = 0; chunk * CHUNK_SIZE < data.length; chunk++)
        {
            int from = chunk * CHUNK_SIZE;

            byte[] part = new byte[Math.min(CHUNK_SIZE, data.length - from)];

            System.arraycopy(data, from, part, 0, part.length);

            write(new File(out, "res" + chunk), part);
        }
    }

    static void write(File file, byte[] data) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // 256 little-endian shorts: sin(2 pi i / 256) scaled to 32767
    static byte[] sinTable()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < 256; i++) {
            // Values run from -32767 to 32767; negatives are stored in two's complement, so -1
            // becomes FF FF.
            short16(out, (int) Math.round(Math.sin(2 * Math.PI * i / 256) * 32767));
        }

        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int value)
    {
        out.write(value & 0xFF);

        // The arithmetic shift keeps the sign in the high byte; bits above 16 are dropped.
        out.write((value >> 8) & 0xFF);
    }

    // numbers as bytes (decimal or 0x hex), "Nw" as a 16-bit little-endian word, 'ABC' as letters; # comments
    static byte[] bytes(List<String> lines)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (String line : lines)
        {
            int comment = line.indexOf('#');

            if (comment != -1) {
                line = line.substring(0, comment);
            }

            for (String token : line.trim().split("\\s+"))
            {
                if (token.length() == 0) {
                    continue;
                }

                // Only the characters between the first and last character are written, each as
                // its low byte; since tokens split on whitespace, a quoted run cannot hold spaces.
                if (token.startsWith("'")) {
                    for (int i = 1; i < token.length() - 1; i++) {
                        out.write(token.charAt(i));
                    }
                } else if (token.endsWith("w")) {
                    // For example "0x10w" decodes to 16 and writes 10 00.
                    short16(out, Integer.decode(token.substring(0, token.length() - 1)));
                } else {
                    // Integer.decode also reads a leading 0 as octal, so "010" writes 8.
                    out.write(Integer.decode(token) & 0xFF);
                }
            }
        }

        return out.toByteArray();
    }

    // the script count, a 16-bit offset for each, then the scripts' bytecode
    static byte[] scripts(List<String> lines)
    {
        List<byte[]> scripts = new ArrayList<>();

        List<String> body = null;

        for (String line : lines)
        {
            // Lines before the first "script " line are dropped, and the marker line adds no
            // bytes.
            if (line.startsWith("script ")) {
                if (body != null) {
                    scripts.add(bytes(body));
                }

                body = new ArrayList<>();
            } else if (body != null) {
                body.add(line);
            }
        }

        scripts.add(bytes(body));

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        short16(out, scripts.size());

        // Offsets count from the start of the entry, past the count word and the offset table;
        // with three scripts the first starts at 8.
        int offset = 2 + 2 * scripts.size();

        for (byte[] script : scripts) {
            short16(out, offset);

            offset += script.length;
        }

        for (byte[] script : scripts) {
            out.write(script, 0, script.length);
        }

        return out.toByteArray();
    }

    // txt: the count, the offsets of texts 1 to count + 1, then the texts as indexes into txtchr
    static void textTable(List<String> lines, Map<String, byte[]> entries)
    {
        TreeMap<Integer, String> texts = new TreeMap<>();

        for (String line : lines)
        {
            // Only whole-line comments are skipped here, unlike in bytes.
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }

            int space = line.indexOf(' ');

            String id = space == -1 ? line : line.substring(0, space);

            // A repeated id keeps its last text, and each "|" becomes a newline.
            texts.put(Integer.valueOf(id), space == -1 ? "" : line.substring(space + 1).replace('|', '\n'));
        }

        // The highest id sets the count; ids below it that are absent become empty texts.
        int count = texts.lastKey();

        StringBuilder chars = new StringBuilder();

        ByteArrayOutputStream body = new ByteArrayOutputStream();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        short16(out, count);

        // The count word plus count + 1 offset words occupy 2 * (count + 2) bytes, so texts start
        // there; with count 2 they start at 8.
        int start = 2 * (count + 2);

        // The extra offset for id count + 1 marks where the last text ends, so each text's length
        // is the next offset minus its own.
        for (int id = 1; id <= count + 1; id++)
        {
            short16(out, start + body.size());

            String text = texts.containsKey(id) ? texts.get(id) : "";

            for (char c : text.toCharArray())
            {
                // Characters enter the table in order of first use, and each is stored in txt as
                // its table index in a single byte.
                if (chars.indexOf(String.valueOf(c)) == -1) {
                    chars.append(c);
                }

                body.write(chars.indexOf(String.valueOf(c)));
            }
        }

        out.write(body.toByteArray(), 0, body.size());

        entries.put("txt", out.toByteArray());

        ByteArrayOutputStream table = new ByteArrayOutputStream();

        for (int i = 0; i < chars.length(); i++) {
            // Each character is stored as a 16-bit code unit, so index i in txt names word i of
            // txtchr.
            short16(table, chars.charAt(i));
        }

        entries.put("txtchr", table.toByteArray());
    }
}
