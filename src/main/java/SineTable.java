/**
 * Fixed-point sine and cosine with 1.0 as 32768 and 65536 angle units per turn. A lazily built
 * 256-entry table is filled by a rotation recurrence for the first quarter, then mirrored for the
 * second and negated for the second half. The high byte of the angle selects an entry, and the low
 * byte interpolates linearly toward the next entry.
 */
public final class SineTable {
    private static int[] sineTable;

    private static void initTable() {
        SineTable.sineTable = new int[256];

        int sine = 0, cosine = 32768;
        int x;
        for (x = 0; x < 64; x++) {
            SineTable.sineTable[x] = sine;
            cosine -= (sine * 804) >> 15;
            sine += (cosine * 804) >> 15;
        }

        for (SineTable.sineTable[x++] = 32768; x <= 128; x++) {
            SineTable.sineTable[x] = SineTable.sineTable[64 - (x - 64)];
        }

        while (x < 256) {
            SineTable.sineTable[x] = -SineTable.sineTable[x - 128];
            x++;
        }
    }

    public static final int sin(final int angle) {
        if (sineTable == null) {
            initTable();
        }
        final int remainder = angle & 0xff;
        final int angleIndex = angle >> 8;
        return (sineTable[(angleIndex + 1) & 255] * remainder +
                sineTable[angleIndex & 255] * (256 - remainder)) >> 8;
    }

    public static final int cos(final int angle) {
        return sin(angle + 16384);
    }
}
