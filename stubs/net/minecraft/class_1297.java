// Stand-in for Minecraft's Entity (intermediary class_1297): a position, the previous tick's
// position, a size and the box they make.
package net.minecraft;

public class class_1297 {
    private double x, y, z;
    public double field_6014, field_6036, field_5969; // previous x, y, z
    private final float width, height;

    public class_1297(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_17681() { return width; }
    public float method_17682() { return height; }

    /** setPosition; the old position becomes the previous one. */
    public void method_5814(double x, double y, double z) {
        field_6014 = this.x; field_6036 = this.y; field_5969 = this.z;
        this.x = x; this.y = y; this.z = z;
    }

    public class_238 method_5829() {
        double h = width / 2.0;
        return new class_238(x - h, y, z - h, x + h, y + height, z + h);
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
