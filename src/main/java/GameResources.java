import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Shared game resources and state: string table, bin file access,
// PNG image loading/caching, frame definitions, MIDI/WAV audio
// and the saved record.
public final class GameResources {

    // === CONSTANTS ===

    // 0=en, 1=fr, 2=de, 3=it, 4=es
    public static final String[] languages = {"en", "fr", "de", "it", "es"};

	// === CORE DATA ===

    // Selected language index
    public static byte languageIndex;

    // Sound state
    public static boolean soundEnabled;

    // New game flag
    public static boolean newGame;

    // Current level number
    public static byte level;

    // Set when a saved game exists (unlocks[1] > 0)
    public static boolean hasSave = false;

    // Unlocks array
    public static byte[] unlocks;

    // Score bytes saved with the record
    public static byte[] scores;

    // Progress bytes saved with the record
    public static byte[] stats;

    // Graphics reference
    public static Graphics graphics;

    // UTF-8 string table loaded from the language file
    public static String[] texts;

    // === BIN FILE INDEX ===

    /**
     * readData treats each bin file as chunkSize bytes long when an entry spans files.
     */
    private static int chunkSize;
    private static int entryCount;
    private static int[] entrySizes;
    private static int[] entryBins;
    private static int[] entryOffsets;
    private static String[] entryNames;
    private static InputStream dataStream;
    /**
     * Byte position within the current bin file; readData uses chunkSize - streamPos as the room
     * left.
     */
    private static int streamPos;
    private static int entryIndex;
    private static int binNumber;

	// === ASSETS ===

    // Random number generator
    public static Random random = new Random();

    // Sine table, 256 steps per turn, scaled by 4096
    public static final short[] sinTable = {
        0, 100, 200, 301, 401, 501, 601, 700,
        799, 897, 995, 1092, 1189, 1284, 1379, 1474,
        1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
        2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
        2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
        3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744,
        3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996,
        4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
        4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035,
        4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
        3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460,
        3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966,
        2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
        2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659,
        1567, 1474, 1379, 1284, 1189, 1092, 995, 897,
        799, 700, 601, 501, 401, 301, 200, 100,
        0, -100, -200, -301, -401, -501, -601, -700,
        -799, -897, -995, -1092, -1189, -1284, -1379, -1474,
        -1567, -1659, -1751, -1841, -1930, -2018, -2105, -2191,
        -2275, -2358, -2439, -2519, -2598, -2675, -2750, -2824,
        -2896, -2966, -3034, -3101, -3166, -3229, -3289, -3348,
        -3405, -3460, -3513, -3563, -3612, -3658, -3702, -3744,
        -3784, -3821, -3856, -3889, -3919, -3947, -3973, -3996,
        -4017, -4035, -4051, -4065, -4076, -4084, -4091, -4094,
        -4096, -4094, -4091, -4084, -4076, -4065, -4051, -4035,
        -4017, -3996, -3973, -3947, -3919, -3889, -3856, -3821,
        -3784, -3744, -3702, -3658, -3612, -3563, -3513, -3460,
        -3405, -3348, -3289, -3229, -3166, -3101, -3034, -2966,
        -2896, -2824, -2750, -2675, -2598, -2519, -2439, -2358,
        -2275, -2191, -2105, -2018, -1930, -1841, -1751, -1659,
        -1567, -1474, -1379, -1284, -1189, -1092, -995, -897,
        -799, -700, -601, -501, -401, -301, -200, -100,
        0, 100, 200, 301, 401, 501, 601, 700,
        799, 897, 995, 1092, 1189, 1284, 1379, 1474,
        1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
        2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
        2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
        3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744,
        3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996,
        4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
        4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035,
        4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
        3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460,
        3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966,
        2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
        2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659,
        1567, 1474, 1379, 1284, 1189, 1092, 995, 897,
        799, 700, 601, 501, 401, 301, 200, 100
    };

	// Names of the image resources (without extension)
    public static final String[] imageNames = {
        "", "f16", "", "", "f16roll", "f16loop", "mig", "migl",
        "migr", "misc", "havok", "b29", "smoke", "explosion", "bigjet", "rotors",
        "sea-obj", "hangar", "boss1", "tankbase", "tankgun", "pickups", "oildump", "missile",
        "migparked", "launcher", "", "", "jet", "trucks", "tankbasel", "tankgunl"
    };

	// === CONSTANTS ===

    // Pairs of image index and bit mask of the maps (GameController.mapId) that use the image, sorted by index
    public static final short[] frameFlags = {
        10,  0x00fe, // havok
        14,  0x0020, // bigjet
        15,  0x00fe, // rotors
        16,  0x0044, // sea-obj
        17,  0x00dd, // hangar
        18,  0x0120, // boss1
        19,  0x00ff, // tankbase
        20,  0x00ff, // tankgun
        24,  0x0008, // migparked
        29,  0x0098, // trucks
        30,  0x0080, // tankbasel
        31,  0x0080 // tankgunl
    };

    // Number of images - used to size the image cache arrays
    public static final int imageCount = imageNames.length;

    // Cached decoded Image objects
    public static Image[] images;

    // Widths of the cached images
    public static int[] imageWidths;

    // Whether a loaded image is pinned and must never be released
    public static boolean[] imagePinned;

    // Frame code table: pairs of frame row and image index
    public static byte[] frameTable;

    // Frame rows of each image, 8 values per frame
    public static short[][] frameData;

    // === FRAME DRAWING ===

    // Properties of the frame being drawn
    private static short srcX;
    private static short srcY;
    private static short regionW;
    private static short regionH;
    private static short offsetX;
    private static short offsetY;
    private static short imageIndex;

    // Temporary variables
    private static int dataPos;
    /**
     * These statics are shared: drawFrame and findNearestFrame both overwrite imageIndex and
     * dataPos, so calls must not interleave across threads.
     */
    private static int drawX;
    private static int drawY;
    private static int dist;
    private static int frameId;
    private static int bestIndex;
    private static int bestDist;

    // Wrap texts, load sounds and the digit image
    public static final void loadAssets() {
        // Each heavy load is followed by garbage collection to free memory before the next one.
        wrapTexts();
        System.gc();
        System.gc();
        System.gc();
        loadSounds();
        System.gc();
        GameScreen.loadDigitImage();
        System.gc();
    }

    // Reset defaults, load the saved record from RMS and write it back
    public static final void initState() {
        // resetDefaults allocates stats, unlocks and scores, which loadRecord copies into, so it
        // must come first. Writing back afterwards creates the record on first run.
        resetDefaults();
        loadRecord();
        saveRecord();
    }

    // Load the string table in the selected language
    public static final void initTexts() {
        loadTexts();
    }

    // Wrap long interface texts at 178px width with '|' line separators
    public static final void wrapTexts() {
        // Run once per loaded table. wrapText adds a '|' at both ends every time, so a second pass
        // would add more breaks. Needs GameScreen.font, because widths come from it.
        texts[16] = wrapText(texts[16], 178);
        texts[6] = wrapText(texts[6], 178);
        for (int i = 29; i <= 38; i++) {
            texts[i] = wrapText(texts[i], 178);
        }
        for (int i = 58; i <= 70; i++) {
            texts[i] = wrapText(texts[i], 178);
        }
        for (int i = 80; i <= 88; i++) {
            texts[i] = wrapText(texts[i], 178);
        }
        texts[96] = wrapText(texts[96], 178);
        texts[97] = wrapText(texts[97], 178);
        for (int i = 110; i <= 112; i++) {
            texts[i] = wrapText(texts[i], 178);
        }
    }

	// === TEXTS ===

    // Load texts from resources
    public static final void loadTexts() {
        // languageIndex must be 0-4. The file "tx" is read only when the language file is missing
        // or fails to read.
        if (!loadTextFile(languages[languageIndex])) { // try to load user-selected language
            loadTextFile("tx"); // fall back to the default file "tx"
        }
    }

    // Attempts to load all strings, returns false if the file could not be read
    private static boolean loadTextFile(String lang) {
        texts = new String[116 + 2];
        InputStream txt = null;
        try {
            // The leading "/" makes the name absolute, so it resolves from the root of the
            // application's resources.
            if ((txt = lang.getClass().getResourceAsStream("/" + lang)) == null) { // file not found
                return false;
            }

            // The UTF-8 byte order mark is three bytes long, and the file is expected to start
            // with it.
            txt.skip(3); //skip BOM
            InputStreamReader in = new InputStreamReader(txt, "UTF-8");
            // A file with fewer lines leaves the rest as empty strings, because readTextLine
            // returns "" at end of stream.
            for (int i = 0; i < 116; i++) {
                texts[i] = readTextLine(in);
            }

            if (txt != null) {
                txt.close();
            }
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (txt != null) {
                try {
                    txt.close();
                } catch (Exception ex) {
                }
            }
            return false;
        }
    }

    // Reads a single CR-terminated line and returns it as a string
    public static final String readLine(InputStream is) throws Exception {
        String val = "";
        int b;
        do {
            b = is.read();
            if (b != 13) {
                val += (char) b;
            }
        } while (b != 13);
        // Skips the LF after the CR; the CR itself is not part of the result.
        is.skip(1);
        return val;
    }

    // read an UTF-8 encoded line ending with CR LF
    public static final String readTextLine(InputStreamReader is) throws Exception {
        StringBuffer buff = new StringBuffer();
        int ch;
        // The second read happens only after a CR, so a CR LF pair ends the line. End of stream
        // also ends it.
        while ((ch = is.read()) != -1 && !(ch == 13 && is.read() == 10)) {
            buff.append((char) ch);
        }
        return buff.toString();
    }

    // Reads up to the next comma or CR and returns the trimmed field value
    public static final String readField(InputStream is) throws Exception {
        String val = "";
        int b;
        do {
            b = is.read();
            if (b != 13 && b != 44) {
                val += (char) b;
            }
        } while (b != 13 && b != 44);
        // A comma ends the field directly. A CR is followed by an LF, which is skipped. Example:
        // "12, 7" CR LF gives readInt results 12 and then 7.
        if (b != 44) {
            is.skip(1);
        }
        return val.trim();
    }

    // Returns the next readField() call as an integer
    public static final int readInt(InputStream is) throws Exception {
        return Integer.parseInt(readField(is));
    }

    // Inserts '|' line-break markers into the text at the given pixel width.
    public static final String wrapText(String s, int width) {
        StringBuffer buff = new StringBuffer();
        // The result always starts and ends with '|'. A '|' already in the text restarts the width
        // count.
        buff.append("|");
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '|') {
                len = 0;
                buff.append(ch);
                continue;
            }

            // A line breaks before the character that would push it past width. Example: width 178
            // and a line at 175 px; a 6 px character starts a new line.
            if (len + GameScreen.font.charWidth(ch) > width) {
                len = 0;
                buff.append("|");
            }

            buff.append(ch);
            len += GameScreen.font.charWidth(ch);
        }
        buff.append("|");
        return buff.toString();
    }

	// === BIN FILES ===

    // Reads the index file and populates the bin lookup tables
    public static final void loadIndex(String fileName) {
        try {
            InputStream file;
            if ((file = GameScreen.midlet.getClass().getResourceAsStream(fileName)) != null) {
                // Index layout: chunk size, entry count, then name, size, bin number and offset
                // for each entry, each on a line ending in CR LF. A missing file or a read error
                // leaves the tables as they were, since exceptions are dropped.
                chunkSize = readNumber(file);
                entryCount = readNumber(file);
                entryNames = new String[entryCount];
                entrySizes = new int[entryCount];
                entryBins = new int[entryCount];
                entryOffsets = new int[entryCount];

                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = readLine(file);
                    entrySizes[i] = readNumber(file);
                    entryBins[i] = readNumber(file);
                    entryOffsets[i] = readNumber(file);
                }
                file.close();
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    // Reads one CR-terminated decimal number from the stream
    private static int readNumber(InputStream is) throws Exception {
        int val = 0;
        int b;
        do {
            b = is.read();
            if (b != 13) {
                // Digits are ASCII, so subtracting 48 gives their value: "207" followed by CR LF
                // yields 207.
                val = val * 10 + b - 48;
            }
        } while (b != 13);
        // Consumes the LF that follows the CR.
        is.read();
        return val;
    }

    // Returns the entry index for the given name, or -1 if not found
    private static int indexOf(String s) {
        for (int i = 0; i < entryCount; i++) {
            if (entryNames[i] != null && s.equals(entryNames[i])) {
                return i;
            }
        }
        return -1;
    }

	// Reads a named entry from the bin files and returns its contents as a byte array
    public static final byte[] readData(String resourceName) {
        byte[] data = null;
        int dataLen = 0;
        int segSize;
        int segCount = 0;
		try {
			// An unknown name makes indexOf return -1 and openEntry throw on the array access. The
			// catch below then leaves data null, so callers get null.
			data = new byte[openEntry(resourceName)];
			// calculate available segment size in the current bin file
			dataLen = data.length;
			// An entry may run past the end of its bin file. Each bin file holds chunkSize bytes,
			// so the first segment is limited to what remains after streamPos. Example: chunkSize
			// 1000, offset 900 and size 250 read 100 bytes here and 150 from the next file.
			segSize = (dataLen <= chunkSize - streamPos ? dataLen : chunkSize - streamPos);

			segCount = 0;
			do {
				do {
					// read may return fewer bytes than asked, so the inner loop repeats until the
					// segment is full.
					int read = dataStream.read(data, segCount, segSize);
					segCount += read;
					segSize -= read;
					dataLen -= read;
				} while (segSize > 0);

				closeStream();
				if (dataLen <= 0) {
					break;
				}
				// the entry continues in the next bin file
				++binNumber;
				dataStream = GameScreen.midlet.getClass().getResourceAsStream("/bin" + binNumber);
				streamPos = 0;

				segSize = (dataLen < chunkSize ? dataLen : chunkSize);
			} while (true);
		} catch (Exception e) {
		    System.out.println(e);
        }

        return data;
    }

    // Opens the stream for the named resource and returns its size
    public static final int openEntry(String resourceName) throws Exception {
        entryIndex = indexOf(resourceName);
        dataStream = GameScreen.midlet.getClass().getResourceAsStream("/bin" + entryBins[entryIndex]);
        // Kept so readData can open the following bin file when the entry continues.
        binNumber = entryBins[entryIndex];
        if (dataStream != null) {
            long numToSkip = entryOffsets[entryIndex];
            long i;
            // skip may skip fewer bytes than requested, so it repeats until the entry offset is
            // reached.
            while (numToSkip > 0) {
                i = dataStream.skip(numToSkip);
                if (i > 0L) {
                    numToSkip -= i;
                }
            }
            // readData relies on streamPos to know how much of this bin file is left for the
            // entry.
            streamPos = entryOffsets[entryIndex];
        }
        return entrySizes[entryIndex];
    }

    // Closes the current data stream and frees allocated memory
    public static final void closeStream() throws Exception {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        System.gc();
    }

	// === RMS / STORAGE ===

    // Populate default values for everything
    public static final void resetDefaults() {
        newGame = true;
        languageIndex = 0; // default language - english
        hasSave = false;
        resetProgress();
    }

    // Reset level progress to the initial state
    public static final void resetProgress() {
        level = 0;
        stats = new byte[8];
        // 255 is stored as byte -1. unlocks[0] starts at 1 and unlocks[1] at 0, so hasSave stays
        // false for a fresh profile.
        stats[7] = stats[3] = stats[1] = (byte)255;
        unlocks = new byte[9];
        unlocks[0] = 1;
        scores = new byte[9];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = (byte)255;
        }
        GameController.score = 0;
    }

    // Load player record from RMS, returns false on error
    // Index 0: HasSave, 1: SoundOn, 2: NewGame, 3: Lvl#, 4: Lang, 5-12: Stats, 13-21: Unlocks, 22-30: Scores, 31-34: Score
    public static final boolean loadRecord() {
        hasSave = false;
        int position = 0;
        byte[] bytes = new byte[18 + 17]; // 5 header + 8 stats + 9 unlocks + 9 scores + 4 score
        RecordStore recordStore = null;
        int numRecords;
        try {
            // true creates the store if it does not exist yet. It then holds no records, and the
            // defaults stay.
            recordStore = RecordStore.openRecordStore("DMF16", true);
            numRecords = recordStore.getNumRecords();
        } catch (Exception e) {
            return false;
        }
        // check if the record exists, and load it
        if (numRecords != 0) {
            try {
                recordStore.getRecord(1, bytes, 0);
            } catch (Exception e) {
                return false;
            }
            // Bytes 0 and 1 are not read back. hasSave is derived from unlocks[1] below, and
            // soundEnabled keeps its current value.
            position++; // struct position 0, saved game flag
            position++; // struct position 1, sound on/off
            // Stored as 0 for a new game, the inverse of the flag.
            newGame = (bytes[position++] == 0); // struct position 2, new game flag
            level = bytes[position++]; // struct pos 3, last level played
            languageIndex = bytes[position++]; // struct pos 4, language
            for (int i = 0; i < stats.length; i++) {
                stats[i] = bytes[position++]; // struct position 5-12
            }
            for (int i = 0; i < unlocks.length; i++) {
                unlocks[i] = bytes[position++]; // struct position 13-21, unlocks
            }
            for (int i = 0; i < scores.length; i++) {
                scores[i] = bytes[position++]; // struct position 22-30
            }
            // Big-endian. Masking each shifted byte stops sign extension. Example: bytes 0, 0, 1,
            // 44 give 300.
            GameController.score = (((bytes[position++] << 24) & 0xff000000) | ((bytes[position++] << 16) & 0xff0000)
                                    | ((bytes[position++] << 8) & 0xff00) | (bytes[position++] & 0xff)); // struct position 31-34, score
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        if (unlocks[1] > 0) {
            hasSave = true;
        }
        return true;
    }

    // Persist player record to RMS, returns false on error
    // Index 0: HasSave, 1: SoundOn, 2: NewGame, 3: Lvl#, 4: Lang, 5-12: Stats, 13-21: Unlocks, 22-30: Scores, 31-34: Score
    public static final boolean saveRecord() {
        byte[] bytes = new byte[18 + 17]; // 5 header + 8 stats + 9 unlocks + 9 scores + 4 score
        int position = 0;
        bytes[position++] = (byte)(hasSave ? 1 : 0); // struct position 0, 0 - no saved game, 1 - saved game
        // Stored inverted: 0 means sound on.
        bytes[position++] = (byte)(soundEnabled ? 0 : 1); // struct position 1, 0 - sound not muted, 1 - sound muted
        bytes[position++] = (byte)(newGame ? 0 : 1); // struct position 2, 0 - new game
        bytes[position++] = (byte)(level & 0xff); // struct pos 3, last level played
        bytes[position++] = (byte)(languageIndex & 0xff); // struct pos 4, language of the profile
		// Copy player data
		for (int i = 0; i < stats.length; i++) {
			bytes[position++] = stats[i]; // struct position 5-12
		}
		for (int i = 0; i < unlocks.length; i++) {
			bytes[position++] = unlocks[i]; // struct position 13-21, unlocks
		}
        for (int i = 0; i < scores.length; i++) {
			bytes[position++] = scores[i]; // struct position 22-30
		}
        // Same big-endian order that loadRecord reassembles.
        bytes[position++] = (byte)((GameController.score >> 24) & 0xff); // struct position 31-34, score
        bytes[position++] = (byte)((GameController.score >> 16) & 0xff);
        bytes[position++] = (byte)((GameController.score >> 8) & 0xff);
        bytes[position] = (byte)(GameController.score & 0xff);

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("DMF16", true);
            final int numRecords = recordStore.getNumRecords();
            // Only record id 1 is read back. In a new, empty store, addRecord returns id 1.
            if (numRecords == 1) { // one record exists, overwrite it
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

	// === MATH ===

    // Returns a pseudo-random integer in [a,b), using abs() to avoid negatives
    public static final int randomInRange(int a, int b) {
        if (b - a == 0) {
            return a;
        }
        // nextInt() may be negative and % keeps the sign, so abs maps the remainder into [0, b-a).
        // Example: a=10, b=15 gives a remainder of -4..4 and a result of 10..14.
        return Math.abs(random.nextInt() % (b - a)) + a;
    }

    // Returns scale * sin(angle) using the integer sine table
    public static final int sinScaled(int angle, int scale) {
        // angle must be 0-255. Angle 0 points toward negative y and 64 toward positive x, matching
        // cosScaled below. Example: angle 64, scale 100 gives 100.
        return (scale * sinTable[angle]) >> 12;
    }

    // Returns -scale * cos(angle) using the integer sine table
    public static final int cosScaled(int angle, int scale) {
        // The table has 320 entries, so 64 + angle stays inside for an angle up to 255. Negation
        // binds before the shift, so results round toward negative infinity: angle 63, scale 1
        // gives -(100)>>12 = -1.
        return -(scale * sinTable[64 + angle]) >> 12;
    }

    // Returns the heading angle from (x1,y1) to (x2,y2) in table units [0-255]
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = 0;
        // Quadrant base in screen coordinates, with y growing downward: up-right 0, right-down 64,
        // down-left 128, left-up 192. Straight up (dx 0) belongs to the first, so it gives 0.
        if (dx > 0 || dx == 0 && dy < 0) {
            if (dy >= 0) {
                angle = 64;
            } else {
                angle = 0;
            }
        } else {
            if (dy <= 0) {
                angle = 192;
            } else {
                angle = 128;
            }
        }
        int across, along;
        if (angle == 0 || angle == 128) {
            across = Math.abs(dx);
            along = Math.abs(dy);
        } else {
            across = Math.abs(dy);
            along = Math.abs(dx);
        }

        if (across <= along) {
            if (along != 0 && across != 0) {
                // Linear approximation of arctan inside the quadrant. The ratio of the shorter leg
                // to the longer maps to 0-32, or to 32-64 in the other octant. Example: dx=10,
                // dy=-5 gives base 0 plus 64 - 5*32/10 = 48.
                angle += across * 32 / along;
            }
        } else {
            if (across != 0 && along != 0) {
                angle += (64 - along * 32 / across);
            }
        }

        return angle;
    }

	// === IMAGES ===

    // Allocate the image cache, load frame data and preload the images
    public static final void initImages() {
        images = new Image[imageCount];
        imageWidths = new int[imageCount];
        imagePinned = new boolean[imageCount];

        // Frame data and all image reads go through readData, so loadIndex must have run first.
        // preloadImages filters by GameController.mapId, which must already be set.
        loadFrameData();
        System.out.println("imiInitFramestates");

        preloadImages(GameResources.imageNames);
    }

    // Load a PNG image into the cache and return its index, or -1
    public static final int loadImage(String imageName) {
        int i = 0;
        for (i = 0; i < imageNames.length && imageNames[i].compareTo(imageName) != 0; i++) ;
        if (i == imageNames.length) {
            return -1; // can't find this name
        }

        if (images[i] != null && imagePinned[i]) {
            return i; // if image is pinned and already cached, return it
        }

        byte[] data = null;
        if (images[i] == null) { // not found in cache
            images[i] = null; // make sure it's null
            try {
                data = readData(imageName + ".png"); // load by given filename
                imagePinned[i] = false;

                if (data == null) {
                    return -1;
                }

                images[i] = Image.createImage(data, 0, data.length); // create image
                imageWidths[i] = images[i].getWidth();
                return i;
            } catch (Exception e) {
                images[i] = null; // make sure it's null
                return -1;
            }
        } else {
            return i;
        }
    }

    // Pre-load all images in the specified list into cache, omitting the images that are not used on the current map
    public static final void preloadImages(String[] imageNames) {
        int i = 0;

        while (i < imageNames.length) {
            boolean listed = false;
            // frameFlags is sorted, so after i advances on one match, later pairs in the same pass
            // can match the next index. Example: mapId 5 tests bit 0x20, so bigjet (0x0020) loads
            // and sea-obj (0x0044) is skipped.
            for (int j = 0; j < frameFlags.length; j += 2) {
                if (i == frameFlags[j]) {
                    listed = true;
                    if ((frameFlags[j + 1] & (1 << GameController.mapId)) != 0) {
                        loadImage(imageNames[i++]);
                    } else {
                        ++i;
                    }
                }
            }
            if (!listed) {
                loadImage(imageNames[i++]);
            }
        } // while
    } // func

    // Free given image
    public static final void unloadImage(String imageName) {
        for (int i = 0; i < imageCount; i++) {
            if (imageNames[i].compareTo(imageName) == 0) {
                releaseImage(i);
                return; // quit search
            }
        }
    }

    // Drop the cached image unless it is pinned, then run the garbage collector
    public static final void releaseImage(int image) {
        if (!imagePinned[image]) {
            images[image] = null;
        }
        System.gc();
    }

    // Unload multiple images at once
    public static final void unloadImages(String[] names) {
        for (int i = 0; i < names.length; i++) {
            unloadImage(names[i]);
        }
    }

    // Load frame table
    public static final void loadFrameData() {
        byte[] data = null;
        frameData = new short[imageNames.length][];

        for (int i = 0; i < imageNames.length; i++) {
            if ((data=readData(imageNames[i] + ".fr")) != null) {
                // Masking keeps bytes 128-255 positive once widened to short. Images without a .fr
                // entry keep a null row.
                frameData[i] = new short[data.length]; // shorts for >0x80 data
                for (int b = 0; b < data.length; b++) {
                    frameData[i][b] = (short)(data[b] & 0xff);
                }
            }
        }
        // This is the same array as animTable, not a copy.
        frameTable = animTable;
    }

    // Draw specified frame at given coords
    public static final boolean drawFrameAt(int frameCode, int x, int y) {
        return drawFrame(frameCode, 0, x, y);
    }

    // Draw a frame from a sprite sheet, clipped to the screen; returns false if nothing was drawn
    public static final boolean drawFrame(int frameCode, int gridNum, int x, int y) {
        // Scene 9 draws inside the game area, except frame 0xA2, which gets the full screen.
        if (GameController.sceneId == 9 && frameCode != 0xA2) {
            GameScreen.resetClipToGameArea();
        } else {
            GameScreen.resetClipToFullScreen(); // full-screen clip
        }

        // Example: frameCode 2 reads animTable[4]=7 and animTable[5]=4, which is row 7 of image 4
        // (f16roll).
        imageIndex = frameTable[(frameCode << 1) + 1]; // index of source image
        frameId = frameTable[frameCode << 1]; // index of frame row

        // Row value 0 is the group id matched by findNearestFrame, and value 7 is the rotation;
        // only values 1-6 are used for drawing. Example: row 7 with gridNum 2 starts at 72 and
        // reads 73-78.
        dataPos = (frameId + gridNum) * 8; // rows are 8 values long
        ++dataPos; // skip the first value of the row
        srcX = frameData[imageIndex][dataPos++]; // source x
        srcY = frameData[imageIndex][dataPos++]; // source y
        regionW = frameData[imageIndex][dataPos++]; // width
        regionH = frameData[imageIndex][dataPos++]; // height
        offsetX = frameData[imageIndex][dataPos++]; // offset
        offsetY = frameData[imageIndex][dataPos];

        drawX = x - offsetX;
        drawY = y - offsetY;
        // Frame 0xA2 skips this rejection. Only the left and top edges are trimmed below; right
        // and bottom overflow is left to the Graphics clip.
        if (!((drawX + regionW >= 0) && (drawY + regionH >= 0) && (drawX <= 176) && (drawY <= 320)) && frameCode != 0xA2) {
            return false;
        }

        // clip frame to screen
        if (drawX < 0) {
            // Example: drawX -5 and width 20 draw 15 pixels, starting 5 pixels further into the
            // source.
            regionW = (short) (regionW + drawX);
            srcX = (short) (srcX - drawX);
            if (regionW <= 0) {
                return false; // render nothing
            }
            drawX = 0;
        }
        if (drawY < 0) {
            regionH = (short) (regionH + drawY);
            srcY = (short) (srcY - drawY);
            if (regionH <= 0) {
                return false; // render nothing
            }
            drawY = 0;
        }

        graphics.drawRegion(images[imageIndex], srcX, srcY, regionW, regionH, Sprite.TRANS_NONE, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        return true;
    }

    // Return id of frame that resembles rotation the most
    public static final int findNearestFrame(int frameCode, int rotation) {
        imageIndex = frameTable[(frameCode << 1) + 1]; // index of source image
        byte requestedId = frameTable[frameCode << 1]; // id in bulk
        dataPos = 0;
        int count = 0;
        bestIndex = 0;
        bestDist = 999;
        // Rows are expected to be sorted by group id. This skips to the first row of the requested
        // group.
        while ((dataPos < frameData[imageIndex].length) && (frameData[imageIndex][dataPos]) < requestedId) {
            dataPos += 8;
        }

        while ((dataPos < frameData[imageIndex].length) && (frameData[imageIndex][dataPos]) == requestedId) {
            dist = Math.abs(rotation - frameData[imageIndex][dataPos + 7]);
            // 256 - dist treats rotations on both sides of 0 as close; for example, 250 and 4 are
            // 10 apart.
            if (dist < bestDist || (256 - dist) < bestDist) {
                bestDist = Math.min(dist, 256 - dist);
                bestIndex = count;
            }
            ++count;
            dataPos += 8;
        }
        // The result is an offset within the group, usable as gridNum for drawFrame with the same
        // frameCode. It is 0 when the group has no rows.
        return bestIndex;
    }

	// === SOUND ===

    // Create and realize the players of the sounds that have a playback type
    public static final void loadSounds() {
        lastSound = -1;
        queuedSound = -1;
        pendingSound = -1;
        // soundTypes must hold two bytes for each entry of soundFiles.
        players = new Player[soundFiles.length];
        for (int i = 0; i < soundFiles.length; i++) {
            // Sound 0 is created only in scene 2.
            if (i != 0 || GameController.sceneId == 2) {
                byte type = soundTypes[i << 1];
                if (type == 1) {
                    try {
                        InputStream is = soundFiles.getClass().getResourceAsStream("/" + soundFiles[i]);
                        players[i] = Manager.createPlayer(is, "audio/x-wav");
                        players[i].realize();
                    } catch (Exception e) {
                    }
                } else if (type == 0) {
                    try {
                        InputStream is = soundFiles.getClass().getResourceAsStream("/" + soundFiles[i]);
                        players[i] = Manager.createPlayer(is, "audio/midi");
                        players[i].realize();
                    } catch (Exception e) {
                    }
                }
                if (type != -1) {
                    // A failed load leaves the player null, and setVolume swallows the resulting
                    // exception.
                    setVolume(players[i], soundTypes[(i << 1) + 1]);
                }
            }
        }
    }

    // Set the volume of a player, if it supports volume control
    public static final void setVolume(Player player, int volume) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control == null) {
                return;
            }
            control.setLevel(volume);
        } catch (Exception e) {
        }
    }

    // Start the pending sound unless the last one is still playing, then advance the queue
    public static final void updateSound() {
        try {
            if (pendingSound == -1 || players == null) {
                return;
            }
            System.out.println("nLastSound %=" + lastSound);
            // A new sound starts only when nothing was started, or when the last one is no longer
            // in the STARTED state.
            if (lastSound == -1 || lastSound != -1 && players[lastSound] != null && players[lastSound].getState() != Player.STARTED) {
                System.out.println("nSoundToPlay %=" + pendingSound);
                if (soundTypes[pendingSound << 1] != -1 && players[pendingSound] != null) {
                    try {
                        System.out.println("nSoundToPlay=" + pendingSound);
                        // Rewinds so that a replayed sound starts from the beginning.
                        players[pendingSound].setMediaTime(0L);
                        players[pendingSound].start();
                    } catch (Exception e) {
                    }
                    lastSound = pendingSound;
                } else {
                    lastSound = -1;
                }
                pendingSound = queuedSound;
                queuedSound = -1;
                return;
            }
            // The last sound is still playing, so the pending request is dropped, not delayed.
            // lastSound is cleared so the next request starts without waiting.
            pendingSound = queuedSound;
            queuedSound = -1;
            lastSound = -1;
        } catch (Exception e) {
        }
    }

    // Request a sound to be played, if sound is enabled
    public static final void playSound(int sound) {
        System.out.println("bSound " + soundEnabled);
        if (soundEnabled) {
            System.out.println("set nSoundToPlay to " + sound);
            // A later request made before the next updateSound replaces this one.
            pendingSound = sound;
            return;
        }
        pendingSound = -1;
    }

    // Stop all players and clear the sound queue
    public static final void stopSounds() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                try {
                    if (players[i] != null) {
                        players[i].stop();
                    }
                } catch (Exception e) {
                }
            }
        }
        pendingSound = -1;
        queuedSound = -1;
        lastSound = -1;
    }

    // Stop and deallocate all players
    public static final void freeSounds() {
        stopSounds();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                try {
                    if (players[i] != null) {
                        players[i].deallocate();
                        players[i] = null;
                    }
                } catch (Exception e) {
                }
            }
        }
        // With players null, updateSound returns early until loadSounds runs again.
        players = null;
    }

    // === STATIC CONSTANTS ===

    // Pairs of playback type and volume: type 1 is WAV, 0 is MIDI, -1 is do not load
    public static final byte soundTypes[] = {
        0, 100,
            -1, 100,
            -1, 100,
            -1, 100,
            -1, 100,
            -1, 100,
            -1, 100,
            -1, 100,
    };

    public static Player[] players; ///< Player for each sound

    public static int lastSound; ///< Index of sound that is currently playing, or has just been started
    public static int pendingSound; ///< Index of next sound to play, or -1 if none
    public static int queuedSound; ///< Index of the sound to play after pendingSound, or -1 if none

    // Sound filenames
    public static final String[] soundFiles = {
        "title.mid", // 0:: title screen
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };

    // Frame codes: pairs of frame row and image index
    public static final byte[] animTable = {
        0, 1, 0, 1, 7, 4, 7, 4,
        0, 1, 0, 1, 1, 4, 1, 4,
        0, 1, 0, 4, 1, 4, 2, 4,
        3, 4, 4, 4, 5, 4, 6, 4,
        7, 4, 0, 1, 0, 5, 1, 5,
        2, 5, 3, 5, 4, 5, 5, 5,
        6, 5, 7, 5, 8, 5, 9, 5,
        10, 5, 11, 5, 12, 5, 13, 5,
        14, 5, 0, 1, 0, 7, 0, 6,
        0, 8, 0, 9, 1, 9, 2, 9,
        3, 9, 4, 9, 6, 9, 5, 9,
        0, 13, 1, 13, 2, 13, 3, 13,
        4, 13, 5, 13, 13, 9, 14, 9,
        15, 9, 16, 9, 0, 12, 1, 12,
        2, 12, 3, 12, 4, 12, 5, 12,
        20, 9, 21, 9, 22, 9, 23, 9,
        24, 9, 25, 9, 26, 9, 27, 9,
        28, 9, 29, 9, 30, 9, 31, 9,
        32, 9, 0, 10, 0, 11, 17, 9,
        18, 9, 19, 9, 0, 15, 1, 15,
        2, 15, 3, 15, 4, 15, 5, 15,
        33, 9, 34, 9, 35, 9, 36, 9,
        37, 9, 38, 9, 39, 9, 40, 9,
        41, 9, 42, 9, 43, 9, 44, 9,
        45, 9, 46, 9, 47, 9, 48, 9,
        49, 9, 50, 9, 7, 9, 8, 9,
        9, 9, 10, 9, 11, 9, 12, 9,
        0, 16, 30, 16, 17, 16, 18, 16,
        19, 16, 20, 16, 21, 16, 22, 16,
        23, 16, 24, 16, 0, 17, 1, 17,
        0, 19, 0, 20, 0, 21, 1, 21,
        2, 21, 3, 21, 0, 22, 1, 22,
        0, 23, 1, 23, 0, 24, 1, 24,
        0, 25, 1, 25, 2, 25, 0, 26,
        1, 26, 2, 26, 51, 9, 52, 9,
        53, 9, 54, 9, 55, 9, 0, 28,
        56, 9, 57, 9, 58, 9, 59, 9,
        60, 9, 61, 9, 62, 9, 63, 9,
        63, 9, 1, 29, 0, 29, 1, 29,
        2, 29, 1, 29, 25, 16, 26, 16,
        2, 22, 3, 22, 65, 9, 4, 21,
        5, 21, 6, 21, 7, 21, 8, 21,
        9, 21, 66, 9, 64, 9, 0, 14,
        0, 18, 67, 9, 68, 9, 69, 9,
        70, 9, 71, 9, 72, 9, 1, 16,
        31, 16, 32, 16, 33, 16, 34, 16,
        35, 16, 36, 16, 29, 16, 27, 16,
        28, 16, 0, 30, 0, 31, 4, 29,
        3, 29, 4, 29, 5, 29, 4, 29
    };


} // class
