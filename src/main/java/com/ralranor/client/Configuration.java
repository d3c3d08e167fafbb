/*
 * Holds process-wide client settings as static fields: connection mode and host choice, client
 * identity, an item id list, fog depths, and a 257-entry table of packet sizes filled once by the
 * static initializer. Non-final fields can be changed at runtime by any code and take effect
 * wherever they are read later. The static final primitive and String constants are inlined into
 * callers at compile time, so changing them means recompiling every class that uses them.
 */
package com.ralranor.client;

public class Configuration {

    // Leave it false .
    public static boolean LOCAL = false;

    public static boolean DEV_MODE = true;

    public static boolean ALLOW_PLUGINS = false;

    public static final String JAGGRAB_HOST = "127.0.0.1";
    public static final int PORT = 19594;

    public static final String CLIENT_VERSION = "9.1";
    public static final String CLIENT_NAME = "Aragon";
    /**
     * 18 bits can encode 262,144 distinct values, 0 through 262,143.
     */
    public static final int NPC_BITS = 18;

    /**
     * A constant false, so javac can omit code guarded by if (JAGCACHED_ENABLED) entirely.
     */
    public static final boolean JAGCACHED_ENABLED = false;

    /**
     * Not final, so both the reference and its elements can be replaced at runtime; the ids are
     * unsorted, so a lookup needs a linear scan or a sorted copy.
     */
    public static int[] ITEMS_WITH_BLACK = {
            1277, 560, 559, 1077, 1089,
            1125, 1149, 1153, 1155, 1157, 1159, 1161, 1163, 1165,
            1279, 1313, 1327,
            2349, 2351, 2353, 2355, 2357, 2359, 2361, 2363,
            2619, 2627,
            2657, 2665, 2673,
            3140, 3486, 6568, 11335, 12158,
            1261, 12162, 12163, 12164, 12165,
            12166, 12167, 12168,
            15332, 15333, 15334, 15335, 13675,
            14479, 18510, 19337, 19342, 19347, 19407,
            19437, 9921, 9922, 9923, 9924, 9925
    };

    /**
     * The two depths are 1000 units apart, with begin below end.
     */
    public static int FOG_BEGIN_DEPTH = 2000;
    public static int FOG_END_DEPTH = 3000;

    /**
     * final fixes only the reference; the static block below assigns it, and its entries stay
     * writable.
     */
    public static final int[] packetSizes;
    public static String NAME = "Aragon - A Unique quality custom server";

    /**
     * Reads LOCAL on each call, so setting that flag before connecting switches the result to
     * loopback.
     */
    public static String getHost() {
        return LOCAL ? "127.0.0.1" : "203.0.113.10";
    }

    static {
        // 257 entries cover indices 0 through 256; any index not assigned below keeps Java's
        // default 0, for example entries 0, 1 and 2.
        packetSizes = new int[257];
        packetSizes[3] = 1;
        packetSizes[4] = 6;
        packetSizes[8] = 4;
        packetSizes[11] = 2;
        // Entries hold -1 or -2 as well as positive sizes, so a value here is not always a plain
        // positive count.
        packetSizes[12] = -1;
        packetSizes[13] = 1;
        packetSizes[14] = 1;
        packetSizes[15] = -1;
        packetSizes[16] = 1;
        packetSizes[24] = 1;
        packetSizes[27] = -1;
        packetSizes[28] = 1;
        packetSizes[29] = 1;
        packetSizes[30] = -1;
        packetSizes[34] = -2;
        packetSizes[35] = 4;
        packetSizes[36] = 3;
        packetSizes[38] = 2;
        packetSizes[44] = 5;
        packetSizes[45] = 8;
        packetSizes[47] = 6;
        packetSizes[50] = 9;
        packetSizes[53] = -2;
        packetSizes[60] = -2;
        packetSizes[61] = 1;
        packetSizes[62] = -2;
        packetSizes[64] = 2;
        packetSizes[65] = -2;
        packetSizes[70] = 6;
        packetSizes[71] = 3;
        packetSizes[72] = 2;
        packetSizes[73] = 4;
        packetSizes[74] = 2;
        packetSizes[75] = 4;
        packetSizes[79] = 4;
        packetSizes[81] = -2;
        packetSizes[84] = 7;
        packetSizes[85] = 2;
        packetSizes[86] = 1;
        packetSizes[87] = 6;
        packetSizes[88] = 6;
        packetSizes[97] = 4;
        packetSizes[98] = -2;
        packetSizes[99] = 1;
        packetSizes[100] = 2;
        packetSizes[101] = 2;
        packetSizes[103] = 1;
        packetSizes[104] = -1;
        packetSizes[105] = 4;
        packetSizes[106] = 1;
        packetSizes[108] = 1;
        packetSizes[110] = 1;
        packetSizes[111] = 1;
        packetSizes[112] = 1;
        packetSizes[113] = 1;
        packetSizes[114] = 2;
        packetSizes[115] = 1;
        packetSizes[117] = 15;
        packetSizes[119] = 1;
        packetSizes[121] = 4;
        packetSizes[122] = 4;
        packetSizes[123] = -1;
        packetSizes[124] = 9;
        packetSizes[126] = -2;
        packetSizes[127] = 1;
        packetSizes[133] = 5;
        packetSizes[134] = 9;
        packetSizes[140] = 7;
        packetSizes[141] = 10;
        packetSizes[142] = 2;
        packetSizes[147] = 14;
        packetSizes[151] = 4;
        packetSizes[152] = 5;
        packetSizes[153] = 3;
        packetSizes[156] = 3;
        packetSizes[160] = 4;
        packetSizes[161] = 5;
        packetSizes[164] = 2;
        packetSizes[166] = 6;
        packetSizes[171] = 3;
        packetSizes[172] = -2;
        packetSizes[173] = -2;
        packetSizes[174] = 5;
        packetSizes[175] = 5;
        packetSizes[176] = 10;
        packetSizes[177] = 6;
        packetSizes[178] = 5;
        packetSizes[179] = -2;
        packetSizes[183] = 2;
        packetSizes[185] = 2;
        packetSizes[187] = -1;
        packetSizes[190] = 8;
        packetSizes[193] = -2;
        packetSizes[194] = 3;
        packetSizes[195] = 2;
        packetSizes[196] = -1;
        packetSizes[197] = 2;
        packetSizes[198] = -1;
        packetSizes[199] = 6;
        packetSizes[200] = 4;
        packetSizes[201] = 10;
        packetSizes[205] = -1;
        packetSizes[206] = 3;
        packetSizes[207] = 10;
        packetSizes[208] = 6;
        packetSizes[209] = 4;
        packetSizes[214] = -1;
        packetSizes[215] = 7;
        packetSizes[217] = -2;
        packetSizes[218] = 2;
        packetSizes[220] = -1;
        packetSizes[221] = 1;
        packetSizes[222] = -2;
        packetSizes[223] = -2;
        packetSizes[225] = -1;
        packetSizes[230] = 8;
        packetSizes[231] = 4;
        packetSizes[232] = 3;
        packetSizes[239] = 2;
        packetSizes[240] = 2;
        packetSizes[241] = -2;
        // 26 is the largest value in the table.
        packetSizes[243] = 26;
        packetSizes[244] = -1;
        packetSizes[245] = -2;
        packetSizes[246] = 6;
        packetSizes[248] = 4;
        packetSizes[249] = 3;
        packetSizes[250] = -1;
        packetSizes[253] = -1;
        packetSizes[254] = 6;
    }
}
