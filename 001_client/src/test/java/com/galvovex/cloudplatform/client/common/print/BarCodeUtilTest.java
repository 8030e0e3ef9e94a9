/*
 * Paints a page id with its Luhn check digit as a QR code into a white image. The image is decoded
 * with BarCodeUtil, and the test checks that exactly that text comes back and still passes the
 * check. It also shows that one changed digit fails the check.
 */
package com.galvovex.cloudplatform.client.common.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.Result;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class BarCodeUtilTest {

    /** A page id printed as a QR code by dot-matrix printing is read back as the camera screen reads it. */
    @Test
    void printedPageIdIsReadBackAndPassesTheCheck() {
        String pId = "2" + "17" + "40392";
        // Luhn.generate gives the check digit, which is appended to the id.
        String pageId = pId + Luhn.generate(pId);

        BufferedImage sheet = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 400);
        // The 50-pixel offset leaves a white margin, and the scale makes each drawing unit ten
        // pixels, so the code is drawn large enough to decode.
        g.translate(50, 50);
        g.scale(10, 10);
        g.setColor(Color.BLACK);
        BarCodeUtil.paintQrCode(g, pageId, 26.0, 300, 2);
        g.dispose();

        List<Result> results = BarCodeUtil.decode(sheet, null);
        assertEquals(1, results.size());
        assertEquals(pageId, results.get(0).getText());
        assertTrue(Luhn.check(results.get(0).getText()));

        // The digit at index 3 is raised by one, with 9 wrapping to 0, so it always differs; a
        // Luhn check catches any single changed digit.
        char changed = pageId.charAt(3) == '9' ? '0' : (char) (pageId.charAt(3) + 1);
        assertFalse(Luhn.check(pageId.substring(0, 3) + changed + pageId.substring(4)));
    }
}
