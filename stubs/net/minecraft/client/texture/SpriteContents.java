// Stand-in for Minecraft's SpriteContents (named net.minecraft.client.texture.SpriteContents, as
// the mod's mixin names it) and its Animation: an animated sprite that steps frames and uploads.
package net.minecraft.client.texture;

public class SpriteContents {
    public class Animation {
        public int frame, uploads;

        public void tick(int frameX, int frameY) {
            frame++;
            upload(frameX, frameY);
        }

        public void upload(int frameX, int frameY) { uploads++; }

        public void tick() { tick(0, 0); }
    }
}
