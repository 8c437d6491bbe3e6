package com.renronix.allayfolks.client;

/**
 * Flute poses for each of the five pipes, lowest first.
 *
 * <pre>
 * row     = pipe * 2 + (0 at rest, 1 at the height of the nod)
 * columns = head (x, y)  right arm (x, y)  left arm (x, y)
 *           flute offset in pixels (x, y, z)  flute rotation (x, y, z)
 * </pre>
 */
final class FlutePlayerTable {

    /**
     * Ten rows, two per pipe, with twelve columns each; now() reads four rows at a time, rows
     * low*2 to low*2+3. Angles are in radians. Head yaw, flute x offset and flute y rotation
     * change sign across pipe 2. The nod rows raise the head pitch and the flute's y offset.
     */
    static final float[][] ROWS = {
            // pipe 0, rest
            {0.1047F, -0.3198F, -1.3902F, -0.3953F, -1.5699F, -0.7837F, 3.878F, 0.868F, -4.209F, -0.5585F, -0.1599F, -0.0F},
            // pipe 0, nod
            {0.2269F, -0.3198F, -1.3256F, -0.3962F, -1.5010F, -0.7933F, 3.834F, 1.402F, -4.077F, -0.5585F, -0.1599F, -0.0F},
            // pipe 1, rest
            {0.1047F, -0.1641F, -1.5376F, -0.1370F, -1.6773F, -0.5018F, 1.966F, 0.868F, -4.374F, -0.9425F, -0.0820F, -0.0F},
            // pipe 1, nod
            {0.2269F, -0.1641F, -1.5202F, -0.1361F, -1.6362F, -0.5088F, 1.944F, 1.402F, -4.237F, -1.0472F, -0.0820F, -0.0F},
            // pipe 2, rest
            {0.1047F, 0.0F, -1.6450F, 0.1326F, -1.7584F, -0.1902F, 0.0F, 0.868F, -4.434F, -1.1868F, 0.0F, -0.0F},
            // pipe 2, nod
            {0.2269F, 0.0F, -1.6624F, 0.1361F, -1.7401F, -0.1998F, 0.0F, 1.402F, -4.295F, -1.3614F, 0.0F, -0.0F},
            // pipe 3, rest
            {0.1047F, 0.1641F, -1.5298F, 0.4163F, -1.6746F, 0.1248F, -1.966F, 0.868F, -4.374F, -0.9250F, 0.0820F, -0.0F},
            // pipe 3, nod
            {0.2269F, 0.1641F, -1.5123F, 0.4154F, -1.6328F, 0.1213F, -1.944F, 1.402F, -4.237F, -1.0297F, 0.0820F, -0.0F},
            // pipe 4, rest
            {0.1047F, 0.3198F, -1.3814F, 0.7138F, -1.5612F, 0.4084F, -3.878F, 0.868F, -4.209F, -0.5236F, 0.1599F, -0.0F},
            // pipe 4, nod
            {0.2269F, 0.3198F, -1.3186F, 0.7199F, -1.4879F, 0.4084F, -3.834F, 1.402F, -4.077F, -0.5236F, 0.1599F, -0.0F},
    };
    /**
     * Layer.submit uses these only as numbers written out from them, so editing them alone changes
     * nothing drawn.
     */
    static final float ITEM_SCALE = 1.3333F;
    static final float ITEM_TOP_Y = 13.0F;
    static final float ITEM_BACK_Z = 6.7F;

    private FlutePlayerTable() {
    }
}
