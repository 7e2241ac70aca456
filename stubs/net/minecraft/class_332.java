// Stand-in for Minecraft's DrawContext (intermediary class_332): not a renderer. It paints fills
// and text with Java2D into an image the size of the window, so the host can save a screen as PNG.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    public final BufferedImage image;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(int width, int height) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        g.setColor(new Color(0xFF1A1A26, true)); // the frame's clear colour
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawText */
    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        int c = (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
        g.setColor(new Color(c, true));
        g.drawString(text.replaceAll("§.", ""), x, y + 8); // § codes pick colours in the game's font
        return x + class_327.width(text);
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 tr, String text, int x, int y, int color) {
        return method_51433(tr, text, x, y, color, true);
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new Rectangle(x1, y1, x2 - x1, y2 - y1));
        g.setClip(scissors.peek());
    }

    /** disableScissor */
    public void method_44380() {
        if (!scissors.isEmpty()) scissors.pop();
        g.setClip(scissors.peek());
    }
}
