package com.solrator.toolkit.security.crypto.digest.sha3;

/**
 * The Keccak-f[1600] permutation used by the SHA-3 digests.
 *
 */
public final class KeccakPermutation {

    private static final int LANE_WIDTH = 64;

    // Rotation offsets of the rho step, one per lane
    private static final int[] ROTATION_OFFSETS = {
        0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21,
        8, 18, 2, 61, 56, 14
    };

    // Lane order of the pi step: lane i takes the value of lane PI_LANE_ORDER[i].
    // Walking the single cycle starting at lane 1 gives:
    //
    //   state[ 1] = state[ 6];
    //   state[ 6] = state[ 9];
    //   state[ 9] = state[22];
    //   state[22] = state[14];
    //   state[14] = state[20];
    //   state[20] = state[ 2];
    //   state[ 2] = state[12];
    //   state[12] = state[13];
    //   state[13] = state[19];
    //   state[19] = state[23];
    //   state[23] = state[15];
    //   state[15] = state[ 4];
    //   state[ 4] = state[24];
    //   state[24] = state[21];
    //   state[21] = state[ 8];
    //   state[ 8] = state[16];
    //   state[16] = state[ 5];
    //   state[ 5] = state[ 3];
    //   state[ 3] = state[18];
    //   state[18] = state[17];
    //   state[17] = state[11];
    //   state[11] = state[ 7];
    //   state[ 7] = state[10];
    //   state[10] = state[ 1];
    private static final int[] PI_LANE_ORDER = {
        0, 6, 12, 18, 24, 3, 9, 10, 16, 22, 1, 7, 13, 19, 20, 4, 5, 11, 17, 23,
        2, 8, 14, 15, 21
    };

    /**
     * There are 24 constants and round r uses entry r, so apply accepts at most 24 rounds.
     */
    private static final long[] ROUND_CONSTANTS = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL,
        0x8000000080008000L,
        0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L,
        0x8000000000008009L, 0x000000000000008AL, 0x0000000000000088L,
        0x0000000080008009L, 0x000000008000000AL, 0x000000008000808BL,
        0x800000000000008BL,
        0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L,
        0x8000000000000080L,
        0x000000000000800AL, 0x800000008000000AL, 0x8000000080008081L,
        0x8000000000008080L,
        0x0000000080000001L, 0x8000000080008008L
    };

    //Theta step
    // Computes the parity of each of the 5 columns, then xors each lane
    // with the combined parity of its neighbouring columns.
    //
    // c[x] = a[x,0] ^ a[x,1] ^ a[x,2] ^ a[x,3] ^ a[x,4]
    // d[x] = c[x-1] ^ rot(c[x+1])
    // b[x,y] = a[x,y] ^ d[x]

    private void theta(long[] state) {

        //Theta part 1, column parities
        long c[] = new long[5];
        // Lane (x, y) is stored at index 5*y + x, so column x is indices x, x+5, .., x+20.
        for (int i = 0; i < 5; i++) {
            c[i] = state[i] ^ state[i + 5] ^ state[i + 10] ^ state[i + 15] ^ state[i
                + 20];
        }

        //Theta part 2 and 3, (left-rotate and xor), then xor's with state
        for (int i = 0; i < 5; i++) {
            // (i + 4) % 5 is i - 1 modulo 5: for i = 0 this combines c[4] with c[1] rotated by
            // one.
            long t = c[(i + 4) % 5] ^ Long.rotateLeft(c[(i + 1) % 5], 1);

            //The state is 25 longs, flattened 5x5 matrix, xor-ing columns
            for (int j = 0; j < 25; j += 5) {
                state[j + i] ^= t;
            }
        }
    }

    private void rho(long state[]) {
        // Lane 0 has offset 0, so it is skipped. Offsets equal ((t+1)(t+2)/2) mod 64 along the
        // lane walk, e.g. lane 1 gets 1 and lane 10 gets 3.
        for (int i = 1; i < 25; i++) { //Do rotation offsets for all lanes except lane 0

            state[i] = Long.rotateLeft(state[i], ROTATION_OFFSETS[i]);

        }
    }

    /**
     * Computes the rho step rotation offsets.
     *
     * @return an array of calculated rho offsets, one per lane.
     */
    private int[] computeRotationOffsets() {
        int offsets[] = new int[25];
        int x, y, t, tmp;

        x = 1;
        y = 0;
        offsets[0] = 0; //First state element is offset = 0
        for (t = 0; t < 24; t++) {
            offsets[5 * y + x] = (((t + 1) * (t + 2)) / 2) % LANE_WIDTH;

            tmp = y;
            y = (2 * x + 3 * y) % 5;
            x = tmp;
        }

        return offsets;
    }

    private void pi(long[] state) {
        // state[1] is overwritten first, so its value is kept to close the cycle. This walk relies
        // on PI_LANE_ORDER being one 24-lane cycle with lane 0 fixed. The 23 moves end at lane 10,
        // which takes old lane 1.
        long last = state[1];
        int i = 1;

        for (int idx = 1; idx < 24; idx++) {
            final int j = PI_LANE_ORDER[i];
            state[i] = state[j];
            i = j;
        }
        state[i] = last;
    }

    private void printPiIndices() {
        int indices[] = new int[25];
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                int nx = y;
                int ny = (2 * x + 3 * y) % 5;
                indices[5 * ny + nx] = 5 * y + x;
            }
        }

        for (int i = 0; i < 25; i++) {
            System.out.print(indices[i] + ", ");
        }
    }

    private void chi(long[] state) {
        int i;
        long t[] = new long[5];
        for (i = 0; i < 25; i += 5) {
            // The row is copied first because each lane needs the original values of its
            // neighbours, not ones already updated in this loop.
            System.arraycopy(state, i, t, 0, 5);

            for (int x = 0; x < 5; x++) {
                state[i + x] ^= (~t[(x + 1) % 5]) & t[(x + 2) % 5];
            }
        }
    }

    private void iota(long[] state, int i) {
        // Only lane 0 receives a round constant.
        state[0] ^= ROUND_CONSTANTS[i];
    }

    public void apply(long[] state, int rounds) {
        for (int r = 0; r < rounds; r++) {
            // The step order is fixed by Keccak. state must hold 25 lanes.
            theta(state);
            rho(state);
            pi(state);
            chi(state);
            iota(state, r);
        }
    }

}
