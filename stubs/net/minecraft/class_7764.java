// Stand-in for Minecraft's SpriteContents (intermediary class_7764) and its Animation
// (class_5790): an animated sprite that steps frames and uploads.
package net.minecraft;

public class class_7764 {
    public class class_5790 {
        public int frame, uploads;

        public void tick(int frameX, int frameY) {
            frame++;
            upload(frameX, frameY);
        }

        public void upload(int frameX, int frameY) { uploads++; }

        public void tick() { tick(0, 0); }
    }
}
