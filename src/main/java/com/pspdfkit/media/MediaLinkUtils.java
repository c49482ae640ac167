/*
 * Parses media link strings in two steps: extractOptionsAndPath splits off a leading bracketed
 * options block, then getVideoSettingsFromOptions reads autoplay and offset from it. Both accept
 * null and fall back to empty strings or defaults, so a caller can chain them without checks.
 */
package com.pspdfkit.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Media links of a document: an optional options block in brackets before the link, such as
 * "[autoplay:true,offset:30]youtube.com/watch?v=id" (offset in seconds).
 */
public final class MediaLinkUtils {

    public static final class VideoSettings {
        public final boolean autoplay;
        /** Where playback starts, in seconds. */
        public final int offset;

        VideoSettings(boolean autoplay, int offset) {
            this.autoplay = autoplay;
            this.offset = offset;
        }
    }

    /** {options, link}; the options are empty when the link has none. */
    @NonNull
    public static String[] extractOptionsAndPath(@Nullable String link) {
        if (link == null) {
            return new String[]{"", ""};
        }
        // The first ']' anywhere in the string; "[autoplay:true]x" has it at 14, giving options
        // "autoplay:true" and link "x".
        int end = link.indexOf(']');
        // A link that starts with '[' but has no ']' is kept whole as the link.
        if (link.startsWith("[") && end > 0) {
            return new String[]{link.substring(1, end), link.substring(end + 1)};
        }
        return new String[]{"", link};
    }

    /** Reads "autoplay:true" and "offset:seconds"; anything else is ignored. */
    @NonNull
    public static VideoSettings getVideoSettingsFromOptions(@Nullable String options) {
        boolean autoplay = false;
        int offset = 0;
        if (options != null) {
            // Options are comma separated; a later duplicate key overrides an earlier one.
            for (String option : options.split(",")) {
                // The limit of 2 keeps further colons in the value.
                String[] pair = option.split(":", 2);
                if (pair.length != 2) continue;
                String key = pair[0].trim(), value = pair[1].trim();
                if (key.equalsIgnoreCase("autoplay")) {
                    // Any value other than "true", in any case, gives false.
                    autoplay = Boolean.parseBoolean(value);
                } else if (key.equalsIgnoreCase("offset")) {
                    try {
                        // Negative offsets become 0; a value that is not a number leaves the
                        // earlier offset in place.
                        offset = Math.max(0, Integer.parseInt(value));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        return new VideoSettings(autoplay, offset);
    }
}
