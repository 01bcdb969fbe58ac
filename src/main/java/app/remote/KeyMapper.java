/*
 * Converts between integer key-code numberings and supplies small UI helpers for a remote-control
 * screen. parseKeyNames turns a tab-separated, case-insensitive list of key names into codes in a
 * caller's array. toKeyCode then translates those codes (letters, digits, mouse buttons, wheel,
 * space, enter, escape, gamepad buttons) into a second numbering, with -1 for anything it has no
 * case for. toVirtualKey is a separate table lookup with the same -1 convention. All state is
 * static: the name table is built on the first parseKeyNames call, and the icon list grows with
 * every loadButtonIcon call.
 */
package app.remote;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.rennezo.alrevel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class KeyMapper {
    /**
     * Upper-case name to code table, created and filled once by parseKeyNames. It is a raw
     * HashMap, so values are read back with an Integer cast. Several names share a code: ALT and
     * LALT both give 164, and NUMPAD DOWN and NUMPAD 2 both give 98.
     */
    public static HashMap keyNames;
    /**
     * Indexed by letter byte minus 65, so entry 0 serves 65 and entry 25 serves 90; it needs
     * exactly 26 entries, one per value in that range.
     */
    public static final int[] letterKeyCodes;
    /**
     * Every bitmap cut by loadButtonIcon is appended here, and nothing in this class removes one,
     * so the list grows by one per call.
     */
    public static ArrayList icons;

    static {
        letterKeyCodes = new int[]{30, 43, 41, 32, 22, 33, 34, 35, 27, 36, 37, 38, 45, 44, 28, 29, 20, 23, 31, 24, 26, 42, 21, 40, 25, 39};
    }

    /**
     * Translates a code produced by parseKeyNames into another numbering through range checks and
     * exact matches. The ranges line up with parseKeyNames output: 65..90 are single upper-case
     * letters and 48..57 are digits. 1, 2, 4, 124 and 125 are the LBUTTON, RBUTTON, MBUTTON,
     * WHEELUP and WHEELDOWN entries, and 4101..4112 are the GAMEPAD A through RTHUMB entries.
     */
    public static int toKeyCode(final int n) {
        if (n >= 65 && n <= 90) {
            // For example, 65 reads index 0 and yields 30, and 90 reads index 25 and yields 39.
            return KeyMapper.letterKeyCodes[n - 65];
        }
        if (n >= 49 && n <= 57) {
            // Digits 1..9 form a contiguous run, so 49 gives 10 and 57 gives 18. 48 is handled
            // separately just below because its result, 19, comes after that run.
            return n - 39;
        }
        if (n == 48) {
            return 19;
        }
        if (n == 1) {
            return 2;
        }
        if (n == 2) {
            return 3;
        }
        if (n == 4) {
            return 6;
        }
        if (n == 124) {
            return 4;
        }
        if (n == 125) {
            return 5;
        }
        if (n == 32) {
            return 60;
        }
        if (n == 13) {
            return 95;
        }
        if (n == 27) {
            return 96;
        }
        if (n == 4101) {
            return 30;
        }
        if (n == 4102) {
            return 43;
        }
        if (n == 4103) {
            return 40;
        }
        if (n == 4104) {
            return 25;
        }
        if (n == 4105) {
            return 61;
        }
        if (n == 4109) {
            return 62;
        }
        if (n == 4111) {
            return 63;
        }
        if (n == 4106) {
            return 64;
        }
        if (n == 4110) {
            return 65;
        }
        if (n == 4112) {
            return 66;
        }
        if (n == 4108) {
            return 97;
        }
        if (n == 4107) {
            return 98;
        }
        // Reached for every code without a case, including the GAMEPAD direction codes 4097..4100,
        // X1BUTTON (5), X2BUTTON (6), WHEELLEFT/WHEELRIGHT (126, 127), punctuation bytes and the
        // 32768-offset delay values from parseKeyNames.
        return -1;
    }

    // Maps an Android key code to a Windows virtual-key code
    public static int toVirtualKey(final int n) {
        // Four contiguous runs are shifted by a constant: 7..16 become 48..57, 29..54 become
        // 65..90, 131..142 become 112..123 and 144..153 become 96..105.
        if (n >= 7 && n <= 16) {
            return n + 41;
        }
        if (n >= 29 && n <= 54) {
            return n + 36;
        }
        if (n >= 131 && n <= 142) {
            return n - 19;
        }
        if (n >= 144 && n <= 153) {
            return n - 48;
        }
        // 0 is kept as 0 rather than reported as unmapped.
        if (n == 0) {
            return 0;
        }
        if (n == 28) {
            return 12;
        }
        // Several inputs share an output, so the table cannot be inverted: 66 and 160 give 13, 67
        // and 4 give 8, 70 and 81 give 187, 91 and 164 give 173, and 3 and 122 give 36.
        if (n == 66) {
            return 13;
        }
        if (n == 67) {
            return 8;
        }
        if (n == 68) {
            return 192;
        }
        if (n == 69) {
            return 189;
        }
        if (n == 70) {
            return 187;
        }
        if (n == 71) {
            return 219;
        }
        if (n == 72) {
            return 221;
        }
        if (n == 73) {
            return 220;
        }
        if (n == 74) {
            return 186;
        }
        if (n == 75) {
            return 222;
        }
        if (n == 76) {
            return 191;
        }
        if (n == 143) {
            return 144;
        }
        if (n == 154) {
            return 111;
        }
        if (n == 155) {
            return 106;
        }
        if (n == 156) {
            return 109;
        }
        if (n == 157) {
            return 107;
        }
        if (n == 158) {
            return 110;
        }
        if (n == 160) {
            return 13;
        }
        if (n == 164) {
            return 173;
        }
        if (n == 218) {
            return 21;
        }
        if (n == 212) {
            return 25;
        }
        if (n == 20) {
            return 40;
        }
        if (n == 19) {
            return 38;
        }
        if (n == 22) {
            return 39;
        }
        if (n == 21) {
            return 37;
        }
        if (n == 3) {
            return 36;
        }
        if (n == 4) {
            return 8;
        }
        if (n == 24) {
            return 175;
        }
        if (n == 25) {
            return 174;
        }
        if (n == 85) {
            return 179;
        }
        if (n == 87) {
            return 176;
        }
        if (n == 88) {
            return 177;
        }
        if (n == 86) {
            return 178;
        }
        if (n == 62) {
            return 32;
        }
        if (n == 55) {
            return 188;
        }
        if (n == 56) {
            return 190;
        }
        if (n == 59) {
            return 160;
        }
        if (n == 60) {
            return 161;
        }
        if (n == 57) {
            return 164;
        }
        if (n == 58) {
            return 165;
        }
        if (n == 81) {
            return 187;
        }
        if (n == 91) {
            return 173;
        }
        if (n == 92) {
            return 33;
        }
        if (n == 93) {
            return 34;
        }
        if (n == 82) {
            return 93;
        }
        if (n == 111) {
            return 27;
        }
        if (n == 61) {
            return 9;
        }
        if (n == 113) {
            return 162;
        }
        if (n == 114) {
            return 163;
        }
        if (n == 115) {
            return 20;
        }
        if (n == 116) {
            return 145;
        }
        if (n == 112) {
            return 46;
        }
        if (n == 117) {
            return 91;
        }
        if (n == 118) {
            return 92;
        }
        if (n == 120) {
            return 44;
        }
        if (n == 121) {
            return 19;
        }
        if (n == 122) {
            return 36;
        }
        if (n == 123) {
            return 35;
        }
        if (n == 124) {
            return 45;
        }
        // Any code not matched above, for example 5 or 200, gives -1.
        return -1;
    }

    /**
     * With a null root the inflater has no parent to build layout params from, so the root
     * element's layout_ attributes are ignored, and the caller must attach the returned view
     * itself.
     */
    public static View inflateLayout(final Activity activity, final int n) {
        return activity.getLayoutInflater().inflate(n, null);
    }

    /**
     * Fetches the icon sheet drawable on every call and crops tile n, counting left to right and
     * then down, so n = 13 gives the tile at x 176, y 88. Negative indices fall back to tile 0. An
     * index whose tile lies beyond the sheet makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static BitmapDrawable loadButtonIcon(final Resources resources, int n) {
        if (KeyMapper.icons == null) {
            KeyMapper.icons = new ArrayList();
        }
        final BitmapDrawable bitmapDrawable = (BitmapDrawable)resources.getDrawable(R.drawable.arc_control_button_icons);
        if (n < 0) {
            n = 0;
        }
        // Icons are 88x88 tiles laid out 11 per row
        final Bitmap bitmap = Bitmap.createBitmap(bitmapDrawable.getBitmap(), n % 11 * 88, n / 11 * 88, 88, 88);
        if (bitmap != null) {
            KeyMapper.icons.add(bitmap);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * True only for 4096..4112: the 0x1000 bit must be set and the value below 4113. That covers
     * the GAMEPAD codes 4097..4112 from the name table plus 4096 itself, and negatives are
     * rejected before the bit test.
     */
    public static boolean isGamepadButton(final int n) {
        return n >= 0 && (n & 0x1000) != 0x0 && n < 4113;
    }

    /**
     * Maps a button code to a name string, or null for any other code. The four codes 19..22 all
     * return "dpad", so the result does not tell directions apart.
     */
    public static String buttonName(final int n) {
        switch (n) {
            default: {
                return null;
            }
            case 102: {
                return "button_L1";
            }
            case 103: {
                return "button_R1";
            }
            case 104: {
                return "button_L2";
            }
            case 105: {
                return "button_R2";
            }
            case 96: {
                return "button_A";
            }
            case 97: {
                return "button_B";
            }
            case 99: {
                return "button_X";
            }
            case 100: {
                return "button_Y";
            }
            case 19:
            case 20:
            case 21:
            case 22: {
                return "dpad";
            }
            case 108: {
                return "start";
            }
            case 109: {
                return "select";
            }
            case 107: {
                return "button_R3";
            }
            case 106: {
                return "button_L3";
            }
        }
    }

    /**
     * Returns the part of a backslash-separated path between the last backslash and the first dot
     * after it, so C:\games\run.v2.exe gives run. The input comes back unchanged when it is empty,
     * has no backslash, has no dot after the last backslash, or has its only backslash at index 0,
     * which the loop never reaches. Forward slashes are not treated as separators.
     */
    public static String fileBaseName(final String s) {
        int i = s.length() - 1;
        int dot = -1;
        int slash = -1;
        while (i > 0) {
            // Scanning downwards, each dot overwrites the previous one, so dot ends at the
            // leftmost dot of the last segment.
            if (s.charAt(i) == '.') {
                dot = i;
            }
            if (s.charAt(i) == '\\') {
                slash = i;
                break;
            }
            --i;
        }
        if (slash != -1 && dot != -1) {
            return s.substring(slash + 1, dot);
        }
        return s;
    }

    // Parses tab-separated key names into key codes; entries ending in "MS" are stored as the number plus 32768
    public static void parseKeyNames(final String s, final int[] array) {
        // The map is built on the first call only; later calls reuse it.
        if (KeyMapper.keyNames == null) {
            (KeyMapper.keyNames = new HashMap()).put("ESC", 27);
            KeyMapper.keyNames.put("DEL", 46);
            KeyMapper.keyNames.put("BACKSPACE", 8);
            KeyMapper.keyNames.put("SPACE", 32);
            KeyMapper.keyNames.put("ENTER", 13);
            KeyMapper.keyNames.put("HOME", 36);
            KeyMapper.keyNames.put("END", 35);
            KeyMapper.keyNames.put("PGUP", 33);
            KeyMapper.keyNames.put("PGDN", 34);
            KeyMapper.keyNames.put("TAB", 9);
            KeyMapper.keyNames.put("CAPS", 20);
            KeyMapper.keyNames.put("ALT", 164);
            KeyMapper.keyNames.put("LALT", 164);
            KeyMapper.keyNames.put("RALT", 165);
            KeyMapper.keyNames.put("CTRL", 162);
            KeyMapper.keyNames.put("LCTRL", 162);
            KeyMapper.keyNames.put("RCTRL", 163);
            KeyMapper.keyNames.put("SHIFT", 160);
            KeyMapper.keyNames.put("LSHIFT", 160);
            KeyMapper.keyNames.put("RSHIFT", 161);
            KeyMapper.keyNames.put("WIN", 91);
            KeyMapper.keyNames.put("WINKEY", 1091);
            KeyMapper.keyNames.put("LEFT", 37);
            KeyMapper.keyNames.put("RIGHT", 39);
            KeyMapper.keyNames.put("UP", 38);
            KeyMapper.keyNames.put("DOWN", 40);
            KeyMapper.keyNames.put("LBUTTON", 1);
            KeyMapper.keyNames.put("RBUTTON", 2);
            KeyMapper.keyNames.put("MBUTTON", 4);
            KeyMapper.keyNames.put("X1BUTTON", 5);
            KeyMapper.keyNames.put("X2BUTTON", 6);
            KeyMapper.keyNames.put("WHEELUP", 124);
            KeyMapper.keyNames.put("WHEELDOWN", 125);
            KeyMapper.keyNames.put("WHEELLEFT", 126);
            KeyMapper.keyNames.put("WHEELRIGHT", 127);
            KeyMapper.keyNames.put("F1", 112);
            KeyMapper.keyNames.put("F2", 113);
            KeyMapper.keyNames.put("F3", 114);
            KeyMapper.keyNames.put("F4", 115);
            KeyMapper.keyNames.put("F5", 116);
            KeyMapper.keyNames.put("F6", 117);
            KeyMapper.keyNames.put("F7", 118);
            KeyMapper.keyNames.put("F8", 119);
            KeyMapper.keyNames.put("F9", 120);
            KeyMapper.keyNames.put("F10", 121);
            KeyMapper.keyNames.put("F11", 122);
            KeyMapper.keyNames.put("F12", 123);
            KeyMapper.keyNames.put("NUMPAD LEFT", 100);
            KeyMapper.keyNames.put("NUMPAD UP", 104);
            KeyMapper.keyNames.put("NUMPAD RIGHT", 102);
            KeyMapper.keyNames.put("NUMPAD DOWN", 98);
            KeyMapper.keyNames.put("NUMPAD 0", 96);
            KeyMapper.keyNames.put("NUMPAD 1", 97);
            KeyMapper.keyNames.put("NUMPAD 2", 98);
            KeyMapper.keyNames.put("NUMPAD 3", 99);
            KeyMapper.keyNames.put("NUMPAD 4", 100);
            KeyMapper.keyNames.put("NUMPAD 5", 101);
            KeyMapper.keyNames.put("NUMPAD 6", 102);
            KeyMapper.keyNames.put("NUMPAD 7", 103);
            KeyMapper.keyNames.put("NUMPAD 8", 104);
            KeyMapper.keyNames.put("NUMPAD 9", 105);
            KeyMapper.keyNames.put("NUMPAD /", 111);
            KeyMapper.keyNames.put("NUMPAD *", 106);
            KeyMapper.keyNames.put("NUMPAD -", 109);
            KeyMapper.keyNames.put("NUMPAD +", 107);
            KeyMapper.keyNames.put("NUMPAD .", 110);
            // Every gamepad code carries the 0x1000 bit and lies in 4097..4112, the range
            // isGamepadButton accepts.
            KeyMapper.keyNames.put("GAMEPAD UP", 4099);
            KeyMapper.keyNames.put("GAMEPAD DOWN", 4100);
            KeyMapper.keyNames.put("GAMEPAD LEFT", 4097);
            KeyMapper.keyNames.put("GAMEPAD RIGHT", 4098);
            KeyMapper.keyNames.put("GAMEPAD A", 4101);
            KeyMapper.keyNames.put("GAMEPAD B", 4102);
            KeyMapper.keyNames.put("GAMEPAD X", 4103);
            KeyMapper.keyNames.put("GAMEPAD Y", 4104);
            KeyMapper.keyNames.put("GAMEPAD L1", 4105);
            KeyMapper.keyNames.put("GAMEPAD L2", 4109);
            KeyMapper.keyNames.put("GAMEPAD R1", 4106);
            KeyMapper.keyNames.put("GAMEPAD R2", 4110);
            KeyMapper.keyNames.put("GAMEPAD SELECT", 4107);
            KeyMapper.keyNames.put("GAMEPAD START", 4108);
            KeyMapper.keyNames.put("GAMEPAD LTHUMB", 4111);
            KeyMapper.keyNames.put("GAMEPAD RTHUMB", 4112);
        }
        // Upper-casing with the English locale makes names match case-insensitively without
        // locale-specific letter changes, and single letters become the 65..90 bytes toKeyCode
        // expects.
        final String[] split = s.toUpperCase(Locale.ENGLISH).split("\t");
        // Unused slots stay -1, so an empty string or a list of only unknown names leaves the
        // whole array at -1.
        for (int i = 0; i < array.length; ++i) {
            array[i] = -1;
        }
        int n = 0;
        // Stops once the array is full and ignores any further names. Unrecognised names are
        // skipped without using a slot, so the names a, foo and ctrl give 65, 162, then -1s.
        for (int j = 0; j < split.length && n < array.length; ++j) {
            if (split[j].length() == 1) {
                // A single character is stored as its first byte. Accepted are 48..90 (digits,
                // upper-case letters and the characters between them) plus the listed punctuation;
                // anything else, including a space, is skipped.
                final int i = split[j].getBytes()[0];
                if ((i < 48 || i > 90) && i != 96 && i != 61 && i != 45 && i != 91 && i != 93 && i != 59 && i != 39 && i != 92 && i != 44 && i != 46 && i != 47) {
                    continue;
                }
                array[n++] = i;
            }
            else {
                final Integer code = (Integer) KeyMapper.keyNames.get(split[j]);
                if (code != null) {
                    array[n++] = code;
                }
                else {
                    if (!split[j].endsWith("MS")) {
                        continue;
                    }
                    // For example, 250ms becomes 250 + 32768 = 33018. A prefix that is not an
                    // integer, such as FASTMS, makes Integer.parseInt throw NumberFormatException
                    // out of this method, leaving the array partly filled.
                    array[n++] = Integer.parseInt(split[j].substring(0, split[j].length() - 2)) + 32768;
                }
            }
        }
    }

}
