/*
 * Builds and parses framed binary messages that carry fixed-width text fields. Each build method
 * allocates a fresh byte array, writes a five-byte header, appends its fields in KSC5601 with
 * space padding, and closes with an XOR checksum and a stop byte; the older builders inline the
 * padding loop, while the newer ones hand each field to AppState.writePaddedBytes. receive goes
 * the other way: it locates a frame inside a chunk of bytes, checks its length and checksum, and
 * copies it out. All methods share the single buffer field, so the accessors (getCommandCode,
 * getText, readText and the field getters) read whatever the last successful build or receive left
 * there, and at least one of those must have run first.
 */
package com.dortevio.mySpace;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Holds one frame at a time. Layout, by index: 0 is the start byte 0xFF, 1 the version, 2 the
 * command, 3 and 4 the payload length as a big-endian pair, then the payload, then the checksum
 * and the 0xFF stop byte. The total is always payload + 7 bytes, and every builder and receive
 * rely on this.
 */
public class Packet {
    /**
     * The current frame. It stays null until a build runs or receive accepts a frame, and hasFrame
     * reports exactly that. Each build replaces it with a newly allocated array rather than
     * reusing the old one, so an array obtained earlier from getBuffer keeps its old contents.
     */
    private byte[] buffer = null;

    /**
     * Command 'A' with a 68-byte payload: phone 12, UUID 36, major 5, minor 5, group code 4, site
     * code 4, beacon type 1 and couple flag 1, giving a 75-byte frame. Only mPhone is
     * null-checked. The other String arguments must be non-null, or getBytes throws a
     * NullPointerException partway through, leaving a half-written buffer in place.
     */
    public boolean buildBeaconPhoneMessage(String mPhone, String mBeacon_UUID, String  mBeacon_Major, String  mBeacon_Minor, String  mGroupCode
            , String mSiteCode, char mType, char CheckCouple) {

        if ( mPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        // The starting 7 covers the bytes outside the payload: five header bytes (start, version,
        // command, two length bytes) and two footer bytes (checksum, stop).
        int  newSize = 7;

        newSize += 12 + 36 + 5 + 5 + 4 + 4 + 1 + 1;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        // The start byte is stored without touching checksum, so the XOR runs from the version
        // byte through the last payload byte. receive recomputes over that same span, so this
        // split must be kept.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'A';    // Command code.
        // The high length byte is fixed at 0 and only the low byte carries the size, here 68. The
        // (byte) cast keeps just the low 8 bits, so this header form is only correct for payloads
        // of up to 255 bytes.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 전화번호
        bFieldData = mPhone.getBytes(Charset.forName("KSC5601"));
        // Fixed-width field pattern, repeated for most fields below. The string is encoded as
        // KSC5601 (Charset.forName throws UnsupportedCharsetException where the runtime lacks it).
        // If the bytes fit, they are copied left-aligned, i ends at their count, and the loop
        // after the if pads with 0x20 up to fieldSize. Example: an 11-byte "01012345678" copies 11
        // bytes and adds 1 space.
        fieldSize = 12;
        // Widths count encoded bytes, not characters, so text that KSC5601 stores in two bytes per
        // character uses the field twice as fast.
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            // When the encoded value is longer than the field, nothing is copied and i restarts at
            // 0, so the padding loop fills the whole field with spaces instead of truncating. For
            // example, a 13-byte phone number goes out as 12 spaces.
            i = 0;
        }
        // The padding also advances bufferPos, which keeps every later field at a fixed offset
        // whatever the input length. Each byte, data or padding, is XORed into checksum as it is
        // stored, via the value of the assignment expression.
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. UUID
        bFieldData = mBeacon_UUID.getBytes(Charset.forName("KSC5601"));
        // 36 bytes is the length of a UUID written as hex with four hyphens, so such a UUID fills
        // this field exactly with no padding.
        fieldSize = 36;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. Beacon Major
        bFieldData = mBeacon_Major.getBytes(Charset.forName("KSC5601"));
        // Major and minor get 5 bytes each. A value that encodes to 6 bytes or more is sent as
        // five spaces, as with every padded field.
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. Beacon Minor
        bFieldData = mBeacon_Minor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 그룹코드:
        bFieldData = mGroupCode.getBytes(Charset.forName("KSC5601"));
        // The group code and then the site code take 4 bytes each, at payload offsets 58 and 62.
        // Either order change would shift every later byte.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 사이트코드:
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. Beacon Type:
        if ( (mType  == '0') || (mType  == '1') || (mType  == '2') ||
                (mType  == '3') || (mType  == '4') )  {
            // The beacon type must be one of the characters '0' to '4'. Any other char is replaced
            // by a space, so the slot always stays exactly one byte and the checksum still covers
            // it.
            checksum ^= buffer[bufferPos++] = (byte)mType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 8. Flag of couple:
        if ( (CheckCouple  == 'Y') || (CheckCouple  == 'N') ) {
            // Only 'Y' or 'N' pass through. Anything else, including lowercase letters, becomes a
            // space.
            checksum ^= buffer[bufferPos++] = (byte)CheckCouple;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum byte is written after the last payload byte and is not XORed into itself.
        // Here it lands at index 73 and the stop byte at 74, the last index of the 75-byte array,
        // so the sizing and the writes agree exactly.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        // Reaching this point means the whole frame is in buffer and can be fetched with
        // getBuffer.
        return true;
    }

    /**
     * Command 'B' with a 46-byte payload: UUID 36, major 5 and minor 5, giving a 53-byte frame.
     * Only major and minor are null-checked; a null mBeacon_UUID throws a NullPointerException at
     * its getBytes call.
     */
    public boolean buildBeaconIdMessage(String mBeacon_UUID, String mBeacon_Major, String mBeacon_Minor) {

        if ( (mBeacon_Major == null) || (mBeacon_Minor == null)) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 36 + 5 + 5 = 46 payload bytes; with the 7 framing bytes the array is 53 long.
        newSize += 36 + 5 + 5;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'B';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        // The low length byte is 46, well inside the one-byte range this header form supports.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. UUID
        bFieldData = mBeacon_UUID.getBytes(Charset.forName("KSC5601"));
        // The UUID starts at payload offset 0, buffer index 5, followed by major at index 41 and
        // minor at index 46.
        fieldSize = 36;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. Beacon Major
        bFieldData = mBeacon_Major.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. Beacon Minor
        bFieldData = mBeacon_Minor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 51 and the stop byte to 52.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'C' with two one-character fields, for a 9-byte frame. The arguments are chars, so
     * there is no null case, and the method always returns true.
     */
    public boolean buildStatusMessage(char mType, char mUseId) {
        byte checksum  = 0;
        int  bufferPos = 0;
        int  newSize = 7;

        // Payload 2, frame 9.
        newSize += 1 + 1;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'C';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. Beacon Type:
        if ( (mType  == '0') || (mType  == '1') || (mType  == '2') ||
                (mType  == '3') || (mType  == '4') )  {
            // As in buildBeaconPhoneMessage, only '0' to '4' are kept and other characters are
            // sent as a space.
            checksum ^= buffer[bufferPos++] = (byte)mType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. Use of Regid:
        if ( (mUseId  == 'Y') || (mUseId  == 'N') ) {
            // mUseId is kept when 'Y' or 'N' and blanked otherwise.
            checksum ^= buffer[bufferPos++] = (byte)mUseId;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // Worked example for mType '1' and mUseId 'Y': 0x05 ^ 0x43 ('C') ^ 0x00 ^ 0x02 ^ 0x31 ^
        // 0x59 = 0x2C. The frame is FF 05 43 00 02 31 59 2C FF.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'D' carrying only a 4-byte site code, for an 11-byte frame. It returns false for a
     * null code before allocating anything, so buffer keeps its previous frame in that case.
     */
    public boolean buildSiteCodeMessage(String mSiteCode) {

        if ( mSiteCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // Payload 4, frame 11.
        newSize += 4;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'D';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 사이트코드:
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        // Example: "AB" is written as 'A', 'B' and two spaces. A five-byte code would be sent as
        // four spaces.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum sits at index 9, the stop byte at 10.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'a' (lowercase, a different byte from the 'A' of the beacon messages) with an
     * 11-byte area code, for an 18-byte frame.
     */
    public boolean buildAreaCodeMessage(String mAreaCode) {

        if ( mAreaCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // Payload 11, frame 18.
        newSize += 11;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'a';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        // The area code fills payload offsets 0 to 10. The same 11-byte width is used for this
        // code in every builder below.
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }



	/**
	 * Command 'b' with area code 11, box number 3 and user phone 12, a 26-byte payload and a
	 * 33-byte frame. All three strings are null-checked, so a true result means every field was
	 * written.
	 */
	public boolean buildBoxPhoneMessage(String mAreaCode, String mBoxNo, String mUserPhone) {

        if ( mAreaCode == null || mBoxNo == null || mUserPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 11 + 3 + 12 = 26.
        newSize += 11 + 3 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'b';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        // The box number is left-aligned and padded with spaces, not zero-filled. For example, "7"
        // becomes '7' followed by two spaces, not "007".
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 사용자전화번호:
        bFieldData = mUserPhone.getBytes(Charset.forName("KSC5601"));
        // The phone field starts at payload offset 14, buffer index 19.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 31 and the stop byte to 32.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
	}

    
    /**
     * Command 'F' with a 56-byte payload: area 11, box 3, user phone 12, couple phone 12, term
     * type 1, term 3, password 4 and order number 10, for a 63-byte frame. Only mAreaCode and
     * mBoxNo are null-checked; the remaining String arguments must be non-null.
     */
    public boolean buildCoupleAuthMessage(String mAreaCode, String mBoxNo, 
        String mUserPhone, String mCouplePhone,
        char mTermType, String mTerm, String mPassword, String order_no) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // The widths sum to 56, listed in the same order the fields are written below.
        newSize += 11 + 3 + 12 + 12 + 1 + 3 + 4 + 10;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'F';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 사용자전화번호:
        bFieldData = mUserPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 4. 상대방전화번호:
        bFieldData = mCouplePhone.getBytes(Charset.forName("KSC5601"));
        // The couple phone follows the user phone directly, at payload offset 26.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 5. 서비스:
        if ( (mTermType  == 'M') || (mTermType  == 'T') )  {
            // mTermType is kept only when it is 'M' or 'T'; any other char becomes a space.
            checksum ^= buffer[bufferPos++] = (byte)mTermType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 6. 이용기간:
        bFieldData = mTerm.getBytes(Charset.forName("KSC5601"));
        // The term is a 3-byte field. It is copied as text, so a 4-character value is sent as
        // three spaces.
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 7. 출입이용코드:
        bFieldData = mPassword.getBytes(Charset.forName("KSC5601"));
        // The password is a 4-byte field. Like the other padded fields, a longer value is blanked
        // rather than cut.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 8. 주문번호:
        bFieldData = order_no.getBytes(Charset.forName("KSC5601"));
        // The order number takes the last 10 payload bytes, offsets 46 to 55.
        fieldSize = 10;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 61 and the stop byte to 62.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
    
    /**
     * Command 'G' with a 40-byte payload: area 11, box 3, term type 1, term 3, couple phone 12 and
     * order number 10, for a 47-byte frame. Compared with buildCoupleAuthMessage, the user phone
     * and password are absent and the couple phone comes after the term. Only area and box are
     * null-checked.
     */
    public boolean buildOrderMessage(String mAreaCode, String mBoxNo, 
        char mTermType, String mTerm, String mCouplePhone, String order_no) {

        if ( mAreaCode == null || mBoxNo == null) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 11 + 3 + 1 + 3 + 12 + 10 = 40.
        newSize += 11 + 3 + 1 + 3 + 12 + 10;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'G';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 5. 서비스:
        if ( (mTermType  == 'M') || (mTermType  == 'T') )  {
            // The term type is limited to 'M' or 'T', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)mTermType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 6. 이용기간:
        bFieldData = mTerm.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }        

        // 4. 상대방전화번호:
        bFieldData = mCouplePhone.getBytes(Charset.forName("KSC5601"));
        // The couple phone occupies payload offsets 18 to 29, after the term.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 8. 주문번호:
        bFieldData = order_no.getBytes(Charset.forName("KSC5601"));
        // The order number occupies offsets 30 to 39.
        fieldSize = 10;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 45 and the stop byte to 46.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }    

    /**
     * Command 'H' with area 11, box 3, a one-byte overtime flag and order number 10: a 25-byte
     * payload and a 32-byte frame. order_no is not null-checked and must be supplied.
     */
    public boolean buildOvertimeMessage(String mAreaCode, String mBoxNo, 
        char mOvertime, String order_no) {

        if ( mAreaCode == null || mBoxNo == null) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 11 + 3 + 1 + 10 = 25.
        newSize += 11 + 3 + 1 + 10;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'H';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 5. 연장여부:
        if ( (mOvertime  == 'Y') || (mOvertime  == 'N') )  {
            // mOvertime is kept when 'Y' or 'N', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)mOvertime;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        
        // 8. 주문번호:
        bFieldData = order_no.getBytes(Charset.forName("KSC5601"));
        // The order number starts at payload offset 15.
        fieldSize = 10;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 30 and the stop byte to 31.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    } 

    /**
     * Command 'I' with area code 11 and box number 3, a 14-byte payload and a 21-byte frame. Both
     * strings are null-checked.
     */
    public boolean buildBoxNoMessage(String mAreaCode, String mBoxNo) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 11 + 3 = 14.
        newSize += 11 + 3;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'I';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        // The box number fills payload offsets 11 to 13.
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 19 and the stop byte to 20.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
    
    /**
     * Command 'J' with the same 26-byte layout as buildBoxPhoneMessage (area, box, user phone),
     * but a different command byte, and mUserPhone is not null-checked here.
     */
    public boolean buildBoxUserMessage(String mAreaCode, String mBoxNo, String mUserPhone) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        newSize += 11 + 3 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'J';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 사용자전화번호:
        bFieldData = mUserPhone.getBytes(Charset.forName("KSC5601"));
        // The user phone fills payload offsets 14 to 25.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 31 and the stop byte to 32.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
    
    /**
     * Command 'K' with area 11, box 3 and couple phone 12: a 26-byte payload and a 33-byte frame.
     * mCouplePhone is not null-checked.
     */
    public boolean buildBoxCoupleMessage(String mAreaCode, String mBoxNo, String mCouplePhone) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        newSize += 11 + 3 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'K';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 상대방전화번호:
        bFieldData = mCouplePhone.getBytes(Charset.forName("KSC5601"));
        // The couple phone sits where buildBoxUserMessage puts the user phone, at payload offset
        // 14.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 31 and the stop byte to 32.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'L' with group code 4 and site code 4, an 8-byte payload and a 15-byte frame. Only
     * mGroupCode is null-checked; a null mSiteCode throws at its getBytes call.
     */
    public boolean buildGroupSiteMessage(String mGroupCode, String mSiteCode) {

        if ( mGroupCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 4 + 4 = 8.
        newSize += 4 + 4;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'L';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 그룹코드:
        bFieldData = mGroupCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 사이트코드:
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        // The site code follows the group code at payload offset 4. This is the reverse of
        // buildBeaconPhoneMessage, where group also comes first but sits after the beacon fields.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 13 and the stop byte to 14.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'W' with a 57-byte payload and a 64-byte frame. The fields are written in parameter
     * order, each one-char flag is validated against its own allowed set, and only area and box
     * are null-checked.
     */
    public boolean buildOpenRequestMessage(
    	String mAreaCode, 	//취급소코드
    	String mBoxNo, 		//박스번호
        String mAmount,		//납부금액
        String mPhone,		//사용자전화번호
        char mIsSingle,		//개인용서류구분
        char mSetTimeType,	//오픈예약타입
        char mIsLocker,		//물품보관함구분
        String mReqType,		//신청타입
        String mCouplePhone,//상대방전화번호
        char mTermType,		//서비스(Service) 구분
        String mTerm,		//이용기간
        String mPassword 	//출입비밀번호
    ) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // The widths add up to 57: 11 + 3 + 6 + 12 + 1 + 1 + 1 + 2 + 12 + 1 + 3 + 4.
        newSize += 11 + 3 + 6 + 12 + 1 + 1 + 1 + 2 + 12 + 1 + 3 + 4;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'W';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. 납부금액:
        bFieldData = mAmount.getBytes(Charset.forName("KSC5601"));
        // The amount is taken as a ready-made string into 6 bytes. Nothing formats or checks it
        // here, so "1500" goes out as "1500" and two spaces.
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 사용자전화번호:
        bFieldData = mPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 개인용서류구분:
        if ( (mIsSingle  == 'Y') || (mIsSingle  == 'N') )  {
            // mIsSingle is kept when 'Y' or 'N', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)mIsSingle;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 7. 오픈예약타입:
        if ( (mSetTimeType  == 'S') || (mSetTimeType  == 'E') || (mSetTimeType  == 'N') )  {
            // This builder accepts 'S', 'E' and 'N' for the open-reservation type.
            // buildOpenRequestRecommendMessage accepts only 'S' and 'E'.
            checksum ^= buffer[bufferPos++] = (byte)mSetTimeType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 8. 물품보관함구분:
        if ( (mIsLocker  == 'Y') || (mIsLocker  == 'N') )  {
            // mIsLocker is limited to 'Y' or 'N'.
            checksum ^= buffer[bufferPos++] = (byte)mIsLocker;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 9. 신청타입:
        bFieldData = mReqType.getBytes(Charset.forName("KSC5601"));
        // The request type is 2 bytes, so a 3-character value is sent as two spaces.
        fieldSize = 2;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 10. 상대방전화번호:
        bFieldData = mCouplePhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 11. 서비스:
        if ( (mTermType  == 'M') || (mTermType  == 'T') )  {
            // The term type is 'M' or 'T', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)mTermType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 12. 이용기간:
        bFieldData = mTerm.getBytes(Charset.forName("KSC5601"));
        // The term occupies payload offsets 50 to 52.
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 13. 출입비밀번호:
        bFieldData = mPassword.getBytes(Charset.forName("KSC5601"));
        // The last field, 4 bytes at offsets 53 to 56.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 62 and the stop byte to 63.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
    
    /**
     * Command 'Y' with area 11, box 3, user phone 12, current password 4 and new password 4: a
     * 34-byte payload and a 41-byte frame. Only area and box are null-checked.
     */
    public boolean buildPasswordChangeMessage(String mAreaCode, String mBoxNo, String mUserPhone, String mCurrPwd, String mNewPwd) {

        if ( mAreaCode == null || mBoxNo == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 11 + 3 + 12 + 4 + 4 = 34.
        newSize += 11 + 3 + 12 + 4 + 4;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'Y';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 취급소코드:
        bFieldData = mAreaCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. 박스번호:
        bFieldData = mBoxNo.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 사용자전화번호:
        bFieldData = mUserPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 4. 현재비밀번호:
        bFieldData = mCurrPwd.getBytes(Charset.forName("KSC5601"));
        // The current password is at payload offsets 26 to 29.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 5. 변경비밀번호:
        bFieldData = mNewPwd.getBytes(Charset.forName("KSC5601"));
        // The new password is at offsets 30 to 33.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }        

        // The checksum goes to index 39 and the stop byte to 40.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    
    /**
     * Command '`' with a variable-length payload: phone 12, an enable flag, a fixed 'A', a 50-byte
     * package name, then the token with no padding. This is the only builder here that fills both
     * length bytes. Only mUserPhone is null-checked.
     */
    public boolean buildAppTokenMessage(String mUserPhone, boolean bEnable, String mPackage, String mToken) {
        if ( mUserPhone == null ) {
            return false;
        }
        
        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  j         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        // The size is computed before anything is written, so a null mToken throws here and leaves
        // buffer unchanged. The payload is 64 bytes plus the token's character count.
        int newSize = 7 + 12 + 1 + 1 + 50 + mToken.length();
        
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'`';                // Command code.
        // The payload length is split across both header bytes. Example: a 152-character token
        // gives 216, sent as 0 and 216; a 200-character token gives 264, sent as 1 and 8.
        checksum ^= buffer[bufferPos++] = (byte)((newSize-7) / 256);  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)((newSize-7) % 256);  // Packet length.

        // Data 조합.

        // 2. 사용자전화번호:
        bFieldData = mUserPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        
        // 3. 사용여부:
        buffer[bufferPos] = (byte)'N';
        // The flag byte is first stored as 'N' without advancing bufferPos and is overwritten with
        // 'Y' when bEnable is set. Only the following statement XORs the final value and moves on,
        // so the checksum sees one byte.
        if ( bEnable )
            buffer[bufferPos] = (byte)'Y';
        checksum ^= buffer[bufferPos++];
            
        // A constant 'A' follows the flag. It is the second of the two 1s in the size formula, so
        // dropping it would leave the array one byte too long.
        checksum ^= buffer[bufferPos++] = (byte)'A';
                    
        // 4. 패키지:
        bFieldData = mPackage.getBytes(Charset.forName("KSC5601"));
        // The package field works differently from the other padded fields. The loop copies the
        // first 50 bytes of a longer name, truncating it, instead of blanking the field; a shorter
        // name is padded with spaces.
        fieldSize = 50;
        
        // Each iteration stores one byte and then XORs buffer[bufferPos-1], the byte just written,
        // whichever branch produced it.
        for ( j = 0 ; j < fieldSize; ++j ) {
            if ( j < bFieldData.length ) {
                buffer[bufferPos++] = bFieldData[j];
            }
            else {
                buffer[bufferPos++] = (byte)0x20;
            }
            checksum ^= buffer[bufferPos-1];
        }

        // 5. 토큰:
        bFieldData = mToken.getBytes(Charset.forName("KSC5601"));
        // The token bytes are copied as they are, with no width limit. The array was sized from
        // mToken.length(), so the encoded byte count must equal the character count, as it does
        // when every character encodes to a single byte. The checksum then lands immediately
        // after.
        for ( i = 0 ; i < bFieldData.length; ++i ) {
            checksum ^= buffer[bufferPos++] = bFieldData[i];
        }

        // For a 152-character token the checksum is at index 221 and the stop byte at 222.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command '9' with the same 46-byte UUID, major and minor layout as buildBeaconIdMessage, and
     * a 53-byte frame.
     */
    public boolean buildBeaconUuidMessage(String mUUID, String mMajor, String mMinor) {

        // This null check covers UUID and major, whereas buildBeaconIdMessage checks major and
        // minor. mMinor must be non-null here.
        if ( (mUUID == null) || (mMajor == null)) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        newSize += 36 + 5 + 5;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'9';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. UUID
        bFieldData = mUUID.getBytes(Charset.forName("KSC5601"));
        // The UUID is at buffer indices 5 to 40, major at 41 to 45 and minor at 46 to 50.
        fieldSize = 36;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. Major
        bFieldData = mMajor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. Minor
        bFieldData = mMinor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 51 and the stop byte to 52.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 0x13 with a 43-byte payload and a 50-byte frame: auth code 6, a constant 0x05,
     * returnyn, area 11, box 3, service type, phone 12, open type, box auth 6 and the ad flag.
     * Only areacode and phone are null-checked; authcode, boxno and boxauth must be non-null.
     */
    public boolean buildBoxOpenMessage(
    	String authcode, 	//인증번호
    	char returnyn, 		//일명 야무지게 처리 여부
        String areacode,	//취급소코드
	    String boxno,		//박스번호
        char type,			//서비스 구분
        String phone,		//사용자전화번호
        char opentype,		//개인/그룹 구분
        String boxauth,		//개인/그룹코드
        boolean bUseAd      // 광고 수신 여부
    ) {

        if ( areacode == null || phone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // The widths sum to 43 and include the constant byte as the first of the three 1s.
        newSize += 6 + 1 + 1 + 11 + 3 + 1 + 12 + 1 + 6 + 1;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        // The command is given as a number rather than a character. buildOpenRequestUserMessage
        // sends the same 0x13 with 20 more payload bytes.
        checksum ^= buffer[bufferPos++] = (byte)0x13;    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 인증번호:
        bFieldData = authcode.getBytes(Charset.forName("KSC5601"));
        // The auth code fills payload offsets 0 to 5.
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        //----------------
        // 3. 일명 야무지게 처리 여부
        // 3-1 Eat Data
        buffer[bufferPos++] = (byte) 0x05;
        // The constant 0x05 at payload offset 6 does not depend on any argument. It is XORed by
        // reading back the byte just stored.
        checksum ^= buffer[bufferPos - 1];

        // 3-2. 일명 야무지게 처리 여부:
        if ((returnyn == 'Y') || (returnyn == 'N'))  {
            // returnyn is kept when 'Y' or 'N', otherwise a space, at payload offset 7.
            checksum ^= buffer[bufferPos++] = (byte)returnyn;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        //----------------

        // 4. 취급소코드:
        bFieldData = areacode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 박스번호:
        bFieldData = boxno.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 서비스 구분:
        if ( (type  == 'U') || (type  == 'D') || (type  == 'L') )  {
            // The service type is limited to 'U', 'D' or 'L' here. buildNfcOpenMessage also allows
            // 'S'.
            checksum ^= buffer[bufferPos++] = (byte)type;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. 사용자전화번호:
        bFieldData = phone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 8. 개인/그룹 구분:
        if ( (opentype  == 'Q') || (opentype  == 'I') )  {
            // opentype is kept only when it is 'Q' or 'I'.
            checksum ^= buffer[bufferPos++] = (byte)opentype;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }


        // 9. 개인/그룹코드:
        bFieldData = boxauth.getBytes(Charset.forName("KSC5601"));
        // The box auth code takes 6 bytes at payload offsets 36 to 41.
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 10. 광고 수신 여부:
        if (bUseAd) {
            // The flag is sent as 0x59 when bUseAd is true and 0x4E otherwise, the ASCII codes of
            // 'Y' and 'N', so it matches the yes/no bytes used elsewhere.
            checksum ^= buffer[bufferPos++] = (byte) 0x59;
        } else {
            checksum ^= buffer[bufferPos++] = (byte) 0x4E;
        }

        // The checksum goes to index 48 and the stop byte to 49.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.

        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 0x14 with a 31-byte payload and a 38-byte frame: auth code 6, NFC ID 10, a constant
     * 0x05, service type, phone 12 and the ad flag. AuthCode is not null-checked, unlike nfcID and
     * phoneNum.
     */
    public boolean buildNfcOpenMessage(String AuthCode, String nfcID, char type, String phoneNum, boolean bUseAd) {

        if ( nfcID == null || phoneNum == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 6 + 10 + 1 + 1 + 12 + 1 = 31.
        newSize += 6 + 10 + 1 + 1 + 12 + 1;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)0x14;    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 인증번호:
        bFieldData = AuthCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. NFC ID:
        bFieldData = nfcID.getBytes(Charset.forName("KSC5601"));
        // The NFC ID is a 10-byte text field; a longer ID is sent as ten spaces.
        fieldSize = 10;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. Fixed byte.
        buffer[bufferPos++] = (byte) 0x05;
        // The same constant byte as in buildBoxOpenMessage, here at payload offset 16, after the
        // NFC ID.
        checksum ^= buffer[bufferPos - 1];

        // 5. 서비스 구분:
        if ( (type  == 'U') || (type  == 'D') || (type  == 'L') || (type  == 'S') )  {
            // The accepted service types are 'U', 'D', 'L' and 'S'; anything else becomes a space.
            checksum ^= buffer[bufferPos++] = (byte)type;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 사용자전화번호:
        bFieldData = phoneNum.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. 광고 수신 여부:
        if (bUseAd) {
            // 0x59 or 0x4E, ASCII 'Y' or 'N', from bUseAd.
            checksum ^= buffer[bufferPos++] = (byte) 0x59;
        } else {
            checksum ^= buffer[bufferPos++] = (byte) 0x4E;
        }

        // The checksum goes to index 36 and the stop byte to 37.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 0x12 with auth code 6, area code 11, recipient phone 12 and a one-byte type: a
     * 30-byte payload and a 37-byte frame. authcode is not null-checked.
     */
    public boolean buildTransferMessage(String authcode, String areacode, String transphone, char type) {

        if ( areacode == null || transphone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 6 + 11 + 12 + 1 = 30.
        newSize += 6 + 11 + 12 + 1;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)0x12;    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 인증번호:
        bFieldData = authcode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 취급소코드:
        bFieldData = areacode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. 전달받을 전화번호:
        bFieldData = transphone.getBytes(Charset.forName("KSC5601"));
        // The recipient phone is at payload offsets 17 to 28.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 구분:
        if ( (type  == 'A') || (type  == 'U') || (type  == 'L') )  {
            // The type is limited to 'A', 'U' or 'L', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)type;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 35 and the stop byte to 36.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command '4' with no payload: a 7-byte frame with length 0, always built.
     */
    public boolean buildEmptyMessage() {

        byte checksum  = 0;
        int  bufferPos = 0;
        int  newSize = 7;      // Header and footer only.
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'4';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Worked checksum: 0x05 ^ 0x34 ('4') ^ 0x00 ^ 0x00 = 0x31, so the frame is FF 05 34 00 00
        // 31 FF.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Builds command '2' with 30 payload bytes: the service type, area 11, phone 12 and auth code
     * 6. Only phone and areacode are null-checked; authcode must be non-null.
     */
    public boolean buildAuthCodeMessage(char type, String areacode, String phone, String authcode) {

        if ( phone == null || areacode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        newSize += 1 + 11 + 12 + 6;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'2';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 구분 ('L' box grid, 'U' parcels):
        checksum ^= buffer[bufferPos++] = (byte)type;

        // 3. 취급소코드:
        bFieldData = areacode.getBytes(Charset.forName("KSC5601"));
        // The type byte written just above is copied unchecked, so any char's low 8 bits reach the
        // frame. This differs from the builders that blank unknown values. The area code follows
        // at payload offset 1.
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. 사용자전화번호:
        bFieldData = phone.getBytes(Charset.forName("KSC5601"));
        // The phone is at payload offsets 12 to 23.
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 인증번호:
        bFieldData = authcode.getBytes(Charset.forName("KSC5601"));
        // The auth code is at payload offsets 24 to 29.
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 35 and the stop byte to 36.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command '6' with service type 1, version 5, device type 1 and vendor 3: a 10-byte payload
     * and a 17-byte frame. Only version is null-checked; vendor must be non-null.
     */
    public boolean buildVersionMessage(char type, String version, char device, String vendor) {

        if ( version == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 1 + 5 + 1 + 3 = 10.
        newSize += 1 + 5 + 1 + 3;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'6';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 구분:
        if ( (type  == 'U') || (type  == 'D') || (type  == 'L') )  {
            checksum ^= buffer[bufferPos++] = (byte)type;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 버전:
        bFieldData = version.getBytes(Charset.forName("KSC5601"));
        // Example: "1.2.3" is exactly 5 bytes and fills the field, while "1.10.2" is 6 bytes and
        // goes out as five spaces.
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. 단말 구분:
        if ( (device  == 'A') || (device  == 'I') )  {
            // The device type is kept only when 'A' or 'I'.
            checksum ^= buffer[bufferPos++] = (byte)device;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 벤더:
        bFieldData = vendor.getBytes(Charset.forName("KSC5601"));
        // The vendor takes the last 3 payload bytes.
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 15 and the stop byte to 16.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command '7' with the fields of buildOpenRequestMessage plus a 12-byte recommender phone, a
     * 69-byte payload and a 76-byte frame. The amount comes in as an int and the single flag as a
     * boolean. Text fields go through AppState.writePaddedBytes instead of the inline loop.
     */
    public boolean buildOpenRequestRecommendMessage(String areaCode, String boxNo, int amount, String phone,
            boolean isSingle, char SetTimeType, char IsLocker, String ReqType, String CouplePhone,
            char TermType, String Term, String Password, String recommendPhone) {

        if ( phone == null || areaCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  newSize = 7;

        // The widths add up to 69.
        newSize += 11 + 3 + 6 + 12 + 1 + 1 + 1 + 2 + 12 + 1 + 3 + 4 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'7';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(areaCode, 11, buffer, bufferPos, checksum);
        // Each writePaddedBytes call receives the running checksum and returns the updated value.
        // bufferPos is advanced here by the full field width, so the next field's offset never
        // depends on how many bytes the string produced.
        bufferPos += 11;
        checksum = AppState.writePaddedBytes(boxNo, 3, buffer, bufferPos, checksum);
        bufferPos += 3;
        // The amount is zero-padded to five digits, for example 1500 becomes "01500" and -5
        // becomes "-0005". It is then written into a 6-byte field.
        String strAmount = String.format("%05d", Integer.valueOf(amount));
        checksum = AppState.writePaddedBytes(strAmount, 6, buffer, bufferPos, checksum);
        bufferPos += 6;
        checksum = AppState.writePaddedBytes(phone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;
        // The boolean is turned into "Y" or "N" and written as a one-byte field.
        String str = "N";
        if (isSingle) {
            str = "Y";
        }
        checksum = AppState.writePaddedBytes(str, 1, buffer, bufferPos, checksum);
        bufferPos++;

        // 오픈예약타입:
        if ( (SetTimeType  == 'S') || (SetTimeType  == 'E') )  {
            // Only 'S' and 'E' are accepted here. 'N', which buildOpenRequestMessage allows, is
            // sent as a space.
            checksum ^= buffer[bufferPos++] = (byte)SetTimeType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 물품보관함구분:
        if ( (IsLocker  == 'Y') || (IsLocker  == 'N') )  {
            checksum ^= buffer[bufferPos++] = (byte)IsLocker;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The request type takes 2 bytes, then the couple phone 12.
        checksum = AppState.writePaddedBytes(ReqType, 2, buffer, bufferPos, checksum);
        bufferPos += 2;
        checksum = AppState.writePaddedBytes(CouplePhone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;

        // 서비스:
        if ( (TermType  == 'M') || (TermType  == 'T') )  {
            // The term type is 'M' or 'T', otherwise a space.
            checksum ^= buffer[bufferPos++] = (byte)TermType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The term, password and recommender phone take 3, 4 and 12 bytes.
        checksum = AppState.writePaddedBytes(Term, 3, buffer, bufferPos, checksum);
        bufferPos += 3;
        checksum = AppState.writePaddedBytes(Password, 4, buffer, bufferPos, checksum);
        bufferPos += 4;
        // The recommender phone ends the payload at offset 68.
        checksum = AppState.writePaddedBytes(recommendPhone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;

        // The checksum goes to index 74 and the stop byte to 75.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command '8' with order number 10, phone 12 and area code 11: a 33-byte payload and a 40-byte
     * frame. All three inputs are null-checked.
     */
    public boolean buildOrderPhoneMessage(String order_no, String phone, String areaCode) {

        if ( phone == null || order_no == null || areaCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  newSize = 7;

        newSize += 10 + 12 + 11; //order_no + phone + areaCode
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'8';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(order_no, 10, buffer, bufferPos, checksum);
        // The fields land at payload offsets 0, 10 and 22, each advanced by its full width.
        bufferPos += 10;
        checksum = AppState.writePaddedBytes(phone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;
        checksum = AppState.writePaddedBytes(areaCode, 11, buffer, bufferPos, checksum);
        bufferPos += 11;

        // The checksum goes to index 38 and the stop byte to 39.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Builds a frame carrying a 20-byte user ID and a 12-byte phone, a 32-byte payload and a
     * 39-byte frame. No argument is null-checked here, so nothing here stops a null argument.
     */
    public boolean buildUserPhoneMessage(String userid, String phone) {

        byte checksum  = 0;
        int  bufferPos = 0;
        // 7 + 20 + 12 = 39, so the length byte is 32.
        int newSize = 7 + 20 + 12;      // Fixed length.
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        // The command byte comes from casting a char; (byte) keeps only the low 8 bits of its
        // UTF-16 code, and no charset is involved. buildTypeSiteMessage uses the same character.
        checksum ^= buffer[bufferPos++] = (byte)'¬';
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. 사용자아이디, 전화번호:
        checksum = AppState.writePaddedBytes(userid, 20, buffer, bufferPos, checksum);
        // The user ID is at payload offsets 0 to 19, the phone at 20 to 31.
        bufferPos += 20;
        checksum = AppState.writePaddedBytes(phone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;

        // The checksum goes to index 37 and the stop byte to 38.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'c' with site code 4, phone 12, UUID 36, major 5, minor 5 and ID 20: an 82-byte
     * payload and an 89-byte frame. Only mPhone is null-checked.
     */
    public boolean buildBeaconPhoneIdMessage(String mSiteCode, String mPhone, String mBeacon_UUID, String  mBeacon_Major, String  mBeacon_Minor, String mId) {

        if ( mPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 4 + 12 + 36 + 5 + 5 + 20 = 82.
        newSize += 4 + 12 + 36 + 5 + 5 + 20;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'c';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 사이트코드
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        // The site code leads this layout, unlike buildBeaconPhoneMessage, where the phone comes
        // first.
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 전화번호
        bFieldData = mPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. UUID
        bFieldData = mBeacon_UUID.getBytes(Charset.forName("KSC5601"));
        fieldSize = 36;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. Beacon Major
        bFieldData = mBeacon_Major.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. Beacon Minor
        bFieldData = mBeacon_Minor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. id
        bFieldData = mId.getBytes(Charset.forName("KSC5601"));
        // The ID is a 20-byte field at payload offsets 62 to 81.
        fieldSize = 20;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 87 and the stop byte to 88.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'd' with site code 4 and phone 12: a 16-byte payload and a 23-byte frame. mSiteCode
     * is not null-checked.
     */
    public boolean buildSitePhoneMessage(String mSiteCode, String mPhone) {

        if ( mPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 4 + 12 = 16.
        newSize += 4 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'d';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 사이트코드
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. 전화번호
        bFieldData = mPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // The checksum goes to index 21 and the stop byte to 22.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }


    /**
     * Builds site code 4, group code 4 and phone 12 through writePaddedBytes: a 20-byte payload
     * and a 27-byte frame. Only phone is null-checked.
     */
    public boolean buildSiteGroupPhoneMessage(String sitecode, String groupcode, String phone){

        if ( phone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        // 7 + 4 + 4 + 12 = 27.
        int  newSize = 7 + 4 + 4 + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        // The command byte is the low 8 bits of a non-ASCII char, as in buildUserPhoneMessage.
        checksum ^= buffer[bufferPos++] = (byte)'¢';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. 사이트코드, 그룹코드
        checksum = AppState.writePaddedBytes(sitecode, 4, buffer, bufferPos, checksum);
        // The site code comes before the group code here, the reverse of buildGroupSiteMessage.
        bufferPos += 4;
        checksum = AppState.writePaddedBytes(groupcode, 4, buffer, bufferPos, checksum);
        bufferPos += 4;
        // 3. 전화번호
        checksum = AppState.writePaddedBytes(phone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;

        // The checksum goes to index 25 and the stop byte to 26.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
    
    /**
     * Looks for one complete frame in the first length bytes of msg. On success it copies the
     * frame into buffer; otherwise it leaves buffer as it was. It returns hasFrame, which reports
     * a held frame, not necessarily one taken from this call.
     */
    public boolean receive(byte[] msg, int length) {
        // For rejected input the result is whatever hasFrame reports for the current buffer, so it
        // can be true because of a frame built or received earlier.
        if ( msg == null || length <= 6 || length > msg.length ) {
            // A complete frame needs at least 7 bytes.
            return this.hasFrame();
        }
        
        byte checksum  = 0;
        int  startPos  = -1;
        int  endPos    = -1;
        int  packetLen = 0;
        int  i         = 0;

        // The scan stops at length - 2, keeping msg[i+1] in bounds, and the first match wins. The
        // version bytes 0x05, 0x06 and 0x15 are accepted, even though the builders here write only
        // 0x05.
        for ( i = 0 ; i < length-1 ; ++i ) {
            if ( msg[i] == (byte)0xff && 
                    (msg[i+1] == (byte)0x05 || msg[i+1] == (byte)0x06 || msg[i+1] == (byte)0x15) ) {
                startPos = i;
                break;
            }
        }
        
        // At least seven bytes from startPos are needed even for an empty payload, so length must
        // exceed startPos + 6.
        if ( startPos < 0 || length <= startPos + 6 ) {
            // No start code found yet, or not enough bytes for a complete header.
            return this.hasFrame();
        }
        
        // Each length byte is made unsigned by adding 256 when negative; for example 0xFF reads as
        // -1 and becomes 255. Bytes 0x01 and 0x08 give 264.
        packetLen = (msg[startPos + 3] < 0 ? msg[startPos + 3] + 256 : msg[startPos + 3]) * 256 +
                    (msg[startPos + 4] < 0 ? msg[startPos + 4] + 256 : msg[startPos + 4]);
        // The stop byte sits after five header bytes, the payload and the checksum. Example:
        // startPos 2 with length 2 puts the stop byte at index 10.
        endPos    = startPos + packetLen + 6;

        // If the frame runs past the chunk or the byte at endPos is not 0xFF, nothing is taken.
        // Bytes before startPos and after endPos are ignored in every case.
        if ( endPos >= length || msg[endPos] != (byte)0xff ) {
            // No stop code yet.
            return this.hasFrame();
        }
        
        // The XOR runs from the version byte up to the byte before the checksum, the same span the
        // builders cover.
        for ( i = startPos + 1 ; i < endPos - 1; ++i ) {
            checksum ^= msg[i];
        }
        
        // On a checksum mismatch buffer is left unchanged. On a match the frame is copied, so
        // later changes to msg do not reach buffer.
        if ( msg[endPos-1] == checksum ) {
            this.buffer = new byte[packetLen + 7];
            System.arraycopy(msg, startPos, this.buffer, 0, this.buffer.length);
        }
        
        // A frame with a good stop byte but a bad checksum still yields true here when an earlier
        // frame is held.
        return this.hasFrame();
    }
    
    /**
     * True once any build has run or receive has accepted a frame. Nothing resets buffer to null.
     */
    public boolean hasFrame() {
        return (this.buffer != null);
    }
    
    /**
     * Reads index 2 of the held frame. With no frame held, buffer is null and this throws a
     * NullPointerException.
     */
    public byte getCommandCode() {
        return buffer[2];
    }
    
    /**
     * Decodes exactly packetLen payload bytes from index 5 as KSC5601 and trims them. String.trim
     * removes leading and trailing characters up to the space, so field padding disappears, but so
     * does meaningful edge whitespace.
     */
    public String getText() {
        int packetLen = (buffer[3] < 0 ? buffer[3] + 256 : buffer[3]) * 256 +
                        (buffer[4] < 0 ? buffer[4] + 256 : buffer[4]);
        Charset enc = Charset.forName("KSC5601");
        CharBuffer buf = enc.decode(ByteBuffer.wrap(buffer, 5, packetLen));
        // Trimming also removes leading spaces, such as those of a blanked first field, so
        // positions in the result no longer match field offsets.
        return buf.toString().trim();
    }

    /**
     * Same decode without trimming, which keeps the padding. For single-byte text, character
     * positions then equal payload offsets, which is what the substring-based field getters below
     * depend on.
     */
    public String getRawText() {
        int packetLen = (buffer[3] < 0 ? buffer[3] + 256 : buffer[3]) * 256 +
                        (buffer[4] < 0 ? buffer[4] + 256 : buffer[4]);
        Charset enc = Charset.forName("KSC5601");
        CharBuffer buf = enc.decode(ByteBuffer.wrap(buffer, 5, packetLen));
        return buf.toString();
    }

    /**
     * Decodes len_pos bytes starting at an absolute buffer index, where the payload begins at 5,
     * and trims the result. The range is clamped so it never runs past the array.
     */
    public String readText(int start_pos, int len_pos) {
        int packetLen = (buffer[3] < 0 ? buffer[3] + 256 : buffer[3]) * 256 +
                (buffer[4] < 0 ? buffer[4] + 256 : buffer[4]);
        Charset enc = Charset.forName("KSC5601");
        // A start_pos equal to buffer.length passes this test and decodes zero bytes, giving an
        // empty string.
        if ( start_pos < 0 || start_pos > buffer.length ) {
            return "";
        }
        // Example: a 20-byte buffer, start_pos 18 and len_pos 10 gives min(10, 2) = 2 bytes. A
        // negative len_pos becomes 0.
        len_pos = Math.max(0, Math.min(len_pos, buffer.length - start_pos));
        CharBuffer buf = enc.decode(ByteBuffer.wrap(buffer, start_pos, len_pos));
        return buf.toString().trim();
    }

    /**
     * Returns the held array itself rather than a copy, so writing into the result changes the
     * frame that the accessors read.
     */
    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * The first 10 characters of the raw payload, trimmed. A payload shorter than 10 characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public String getIdField(char cmd_code) {
        String ret = getRawText().substring(0, 10).trim();
        return ret;
    }

    /**
     * Payload characters 10 to 89, trimmed. This needs at least 90 decoded characters, or
     * substring throws.
     */
    public String getDataField(char cmd_code) {
        String ret = getRawText().substring(10, 90).trim();
        return ret;
    }

    // xxxx pppccc ir 을 전제로 함.

    public String getHeaderField(char cmd_code) {
        // The first 4 payload characters, trimmed.
        String ret = getRawText().substring(0, 4).trim();
        return ret;
    }
    /**
     * Reads a two-character decimal count at payload characters 4 and 5, then that many bytes of
     * text. Example: a payload starting "ABCD05hello" gives 5 and returns "hello".
     */
    public String getLengthPrefixedField(char cmd_code) {
        String temp_valid = getRawText().substring(4, 6).trim();
        int n_len;
        try {
            // Non-numeric digits, including blanks, make this return "" instead of throwing.
            // parseInt accepts a leading sign, so "-1" gets through and readText clamps it to zero
            // length.
            n_len = Integer.parseInt(temp_valid);
        } catch (NumberFormatException e) {
            return "";
        }
        // Buffer index 11 is the 5 header bytes plus 6 payload characters (the 4-character header
        // and the 2 length digits), so reading starts right after the count. A count that overruns
        // the array is clamped by readText.
        String ret = readText(6+5, n_len).trim();
        return ret;
    }

    /**
     * Builds type 1, site code 4, group code 4 and area code 11 through writePaddedBytes: a
     * 20-byte payload and a 27-byte frame. Only mType is null-checked.
     */
    public boolean buildTypeSiteMessage(String mType, String mSiteCode, String mGroupCode, String mAreaCode) {
        if ( mType == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int newSize = 7;      // Fixed length.

        // 1 + 4 + 4 + 11 = 20.
        newSize += 1+4+4+11; //mType+mSitecode+mGroupcode+mAreacode
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        // The same command character as buildUserPhoneMessage, but with a 20-byte payload instead
        // of 32.
        checksum ^= buffer[bufferPos++] = (byte)'¬';
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(mType, 1, buffer, bufferPos, checksum);
        // mType is written as a one-byte field, so only its first encoded byte can fit.
        bufferPos++;
        checksum = AppState.writePaddedBytes(mSiteCode, 4, buffer, bufferPos, checksum);
        bufferPos += 4;
        checksum = AppState.writePaddedBytes(mGroupCode, 4, buffer, bufferPos, checksum);
        bufferPos += 4;
        checksum = AppState.writePaddedBytes(mAreaCode, 11, buffer, bufferPos, checksum);
        bufferPos += 11;

        // The checksum goes to index 25 and the stop byte to 26.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Builds area code 11 and box number 3, a 14-byte payload and a 21-byte frame. Only mAreaCode
     * is null-checked.
     */
    public boolean buildAreaBoxMessage(String mAreaCode, String mBoxNo) {

        if ( mAreaCode == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int newSize = 7;      // Fixed length.

        newSize += 11+3; //mAreaCode+mBoxNo
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        // The command is another non-ASCII char reduced to its low 8 bits.
        checksum ^= buffer[bufferPos++] = (byte)'«';
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(mAreaCode, 11, buffer, bufferPos, checksum);
        // The area code is at payload offsets 0 to 10, the box number at 11 to 13.
        bufferPos += 11;
        checksum = AppState.writePaddedBytes(mBoxNo, 3, buffer, bufferPos, checksum);
        bufferPos += 3;

        // The checksum goes to index 19 and the stop byte to 20.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }


    /**
     * Command 0xAD with phone 12, phone type 1, title 40 and text 200: a 253-byte payload and a
     * 260-byte frame. Only mPhone is null-checked.
     */
    public boolean buildSmsMessage(String mPhone, String mPhoneType, String mTitle, String mText) {

        if ( mPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int newSize = 7;      // Fixed length.

        // A payload of 253 bytes is close to the 255 limit of the single low length byte used
        // here.
        newSize += 12+1+40+200; //mPhone + mPhoneType + mTitle + mText
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        // The command byte 0xAD is negative as a Java byte, but it is stored and XORed bit for bit
        // like any other byte.
        checksum ^= buffer[bufferPos++] = (byte)0xAD;
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(mPhone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;
        checksum = AppState.writePaddedBytes(mPhoneType, 1, buffer, bufferPos, checksum);
        bufferPos++;
        // Widths count encoded bytes, so a KSC5601 title of two-byte characters fits about 20 of
        // them in 40 bytes.
        checksum = AppState.writePaddedBytes(mTitle, 40, buffer, bufferPos, checksum);
        bufferPos += 40;
        // The text field takes the last 200 payload bytes, offsets 53 to 252.
        checksum = AppState.writePaddedBytes(mText, 200, buffer, bufferPos, checksum);
        bufferPos += 200;

        // The checksum goes to index 258 and the stop byte to 259.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Builds the sender's phone and a recommender phone, 12 bytes each: a 24-byte payload and a
     * 31-byte frame. Neither argument is null-checked.
     */
    public boolean buildRecommendMessage(String myPhone, String recommendPhone){

        byte checksum  = 0;
        int  bufferPos = 0;
        int newSize = 7;      // Fixed length.

        // 12 + 12 = 24.
        newSize += 12+12; //myPhone + recommendPhone
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)'®';
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize-7);    // Packet length.

        // 2. Data.
        checksum = AppState.writePaddedBytes(myPhone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;
        checksum = AppState.writePaddedBytes(recommendPhone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;

        // The checksum goes to index 29 and the stop byte to 30.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }


    /**
     * Command 0xAB with user ID 20, the password length as 3 characters of text, the password at
     * its own length, and phone 12. The frame is 42 bytes plus the password length. A null passwd
     * throws at the first line, before buffer is replaced.
     */
    public boolean buildLoginMessage(String userid, String passwd, String phone){

        // The password width is its character count, so the field has exactly the size of the
        // password.
        int size_passwd = passwd.length();
        byte checksum  = 0;
        int  bufferPos = 0;
        int newSize = 7 + 20 + 3 + size_passwd + 12;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;                           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;                           // Major Version No.
        checksum ^= buffer[bufferPos++] = (byte)0xAB;
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        // This equals newSize - 7, but only the low byte is sent. The payload of 35 + password
        // length must stay within 255, so passwords of up to 220 characters are covered.
        checksum ^= buffer[bufferPos++] = (byte)(20 + 3 + size_passwd + 12);    // Packet length.

        checksum = AppState.writePaddedBytes(userid, 20, buffer, bufferPos, checksum);
        bufferPos += 20;
        // The length is sent as decimal text, for example 8 becomes "8" and 12 becomes "12",
        // written into a 3-byte field.
        checksum = AppState.writePaddedBytes("" + size_passwd, 3, buffer, bufferPos, checksum);
        bufferPos += 3;
        // The password's width equals its character count, so no padding is needed when each
        // character encodes to one byte.
        checksum = AppState.writePaddedBytes(passwd, size_passwd, buffer, bufferPos, checksum);
        bufferPos += size_passwd;
        checksum = AppState.writePaddedBytes(phone, 12, buffer, bufferPos, checksum);
        bufferPos += 12;
        // For an 8-character password, the checksum goes to index 48 and the stop byte to 49.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 'A' with the same first 68 payload bytes as buildBeaconPhoneMessage plus a 20-byte
     * user ID: an 88-byte payload and a 95-byte frame. Only mPhone is null-checked.
     */
    public boolean buildUserBeaconMessage(String mPhone, String mBeacon_UUID, String  mBeacon_Major, String  mBeacon_Minor, String  mGroupCode
            , String mSiteCode, char mType, char CheckCouple, String userID) {

        if ( mPhone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        // 7 + 68 + 20 = 95, so the length byte is 88.
        int  newSize = 7 + 12 + 36 + 5 + 5 + 4 + 4 + 1 + 1 + 20;

        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        // It shares command 'A' with buildBeaconPhoneMessage. The two frames differ only in length
        // and in the trailing user ID.
        checksum ^= buffer[bufferPos++] = (byte)'A';    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 전화번호
        bFieldData = mPhone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 2. UUID
        bFieldData = mBeacon_UUID.getBytes(Charset.forName("KSC5601"));
        fieldSize = 36;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 3. Beacon Major
        bFieldData = mBeacon_Major.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 4. Beacon Minor
        bFieldData = mBeacon_Minor.getBytes(Charset.forName("KSC5601"));
        fieldSize = 5;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 그룹코드:
        bFieldData = mGroupCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 사이트코드:
        bFieldData = mSiteCode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 4;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. Beacon Type:
        if ( (mType  == '0') || (mType  == '1') || (mType  == '2') ||
                (mType  == '3') || (mType  == '4') )  {
            checksum ^= buffer[bufferPos++] = (byte)mType;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 8. Flag of couple:
        if ( (CheckCouple  == 'Y') || (CheckCouple  == 'N') ) {
            checksum ^= buffer[bufferPos++] = (byte)CheckCouple;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 액션 아이디 Length 20
        bFieldData = userID.getBytes(Charset.forName("KSC5601"));
        // The user ID takes payload offsets 68 to 87; a value longer than 20 bytes is sent blank.
        fieldSize = 20;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }


        // The checksum goes to index 93 and the stop byte to 94.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.
        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }

    /**
     * Command 0x13 with the 43-byte layout of buildBoxOpenMessage plus a 20-byte user ID: a
     * 63-byte payload and a 70-byte frame. Only areacode and phone are null-checked; authcode,
     * boxno, boxauth and userID must be non-null.
     */
    public boolean buildOpenRequestUserMessage(
            String authcode, 	//인증번호
            char returnyn, 		//일명 야무지게 처리 여부
            String areacode,	//취급소코드
            String boxno,		//박스번호
            char type,			//서비스 구분
            String phone,		//사용자전화번호
            char opentype,		//개인/그룹 구분
            String boxauth,		//개인/그룹코드
            boolean bUseAd, // 광고 수신 여부
            String userID 	// 액션아이디
    ) {

        if ( areacode == null || phone == null ) {
            return false;
        }

        byte checksum  = 0;
        int  bufferPos = 0;
        int  i         = 0;
        int  fieldSize = 0;
        byte [] bFieldData;
        int  newSize = 7;

        // 43 + 20 = 63.
        newSize += 6 + 1 + 1 + 11 + 3 + 1 + 12 + 1 + 6 + 1 + 20;
        this.buffer = new byte[newSize];

        // 1. Initialize.
        buffer[bufferPos++] = (byte)0xff;           // Start code.
        checksum ^= buffer[bufferPos++] = (byte)0x05;           // Major Version No.
        // This is the same command byte as buildBoxOpenMessage, so the two frames are told apart
        // only by their length and trailing field.
        checksum ^= buffer[bufferPos++] = (byte)0x13;    // Command code.
        checksum ^= buffer[bufferPos++] = (byte)0;  // Packet length.
        checksum ^= buffer[bufferPos++] = (byte)(newSize - 7);    // Packet length.

        // Data 조합.

        // 2. 인증번호:
        bFieldData = authcode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        //----------------
        // 3. 일명 야무지게 처리 여부
        // 3-1 Eat Data
        buffer[bufferPos++] = (byte) 0x05;
        // The same constant 0x05 at payload offset 6 as in buildBoxOpenMessage, XORed by reading
        // back the byte just written.
        checksum ^= buffer[bufferPos - 1];

        // 3-2. 일명 야무지게 처리 여부:
        if ((returnyn == 'Y') || (returnyn == 'N'))  {
            checksum ^= buffer[bufferPos++] = (byte)returnyn;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }
        //----------------

        // 4. 취급소코드:
        bFieldData = areacode.getBytes(Charset.forName("KSC5601"));
        fieldSize = 11;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 5. 박스번호:
        bFieldData = boxno.getBytes(Charset.forName("KSC5601"));
        fieldSize = 3;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 6. 서비스 구분:
        if ( (type  == 'U') || (type  == 'D') || (type  == 'L') )  {
            checksum ^= buffer[bufferPos++] = (byte)type;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 7. 사용자전화번호:
        bFieldData = phone.getBytes(Charset.forName("KSC5601"));
        fieldSize = 12;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 8. 개인/그룹 구분:
        if ( (opentype  == 'Q') || (opentype  == 'I') )  {
            checksum ^= buffer[bufferPos++] = (byte)opentype;
        } else {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }


        // 9. 개인/그룹코드:
        bFieldData = boxauth.getBytes(Charset.forName("KSC5601"));
        fieldSize = 6;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }

        // 10. 광고 수신 여부:
        if (bUseAd) {
            // 0x59 or 0x4E, ASCII 'Y' or 'N', as in buildBoxOpenMessage.
            checksum ^= buffer[bufferPos++] = (byte) 0x59;
        } else {
            checksum ^= buffer[bufferPos++] = (byte) 0x4E;
        }

        // 액션 아이디 Length 20
        bFieldData = userID.getBytes(Charset.forName("KSC5601"));
        // The user ID follows the ad flag at payload offsets 43 to 62.
        fieldSize = 20;
        if (bFieldData.length <= fieldSize) {
            for (i = 0; i < bFieldData.length; i++) {
                checksum ^= buffer[bufferPos++] = bFieldData[i];
            }
        }
        else {
            i = 0;
        }
        for ( ; i < fieldSize; i++) {
            checksum ^= buffer[bufferPos++] = (byte)0x20;
        }



        // The checksum goes to index 68 and the stop byte to 69.
        buffer[bufferPos++] = checksum;         // Footer. Checksum.

        buffer[bufferPos++] = (byte)0xff;       // Stop code.
        return true;
    }
}
