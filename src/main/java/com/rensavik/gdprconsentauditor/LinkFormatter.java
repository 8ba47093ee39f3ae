package com.rensavik.gdprconsentauditor;

import android.text.SpannableString;

import java.util.Arrays;

/**
 * Formats the text in the TextView in dialog, to have tags, which are used to identify which text
 * is to be clickable / hyperlinked.
 */

public class LinkFormatter {
    /**
     * Static method which highlights and reformats the tags in the TextView of the consent dialog.
     * @param text String with the tags highlighted <TAG>Link</TAG>.
     * @param tagSpecs highlights each respective link.
     * @return new highlighted text with the links.
     */
    public static SpannableString formatTaggedSpans(String text, TagSpec... tagSpecs) {
        // Find the start and end tags for each of the special strings.
        for (TagSpec tagSpec : tagSpecs) {
            // For "a<L>b</L>c", start is 1 and end is indexOf("</L>", 4), which is 4.
            tagSpec.start = text.indexOf(tagSpec.startTag);
            tagSpec.end =
                    text.indexOf(tagSpec.endTag, tagSpec.start + tagSpec.startTag.length());
        }

        // Sort them by start tag.
        Arrays.sort(tagSpecs);

        // Build a new string with the start and end tags removed, and keeps note of the start
        // and end positions of each match in the new string.
        final StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        for (TagSpec tagSpec : tagSpecs) {
            // A start below i means this pair overlaps or sits inside the previous one.
            if (tagSpec.start == -1 || tagSpec.end == -1 || tagSpec.start < i) {
                // Unused or conflicting link text. End it there.
                tagSpec.start = -1;
                throw new IllegalArgumentException(
                        String.format("Input string is missing tags %s%s: %s", tagSpec.startTag,
                                tagSpec.endTag, text));
            }
            // Append up to link start tag.
            sb.append(text, i /*start*/, tagSpec.start);
            // Skip the start tag.
            i = tagSpec.start + tagSpec.startTag.length();
            // From here start and end are offsets in the output string. "a<L>b</L>c" becomes "abc"
            // with the span covering [1, 2).
            tagSpec.start = sb.length();

            // Append link text.
            sb.append(text, i, tagSpec.end);
            // Skip end tag.
            i = tagSpec.end + tagSpec.endTag.length();
            tagSpec.end = sb.length();
        }
        // Append remaining text.
        sb.append(text, i /*start*/, text.length());

        // Add the new string to a SpannableString.
        final SpannableString spannableString = new SpannableString(sb);
        // Add the required spans.
        for (TagSpec tagSpec : tagSpecs) {
            if (tagSpec.start != -1) {
                // Flags 0 apply the span over the recorded range.
                spannableString.setSpan(tagSpec.span, tagSpec.start, tagSpec.end, 0);
            }
        }
        return spannableString;
    }

    /**
     * Compares the start of each tag with another.
     */
    public static final class TagSpec implements Comparable {
        final String startTag;
        final String endTag;
        final Object span;
        /**
         * These hold input positions first and output positions after formatting. Each call
         * overwrites them, so a reused spec carries no earlier result.
         */
        int start;
        int end;

        @Override
        public int compareTo(Object o) {
            return compareStart((TagSpec) o);
        }

        /**
         * Constructor for a new tag class object, with a start and end string, and a hyper-link span.
         * @param startTag start tag to find.
         * @param endTag end tag to find.
         * @param span hyper link span.
         */
        public TagSpec(String startTag, String endTag, Object span) {
            this.startTag = startTag;
            this.endTag = endTag;
            this.span = span;
        }

        /**
         * Compares the start position of the internal tag, with another start position.
         * @param other other tag with other start point
         * @return 1 if greater, 0 if equals, -1 if less.
         */
        public int compareStart(TagSpec other) {
            return start < other.start ? -1 : (start == other.start ? 0 : 1);
        }

        /**
         * If compareStart equals 0 returns true or false otherwise.
         * @param obj other tag
         * @return is this's start position equal with other's start position.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof TagSpec && compareStart((TagSpec) obj) == 0;
        }

        /**
         * Default hash get method for class, though does nothing.
         * @return returns 0.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }
}
