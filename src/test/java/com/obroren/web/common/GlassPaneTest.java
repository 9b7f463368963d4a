/*
 * Paints a GlassPane into an image and counts the blue text rows to check the cover view. It also
 * checks the message rewrite that applies when the fmuser.name system property is set.
 */
package com.obroren.web.common;

import static org.junit.Assert.assertEquals;

import com.obroren.web.secsan.AwtUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The glass pane's cover view, and its message rewrite for a Fabric Manager user. */
public class GlassPaneTest {

    @BeforeClass
    public static void startedFromFabricManager() {
        // read once, when GlassPane loads
        System.setProperty("fmuser.name", "fmadmin");
    }

    /** Paints the pane and counts the message lines drawn, 17 pixels apart from y=20. */
    private static int linesDrawn(GlassPane glass) {
        glass.setSize(700, 200);
        BufferedImage img = new BufferedImage(700, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        glass.paintComponent(g);
        g.dispose();
        // The bottom-right pixel must be the light-gray cover background, which shows that the
        // pane filled its whole size.
        assertEquals(Color.lightGray.getRGB(), img.getRGB(699, 199));
        int lines = 0;
        // Band n covers rows 9+17n to 21+17n. Counting stops at the first band with no blue pixel,
        // and lines is increased once more after it. For three drawn lines, lines ends at 4 and
        // the method returns 3.
        for (boolean found = true; found; lines++) {
            found = false;
            for (int y = 9 + 17 * lines; y < 22 + 17 * lines && y < 200; y++)
                for (int x = 0; x < 700; x++)
                    found |= img.getRGB(x, y) == Color.blue.getRGB();
        }
        return lines - 1;
    }

    @Test
    public void coverViewDrawsTheMessageLines() {
        JFrame frame = new JFrame();
        GlassPane glass = AwtUtil.getGlassPane(frame);
        assertEquals(glass, frame.getRootPane().getGlassPane());
        // The expected count is three, so the empty line between "Line two" and "Line three" gets
        // no band of its own.
        glass.setMessage("Line one\nLine two\n\nLine three");
        glass.setVisible(GlassPane.COVER_VIEW_OPTION, true);
        assertEquals(GlassPane.COVER_VIEW_OPTION, glass.getOption());
        assertEquals(3, linesDrawn(glass));

        glass.setMessage("Session expired. " + GlassPane.MSG_CLOSE_WEBTOOLS);
        // With fmuser.name set, the close-WebTools text is expected to draw five lines after
        // another sentence, but only one line when it stands alone.
        assertEquals(5, linesDrawn(glass));
        glass.setMessage(GlassPane.MSG_CLOSE_WEBTOOLS);
        assertEquals(1, linesDrawn(glass));
        frame.dispose();
    }
}
