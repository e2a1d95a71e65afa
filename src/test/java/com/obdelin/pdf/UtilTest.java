/*
 * Unit tests fix the expected output of the emptiness, password, file-size and MD5 helpers for
 * chosen inputs, including edge cases.
 */
package com.obdelin.pdf;

import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.MD5;
import com.obdelin.pdf.util.StringUtil;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilTest {

    @Test
    public void emptyMeansNullAnEmptyStringOrAnEmptyArray() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertTrue(StringUtil.isEmpty(new File[0]));
        assertFalse(StringUtil.isEmpty("a"));
        assertFalse(StringUtil.isEmpty(new File[]{new File("a")}));
        // An Integer zero is not empty; only null, empty strings and empty arrays are.
        assertFalse(StringUtil.isEmpty(0));
        assertTrue(StringUtil.isNotEmpty(new Data()));
    }

    @Test
    public void passwordsAreSixToSixteenLettersOrDigits() {
        assertTrue(StringUtil.checkPassword("abc123"));
        assertTrue(StringUtil.checkPassword("ABCDEFGHIJ123456"));
        // Five and seventeen characters sit just outside the accepted six-to-sixteen range.
        assertFalse(StringUtil.checkPassword("abc12"));
        assertFalse(StringUtil.checkPassword("ABCDEFGHIJ1234567"));
        assertFalse(StringUtil.checkPassword("abc 123"));
        // Eight characters, but Chinese letters fail, so only ASCII letters and digits pass.
        assertFalse(StringUtil.checkPassword("密码123456"));
    }

    @Test
    public void fileSizesAreGivenInTheLargestFittingUnit() {
        assertEquals("1023B", StringUtil.getFileSize(1023));
        assertEquals("1.00KB", StringUtil.getFileSize(1024));
        // 1572864 is 1.5 × 1024 × 1024, so the megabyte unit applies, with two decimals.
        assertEquals("1.50MB", StringUtil.getFileSize(1572864));
        // 2147483648 is 2 × 1024³ and exceeds int, hence the long literal.
        assertEquals("2.00GB", StringUtil.getFileSize(2147483648L));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.encrypt("123456"));
    }
}
