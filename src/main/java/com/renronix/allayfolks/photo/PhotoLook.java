/*
 * Recolours a packed pixel array in place, with red in the low byte, then green, blue and alpha in
 * the top byte, according to a chosen effect. The effect list is split by its minecraft flag:
 * effects without it are computed pixel by pixel from that pixel alone. Effects with it read
 * neighbouring or shifted pixels, so they write a fresh buffer that is copied back afterwards.
 * Sizes and offsets are expressed on a 256-unit grid and scaled to the real photo width, so a
 * given effect looks about the same at any resolution. All channel maths runs in floats and is
 * clamped back to 0..255 when repacked, and alpha is kept from the source pixel.
 */
package com.renronix.allayfolks.photo;

public final class PhotoLook {
    /**
     * Reference grid that offsets, cell sizes, scanlines and noise cells are measured in before
     * being scaled to photo pixels.
     */
    private static final int GRID_W = 256;
    private static final int GRID_H = 256;

    private PhotoLook() {
    }

    public enum Effect {
        NONE("none"),
        VIVID("vivid"),
        WARM("warm"),
        COOL("cool"),
        BLACK_WHITE("black_white"),
        SEPIA("sepia"),
        OLD_FILM("old_film"),
        DREAMY("dreamy"),
        CREEPER("creeper", true),
        SPIDER("spider", true),
        ENDERMAN("enderman", true),
        BLUR("blur", true),
        PIXELS("pixels", true),
        PENCIL("pencil", true),
        OUTLINE("outline", true),
        OLD_TV("old_tv", true),
        THREE_D("three_d", true),
        UPSIDE_DOWN("upside_down", true),
        COMIC("comic", true);

        public final String id;
        /**
         * Routes the effect through the whole-image path in apply instead of the per-pixel switch.
         */
        public final boolean minecraft;

        Effect(String id) {
            this(id, false);
        }

        Effect(String id, boolean minecraft) {
            this.id = id;
            this.minecraft = minecraft;
        }

        public Effect next(int step) {
            Effect[] effects = values();
            // floorMod keeps negative steps in range, so NONE.next(-1) wraps to COMIC and
            // COMIC.next(1) wraps to NONE.
            return effects[Math.floorMod(this.ordinal() + step, effects.length)];
        }

        public static Effect byId(String id) {
            for (Effect effect : values()) {
                if (effect.id.equals(id)) {
                    return effect;
                }
            }
            // An unknown id falls back to NONE; a null id also ends here, because equals(null) is
            // false, so the result is never null.
            return NONE;
        }
    }

    /** 就地把 ABGR 像素处理成特效效果。 */
    public static void apply(int[] abgr, int width, int height, Effect effect) {
        // NONE returns before any work, so the pixels stay bit-for-bit unchanged rather than being
        // rounded through float conversion.
        if (effect == Effect.NONE) {
            return;
        }
        // These effects sample other pixels, so writing in place would let already-changed pixels
        // feed later ones; they work on a separate buffer instead.
        if (effect.minecraft) {
            int[] out = minecraft(abgr, width, height, effect);
            // The copy and the per-pixel loop index y * width + x, so the array must hold exactly
            // width * height pixels.
            System.arraycopy(out, 0, abgr, 0, abgr.length);
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int position = y * width + x;
                abgr[position] = pixel(abgr[position], x, y, width, height, effect);
            }
        }
    }

    /**
     * Effects not named in the switch fall to the empty default and come back with their channels
     * unchanged apart from the round trip through floats.
     */
    static int pixel(int c, int x, int y, int width, int height, Effect effect) {
        float r = (c & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = ((c >> 16) & 0xFF) / 255f;
        // Unsigned shift gives alpha as 0..255 even when the top bit is set.
        int a = c >>> 24;
        float u = (x + 0.5f) / width;
        float v = (y + 0.5f) / height;
        // Maps the pixel onto the 256 grid for noise cells; with width 512, x = 300 gives 300 *
        // 256 / 512 = 150, and max(1, ...) guards a zero size.
        int gx = x * GRID_W / Math.max(1, width);
        int gy = y * GRID_H / Math.max(1, height);
        // Rec. 601 luma weights, used as the grey point that saturation pulls toward or away from.
        float luma = 0.299f * r + 0.587f * g + 0.114f * b;

        switch (effect) {
            case VIVID -> {
                r = contrast(saturate(r, luma, 1.45f), 1.12f);
                g = contrast(saturate(g, luma, 1.45f), 1.12f);
                b = contrast(saturate(b, luma, 1.45f), 1.12f);
            }
            case WARM -> {
                r = r * 1.08f + 0.03f;
                g = g * 1.02f + 0.01f;
                b = b * 0.86f;
            }
            case COOL -> {
                r = r * 0.88f;
                g = g * 0.98f + 0.01f;
                b = b * 1.08f + 0.04f;
            }
            case BLACK_WHITE -> {
                float l = contrast(luma, 1.18f);
                r = l;
                g = l;
                b = l;
            }
            case SEPIA -> {
                // Each output mixes all three input channels, and the rows sum above 1, so bright
                // pixels overshoot and are clamped by channel.
                float nr = 0.393f * r + 0.769f * g + 0.189f * b;
                float ng = 0.349f * r + 0.686f * g + 0.168f * b;
                float nb = 0.272f * r + 0.534f * g + 0.131f * b;
                r = nr;
                g = ng;
                b = nb;
            }
            case OLD_FILM -> {
                float s = 0.45f;
                r = saturate(r, luma, s) * 0.86f + 0.10f;
                g = saturate(g, luma, s) * 0.82f + 0.08f;
                b = saturate(b, luma, s) * 0.70f + 0.06f;
                // Darkening falls from 1 at the centre to 1 - 0.55 = 0.45 in the corners.
                float dark = vignette(u, v, 0.55f);
                // Grain is centred on zero, so it ranges about ±0.045 and brightens as often as it
                // darkens.
                float grain = (noise(gx, gy) - 0.5f) * 0.09f;
                r = r * dark + grain;
                g = g * dark + grain;
                b = b * dark + grain;
            }
            case DREAMY -> {
                // Inverting the vignette makes the lift strongest at the edges and zero at the
                // centre.
                float glow = 1.0f - vignette(u, v, 0.35f);
                r = r * 0.82f + 0.16f + glow * 0.10f;
                g = g * 0.80f + 0.12f + glow * 0.08f;
                b = b * 0.82f + 0.15f + glow * 0.10f;
            }
            default -> {
            }
        }
        // Channel clamps and rounds every value, so out-of-range results from any branch above are
        // safe to pack.
        return (a << 24) | channel(b) << 16 | channel(g) << 8 | channel(r);
    }

    // ============================================================
    // Minecraft 风特效：苦力怕、蜘蛛、末影人、模糊、像素、铅笔、
    // 描边、老旧电视、3D、颠倒世界、漫画风
    // ============================================================

    private static final int G = 8, B = 16; // pack 移位，匹配 ABGR 字节序

    private static int px(double k, int photoPixel) {
        // Scales a grid-unit length to photo pixels with a floor of 1; with width 512, k = 2, so
        // px(k, 10) = 20 while px(k, 0.1) still gives 1.
        return Math.max(1, (int) Math.round(k * photoPixel));
    }

    private static int red(int c) { return c & 0xFF; }
    private static int green(int c) { return (c >> G) & 0xFF; }
    private static int blue(int c) { return (c >> B) & 0xFF; }

    private static float luma(int c) {
        return (0.299f * red(c) + 0.587f * green(c) + 0.114f * blue(c)) / 255f;
    }

    /** 用新通道值重新拼回一个像素，保留原 alpha。 */
    private static int pack(int like, float r, float g, float b) {
        return (like & 0xFF000000) | channel(b) << B | channel(g) << G | channel(r);
    }

    private static int get(int[] src, int w, int h, int x, int y) {
        // Clamps coordinates to the border, so out-of-range reads repeat the nearest edge pixel
        // instead of failing.
        return src[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
    }

    /** 分量量化到 n 个整数等级（255 -> 等级 -> 亮度）。 */
    private static int levels(int value, int count) {
        // Example with count 4: value 200 gives round(200 / 255 * 3) = 2, then 2 * 255 / 3 = 170.
        int step = Math.round(value / 255f * (count - 1));
        return step * 255 / (count - 1);
    }

    /** 分量量化到 n 个等级（0..1 连续亮度）。 */
    private static float steps(float value, int count) {
        // The input is clamped to 0..1 first; with count 5, 0.7 becomes round(2.8) = 3 and so
        // 0.75.
        return Math.round(Math.max(0f, Math.min(1f, value)) * (count - 1)) / (float) (count - 1);
    }

    /** 像素格化：按 256 网格分块，每块取块中心像素，铺回原尺寸。 */
    private static int[] pixelate(int[] src, int w, int h, int cell) {
        int[] out = new int[src.length];
        int[] sx = new int[w];
        for (int x = 0; x < w; x++) {
            // Snaps the column's grid position down to its cell start; with width 512 and cell 4,
            // x = 10 gives grid 5 and start 4.
            int g = (x * GRID_W / w) / cell * cell;
            // Picks the source column at the cell centre in grid units, here (4 + 2) * 512 / 256 =
            // 12, clamped inside the image.
            sx[x] = Math.min(w - 1, (int) ((g + cell / 2f) * w / GRID_W));
        }
        for (int y = 0; y < h; y++) {
            int g = (y * GRID_H / h) / cell * cell;
            // Rows use the same centre-of-cell rule, so every pixel of one cell copies the same
            // source pixel.
            int sy = Math.min(h - 1, (int) ((g + cell / 2f) * h / GRID_H));
            for (int x = 0; x < w; x++) {
                out[y * w + x] = src[sy * w + sx[x]];
            }
        }
        return out;
    }

    /** 可分离盒式模糊（滑动窗累加），先横向后纵向两遍。 */
    private static int[] blur(int[] src, int w, int h, int radius) {
        int[] across = new int[src.length];
        int[] out = new int[src.length];
        // Window width; radius 1 averages three samples per pass.
        int span = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int r = 0, g = 0, b = 0;
            // Seeds the window for x = 0, with negative indices clamped so the left edge pixel is
            // counted more than once.
            for (int i = -radius; i <= radius; i++) {
                int c = get(src, w, h, i, y);
                r += red(c);
                g += green(c);
                b += blue(c);
            }
            for (int x = 0; x < w; x++) {
                across[y * w + x] = (src[y * w + x] & 0xFF000000)
                        | (b / span) << B | (g / span) << G | (r / span);
                // Slides the window one step right by adding the entering sample and removing the
                // leaving one, so each pixel costs constant work regardless of radius.
                int add = get(src, w, h, x + radius + 1, y);
                int drop = get(src, w, h, x - radius, y);
                r += red(add) - red(drop);
                g += green(add) - green(drop);
                b += blue(add) - blue(drop);
            }
        }
        // The vertical pass reads the horizontal result, so the two passes together give a box
        // blur over a square.
        for (int x = 0; x < w; x++) {
            int r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = get(across, w, h, x, i);
                r += red(c);
                g += green(c);
                b += blue(c);
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = (across[y * w + x] & 0xFF000000)
                        | (b / span) << B | (g / span) << G | (r / span);
                int add = get(across, w, h, x, y + radius + 1);
                int drop = get(across, w, h, x, y - radius);
                r += red(add) - red(drop);
                g += green(add) - green(drop);
                b += blue(add) - blue(drop);
            }
        }
        return out;
    }

    /** 索贝尔边缘强度图，亮度采样间距为 step 像素。 */
    private static float[] edges(int[] src, int w, int h, int step) {
        float[] l = new float[src.length];
        for (int i = 0; i < src.length; i++) {
            l[i] = luma(src[i]);
        }
        float[] out = new float[src.length];
        for (int y = 0; y < h; y++) {
            // Neighbour rows and columns sit step pixels away and are clamped at the border, so
            // edges of the image add no false gradient.
            int up = Math.max(0, y - step) * w;
            int down = Math.min(h - 1, y + step) * w;
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int left = Math.max(0, x - step);
                int right = Math.min(w - 1, x + step);
                float gx = l[up + right] + 2 * l[row + right] + l[down + right]
                        - l[up + left] - 2 * l[row + left] - l[down + left];
                float gy = l[down + left] + 2 * l[down + x] + l[down + right]
                        - l[up + left] - 2 * l[up + x] - l[up + right];
                // Dividing by 4 scales the result; a full black-to-white step gives about 1, and
                // the largest possible value is about 1.41.
                out[row + x] = (float) Math.sqrt(gx * gx + gy * gy) / 4f;
            }
        }
        return out;
    }

    private static int[] minecraft(int[] src, int w, int h, Effect effect) {
        // Photo pixels per grid unit; later lengths are written in grid units and converted with
        // px.
        double k = w / (double) GRID_W; // 256 网格单位 -> 照片像素
        int[] out = new int[src.length];
        switch (effect) {
            case CREEPER -> {
                // 像素格化 + 绿色调 + 隔行暗线。
                int[] cells = pixelate(src, w, h, 3);
                for (int y = 0; y < h; y++) {
                    // Odd grid rows are dimmed by 20 percent to form horizontal lines whose
                    // spacing follows the grid, not the photo height.
                    float line = (y * GRID_H / h) % 2 == 1 ? 0.8f : 1f;
                    for (int x = 0; x < w; x++) {
                        int c = cells[y * w + x];
                        float l = luma(c) * line;
                        // Output is built from brightness alone, with green weighted highest, so
                        // every colour collapses to a green scale.
                        out[y * w + x] = pack(c, 0.08f + l * 0.25f, 0.12f + l * 0.95f, 0.06f + l * 0.30f);
                    }
                }
            }
            case SPIDER -> {
                // 模糊 + 五处偏移采样叠加的复眼重影 + 暗角。
                int[] base = blur(src, w, h, px(k, 1));
                int dx = px(k, 10);
                int dy = px(k, 6);
                // Centre sample plus four diagonal copies; the weights sum to 1, so overall
                // brightness is kept before vignetting.
                int[][] eyes = {{0, 0}, {-dx, -dy}, {dx, -dy}, {-dx, dy}, {dx, dy}};
                float[] weight = {0.40f, 0.15f, 0.15f, 0.15f, 0.15f};
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        float r = 0, g = 0, b = 0;
                        for (int e = 0; e < eyes.length; e++) {
                            int c = get(base, w, h, x + eyes[e][0], y + eyes[e][1]);
                            r += red(c) * weight[e];
                            g += green(c) * weight[e];
                            b += blue(c) * weight[e];
                        }
                        // The weighted sums are still 0..255, so dividing by 255 here brings them
                        // into the 0..1 range that pack expects.
                        float dark = vignette((x + 0.5f) / w, (y + 0.5f) / h, 0.7f) / 255f;
                        out[y * w + x] = pack(src[y * w + x], r * dark, g * dark, b * dark);
                    }
                }
            }
            case ENDERMAN -> { // 末影人：RGB 取反
                for (int i = 0; i < src.length; i++) {
                    int c = src[i];
                    // Flips only the low 24 bits, keeping the original alpha.
                    out[i] = (c & 0xFF000000) | (~c & 0x00FFFFFF);
                }
            }
            case BLUR -> {
                int press = px(k, 3);
                // Two box blurs in a row give a softer, more rounded falloff than a single wider
                // box.
                out = blur(blur(src, w, h, press), w, h, press); // 两遍盒式模糊
            }
            case PIXELS -> { // 像素格化 + 每个色彩分量量化为 4 级
                int[] cells = pixelate(src, w, h, 4);
                for (int i = 0; i < src.length; i++) {
                    int c = cells[i];
                    out[i] = (c & 0xFF000000) | levels(blue(c), 4) << B
                            | levels(green(c), 4) << G | levels(red(c), 4);
                }
            }
            case PENCIL -> {
                // 铅笔画：边缘越强越暗，叠加纸张纹理。
                float[] edges = edges(src, w, h, px(k, 1));
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        // Strong edges push the value toward black, and tone keeps at least 80
                        // percent of the value so flat areas stay light like paper.
                        float v = (1f - Math.min(1f, edges[i] * 2.4f)) * (0.80f + 0.20f * luma(src[i]));
                        v += (noise(x * GRID_W / w, y * GRID_H / h) - 0.5f) * 0.05f; // 纸张纹理
                        // Slightly lower blue than red turns the grey into a warm paper tint.
                        out[i] = pack(src[i], v * 0.97f, v * 0.95f, v * 0.89f);
                    }
                }
            }
            case OUTLINE -> { // 描边：只在边缘处显示增强饱和度后的色彩
                float[] edges = edges(src, w, h, px(k, 1));
                for (int i = 0; i < src.length; i++) {
                    // Edge strength is clamped to 0..1 and used as a mask, so flat areas, where it
                    // is near 0, come out almost black.
                    float e = Math.min(1f, edges[i] * 3f);
                    int c = src[i];
                    float l = luma(c);
                    float boost = 1.3f;
                    out[i] = pack(c,
                            (l + (red(c) / 255f - l) * boost + 0.25f) * e,
                            (l + (green(c) / 255f - l) * boost + 0.25f) * e,
                            (l + (blue(c) / 255f - l) * boost + 0.25f) * e);
                }
            }
            case OLD_TV -> { // 老旧电视：色彩分离 + 扫描线 + 暗角
                int split = px(k, 1);
                for (int y = 0; y < h; y++) {
                    float line = (y * GRID_H / h) % 2 == 1 ? 0.72f : 1f;
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        // Red is read from the left and blue from the right by the same distance,
                        // so colours fringe sideways around the untouched green.
                        float r = red(get(src, w, h, x - split, y)) / 255f;
                        float g = green(src[i]) / 255f;
                        float b = blue(get(src, w, h, x + split, y)) / 255f;
                        float l = 0.299f * r + 0.587f * g + 0.114f * b;
                        // Scanline dimming and vignette are combined into one multiplier applied
                        // to all three channels.
                        float dark = vignette((x + 0.5f) / w, (y + 0.5f) / h, 0.6f) * line;
                        out[i] = pack(src[i],
                                (saturate(r, l, 0.6f) * 0.95f + 0.03f) * dark,
                                (saturate(g, l, 0.6f) + 0.04f) * dark,
                                (saturate(b, l, 0.6f) * 0.95f + 0.05f) * dark);
                    }
                }
            }
            case THREE_D -> { // 红蓝 3D：红色与绿蓝分量各取水平反向错开的采样
                int shift = px(k, 3);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Red and the green-blue pair sample opposite sides, so objects gain red
                        // and cyan fringes that are 2 * shift pixels apart.
                        int left = get(src, w, h, x + shift, y);
                        int right = get(src, w, h, x - shift, y);
                        out[y * w + x] = (src[y * w + x] & 0xFF000000)
                                | blue(right) << B | green(right) << G | red(left);
                    }
                }
            }
            case UPSIDE_DOWN -> { // 颠倒世界：上下翻转
                for (int y = 0; y < h; y++) {
                    // Copies whole rows from bottom to top, so no per-pixel work is needed and
                    // alpha moves with its pixel.
                    System.arraycopy(src, (h - 1 - y) * w, out, y * w, w);
                }
            }
            case COMIC -> { // 漫画风：色阶量化 + 墨线
                float[] edges = edges(src, w, h, px(k, 1));
                for (int i = 0; i < src.length; i++) {
                    int c = src[i];
                    float l = luma(c);
                    // Edges below 0.12 draw no ink; above it the ink rises four times as fast, so
                    // an edge of 0.37 already gives full black.
                    float ink = 1f - Math.min(1f, Math.max(0f, edges[i] - 0.12f) * 4f); // 暗墨勾边
                    out[i] = pack(c,
                            steps(saturate(red(c) / 255f, l, 1.35f), 5) * ink,
                            steps(saturate(green(c) / 255f, l, 1.35f), 5) * ink,
                            steps(saturate(blue(c) / 255f, l, 1.35f), 5) * ink);
                }
            }
            // Only reached for effects without a case here, and then returns an unchanged copy.
            default -> System.arraycopy(src, 0, out, 0, src.length);
        }
        return out;
    }

    private static float saturate(float channel, float luma, float amount) {
        // Amount above 1 pushes the channel away from grey, below 1 pulls it toward grey, and 0
        // would give the grey value itself.
        return luma + (channel - luma) * amount;
    }

    private static float contrast(float channel, float amount) {
        // Scales distance from mid-grey 0.5, which stays fixed.
        return (channel - 0.5f) * amount + 0.5f;
    }

    private static float vignette(float u, float v, float strength) {
        float dx = (u - 0.5f) * 2f;
        float dy = (v - 0.5f) * 2f;
        // Squared distance is halved so the corners reach 1, the largest value possible inside the
        // image.
        float d = Math.min(1f, (dx * dx + dy * dy) / 2f);
        // Nothing is darkened until d passes 0.15, which keeps the centre area at full brightness.
        float t = Math.max(0f, (d - 0.15f) / 0.85f);
        // Smoothstep eases the fall; the centre returns 1 and the corners return 1 - strength.
        return 1f - strength * t * t * (3f - 2f * t);
    }

    /** 确定性逐格哈希噪声，返回 0..1。 */
    private static float noise(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Keeps the low 16 bits, so the result runs from 0 to 1 inclusive and is the same on every
        // call for the same cell.
        return (h & 0xFFFF) / 65535f;
    }

    private static int channel(float value) {
        // Rounds to the nearest level and clamps, so values below 0 or above 1 become 0 or 255.
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
