/*
 * Builds every game resource in memory with DataOutputStream and writes it under OUT. Flat PNGs,
 * bg maps and WAVs go straight to files. Each .sprite file and actor file is instead queued in the
 * packNames and packData pair and written last as one pack. Actor files are built from Template
 * objects, whose command scripts are byte arrays made by the Command builder and chained by run
 * and repeat. main fixes the order of calls: every generator must run before pack, because pack
 * only sees entries queued by then. Multi-byte values are big-endian everywhere except the WAV
 * header, which reverses them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every binary resource of the game under src/main/resources from the definitions below:
 * the string tables, the pack of sprite and actor files, the blank placeholder images (flat
 * single-colour PNGs with a palette, so a sprite's hit-flash set can be recoloured), the level
 * maps and silent sounds. Run from the project folder: java tools/DataTool.java
 */
public class DataTool {
    /**
     * This is a relative path, resolved against the working directory; write prepends it to every
     * file name.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Pack entry names and their bytes are kept as two parallel vectors. Entry i of one belongs to
     * entry i of the other, and the order in which entries are added is their order inside the
     * pack.
     */
    static Vector packNames = new Vector();
    static Vector packData = new Vector();

    public static void main(String[] args) throws Exception {
        // mkdirs also creates missing parent folders. Its result is ignored, so an existing folder
        // is fine.
        new File(OUT).mkdirs();
        strings();
        menuArt();
        players();
        common();
        levels();
        bosses();
        for (int id : new int[] {1, 2, 10, 11, 12}) {
            write(id + ".wav", silentWav());
        }
        // This call must stay last. sprite and actorFile only queue their pack entries, and pack
        // writes whatever has been queued by this point.
        pack();
    }

    // ==============================================================
    //  Strings: id, English, French
    // ==============================================================

    static final Object[][] STRINGS = {
        {0, "English", "English"}, {1, "Fran\u00e7ais", "Fran\u00e7ais"},
        {2, "Start", "Jouer"}, {3, "Options", "Options"}, {4, "Help", "Aide"}, {5, "Exit", "Quitter"},
        {6, "Sound", "Son"}, {7, "Vibration", "Vibreur"}, {8, "Auto-fire", "Tir auto"},
        {9, "Options", "Options"},
        {10, "Fly up through nine worlds and beat their three guardians.\n%KM.\n%K5 fires; hold it to keep firing.\n"
            + "%K0 fires the beam when its bar is full.\nPower-ups add hands to your ship, medals count in the results.",
            "Traversez neuf mondes et battez leurs trois gardiens.\n%KM.\n%K5 tire ; maintenez pour tirer sans cesse.\n"
            + "%K0 lance le rayon quand sa barre est pleine.\nLes bonus ajoutent des mains au vaisseau, les m\u00e9dailles comptent au bilan."},
        {11, "Vela", "Vela"}, {12, "Orin", "Orin"}, {13, "Kessa", "Kessa"}, {14, "Dune", "Dune"}, {15, "Marr", "Marr"},
        {16, "Tobel", "Tobel"}, {17, "Ixa", "Ixa"}, {18, "Nox", "Nox"}, {19, "Zeral", "Zeral"},
        {23, "%U, %U, %U and %U steer", "%U, %U, %U et %U dirigent"},
        {26, "The %U key", "La touche %U"},
        {33, "Swift scout. Its hands fire fast side shots.", "\u00c9claireur rapide. Ses mains tirent vite sur les c\u00f4t\u00e9s."},
        {34, "Balanced fighter. Its side shots alternate.", "Chasseur \u00e9quilibr\u00e9. Ses tirs lat\u00e9raux alternent."},
        {35, "Heavy gunship. Fires twin main shots.", "Canonni\u00e8re lourde. Tire deux obus \u00e0 la fois."},
        {39, "Vela system", "Syst\u00e8me Vela"}, {40, "Dune system", "Syst\u00e8me Dune"}, {41, "Ixa system", "Syst\u00e8me Ixa"},
        {46, "on", "oui"}, {47, "off", "non"},
        {51, "New", "Record"},
        {52, "Results", "Bilan"}, {53, "Score", "Score"}, {54, "Enemies", "Ennemis"}, {55, "Medals", "M\u00e9dailles"},
        {56, "Beams", "Rayons"}, {57, "Lives", "Vies"},
        {63, "Loading", "Chargement"},
        {69, "Loading, please wait", "Chargement en cours"},
        {70, "\\d3Pilot, Vela is under attack. Learn the controls as you fly.\\d%PUnderstood. Launching.", "\\d3Pilote, Vela est attaqu\u00e9e. Apprenez les commandes en vol.\\d%PCompris. D\u00e9collage."},
        {71, "\\d4You will not pass Orin.\\d%PWe will see.", "\\d4Vous ne passerez pas Orin.\\d%POn verra."},
        {72, "\\d3Their guardian waits beyond Kessa.\\d%PThen I go through Kessa.", "\\d3Leur gardien attend apr\u00e8s Kessa.\\d%PAlors je passe par Kessa."},
        {73, "\\d3The Dune system is next. Watch the lanes.\\d%PI see them.", "\\d3Le syst\u00e8me Dune est le suivant. Surveillez les vagues.\\d%PJe les vois."},
        {74, "\\d4Marr belongs to us.\\d%PNot for long.", "\\d4Marr nous appartient.\\d%PPlus pour longtemps."},
        {75, "\\d3Tobel hides the second guardian.\\d%PI am ready.", "\\d3Tobel cache le deuxi\u00e8me gardien.\\d%PJe suis pr\u00eat."},
        {76, "\\d3Ixa is the last system.\\d%PLet us finish this.", "\\d3Ixa est le dernier syst\u00e8me.\\d%PFinissons-en."},
        {77, "\\d4Nox will be your grave.\\d%PWe will see.", "\\d4Nox sera votre tombe.\\d%POn verra."},
        {78, "\\d3Beyond Zeral waits their master.\\d%PThen this ends at Zeral.", "\\d3Apr\u00e8s Zeral attend leur ma\u00eetre.\\d%PAlors tout finit \u00e0 Zeral."},
    };

    /**
     * lang 0 takes column 1 of each row and writes en.dat; lang 1 takes column 2 and writes
     * fr.dat.
     */
    static void strings() throws Exception {
        for (int lang = 0; lang < 2; lang++) {
            // The 79 slots cover ids 0 to 78. An id of 79 or more in STRINGS would throw
            // ArrayIndexOutOfBoundsException, and ids that are not listed, such as 20 or 27, stay
            // empty strings.
            String[] table = new String[79];
            for (int i = 0; i < table.length; i++) {
                table[i] = "";
            }
            for (Object[] s : STRINGS) {
                // If two rows share an id, the later row overwrites the earlier one.
                table[(Integer) s[0]] = (String) s[1 + lang];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The count comes first, then each string as writeUTF's two-byte length followed by
            // modified UTF-8, so a reader can size its array before reading the strings.
            d.writeInt(table.length);
            for (String s : table) {
                d.writeUTF(s);
            }
            write(new String[] {"en", "fr"}[lang] + ".dat", b.toByteArray());
        }
    }

    // ==============================================================
    //  Images and sprites
    // ==============================================================

    static void menuArt() throws Exception {
        // Interface sheets get no animations, anchors or boxes. Each of their .sprite files
        // therefore ends with the alignment, animation count and anchor count bytes, all 0.
        sprite("tooltips", 0x3be3ff, 3, 36, 12, false, null, null, null);
        sprite("tooltips_panel", 0x00748a, 2, 40, 14, false, null, null, null);
        sprite("panel_border", 0x1dabc4, 8, 8, 8, false, null, null, null);
        sprite("arrows", 0xffffff, 2, 9, 5, false, null, null, null);
        sprite("ui2", 0x3be3ff, 2, 51, 28, false, null, null, null);
        sprite("ui", 0xffffff, 2, 10, 14, false, null, null, null);
        // image writes only a PNG file; nothing goes into the pack.
        image("logo", 0xf26522, 140, 36);
        image("intro_bg", 0x030106, 176, 220);
        image("intro_planet", 0x92278f, 90, 70);
        sprite("char_panel", 0x1dabc4, 3, 51, 28, false, null, null, null);
        sprite("planet_cursor", 0xffffff, 4, 6, 6, false, null, null, null);
        sprite("planets", 0x98b3ff, 11, 20, 20, false, null, null, null);
        image("locked", 0x808080, 16, 16);
        for (int i = 0; i < 3; i++) {
            image("shadow" + i, 0x202020, 30, 8);
            image("player_name" + i, 0x3be3ff, 60, 12);
        }
        image("shadow_satellite", 0x202020, 12, 4);
        for (int i = 0; i < 5; i++) {
            // The red channel rises by 0x20 per dialog, from 0x50 to 0xd0, so it never carries
            // into the other bits.
            image("dialog" + i, 0x5080c0 + 0x200000 * i, 48, 90);
        }
        sprite("result_icons", 0xffc000, 5, 12, 12, false, null, null, null);
        image("flag", 0xff0000, 12, 12);
        sprite("hit_spark", 0xffff80, 3, 12, 12, false, null, null, null);
        sprite("enemy_shoot", 0xff8040, 2, 10, 10, false, null, null, null);
        sprite("pickup_spark", 0x80ff80, 3, 16, 16, false, null, null, null);
    }

    /** A flat image of one colour. */
    static void image(String name, int rgb, int w, int h) throws Exception {
        write(name + ".png", png(w, h, rgb));
    }

    /**
     * A sprite: its sheet of frames side by side, and the .sprite file (into the pack): one or two
     * image sets, the cells, no alignment, the animations, the anchors (x, y and flags, the same
     * for every cell) and one hit box for every cell.
     */
    static void sprite(String name, int rgb, int frames, int w, int h, boolean flash, int[][] anims, int[][] anchors, int[] box) throws Exception {
        // The sheet is frames * w pixels wide; planets, for example, is 11 * 20 = 220 pixels wide
        // and 20 high.
        image(name, rgb, frames * w, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Every value in this description goes through write(int), which keeps only the low 8
        // bits. Widths, heights and frame counts must therefore stay within 0 to 255; the beam's
        // height of 200 still fits.
        b.write(flash ? 1 : 0);
        b.write(frames);
        b.write(w);
        b.write(h);
        // Each cell takes two bytes: its index i and a 0.
        for (int i = 0; i < frames; i++) {
            b.write(i);
            b.write(0);
        }
        b.write(0);
        b.write(anims == null ? 0 : anims.length);
        // Each animation is written as a 0, its length and then its frame indexes. partner, for
        // instance, gets three one-frame animations: {0}, {1} and {2}.
        for (int a = 0; anims != null && a < anims.length; a++) {
            b.write(0);
            b.write(anims[a].length);
            for (int f : anims[a]) {
                b.write(f);
            }
        }
        b.write(anchors == null ? 0 : anchors.length);
        // Each anchor is repeated once per frame as x, y and flags, so a ship with 4 anchors and 3
        // frames writes 36 bytes here. A negative x such as -6 is stored as 250.
        for (int a = 0; anchors != null && a < anchors.length; a++) {
            for (int i = 0; i < frames; i++) {
                b.write(anchors[a][0]);
                b.write(anchors[a][1]);
                b.write(anchors[a][2]);
            }
        }
        // No count comes before the boxes. Their bytes appear only when box is given: 4 per frame
        // for the ships, 12 in all.
        for (int i = 0; box != null && i < frames; i++) {
            for (int v : box) {
                b.write(v);
            }
        }
        // The sheet PNG is already on disk at this point; only the .sprite description is queued
        // for the pack.
        packNames.add(name + ".sprite");
        packData.add(b.toByteArray());
    }

    /**
     * Builds a whole PNG in memory: the signature, then IHDR, a one-colour palette, a single IDAT
     * with every pixel set to palette entry 0, and finally IEND.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(ihdr);
        id.writeInt(w);
        id.writeInt(h);
        // These bytes are bit depth 8 and colour type 3 (indexed), followed by the compression,
        // filter and interlace methods, all 0.
        id.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        // The palette has a single entry; the casts keep the red, green and blue bytes of rgb.
        chunk(d, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        Deflater deflater = new Deflater();
        // Each of the h rows is a filter byte 0 followed by w pixel bytes of 0. The 140 by 36
        // logo, for example, gives 36 * 141 = 5076 zero bytes.
        deflater.setInput(new byte[h * (w + 1)]);
        deflater.finish();
        // One deflate call is enough, because the all-zero rows compress to far fewer bytes than
        // buf can hold.
        byte[] buf = new byte[h * (w + 1) + 64];
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(d, "IDAT", idat);
        chunk(d, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        // As PNG requires, the length counts only the data, and the CRC covers the type and the
        // data but not the length.
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeBytes(type);
        d.write(data);
        // getValue returns the 32-bit CRC held in a long. The cast keeps those 32 bits, and
        // writeInt stores them big-endian.
        d.writeInt((int) crc.getValue());
    }

    /** 0.1 s of silence: 8 kHz, 8-bit mono PCM. */
    static byte[] silentWav() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int n = 800;
        d.writeBytes("RIFF");
        // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
        // writes it big-endian. 36 + n is the size of everything after this field: 4 bytes for
        // WAVE, 24 for the fmt chunk, 8 for the data header, then n samples.
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        // The fmt chunk body is 16 bytes: format 1 (PCM), then 1 channel.
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        // The sample rate is 8000, and the byte rate is also 8000 (8000 samples * 1 channel * 1
        // byte). Block align 1 and 8 bits per sample follow.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // 8-bit PCM samples are unsigned, so 128 is the midpoint, which is silence.
            d.write(128);
        }
        return b.toByteArray();
    }

    // ==============================================================
    //  Actor files
    // ==============================================================

    /** One template of an actor file; children and prototype are indexes in the same file. */
    static class Template {
        String sprite;
        /**
         * actorFile writes type through side as one byte each, so the -1 defaults of variant and
         * group are stored as 255. Damage and health are written as shorts.
         */
        int type, faction, effect, mask, spawnCount, variant = -1, group = -1, side, damage = 1, health = 1;
        boolean removeOnDeath = true;
        /**
         * -1 means no prototype; any other value is an index among the templates of the same file.
         */
        int proto = -1;
        /**
         * These are indexes of child templates in the same file; kids replaces this array with the
         * array passed in.
         */
        int[] children = {};
        byte[][] scripts = {};
        /**
         * next[s] is the index of the command that follows command s, and -1 ends the chain. loop
         * is written beside it, and run fills it with zeros.
         */
        int[] next = {};
        int[] loop = {};
        /**
         * Index of the first command to run, or -1 when there are none.
         */
        int start = -1;

        /**
         * Only these four fields are set here. The builder methods below change the rest and
         * return this, so calls can be chained.
         */
        Template(String sprite, int type, int faction, int effect) {
            this.sprite = sprite;
            this.type = type;
            this.faction = faction;
            this.effect = effect;
        }

        Template hp(int damage, int health) {
            this.damage = damage;
            this.health = health;
            return this;
        }

        Template mask(int mask) {
            this.mask = mask;
            return this;
        }

        Template kids(int... children) {
            this.children = children;
            return this;
        }

        Template at(int group, int side) {
            this.group = group;
            this.side = side;
            return this;
        }

        /** The commands run one after another from the first. */
        Template run(byte[]... cmds) {
            // The command arrays are kept as given. next and loop are made the same length, so
            // actorFile can index all three by s.
            scripts = cmds;
            next = new int[cmds.length];
            loop = new int[cmds.length];
            for (int i = 0; i < cmds.length; i++) {
                // For three commands, next becomes {1, 2, -1}.
                next[i] = i + 1 < cmds.length ? i + 1 : -1;
            }
            start = cmds.length > 0 ? 0 : -1;
            return this;
        }

        /** The last command goes back to command back. */
        Template repeat(int back) {
            // This needs an earlier run with at least one command; otherwise next is empty and
            // this line throws. After run with three commands, repeat(1) turns next into {1, 2,
            // 1}.
            next[next.length - 1] = back;
            return this;
        }
    }

    /**
     * Builds one command as bytes: the type byte first, then its arguments in call order, with
     * shorts big-endian and nothing between the values. The order of the put calls is therefore
     * the format.
     */
    static class Command {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);

        Command(int type) throws Exception {
            d.writeByte(type);
        }

        /**
         * Only the low 16 bits are kept, so negative values such as -1000 are stored in two's
         * complement.
         */
        Command putShort(int v) throws Exception {
            d.writeShort(v);
            return this;
        }

        /**
         * Only the low 8 bits are kept, so -1 becomes 255.
         */
        Command putByte(int v) throws Exception {
            d.writeByte(v);
            return this;
        }

        byte[] done() {
            return b.toByteArray();
        }
    }

    /** 0: velocity toward tx, ty over xl and yl ticks. */
    static byte[] move(int tx, int ty, int xl, int yl) throws Exception {
        return new Command(0).putShort(tx).putShort(ty).putByte(xl).putByte(yl).done();
    }

    /** 1: heading toward angle by step a tick, and the actor's speed toward speed over len ticks (-1 keeps it). */
    static byte[] head(int angle, int step, int speed, int len) throws Exception {
        return new Command(1).putShort(angle).putShort(step).putShort(speed).putByte(len).done();
    }

    /** 2: animation, timer, timer reset, explode when the timer ends, frame. */
    static byte[] anim(int seq, int time, int reset, boolean explode, int frame) throws Exception {
        return new Command(2).putByte(seq).putByte(time).putByte(reset).putByte(explode ? 1 : 0).putByte(frame).done();
    }

    /** 3: spawns pool[index]; interval 0 is a batch of count, otherwise one every interval ticks. */
    static byte[] spawn(int angle, int spacing, int count, int interval, int index, int speed, int bursts, int pause, int speedStep, int anchor) throws Exception {
        // This command is 17 bytes: the type, six shorts, and four single bytes for index, bursts,
        // pause and anchor.
        return new Command(3).putShort(angle).putShort(spacing).putShort(count).putShort(interval).putByte(index).putShort(speed).putByte(bursts).putByte(pause).putShort(speedStep).putByte(anchor).done();
    }

    /** 4: aims at the nearest actor of the other side, turning by turn for life ticks. */
    static byte[] home(int angle, int turn, int life) throws Exception {
        return new Command(4).putShort(angle).putShort(turn).putShort(life).done();
    }

    /** 5: bob along a sine. */
    static byte[] bob(int scaleX, int scaleY, int start, int step, int cycles) throws Exception {
        return new Command(5).putShort(scaleX).putShort(scaleY).putShort(start).putShort(step).putShort(cycles).done();
    }

    /** 6: waits. */
    static byte[] pause(int ticks) throws Exception {
        return new Command(6).putShort(ticks).done();
    }

    /** 7: removes a child. */
    static byte[] drop(int child) throws Exception {
        return new Command(7).putByte(child).done();
    }

    /** 8: flies to the point x, y, slowing down by divisor, at most limit a tick. */
    static byte[] goTo(int x, int y, int limit, int divisor) throws Exception {
        return new Command(8).putShort(x).putShort(y).putShort(limit).putByte(divisor).done();
    }

    /** Writes an actor file into the pack: the templates, then the spawn list and the lanes. */
    static void actorFile(String name, Template[] ts, int[][] spawns, int[][] lanes) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The template count comes first, then each template. Children, prototype, next and start
        // are positions in ts, each written as one byte, so -1 is stored as 255.
        d.writeShort(ts.length);
        for (Template t : ts) {
            // writeUTF gives the sprite name a two-byte length prefix.
            d.writeUTF(t.sprite);
            for (int v : new int[] {t.type, t.faction, t.effect, t.mask, t.spawnCount, t.variant, t.group, t.side}) {
                d.writeByte(v);
            }
            d.writeShort(t.damage);
            d.writeShort(t.health);
            d.writeBoolean(t.removeOnDeath);
            // The child count comes before the prototype index, and the child indexes come after
            // it.
            d.writeByte(t.children.length);
            d.writeByte(t.proto);
            for (int c : t.children) {
                d.writeByte(c);
            }
            // Each command is stored as its next index, its loop value, a one-byte length and then
            // the command bytes. Every command built in this tool is at most 17 bytes, so the
            // length fits in the byte.
            d.writeByte(t.scripts.length);
            for (int s = 0; s < t.scripts.length; s++) {
                d.writeByte(t.next[s]);
                d.writeByte(t.loop[s]);
                d.writeByte(t.scripts[s].length);
                d.write(t.scripts[s]);
            }
            d.writeByte(t.start);
        }
        // The spawn count and the lane count both come before the spawn rows. Rows carry no length
        // of their own; each row that levels builds has five shorts.
        d.writeShort(spawns.length);
        d.writeByte(lanes.length);
        for (int[] s : spawns) {
            for (int v : s) {
                d.writeShort(v);
            }
        }
        // Each lane is two bytes, its pickup and its rank from WAVES; a -1 pickup is stored as
        // 255.
        for (int[] l : lanes) {
            d.writeByte(l[0]);
            d.writeByte(l[1]);
        }
        // The name passed in, which already ends in .map, becomes the pack entry name.
        packNames.add(name);
        packData.add(b.toByteArray());
    }

    /**
     * Files written with this empty list end with a spawn count of 0 and a lane count of 0.
     */
    static final int[][] NONE = {};

    // ==============================================================
    //  The ships: player0.map to player2.map
    // ==============================================================

    static void players() throws Exception {
        // One colour per ship index 0 to 2, used by that ship's ship, shot and side_shot sheets.
        int[] colors = {0x40c0ff, 0x40ff80, 0xffc040};
        sprite("partner", 0xa0a0ff, 3, 10, 8, false, new int[][] {{0}, {1}, {2}}, null, null);
        sprite("hand", 0xc0c0c0, 1, 10, 12, true, null, new int[][] {{5, 0, 3}}, null);
        sprite("muzzle", 0xffffa0, 2, 8, 6, false, null, null, null);
        sprite("exhaust", 0xff8000, 2, 4, 4, false, null, null, null);
        for (int p = 0; p < 3; p++) {
            // Each ship sprite has three frames, four anchors repeated for each frame, and the hit
            // box {4, 4, 16, 20} for each frame.
            sprite("ship" + p, colors[p], 3, 24, 28, false, new int[][] {{0}, {1}, {2}},
                    new int[][] {{12, 30, 3}, {-6, 16, 3}, {30, 16, 3}, {12, 0, 3}}, new int[] {4, 4, 16, 20});
            sprite("shot" + p, colors[p], 4, 4, 10, false, null, null, null);
            sprite("side_shot" + p, colors[p], 1, 3, 8, false, null, null, null);
            // All sixteen slots are filled below; a slot left null would make actorFile throw
            // NullPointerException.
            Template[] t = new Template[16];
            // The ship and its first exhaust run the same two heading commands.
            byte[][] flyIn = {head(0, 0, 6144, 0), head(0, 0, 0, 24)};
            t[0] = new Template("ship" + p, 1, 0, 4).hp(20, 1).run(flyIn);
            t[1] = new Template("exhaust", 0, 0, 1).run(flyIn);
            t[2] = new Template("exhaust", 0, 0, 1).run(head(0, 0, 2048, 0), head(0, 0, 16384, 20));
            t[3] = new Template("hand", 1, 0, 4).hp(1, -100);
            t[4] = new Template("hand", 1, 0, 4).hp(1, -100);
            for (int phase = 0; phase < 4; phase++) {
                // Damage is 1 + phase / 2 with integer division, so the four shot phases deal 1,
                // 1, 2 and 2.
                t[5 + phase] = new Template("shot" + p, 1, 0, 3).hp(1 + phase / 2, 1).mask(15).run(head(0, 0, 12288, 0));
            }
            for (int i = 0; i < 4; i++) {
                // Even side shots take 15 + 5p and odd ones 345 - 5p, which is 360 minus the even
                // angle. Ship 0 gets 15 and 345; ship 2 gets 25 and 335.
                int angle = i % 2 == 0 ? 15 + 5 * p : 345 - 5 * p;
                t[9 + i] = new Template("side_shot" + p, 1, 0, 3).hp(1, 1).mask(15).run(head(angle, 0, 10240, 0));
            }
            t[13] = new Template("muzzle", 0, 0, 5).run(anim(-1, 1, 2, true, -1));
            t[14] = new Template("partner", 0, 0, 4).hp(0, -100);
            t[15] = new Template("exhaust", 0, 0, 1).mask(2);
            // Ship files have no spawns or lanes.
            actorFile("player" + p + ".map", t, NONE, NONE);
        }
    }

    // ==============================================================
    //  The common templates: common.map
    // ==============================================================

    static void common() throws Exception {
        sprite("medal", 0xffd700, 1, 10, 10, false, null, null, null);
        sprite("explosion", 0xff6000, 4, 16, 16, false, null, null, null);
        // Six frames of 12 by 200 pixels; the height is written as one byte and still fits.
        sprite("beam", 0x80ffff, 6, 12, 200, false, new int[][] {{0, 1}, {0}, {2, 3}, {3, 4}}, null, null);
        sprite("marker", 0xffffff, 1, 40, 10, false, null, null, null);
        sprite("explosion_l", 0xff4000, 4, 32, 32, false, null, null, null);
        sprite("explosion_s", 0xffa000, 3, 10, 10, false, null, null, null);
        sprite("powerup", 0x00ff00, 1, 12, 12, false, null, null, null);
        // This one command array is referenced by all five explosion templates, so changing it
        // changes all of them.
        byte[] burst = anim(-1, 1, 2, true, -1);
        Template[] t = new Template[10];
        t[0] = new Template("medal", 2, 2, 3).hp(0, 1).mask(2).run(head(180, 0, 2048, 0));
        t[1] = new Template("explosion", 0, 0, 5).run(burst);
        t[2] = new Template("explosion", 0, 0, 5).run(burst);
        t[3] = new Template("beam", 1, 3, 3).hp(1, -100);
        t[4] = new Template("marker", 0, 0, 6).run(head(0, 0, 1024, 0), anim(-1, 20, 1, true, -1));
        t[5] = new Template("explosion_l", 0, 0, 5).run(burst);
        t[6] = new Template("explosion_s", 0, 0, 5).run(burst);
        t[7] = new Template("explosion_s", 0, 0, 5).run(burst);
        t[8] = new Template("explosion_s", 0, 0, 5).run(burst);
        t[9] = new Template("powerup", 2, 2, 3).hp(0, 1).mask(15);
        actorFile("common.map", t, NONE, NONE);
    }

    // ==============================================================
    //  The levels: bg0.map to bg8.map and level0.map to level8.map
    // ==============================================================

    /** Enemy kinds of the level files, by template index: each flies by other commands. */
    static Template[] enemies() throws Exception {
        // A batch of one (interval 0, count 1) of index 0, where this list keeps the bullet; t[2]
        // reuses it.
        byte[] aimed = spawn(-1000, 0, 1, 0, 0, 4096, 1, 0, 0, -1);
        // The same array is passed to every level file, so each level holds these twelve templates
        // in the same order.
        Template[] t = new Template[12];
        // Index 0 is the bullet and index 1 the missile. The spawn commands in this list name them
        // by these positions, so they must not move.
        t[0] = new Template("bullet", 2, 1, 5).hp(1, 1).mask(15);
        t[1] = new Template("missile", 2, 1, 5).hp(1, 1).mask(15).run(home(-1000, 6, 40));
        // straight down, firing at the level's angle
        t[2] = new Template("enemy_a", 2, 0, 4).hp(1, 2).mask(14).run(head(180, 0, 2048, 0), pause(25), aimed).repeat(1);
        // swoops down and turns toward the right, spreading three shots
        t[3] = new Template("enemy_b", 2, 0, 4).hp(1, 2).mask(14).run(head(180, 0, 3072, 0), pause(20),
                head(270, -3, -1, 0), spawn(-1000, 20, 3, 0, 0, 3072, 1, 0, 0, -1));
        // sways from side to side while it sinks
        t[4] = new Template("enemy_c", 2, 0, 4).hp(1, 3).mask(14).run(move(0, 1536, 0, 0), bob(16, 0, 0, 10, 4), move(0, 3072, 0, 12));
        // sprays a fan of shots one after another
        t[5] = new Template("enemy_d", 2, 0, 4).hp(2, 4).mask(14).run(head(180, 0, 1024, 0), spawn(-1060, 20, 7, 4, 0, 3072, 2, 20, 0, -1),
                head(180, 0, 3072, 10));
        // a carrier with two turrets; it drops the first one on the way
        t[6] = new Template("carrier", 2, 0, 3).hp(3, 12).mask(14).kids(7, 9).run(head(180, 0, 1024, 0), pause(60), drop(0));
        // spawnCount has no builder method, so the field is set directly.
        t[6].spawnCount = 2;
        // repeat(0) sends the turret back to its pause after each volley, so it fires every 30
        // ticks for as long as it runs.
        t[7] = new Template("turret", 2, 0, 4).hp(1, 3).at(0, 0).run(pause(30), spawn(-1000, 30, 3, 0, 0, 3072, 1, 0, 0, -1)).repeat(0);
        t[8] = new Template("enemy_e", 2, 0, 4).hp(1, 3).mask(14).run(goTo(88, 60, 4096, 8), pause(20), spawn(-1000, 0, 1, 0, 1, 2048, 1, 0, 0, -1),
                pause(20), head(180, 0, 4096, 0));
        // the second turret is the first with another anchor
        t[9] = new Template("turret", 2, 0, 4).at(1, 0);
        // Only the anchor group differs from template 7. Damage, health and scripts keep their
        // defaults here, and index 7 is linked as the prototype.
        t[9].proto = 7;
        t[10] = new Template("enemy_a", 2, 0, 4).hp(1, 2).mask(14).run(head(180, 0, 2560, 0));
        // repeat(1) loops the pause and the turning head, not the first heading.
        t[11] = new Template("enemy_b", 2, 0, 4).hp(1, 3).mask(14).run(head(160, 0, 2560, 0), pause(30), head(200, 2, -1, 0)).repeat(1);
        return t;
    }

    /** The waves of each level: template, lane pickup (0 power-up, 1 medal, -1 none), rank. */
    static final int[][][] WAVES = {
        {{10, 0, 1}, {2, 1, 1}, {4, -1, 0}, {10, 0, 1}, {8, 1, 1}},
        {{2, 0, 1}, {3, 1, 1}, {4, 1, 1}, {6, -1, 0}, {11, 0, 1}},
        {{2, 0, 1}, {5, -1, 0}, {3, 1, 2}, {8, 0, 1}, {6, -1, 0}, {11, 1, 2}},
        {{3, 0, 1}, {4, 1, 1}, {5, -1, 0}, {8, 0, 2}, {2, 1, 1}},
        {{11, 0, 1}, {6, -1, 0}, {3, 1, 2}, {5, -1, 0}, {8, 1, 2}},
        {{2, 0, 2}, {5, -1, 0}, {4, 1, 2}, {6, -1, 0}, {3, 0, 2}, {8, 1, 2}},
        {{4, 0, 2}, {8, 1, 2}, {5, -1, 0}, {11, 0, 2}, {6, -1, 0}},
        {{3, 0, 2}, {6, -1, 0}, {2, 1, 2}, {5, -1, 0}, {8, 0, 2}, {4, 1, 2}},
        {{5, -1, 0}, {11, 0, 3}, {6, -1, 0}, {3, 1, 3}, {8, 0, 3}, {2, 1, 3}, {6, -1, 0}},
    };

    static void levels() throws Exception {
        // Six enemy sheets, each a single 18 by 16 frame with a flash set. Per index, green rises
        // by 0x20 and blue by 0x10, reaching 0xe0 and 0x90 at index 5.
        String[] enemySprites = {"enemy_a", "enemy_b", "enemy_c", "enemy_d", "enemy_e", "turret"};
        for (int i = 0; i < enemySprites.length; i++) {
            sprite(enemySprites[i], 0xe04040 + 0x2010 * i, 1, 18, 16, true, null, null, null);
        }
        sprite("carrier", 0xa03060, 1, 40, 30, true, null, new int[][] {{8, 22, 3}, {32, 22, 3}}, null);
        sprite("bullet", 0xffff00, 2, 5, 5, false, null, null, null);
        sprite("missile", 0xff80ff, 1, 5, 8, false, null, null, null);
        for (int set = 1; set <= 3; set++) {
            sprite("tiles_e" + set, 0x305030 * set & 0xffffff, 4, 24, 24, false, null, null, null);
            image("e" + set + "_bg", 0x102040 + 0x201000 * set, 64, 64);
        }
        sprite("island0", 0x406040, 1, 40, 36, false, null, null, null);
        sprite("island1", 0x304830, 1, 28, 24, false, null, null, null);
        Template[] t = enemies();
        // One bg map and one level file are written per entry of WAVES, nine of each.
        for (int level = 0; level < 9; level++) {
            int[][] waves = WAVES[level];
            // There are four rows per wave plus ten. Level 0 has five waves, so it gets 30 rows;
            // height * 24 below counts them as 24 pixels each, giving 720.
            int height = 10 + waves.length * 4;
            // the map: tiles down both sides, none in the middle; then no groups and four islands
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Width 8 and the height come first, then the tiles column by column: x in the outer
            // loop, y in the inner one.
            d.writeInt(8);
            d.writeInt(height);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < height; y++) {
                    // Only columns 0 and 7 get a tile, cycling through 0 to 3 by (x + y + level) %
                    // 4. Every other cell gets -1, stored as byte 255.
                    d.writeByte(x == 0 || x == 7 ? (x + y + level) % 4 : -1);
                }
            }
            // No groups, then four islands, each written as a sprite index, x and y.
            d.writeInt(0);
            d.writeInt(4);
            for (int i = 0; i < 4; i++) {
                d.writeByte(i % 2);
                // % binds tighter than +, so x is 20 + (50 * i) % 130, giving 20, 70, 120 and 40.
                d.writeShort(20 + 50 * i % 130);
                // y drops by a quarter for each island; for level 0, (720 - 100) gives 620, 465,
                // 310 and 155.
                d.writeShort((height * 24 - 100) * (4 - i) / 4);
            }
            // The bg map is a file of its own, not a pack entry.
            write("bg" + level + ".map", b.toByteArray());
            // the spawn list: each wave is one lane of four, 96 scroll pixels apart
            int[][] spawns = new int[waves.length * 4][];
            int[][] lanes = new int[waves.length][];
            for (int w = 0; w < waves.length; w++) {
                for (int i = 0; i < 4; i++) {
                    // Carrier waves (template 6) alternate x between 50 and 126; other waves
                    // spread x over 24, 64, 104 and 144.
                    int x = waves[w][0] == 6 ? 50 + 76 * (i % 2) : 24 + 40 * i;
                    // Each row is the scroll position, template, x, -20 and the wave index. Waves
                    // start 96 apart from 260, and the members of a wave follow 6 apart, or 20
                    // apart for carriers. The first wave of level 0 therefore appears at 260, 266,
                    // 272 and 278.
                    spawns[w * 4 + i] = new int[] {260 + 96 * w + (waves[w][0] == 6 ? 20 : 6) * i, waves[w][0], x, -20, w};
                }
                // The lane takes the wave's pickup and rank.
                lanes[w] = new int[] {waves[w][1], waves[w][2]};
            }
            // Every level file carries the same templates from enemies() and differs only in its
            // spawns and lanes.
            actorFile("level" + level + ".map", t, spawns, lanes);
        }
    }

    // ==============================================================
    //  The boss stages: boss0.map to boss2.map
    // ==============================================================

    static Template bullet() {
        // The same fields as index 0 of enemies().
        return new Template("bullet", 2, 1, 5).hp(1, 1).mask(15);
    }

    /** A template that only carries scripts for the boss to copy. */
    static Template script(byte[]... cmds) {
        // Called with no commands, this gives a template with no scripts and start -1; the boss
        // files use it to fill slots.
        return new Template("bullet", 0, 0, 0).run(cmds);
    }

    static byte[] volley(int index, int spread, int count) throws Exception {
        // The start angle is lowered by spread * (count - 1) / 2 with integer division. Spread 20
        // with count 3 gives -1020, and spread 15 with count 4 gives -1022. With count 1 the
        // spread drops out and the angle stays -1000.
        return spawn(-1000 - spread * (count - 1) / 2, spread, count, 0, index, 3072, 1, 0, 0, -1);
    }

    static void bosses() throws Exception {
        sprite("boss_body0", 0x8040c0, 1, 28, 24, true, null, null, null);
        sprite("boss_head0", 0xc060ff, 1, 20, 16, true, null, null, null);
        sprite("segment", 0x603090, 1, 20, 20, true, null, null, null);
        sprite("seg_part", 0xe080ff, 1, 16, 16, true, null, null, null);
        sprite("seg_wreck", 0x404040, 1, 16, 16, false, null, null, null);
        sprite("boss_body1", 0x806020, 1, 80, 40, true, null, new int[][] {{-6, 30, 3}, {86, 30, 3}, {40, 20, 3}, {40, 44, 3}}, null);
        sprite("boss_hand1", 0xc09040, 1, 20, 24, true, null, null, null);
        sprite("boss_core", 0xff4040, 1, 16, 16, true, null, null, null);
        sprite("laser", 0xff8080, 1, 8, 20, true, null, null, null);
        sprite("hand_wreck", 0x404040, 1, 20, 24, false, null, null, null);
        sprite("boss_body2", 0x206080, 1, 60, 40, true, null, new int[][] {{-8, 24, 3}, {68, 24, 3}, {30, 20, 3}, {30, 20, 3}}, null);
        sprite("boss_hand2", 0x4090c0, 1, 20, 20, true, null, null, null);
        sprite("boss_form2", 0x2080a0, 1, 50, 40, true, null, new int[][] {{25, 30, 3}, {25, 20, 3}}, null);
        sprite("boss_form3", 0x20a0c0, 1, 64, 48, true, null, new int[][] {{32, 36, 3}}, null);
        sprite("form_part", 0xff6060, 1, 18, 14, true, null, null, null);

        // mode 0: a head and seven segments flying the same path one after another
        Template[] t = new Template[25];
        // kids(12) makes the head, at index 12, the body's only child.
        t[0] = new Template("boss_body0", 0, 0, 4).kids(12);
        t[1] = new Template("segment", 0, 0, 3).kids(11);
        t[2] = new Template("segment", 0, 0, 3).kids(11);
        t[3] = new Template("seg_wreck", 2, 0, 4).hp(1, -100).at(0, 0);
        // One start point for each of the six path scripts t[4] to t[9].
        int[][] starts = {{-30, 40}, {206, 70}, {-30, 60}, {40, -30}, {140, -30}, {-30, 110}};
        byte[][] paths = {head(270, 0, 3072, 0), head(90, 0, 3072, 0), head(270, 0, 2048, 0), head(200, 0, 3072, 0),
            head(160, 0, 3072, 0), head(270, 0, 3072, 0)};
        byte[][] ends = {pause(75), pause(80), bob(0, 20, 0, 12, 3), pause(90), pause(90), head(360, 6, -1, 0)};
        for (int p = 0; p < 6; p++) {
            // Each path script goes to its start, heads off, ends with a pause, a bob or a turn,
            // and then pauses 45 ticks.
            t[4 + p] = script(goTo(starts[p][0], starts[p][1], 0, 0), paths[p], ends[p], pause(45));
            // Volleys of 3, 4, 5, 3, 4 and 5 shots (3 + p % 3) from index 10, the bullet, after
            // pauses of 20 to 45 ticks, repeating.
            t[13 + p] = script(pause(20 + 5 * p), volley(10, 15, 3 + p % 3)).repeat(0);
            // Single shots after pauses of 45 to 90 ticks, repeating.
            t[19 + p] = script(pause(45 + 9 * p), volley(10, 0, 1)).repeat(0);
        }
        t[10] = bullet();
        t[11] = new Template("seg_part", 2, 0, 4).hp(1, 4).at(0, 0);
        t[12] = new Template("boss_head0", 2, 0, 4).hp(1, -100).at(0, 0);
        // The head shares t[13]'s scripts, next and loop arrays rather than copies of them. t[13]
        // must therefore exist first, and any later change to either template's arrays shows in
        // both.
        t[12].scripts = t[13].scripts;
        t[12].next = t[13].next;
        t[12].loop = t[13].loop;
        // start is set by hand, because run was never called for the head.
        t[12].start = 0;
        // All 25 slots are filled by now: 0 to 3 directly, 4 to 9 and 13 to 24 in the loop, then
        // 10, 11 and 12.
        actorFile("boss0.map", t, NONE, NONE);

        // mode 1: two hands and a laser over a core that opens when the laser falls
        t = new Template[14];
        // repeat(1) keeps bobbing once the first goTo has run.
        t[0] = new Template("boss_body1", 0, 0, 3).kids(5, 6, 7, 8).run(goTo(88, 60, 3072, 8), bob(30, 0, 0, 6, 1)).repeat(1);
        for (int i = 1; i < 5; i++) {
            // Slots 1 to 4 hold empty templates; the parts named by kids(5, 6, 7, 8) sit right
            // after them.
            t[i] = script();
        }
        // The hands take anchor groups 0 and 1 of boss_body1, while the core and laser take groups
        // 2 and 3.
        t[5] = new Template("boss_hand1", 2, 0, 4).hp(1, 6).at(0, 0).run(pause(40), volley(9, 20, 3)).repeat(0);
        t[6] = new Template("boss_hand1", 2, 0, 4).hp(1, 6).at(1, 0).run(pause(55), volley(10, 0, 1)).repeat(0);
        t[7] = new Template("boss_core", 2, 0, 4).hp(1, -100).at(2, 0);
        // Six shots of index 9, one every 3 ticks, at angle 180, repeating after each 60-tick
        // pause.
        t[8] = new Template("laser", 2, 0, 4).hp(1, 10).at(3, 0).run(pause(60), spawn(180, 0, 6, 3, 9, 5120, 1, 0, 0, -1)).repeat(0);
        t[9] = bullet();
        t[10] = new Template("missile", 2, 1, 5).hp(1, 1).mask(15).run(home(-1000, 6, 40));
        // A second core with 8 health and a five-shot volley, in the same anchor group as t[7].
        t[11] = new Template("boss_core", 2, 0, 4).hp(1, 8).at(2, 0).run(pause(30), volley(9, 30, 5)).repeat(0);
        t[12] = new Template("hand_wreck", 2, 0, 4).hp(1, -100).at(0, 0);
        t[13] = new Template("hand_wreck", 2, 0, 4).hp(1, -100).at(1, 0);
        actorFile("boss1.map", t, NONE, NONE);

        // mode 2: a hidden body with two hands, then a second and a third form
        t = new Template[27];
        // Only the two hands are children of the body; the later forms are separate templates.
        t[0] = new Template("boss_body2", 0, 0, 3).kids(1, 2).run(goTo(88, 60, 3072, 8));
        t[1] = new Template("boss_hand2", 2, 0, 4).hp(1, 6).at(0, 0);
        t[2] = new Template("boss_hand2", 2, 0, 4).hp(1, 6).at(1, 0);
        t[3] = new Template("hand_wreck", 0, 0, 4);
        t[4] = new Template("hand_wreck", 0, 0, 4);
        // Form 2 and form 3 each carry one part, on anchor group 0.
        t[5] = new Template("boss_form2", 0, 0, 3).kids(6).run(pause(20));
        t[6] = new Template("form_part", 2, 0, 4).hp(1, 10).at(0, 0);
        t[7] = new Template("boss_form3", 0, 0, 3).kids(8).run(pause(20));
        t[8] = new Template("form_part", 2, 0, 4).hp(1, 12).at(0, 0);
        t[9] = bullet();
        t[10] = new Template("missile", 2, 1, 5).hp(1, 1).mask(15).run(home(-1000, 6, 40));
        // Slots 11 to 13 are empty fillers.
        for (int i = 11; i < 14; i++) {
            t[i] = script();
        }
        t[14] = script(pause(35), volley(9, 20, 3)).repeat(0);
        t[15] = script(pause(50), volley(10, 0, 1)).repeat(0);
        t[16] = script(move(0, 0, 0, 0));
        t[17] = script(goTo(50, 60, 3072, 6), pause(20));
        t[18] = script(goTo(126, 60, 3072, 6), pause(20));
        t[19] = script(pause(10), volley(9, 25, 4));
        // Seven shots of index 9, one every 3 ticks.
        t[20] = script(pause(10), spawn(-1060, 20, 7, 3, 9, 3072, 1, 0, 0, -1));
        t[21] = script(goTo(88, 40, 3072, 6), pause(10));
        t[22] = script(goTo(40, 80, 4096, 6), pause(10));
        t[23] = script(goTo(136, 80, 4096, 6), pause(10));
        t[24] = script(pause(5), volley(9, 20, 5));
        t[25] = script(pause(5), volley(10, 0, 1), pause(10), volley(10, 0, 1));
        // Ten shots of index 9, one every 2 ticks.
        t[26] = script(pause(5), spawn(-1090, 20, 10, 2, 9, 3072, 1, 0, 0, -1));
        // All 27 slots are filled: 0 to 10 and 14 to 26 directly, and 11 to 13 by the loop.
        actorFile("boss2.map", t, NONE, NONE);
    }

    // ==============================================================
    //  Output
    // ==============================================================

    /** /1.pak: short header size, short count, per entry UTF name, int offset and int size, then the data. */
    static void pack() throws Exception {
        // The entry table is built first, because the header must state its size before any data
        // is written.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        int offset = 0;
        for (int i = 0; i < packNames.size(); i++) {
            byte[] data = (byte[]) packData.get(i);
            t.writeUTF((String) packNames.get(i));
            // Offsets count from the end of the header and start at 0 for the first entry, so
            // entry i begins at the header size plus its offset.
            t.writeInt(offset);
            t.writeInt(data.length);
            offset += data.length;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The header size counts these two shorts (4 bytes) plus the table. With one entry named
        // a.sprite, the table is 2 + 8 + 4 + 4 = 18 bytes and the header is 22.
        d.writeShort(4 + table.size());
        d.writeShort(packNames.size());
        d.write(table.toByteArray());
        // The data follows in the same order as the table, with nothing between entries.
        for (int i = 0; i < packData.size(); i++) {
            d.write((byte[]) packData.get(i));
        }
        write("1.pak", b.toByteArray());
    }

    static void write(String name, byte[] data) throws Exception {
        // FileOutputStream replaces any existing file of that name.
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }
}
