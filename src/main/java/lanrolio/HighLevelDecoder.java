/*
 * Turns a sequence of bits read through ByteUtil into text, using three modes: a 5/6-bit table
 * (decodeAlphaChar), a 5/7/8-bit table (decodePunctChar), and 7-bit blocks that yield two digits
 * each. decode drives the loop, and each segment goes through decodeSegmentAt, which resets the
 * shared buffer, seeks the shared BitCursor and calls decodeSegment. decodeSegment runs the step
 * method for the cursor's current mode until a step finishes a segment or consumes no bits.
 * decodeSegmentAt only seeks the cursor, so the mode carries over from the previous segment, and
 * calls on one instance must not overlap.
 */
package lanrolio;

import binary.ByteUtil;
import errors.DecodeException;
import errors.ParseException;

final class HighLevelDecoder {
    /**
     * Read position and current mode, shared by every step method. Latches and padding move it and
     * change it.
     */
    private final BitCursor state = new BitCursor();
    /**
     * Text of the segment being decoded. decodeSegmentAt clears it, and every SegmentResult is
     * built from its contents.
     */
    private final StringBuilder buffer = new StringBuilder();
    private final ByteUtil bits;

    HighLevelDecoder(ByteUtil bits) {
        this.bits = bits;
    }

    /**
     * Reads 5 bits first and widens to 6 only when the 5-bit value is outside 5..15. Example:
     * 5-bit 7 gives char 50 and advances 5 bits, and 6-bit 32 gives char 65 and advances 6.
     */
    private DecodedChar decodeAlphaChar(int pos) {
        int code = this.readBits(pos, 5);
        if (code == 15) {
            return new DecodedChar(pos + 5, (char)36);
        } else if (code >= 5 && code < 15) {
            return new DecodedChar(pos + 5, (char)(code + 43));
        } else {
            // Here the 5-bit value was 0..4 or 16..31, so the 6-bit value is 0..9 or 32..63.
            // isAlnumAvailable admits only 32..62, so a guarded call never hits the exception.
            code = this.readBits(pos, 6);
            int ch;
            if (code >= 32 && code < 58) {
                ch = code + 33;
            } else {
                switch(code) {
                    case 58:
                        ch = 42;
                        break;
                    case 59:
                        ch = 44;
                        break;
                    case 60:
                        ch = 45;
                        break;
                    case 61:
                        ch = 46;
                        break;
                    case 62:
                        ch = 47;
                        break;
                    default:
                        throw new IllegalStateException("Decoding invalid alphanumeric value: " + code);
                }
            }

            return new DecodedChar(pos + 6, (char)ch);
        }
    }

    /**
     * Widens from 5 to 7 to 8 bits, trying each width only when the shorter value is out of range,
     * and advances by the width that matched. Example: 7-bit 64 gives char 65, 7-bit 90 gives 97,
     * and 8-bit 252 gives 32.
     */
    private DecodedChar decodePunctChar(int pos) throws DecodeException {
        int code = this.readBits(pos, 5);
        int ch;
        if (code == 15) {
            ch = 36;
            return new DecodedChar(pos + 5, (char)ch);
        } else if (code >= 5 && code < 15) {
            ch = code + 43;
            return new DecodedChar(pos + 5, (char)ch);
        } else {
            code = this.readBits(pos, 7);
            if (code >= 64 && code < 90) {
                ch = code + 1;
                return new DecodedChar(pos + 7, (char)ch);
            } else if (code >= 90 && code < 116) {
                ch = code + 7;
                return new DecodedChar(pos + 7, (char)ch);
            } else {
                // Only 7-bit values outside 64..115 reach here. Values 232..252 map, and any other
                // value throws DecodeException.
                code = this.readBits(pos, 8);
                switch(code) {
                    case 232:
                        ch = 33;
                        break;
                    case 233:
                        ch = 34;
                        break;
                    case 234:
                        ch = 37;
                        break;
                    case 235:
                        ch = 38;
                        break;
                    case 236:
                        ch = 39;
                        break;
                    case 237:
                        ch = 40;
                        break;
                    case 238:
                        ch = 41;
                        break;
                    case 239:
                        ch = 42;
                        break;
                    case 240:
                        ch = 43;
                        break;
                    case 241:
                        ch = 44;
                        break;
                    case 242:
                        ch = 45;
                        break;
                    case 243:
                        ch = 46;
                        break;
                    case 244:
                        ch = 47;
                        break;
                    case 245:
                        ch = 58;
                        break;
                    case 246:
                        ch = 59;
                        break;
                    case 247:
                        ch = 60;
                        break;
                    case 248:
                        ch = 61;
                        break;
                    case 249:
                        ch = 62;
                        break;
                    case 250:
                        ch = 63;
                        break;
                    case 251:
                        ch = 95;
                        break;
                    case 252:
                        ch = 32;
                        break;
                    default:
                        throw DecodeException.create();
                }

                return new DecodedChar(pos + 8, (char)ch);
            }
        }
    }

    /**
     * A full block's value minus 8 is split in base 11: value 8 gives (0,0) and 127 gives 119,
     * which is (10,9). With fewer than 7 bits left, it reads 4 bits, jumps to the data length and
     * uses 10 for the missing part: 0 gives (10,10) and 5 gives (4,10).
     */
    private NumericResult readNumericBlock(int pos) throws DecodeException {
        int nextPosition = pos + 7;
        if (nextPosition > this.bits.length()) {
            int remaining = this.readBits(pos, 4);
            if (remaining == 0) {
                return new NumericResult(this.bits.length(), 10, 10);
            } else {
                return new NumericResult(this.bits.length(), remaining - 1, 10);
            }
        } else {
            int bits = this.readBits(pos, 7);
            int digits = bits - 8;
            int first = digits / 11;
            int second = digits % 11;
            return new NumericResult(nextPosition, first, second);
        }
    }

    /**
     * Most significant bit first: bits 1,0,1 with count 3 give 4|1 = 5.
     */
    static int extractBits(ByteUtil bits, int position, int count) {
        int value = 0;

        for(int i = 0; i < count; ++i) {
            if (bits.bitAt(position + i)) {
                value |= 1 << count - i - 1;
            }
        }

        return value;
    }

    private boolean isZeroPadding(int position) {
        if (position + 3 > this.bits.length()) {
            return false;
        } else {
            for(int i = position; i < position + 3; ++i) {
                if (this.bits.bitAt(i)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Matches 0,0,1,0,0 but stops at the end of the data, so a tail of one or two zero bits also
     * matches.
     */
    private boolean isPunctLatch(int position) {
        if (position + 1 > this.bits.length()) {
            return false;
        } else {
            for(int i = 0; i < 5 && i + position < this.bits.length(); ++i) {
                if (i == 2) {
                    if (!this.bits.bitAt(position + 2)) {
                        return false;
                    }
                } else if (this.bits.bitAt(i + position)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * True when the bits at position are zero, checking up to four bits and stopping at the data
     * end. At least one bit must remain.
     */
    private boolean isEndOfNumeric(int position) {
        if (position + 1 > this.bits.length()) {
            return false;
        } else {
            for(int i = 0; i < 4 && i + position < this.bits.length(); ++i) {
                if (this.bits.bitAt(i + position)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checks the same widths decodeAlphaChar reads. A 6-bit value in 16..31 already passes as a
     * 5-bit value, so the 6-bit test in effect admits 32..62.
     */
    private boolean isAlnumAvailable(int position) {
        if (position + 5 > this.bits.length()) {
            return false;
        } else {
            int code = this.readBits(position, 5);
            if (code >= 5 && code < 16) {
                return true;
            } else if (position + 6 > this.bits.length()) {
                return false;
            } else {
                code = this.readBits(position, 6);
                return code >= 16 && code < 63;
            }
        }
    }

    /**
     * Checks the same widths and ranges as decodePunctChar, so a true result means decodePunctChar
     * will not throw.
     */
    private boolean isByteAvailable(int position) {
        if (position + 5 > this.bits.length()) {
            return false;
        } else {
            int code = this.readBits(position, 5);
            if (code >= 5 && code < 16) {
                return true;
            } else if (position + 7 > this.bits.length()) {
                return false;
            } else {
                code = this.readBits(position, 7);
                if (code >= 64 && code < 116) {
                    return true;
                } else if (position + 8 > this.bits.length()) {
                    return false;
                } else {
                    code = this.readBits(position, 8);
                    return code >= 232 && code < 253;
                }
            }
        }
    }

    /**
     * For a full block, a set bit among the first four makes the value at least 8, which keeps
     * readNumericBlock's digits non-negative. A shorter tail needs 4 bits for the short form.
     */
    private boolean isNumericAvailable(int position) {
        if (position + 7 > this.bits.length()) {
            return position + 4 <= this.bits.length();
        } else {
            for(int i = position; i < position + 3; ++i) {
                if (this.bits.bitAt(i)) {
                    return true;
                }
            }

            return this.bits.bitAt(position + 3);
        }
    }

    /**
     * When the next bits are not a code, three zero bits finish the cursor, while a latch skips
     * five bits and calls switchToPunct. Either way the step returns not done.
     */
    private StepResult decodeAlnumSegment() {
        while(true) {
            if (this.isAlnumAvailable(this.state.position())) {
                DecodedChar dc = this.decodeAlphaChar(this.state.position());
                this.state.seek(dc.nextPosition());
                // The cursor is already past this character, so the segment records the following
                // position and the character is not appended.
                if (dc.isEnd()) {
                    SegmentResult result = new SegmentResult(this.state.position(), this.buffer.toString());
                    return new StepResult(result, true);
                }

                this.buffer.append(dc.character());
            } else {
                if (this.isZeroPadding(this.state.position())) {
                    this.state.advance(3);
                    this.state.finish();
                } else if (this.isPunctLatch(this.state.position())) {
                    // When five or fewer bits remain, the cursor is clamped to the data length,
                    // which covers the truncated latch that isPunctLatch accepts.
                    if (this.state.position() + 5 < this.bits.length()) {
                        this.state.advance(5);
                    } else {
                        this.state.seek(this.bits.length());
                    }

                    this.state.switchToPunct();
                }

                return new StepResult(false);
            }
        }
    }

    /**
     * Same loop as decodeAlnumSegment but with the wider byte table. Its latch calls
     * switchToAlpha.
     */
    private StepResult decodeByteSegment() throws DecodeException {
        while(true) {
            if (this.isByteAvailable(this.state.position())) {
                DecodedChar dc = this.decodePunctChar(this.state.position());
                this.state.seek(dc.nextPosition());
                if (dc.isEnd()) {
                    SegmentResult result = new SegmentResult(this.state.position(), this.buffer.toString());
                    return new StepResult(result, true);
                }

                this.buffer.append(dc.character());
            } else {
                if (this.isZeroPadding(this.state.position())) {
                    this.state.advance(3);
                    this.state.finish();
                } else if (this.isPunctLatch(this.state.position())) {
                    if (this.state.position() + 5 < this.bits.length()) {
                        this.state.advance(5);
                    } else {
                        this.state.seek(this.bits.length());
                    }

                    this.state.switchToAlpha();
                }

                return new StepResult(false);
            }
        }
    }

    private StepResult decodeNumericSegment() throws DecodeException {
        while(true) {
            if (this.isNumericAvailable(this.state.position())) {
                NumericResult nr = this.readNumericBlock(this.state.position());
                this.state.seek(nr.position());
                // When the block is an end, a non-single block passes its second value out as the
                // segment's character, and decode prefixes that character to the next segment.
                // append(int) writes values in decimal.
                if (nr.isEnd()) {
                    SegmentResult result;
                    if (nr.isSingle()) {
                        result = new SegmentResult(this.state.position(), this.buffer.toString());
                    } else {
                        result = new SegmentResult(this.state.position(), this.buffer.toString(), nr.second());
                    }

                    return new StepResult(result, true);
                }

                this.buffer.append(nr.first());
                if (nr.isSingle()) {
                    SegmentResult result = new SegmentResult(this.state.position(), this.buffer.toString());
                    return new StepResult(result, true);
                }

                this.buffer.append(nr.second());
            } else {
                // An all-zero run switches the mode to alpha and moves four bits. With no bits
                // consumed, decodeSegment then stops.
                if (this.isEndOfNumeric(this.state.position())) {
                    this.state.switchToAlpha();
                    this.state.advance(4);
                }

                return new StepResult(false);
            }
        }
    }

    /**
     * Appends each segment's mapped text to result and returns all of result, including any
     * earlier content. A null from CharMapper.map adds nothing. The loop ends when a segment
     * finishes where it began, but that segment's text is still mapped and appended.
     */
    String decode(StringBuilder result, int position) throws DecodeException, ParseException {
        String leftOver = null;

        while(true) {
            SegmentResult segmentResult = this.decodeSegmentAt(position, leftOver);
            String mapped = CharMapper.map(segmentResult.text());
            if (mapped != null) {
                result.append(mapped);
            }

            // Cleared first so that a character is carried forward one segment only.
            leftOver = null;
            if (segmentResult.hasChar()) {
                leftOver = String.valueOf(segmentResult.character());
            }

            if (position == segmentResult.position()) {
                return result.toString();
            }

            position = segmentResult.position();
        }
    }

    /**
     * Position and text are taken from the cursor and buffer in both branches. The inner character
     * is kept only when there is one, and the null check covers a step that returned no segment.
     */
    SegmentResult decodeSegmentAt(int position, String leftOver) throws DecodeException {
        this.buffer.setLength(0);
        if (leftOver != null) {
            this.buffer.append(leftOver);
        }

        this.state.seek(position);
        SegmentResult segmentResult = this.decodeSegment();
        if (segmentResult != null && segmentResult.hasChar()) {
            segmentResult = new SegmentResult(this.state.position(), this.buffer.toString(), segmentResult.character());
        } else {
            segmentResult = new SegmentResult(this.state.position(), this.buffer.toString());
        }

        return segmentResult;
    }

    // Runs the current mode until a segment ends or a step consumes no bits
    private SegmentResult decodeSegment() throws DecodeException {
        // A step that moved the cursor without finishing, such as a latch or padding, loops so the
        // next pass dispatches on the new mode.
        while(true) {
            int start = this.state.position();
            StepResult step;
            if (this.state.isAlnum()) {
                step = this.decodeAlnumSegment();
                if (start == this.state.position() && !step.isDone()) {
                    return step.segment();
                }

                if (step.isDone()) {
                    return step.segment();
                }
            } else if (this.state.isByte()) {
                step = this.decodeByteSegment();
                if (start == this.state.position() && !step.isDone()) {
                    return step.segment();
                }

                if (step.isDone()) {
                    return step.segment();
                }
            } else {
                step = this.decodeNumericSegment();
                if (start == this.state.position() && !step.isDone()) {
                    return step.segment();
                }

                if (step.isDone()) {
                    return step.segment();
                }
            }
        }
    }

    /**
     * Positions go straight to bitAt, so callers check lengths before reading.
     */
    int readBits(int pos, int count) {
        return extractBits(this.bits, pos, count);
    }
}
