/*
 * Modal screen for the rendering-engine change: the init method adds two buttons centred in a
 * panel, and the draw method paints a dimmed overlay, a bordered panel with an accent bar, a
 * centred title and five lines of text, then lets the base class draw on top. Both methods compute
 * the same panel rectangle on their own, so a size change must be made in both places or the
 * buttons drift off the panel.
 */
package com.dorvevel.engine.hud;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Centred modal shown after the rendering engine setting has changed.
 *
 * The change only takes effect after a full restart, so the player can either
 * exit Minecraft now or return to the previous screen and restart later.
 */
public class VulkanEngineRestartScreen extends class_437 {

    // ── Theme colors ──────────────────────────────────────────────────────
    private static final int BG_OVERLAY  = 0xCC060A14;
    private static final int BG_PANEL    = 0xFF0D1626;
    private static final int BG_BORDER   = 0xFF1E2D42;
    private static final int C_ACCENT    = 0xFFFF6B00;   // orange top bar
    private static final int C_RED       = 0xFFFF4455;   // danger / warning label
    private static final int C_YELLOW    = 0xFFFFD966;   // title line
    private static final int C_WHITE     = 0xFFE8EDF5;   // body text
    private static final int C_DESC      = 0xFF7A8699;   // muted description
    private static final int BTN_EXIT_BG = 0xFF3D1218;

    // ── State ─────────────────────────────────────────────────────────────
    private final class_437 parent;

    /**
     * The parent screen is kept only so the second button can return to it.
     */
    public VulkanEngineRestartScreen(class_437 parent) {
        super(class_2561.method_43470("Rendering Engine Changed"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel is 360 wide but keeps 20 px on each side when narrower; with a 400×300 screen,
        // panW = 360, panX = 20, panY = 50.
        int panW = Math.min(360, field_22789 - 40);
        int panH = 200;
        int panX = (field_22789 - panW) / 2;
        int panY = (field_22790  - panH) / 2;

        int btnW = 180, btnH = 24;
        int btnX = panX + (panW - btnW) / 2;
        // The first button sits 18 px above the panel's bottom edge; in the 400×300 example, btnX
        // = 110 and btnY = 50 + 200 − 24 − 18 = 208.
        int btnY = panY + panH - btnH - 18;

        method_37063(class_4185.method_46430(
                class_2561.method_43470("EXIT MINECRAFT"),
                btn -> class_310.method_1551().method_1592()
        ).method_46434(btnX, btnY, btnW, btnH).method_46431());

        int keepX = panX + (panW - btnW) / 2;
        // The second button is stacked one button height plus a 6 px gap above the first, so y =
        // 208 − 24 − 6 = 178 in the example.
        int keepY = btnY - btnH - 6;

        // The click does nothing if field_22787 is null, so the screen stays open in that case.
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Keep Playing (restart later)"),
                btn -> { if (field_22787 != null) field_22787.method_1507(parent); }
        ).method_46434(keepX, keepY, btnW, btnH).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mX, int mY, float partial) {
        // Overlay background
        ctx.method_25294(0, 0, field_22789, field_22790, BG_OVERLAY);

        // This must match the rectangle in method_25426, or the frame is drawn away from the
        // buttons.
        int panW = Math.min(360, field_22789 - 40);
        int panH = 200;
        int panX = (field_22789 - panW) / 2;
        int panY = (field_22790  - panH) / 2;

        // Panel body
        ctx.method_25294(panX, panY, panX + panW, panY + panH, BG_PANEL);
        // Border
        ctx.method_25294(panX,           panY,           panX + panW,     panY + 1,       BG_BORDER);
        // Each border strip is 1 px thick, drawn along the bottom, left and right edges after the
        // top one.
        ctx.method_25294(panX,           panY + panH - 1,panX + panW,     panY + panH,    BG_BORDER);
        ctx.method_25294(panX,           panY,           panX + 1,        panY + panH,    BG_BORDER);
        ctx.method_25294(panX + panW - 1,panY,           panX + panW,     panY + panH,    BG_BORDER);
        // Orange top accent bar
        ctx.method_25294(panX, panY, panX + panW, panY + 4, C_ACCENT);

        // Warning label
        String title = "⚠  RENDERING ENGINE CHANGED";
        int titleW = field_22793.method_1727(title);
        // The title is centred by its measured pixel width and placed 14 px below the panel top,
        // under the 4 px accent bar.
        ctx.method_51433(field_22793, title, panX + (panW - titleW) / 2, panY + 14,
                C_YELLOW, false);

        // Text rows step 11 px, with 4 extra px after the white warning pair, so rows fall at 36,
        // 47, 62, 73 and 84 px below the panel top, clear of the upper button at 128.
        int lx = panX + 16, ly = panY + 36, lh = 11;
        ctx.method_51433(field_22793, "WARNING: Changing the rendering engine requires",
                lx, ly, C_WHITE, false); ly += lh;
        ctx.method_51433(field_22793, "a full game restart to take effect.",
                lx, ly, C_WHITE, false); ly += lh + 4;
        ctx.method_51433(field_22793, "The change has been saved to cloudeengine.json.",
                lx, ly, C_DESC, false); ly += lh;
        ctx.method_51433(field_22793, "Click EXIT to apply it now, or keep playing",
                lx, ly, C_DESC, false); ly += lh;
        ctx.method_51433(field_22793, "and restart Minecraft manually later.",
                lx, ly, C_DESC, false);

        // The base class draws last, so anything it paints appears over the overlay and panel
        // filled above.
        super.method_25394(ctx, mX, mY, partial);
    }

    @Override
    public boolean method_25422() { return false; }
    @Override
    public boolean method_25421() { return true; }
}
