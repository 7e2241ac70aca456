// Stand-in for Minecraft's TitleScreen (intermediary class_442): the menu the game starts on.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }

    @Override
    protected void method_25426() {
        // Only Options and Quit here; the game's also offers Singleplayer and Multiplayer.
        int x = field_22789 / 2 - 100;
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"),
                b -> field_22787.method_1507(new class_429(this, field_22787.field_1690)))
                .method_46434(x, field_22790 / 4 + 72, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.quit"),
                b -> field_22787.method_1592())
                .method_46434(x + 102, field_22790 / 4 + 72, 98, 20).method_46431());
    }
}
