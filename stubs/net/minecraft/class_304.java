// Stand-in for Minecraft's KeyBinding (intermediary class_304): a key that counts its presses.
package net.minecraft;

public class class_304 {
    public final String translationKey;
    public final String category;
    public int code;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** The host calls this when the bound key goes down. */
    public void press() { timesPressed++; }

    /** wasPressed: consumes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
