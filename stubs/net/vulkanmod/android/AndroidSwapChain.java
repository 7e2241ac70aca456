// Stand-in for the Android swap chain class of a separate Vulkan renderer mod
// (net.vulkanmod.android.AndroidSwapChain): an image count, a present mode and a present counter.
package net.vulkanmod.android;

public class AndroidSwapChain {
    private int imageCount;
    private int presentMode;
    public int presented;

    /** Sets up a FIFO chain of two images. */
    public void init() {
        imageCount = 2;
        presentMode = 2; // VK_PRESENT_MODE_FIFO_KHR
    }

    public void presentImage() { presented++; }

    public int getImageCount() { return imageCount; }

    public int getPresentMode() { return presentMode; }
}
