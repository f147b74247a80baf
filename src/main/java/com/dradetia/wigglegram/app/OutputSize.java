/*
 * Lists output frame sizes in pixels, each with a display label and a fixed numeric index used for
 * persistence. serialize returns the index. deserialize searches every constant for a matching
 * index and throws IllegalStateException when none matches.
 */
package com.dradetia.wigglegram.app;

public enum OutputSize {
    WEB_PORTRAIT(1, "Web portrait", 400, 532),
    WEB_SQUARE(2, "Web square", 400, 400),
    HD_PORTRAIT(100, "Portrait", 1024, 1360),
    HD_SQUARE(101, "Square", 1024, 1024),
    HD_STORY(102, "Insta story", 1080, 1920),
    P360(200, "Movie 320p", 640, 360),
    P720(201, "Movie 720p", 1280, 720),
    P1080(202, "Movie 1080p", 1920, 1080);

    public final int index;
    public final String name;
    public final int width, height;

    OutputSize(int index, String name, int width, int height) {
        this.index = index;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * Cycles HD_PORTRAIT, HD_SQUARE, HD_STORY, P720, P1080 and back to HD_PORTRAIT. Any other
     * constant, including the web sizes and P360, also leads to HD_PORTRAIT.
     */
    public static OutputSize getNext(OutputSize current) {
        if (current == HD_PORTRAIT) {
            return HD_SQUARE;
        }
        else if (current == HD_SQUARE) {
            return HD_STORY;
        }
        else if (current == HD_STORY) {
            return P720;
        }
        else if (current == P720) {
            return P1080;
        }
        else {
            return HD_PORTRAIT;
        }
    }

    /**
     * Linear search over values(); for example, 201 returns P720 and 3 throws.
     */
    public static OutputSize deserialize(int index) {
        for (OutputSize format : values()) {
            if (format.index == index) {
                return format;
            }
        }

        throw new IllegalStateException("Undefined serialized index.");
    }

    public int serialize() {
        return index;
    }
}
