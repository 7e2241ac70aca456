/*
 * Builds and runs a full-screen settings panel with nine tabs. Each tab is a scrolling list of
 * rows that read or change the shared DorvevelEngineConfig, change the client's own options, or
 * show live engine statistics. rebuildRows fills the list for the active tab from lambdas bound to
 * the config instance current at that moment, then narrows it by the search text. Each frame
 * refreshes every row's cached text and paints the header, tab bar, list, scrollbar and footer in
 * that order. Mouse handlers send clicks to the profile badge, a tab, the scrollbar or a row's
 * control, and keyboard handlers feed a small digit editor for some stepper rows.
 */
package com.dorvevel.engine.hud;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.vulkan.UpdateChecker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7172;

/**
 * Layout fields are recomputed by method_25426 from the screen width. Scroll, search, edit and
 * snapshot state live on the instance, so they persist when that method runs again. The row lists
 * are rebuilt whenever the tab, the search text or the profile changes.
 */
public class DorvevelEngineOptimizationScreen extends class_437 {

    /**
     * Colours are ARGB ints with alpha in the top byte, handed straight to the fill and text
     * calls. BG's alpha is below 0xFF, so the full-screen overlay does not completely hide what
     * was drawn under it.
     */
    private static final int BG          = 0xF5060B12;
    private static final int BG_HEADER   = 0xFF040810;
    private static final int BG_PANEL    = 0xFF0B1220;
    private static final int BG_ROW_A    = 0xFF0F1826;
    private static final int BG_ROW_B    = 0xFF0B1220;
    private static final int BG_ROW_HOV  = 0xFF162238;
    private static final int BG_SECTION  = 0xFF050910;
    private static final int BG_TAB_ACT  = 0xFF10192E;
    private static final int BG_TABBAR   = 0xFF070B16;
    private static final int BG_BTN_ON   = 0xFF0A2832;
    private static final int BG_BTN_OFF  = 0xFF22090C;
    private static final int BG_STEP     = 0xFF0E1928;
    private static final int BG_SEARCH   = 0xFF08101E;
    private static final int BG_FOOTER   = 0xFF040810;

    /**
     * C_TAB_ACT equals C_ACCENT. C_ACCENT also marks on-toggles, section bars, the header and
     * footer lines and the scrollbar thumb, so changing it recolours those as well.
     */
    private static final int C_ACCENT    = 0xFF00C8D4;
    private static final int C_ACCENT2   = 0xFF22E8F5;
    private static final int C_CYAN      = 0xFF29C5D6;
    private static final int C_GREEN     = 0xFF2ECC71;
    private static final int C_RED       = 0xFFE74C3C;
    private static final int C_YELLOW    = 0xFFF0C040;
    private static final int C_WHITE     = 0xFFECF0F1;
    private static final int C_LABEL     = 0xFFBDC3C7;
    private static final int C_DESC      = 0xFF7F8C8D;
    private static final int C_MUTED     = 0xFF4A5568;
    private static final int C_SEP       = 0xFF101D30;
    private static final int C_BORDER    = 0xFF162438;
    private static final int C_TAB_ACT   = 0xFF00C8D4;

    /**
     * Vertical layout in screen pixels. The header takes 44 and the tab bar plus search strip
     * takes 48, so the list starts at y = 92 and ends FOOTER_H (34) above the bottom edge.
     */
    private static final int HEADER_H    = 44;
    private static final int TAB_ROW_H   = 26;
    private static final int SEARCH_H    = 22;

    /**
     * The search strip sits directly under the tab row inside this band. placeSearchField puts its
     * box at y = 44 + 26 + 1 = 71 with height 20, inside the strip's 70..92 range.
     */
    private static final int TABBAR_H    =
            TAB_ROW_H + SEARCH_H;
    private static final int FOOTER_H    = 34;
    /**
     * Every list row is exactly ROW_H tall, section headers included. Click hit-testing divides by
     * this value and wheel scrolling multiplies by it, so rows of a different height would break
     * both.
     */
    private static final int ROW_H       = 26;
    private static final int PAD         = 10;

    /**
     * Size of the ON/OFF pill drawn at the right of toggle rows. The whole row is the click
     * target, not just the pill.
     */
    private static final int BTN_W       = 54;
    private static final int BTN_H       = 14;

    /**
     * Width of the scrollbar gutter at the panel's right edge. contentRight() stops rows 2 px
     * short of it, at panelX1 - 7.
     */
    private static final int SCROLL_W    = 5;
    private static final int SCROLL_SPD  = ROW_H;

    /**
     * Width of the minus and plus buttons on stepper rows. drawStepper and the click handler both
     * place them through stepperButtonPositions, so the drawn and clickable areas match.
     */
    private static final int STEP_BTN    = 18;

    /**
     * Horizontal panel bounds, where panelW is panelX1 - panelX0. They are set in method_25426
     * before any drawing or hit-testing reads them.
     */
    private int panelX0, panelX1, panelW;

    /**
     * Tab titles, indexed by activeTab. Index 2 goes to buildMcRows and every other index goes to
     * the matching case in rebuildRows, so reordering this array changes which rows each title
     * shows.
     */
    private static final String[] TABS = {
        "Render", "Entity", "MC Settings", "Perf", "Network", "Vulkan", "Stats", "Boost", "Aggressive"
    };
    /**
     * Index into TABS. It changes only on a tab click, and that click also clears the search.
     */
    private int activeTab   = 0;

    /**
     * Number of pixels the list is scrolled down, kept within 0..maxScroll by recomputeScroll and
     * by each scroll handler. maxScroll is the total list height minus the visible height, clamped
     * at 0.
     */
    private int scrollOffset = 0;
    private int maxScroll    = 0;
    /**
     * Thumb-drag state. The pointer y and the scroll offset at the moment of the press are kept,
     * so the drag handler moves the list by the pointer's total travel instead of adding up deltas
     * from each event.
     */
    private boolean scrollDragging   = false;
    private int scrollDragStartY     = 0;
    private int scrollDragStartOff   = 0;

    /**
     * The text box created in placeSearchField, or null when no text renderer could be found.
     * searchQuery outlives the box, so a re-created box can be refilled with it.
     */
    private class_342 searchField = null;
    private String    searchQuery = "";

    /**
     * Inline number-entry state for one stepper row. editRowLabel names the row being edited and
     * is null when no entry is open. editBuffer holds the typed digits. editCommit, set by
     * startEdit, writes the parsed value and clears this state.
     */
    private String        editRowLabel   = null;
    private String        editBuffer     = "";
    private int           editMin        = 0;
    private int           editMax        = 0;
    private Runnable      editCommit     = null;

    /**
     * Screen that is shown again when this one closes through method_25419.
     */
    private final class_437 parent;
    /**
     * Config copy that Cancel restores. A fresh copy replaces it when Save is pressed or the
     * hardware profile is cycled, so Cancel undoes only the changes made since the last of those.
     */
    private DorvevelEngineConfig savedCfg;

    /**
     * rows is the list that is drawn and clicked. allRows keeps the whole tab's list so the search
     * filter can be applied to it. rebuildRows clears and refills both together.
     */
    private final List<RowDef> rows    = new ArrayList<>();
    private final List<RowDef> allRows = new ArrayList<>();

    /**
     * SECTION rows are headers with no control. TOGGLE rows flip a boolean when clicked, INFO rows
     * show read-only text, and STEPPER rows have minus and plus buttons around a value.
     */
    private enum RowKind { SECTION, TOGGLE, INFO, STEPPER }

    /**
     * One list row. The factories below set only the fields that match the row's kind and leave
     * the others null, and the draw and click code checks kind before using any of them.
     */
    private static final class RowDef {
        final RowKind          kind;
        final String           label;
        Supplier<Boolean>      boolGet;
        Runnable               onToggle;
        Supplier<String>       strGet;
        /**
         * Last text produced by strGet or stepVal. It is refreshed once per frame and after a
         * stepper click, so within a frame drawing and button placement use the same string.
         */
        String                 cached = "";
        Supplier<String>       stepVal;
        Runnable               stepDown;
        Runnable               stepUp;

        private RowDef(RowKind k, String l) { kind = k; label = l; }

        /**
         * Section headers carry only a label. The search filter skips them and does not test their
         * text.
         */
        static RowDef section(String l) {
            return new RowDef(RowKind.SECTION, l);
        }
        /**
         * Toggle state is read from g at draw time rather than cached. t runs on a click anywhere
         * in the row.
         */
        static RowDef toggle(String l, Supplier<Boolean> g, Runnable t) {
            RowDef r = new RowDef(RowKind.TOGGLE, l);
            r.boolGet = g; r.onToggle = t; return r;
        }
        /**
         * The supplier runs once here, through safe, so the row already has text before the first
         * frame's refresh.
         */
        static RowDef info(String l, Supplier<String> g) {
            RowDef r = new RowDef(RowKind.INFO, l);
            r.strGet = g; r.cached = safe(g); return r;
        }
        /**
         * down and up are the minus and plus actions. The row only runs them and re-reads val, so
         * each action has to clamp and persist its own value.
         */
        static RowDef stepper(String l, Supplier<String> val, Runnable down, Runnable up) {
            RowDef r = new RowDef(RowKind.STEPPER, l);
            r.stepVal = val; r.stepDown = down; r.stepUp = up;
            r.cached = safe(val); return r;
        }
        /**
         * Re-runs the value supplier for INFO and STEPPER rows. SECTION and TOGGLE rows are left
         * unchanged.
         */
        void refresh() {
            if (kind == RowKind.INFO    && strGet != null) cached = safe(strGet);
            if (kind == RowKind.STEPPER && stepVal != null) cached = safe(stepVal);
        }
        /**
         * An exception thrown by a supplier becomes the text "-", so one failing statistic does
         * not stop the rest of the list from drawing.
         */
        private static String safe(Supplier<String> s) {
            try { return s.get(); } catch (Exception e) { return "-"; }
        }
    }

    /**
     * The title text goes to the superclass and parent is kept for method_25419. Layout and rows
     * are not built until method_25426 runs.
     */
    public DorvevelEngineOptimizationScreen(class_437 parent) {
        super(class_2561.method_43470("DorvevelEngine Settings"));
        this.parent = parent;
    }

    /**
     * Returns the client stored on the screen, or class_310.method_1551() when that field is still
     * null. Callers still check the result for null.
     */
    private class_310 safeClient() {
        if (this.field_22787 != null) return this.field_22787;
        return class_310.method_1551();
    }

    /**
     * Lays out the screen for its current size. Everything here is recalculated from field_22789
     * except the config snapshot, which is guarded below.
     */
    @Override
    protected void method_25426() {
        // The side margin is a seventh of the width, clamped to 30..80. At a width of 427 it is
        // 61, giving panelX0 = 61 and panelX1 = 366. At 854 the cap gives 80 and a 694-pixel
        // panel.
        int margin = Math.max(30, Math.min(80, this.field_22789 / 7));
        panelX0 = margin;
        panelX1 = this.field_22789 - margin;
        panelW  = panelX1 - panelX0;

        // Keeps a copy, not the live instance, so that later edits do not change the baseline. It
        // is taken on the first init only, so a resize or a return from the restart prompt keeps it.
        if (savedCfg == null) savedCfg = DorvevelEngineConfig.copy(DorvevelEngineConfig.get());
        // Rows are built first so that recomputeScroll sees the new height. Next come the buttons,
        // which also re-add the previous search box. Last, placeSearchField hands that box to
        // method_37066 and adds a new one sized to the new panel.
        rebuildRows();
        placeButtons();
        placeSearchField();
    }

    /**
     * The previous box, if any, is passed to method_37066 before a new one is built, so running
     * setup again does not stack boxes.
     */
    private void placeSearchField() {
        if (searchField != null) method_37066(searchField);
        class_327 tr = safeTextRenderer();
        // Without a text renderer no box is created and searchField stays null. Each later use of
        // searchField checks for null.
        if (tr == null) { searchField = null; return; }

        // The box spans the panel minus PAD on each side and sits 1 px below the tab row, inside
        // the 22-pixel strip that drawTabBar paints.
        int sfY = HEADER_H + TAB_ROW_H + 1;
        int sfX = panelX0 + PAD;
        int sfW = panelW - PAD * 2;
        searchField = new class_342(tr, sfX, sfY, sfW, 20,
                class_2561.method_43470("Search settings..."));
        // Input is capped at 64 characters.
        searchField.method_1880(64);
        searchField.method_1858(true);
        searchField.method_47404(class_2561.method_43470("Search..."));
        // The remembered query is written into the box before the change listener is attached, so
        // a resize keeps the filter in the new box.
        searchField.method_1852(searchQuery);
        // Each change to the text rebuilds the rows, and that rebuild also resets the scroll
        // position to the top.
        searchField.method_1863(text -> {
            searchQuery = text;
            rebuildRows();
        });
        method_37063(searchField);
    }

    /**
     * The list occupies y from HEADER_H + TABBAR_H down to FOOTER_H above the bottom. With a
     * height of 480 that is 92..446.
     */
    private int listY0() { return HEADER_H + TABBAR_H; }
    private int listY1() { return this.field_22790 - FOOTER_H; }
    /**
     * Rows end 2 px left of the scrollbar gutter, so the gutter repaint in drawScrollbar does not
     * cover row content.
     */
    private int contentRight() { return panelX1 - SCROLL_W - 2; }

    /**
     * Clamps the scroll range to the current row count and height. With 40 rows of 26 px (1040)
     * and a visible height of 354, maxScroll is 686. If a filter leaves 10 rows (260 px),
     * maxScroll becomes 0 and the offset is pulled back to 0. It runs every frame as well as after
     * each rebuild, so a resize is picked up without any extra call.
     */
    private void recomputeScroll() {
        // Math.max(1, ...) keeps the height positive when the window is too short to fit both
        // header and footer.
        int visH   = Math.max(1, listY1() - listY0());
        maxScroll  = Math.max(0, rows.size() * ROW_H - visH);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    /**
     * Refills rows for activeTab. The lambdas capture cfg, which is the instance
     * DorvevelEngineConfig.get() returns at this moment, so this method must run again for the
     * rows to act on any instance installed later.
     */
    private void rebuildRows() {
        rows.clear();
        allRows.clear();
        // Scroll returns to the top on every rebuild: a tab switch, a profile change, and each
        // keystroke in the search box.
        scrollOffset = 0;
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        switch (activeTab) {
            // Render tab. Most toggles go through tog, which flips the named boolean field and
            // saves the config.
            case 0 -> {
                rows.add(RowDef.section("Rendering Pipeline"));
                rows.add(RowDef.toggle("Direct Buffer Pipeline",
                    () -> cfg.directBufferPipeline, () -> tog(cfg, "directBufferPipeline")));
                rows.add(RowDef.toggle("Render Layer Batching",
                    () -> cfg.renderLayerBatching, () -> tog(cfg, "renderLayerBatching")));
                rows.add(RowDef.toggle("Terrain Batching",
                    () -> cfg.terrainBatching, () -> tog(cfg, "terrainBatching")));
                rows.add(RowDef.toggle("Chunk Mesh Optimisation",
                    () -> cfg.chunkMeshOptimization, () -> tog(cfg, "chunkMeshOptimization")));
                rows.add(RowDef.toggle("Lighting Batcher",
                    () -> cfg.lightingBatcher, () -> tog(cfg, "lightingBatcher")));

                rows.add(RowDef.section("Culling"));
                rows.add(RowDef.toggle("Skip Sky Render",
                    () -> cfg.skipSkyRenderOptimization,
                    () -> tog(cfg, "skipSkyRenderOptimization")));

                rows.add(RowDef.section("Quality"));
                rows.add(RowDef.toggle("Fast Math LUT",
                    () -> cfg.fastMath, () -> tog(cfg, "fastMath")));
                rows.add(RowDef.toggle("Reduced Mipmap (Mobile)",
                    () -> cfg.reducedMipmapMobile, () -> tog(cfg, "reducedMipmapMobile")));
                rows.add(RowDef.toggle("AO Off (Mobile)",
                    () -> cfg.ambientOcclusionOffMobile,
                    () -> tog(cfg, "ambientOcclusionOffMobile")));
                rows.add(RowDef.toggle("Reduced Particle Physics",
                    () -> cfg.reducedParticlePhysics,
                    () -> tog(cfg, "reducedParticlePhysics")));

                rows.add(RowDef.section("Advanced Pipeline"));
                rows.add(RowDef.toggle("Light-Map Memoize",
                    () -> cfg.lightMapMemoize, () -> tog(cfg, "lightMapMemoize")));
                rows.add(RowDef.toggle("Vertex Packing (Short UV)",
                    () -> cfg.vertexPacking, () -> tog(cfg, "vertexPacking")));
                rows.add(RowDef.toggle("Chunk Frustum Culling",
                    () -> cfg.chunkFrustumCulling, () -> tog(cfg, "chunkFrustumCulling")));
                rows.add(RowDef.toggle("MatrixStack Pool",
                    () -> cfg.matrixStackPool, () -> tog(cfg, "matrixStackPool")));

                rows.add(RowDef.section("GPU Pipeline"));
                rows.add(RowDef.toggle("Unique Opaque Layer",
                    () -> cfg.uniqueOpaqueLayer, () -> tog(cfg, "uniqueOpaqueLayer")));
                rows.add(RowDef.toggle("Indirect Draw (MDI)",
                    () -> cfg.mdiEnabled, () -> tog(cfg, "mdiEnabled")));
                rows.add(RowDef.toggle("Back-Face Culling",
                    () -> cfg.backFaceCulling, () -> tog(cfg, "backFaceCulling")));
                rows.add(RowDef.toggle("Pipeline State Cache",
                    () -> cfg.vulkanPipelineStateCache, () -> tog(cfg, "vulkanPipelineStateCache")));
                rows.add(RowDef.toggle("Frames-In-Flight",
                    () -> cfg.framesInFlight, () -> tog(cfg, "framesInFlight")));
                rows.add(RowDef.toggle("Async Texture Streaming",
                    () -> cfg.asyncTextureStreaming, () -> tog(cfg, "asyncTextureStreaming")));

                rows.add(RowDef.section("Apex Engine"));
                rows.add(RowDef.toggle("Staging Buffer DMA",
                    () -> cfg.stagingBufferDma, () -> tog(cfg, "stagingBufferDma")));
                // Unlike tog, togRealtime follows the flip with a call to method_3279 on the
                // client's field_1769 when the client has one.
                rows.add(RowDef.toggle("Optimized Vertex Layout",
                    () -> cfg.optimizedVertexLayout, () -> togRealtime(cfg, "optimizedVertexLayout")));
                rows.add(RowDef.toggle("Dual Batch Terrain",
                    () -> cfg.dualBatchTerrain, () -> togRealtime(cfg, "dualBatchTerrain")));
                // Tier and API text is fetched from VulkanFeatureManager every frame through
                // refresh. A failure shows as "-".
                rows.add(RowDef.info("Tier",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().getTier().displayName));
                rows.add(RowDef.info("API",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().apiVersionString()));
            }

            // Entity tab. Each stepper action clamps first and then saves, so repeated clicks at a
            // limit keep writing the same value.
            case 1 -> {
                rows.add(RowDef.section("Entity Batching"));
                rows.add(RowDef.toggle("Entity Batching",
                    () -> cfg.entityBatching, () -> tog(cfg, "entityBatching")));
                rows.add(RowDef.toggle("Entity Stack Rendering",
                    () -> cfg.entityStackRendering, () -> tog(cfg, "entityStackRendering")));
                rows.add(RowDef.toggle("Entity Budget Manager",
                    () -> cfg.entityBudgetManager, () -> tog(cfg, "entityBudgetManager")));
                rows.add(RowDef.toggle("Adaptive Optimiser",
                    () -> cfg.adaptiveOptimizer, () -> tog(cfg, "adaptiveOptimizer")));

                rows.add(RowDef.section("Distance Culling"));
                rows.add(RowDef.toggle("Entity Render Culling",
                    () -> cfg.entityRenderCulling, () -> tog(cfg, "entityRenderCulling")));
                // Steps of 8 within 8..2048. From 16, down gives 8. From 8, down stays 8 because
                // max(8, 0) is 8. From 2044, up gives 2048 via min(2048, 2052). Clicking the value
                // opens typed entry; see the click handler.
                rows.add(RowDef.stepper("Entity Cull Distance",
                    () -> cfg.entityRenderCullDistance + " blocks",
                    () -> { cfg.entityRenderCullDistance = Math.max(8,    cfg.entityRenderCullDistance - 8); DorvevelEngineConfig.save(); },
                    () -> { cfg.entityRenderCullDistance = Math.min(2048, cfg.entityRenderCullDistance + 8); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.toggle("Shadow Culling",
                    () -> cfg.entityShadowCulling, () -> tog(cfg, "entityShadowCulling")));
                rows.add(RowDef.toggle("Animation Culling",
                    () -> cfg.entityAnimationCulling, () -> tog(cfg, "entityAnimationCulling")));

                rows.add(RowDef.section("Frame Budget"));
                rows.add(RowDef.toggle("Entity Frame Budget",
                    () -> cfg.entityFrameBudget, () -> tog(cfg, "entityFrameBudget")));
                // The value shows "off" while entityFrameBudget is false, but the buttons still
                // change entityFrameBudgetMax, so the number is kept for when the budget is turned
                // on. Steps of 10 within 10..5000.
                rows.add(RowDef.stepper("Budget Max (per frame)",
                    () -> cfg.entityFrameBudget ? String.valueOf(cfg.entityFrameBudgetMax) : "off",
                    () -> { cfg.entityFrameBudgetMax = Math.max(10,   cfg.entityFrameBudgetMax - 10); DorvevelEngineConfig.save(); },
                    () -> { cfg.entityFrameBudgetMax = Math.min(5000, cfg.entityFrameBudgetMax + 10);   DorvevelEngineConfig.save(); }));
                // Steps of 4 within 4..128 blocks. The value shows "off" while the frame-budget
                // toggle is false.
                rows.add(RowDef.stepper("Always Render Within",
                    () -> cfg.entityFrameBudget ? cfg.entityFrameBudgetMinDist + " blocks" : "off",
                    () -> { cfg.entityFrameBudgetMinDist = Math.max(4,   cfg.entityFrameBudgetMinDist - 4); DorvevelEngineConfig.save(); },
                    () -> { cfg.entityFrameBudgetMinDist = Math.min(128,  cfg.entityFrameBudgetMinDist + 4); DorvevelEngineConfig.save(); }));

                rows.add(RowDef.section("LOD"));
                rows.add(RowDef.toggle("Entity LOD",
                    () -> cfg.entityLod, () -> tog(cfg, "entityLod")));
                rows.add(RowDef.toggle("LOD Layer Culling",
                    () -> cfg.entityLodLayerCulling, () -> tog(cfg, "entityLodLayerCulling")));
                // An INFO row used as a note. The label carries the explanation and the supplier
                // only reports the current toggle state.
                rows.add(RowDef.info("  ↳ Skip outer skin/armour at 32+ blocks. Saves draw calls in PvP.",
                    () -> cfg.entityLodLayerCulling ? "ON — ~30% fewer entity draws" : "OFF"));
                rows.add(RowDef.toggle("Geometry LOD",
                    () -> cfg.geometryLod, () -> tog(cfg, "geometryLod")));

                rows.add(RowDef.section("Block Entities"));
                rows.add(RowDef.toggle("Extended BE Range",
                    () -> cfg.extendedBlockEntityRange, () -> tog(cfg, "extendedBlockEntityRange")));
                rows.add(RowDef.toggle("Block Entity Culling",
                    () -> cfg.blockEntityRenderCulling, () -> tog(cfg, "blockEntityRenderCulling")));
                // Steps of 4 within 4..512. Typed entry on this row accepts 8..512.
                rows.add(RowDef.stepper("BE Cull Distance",
                    () -> cfg.blockEntityRenderCulling ? cfg.blockEntityCullDistance + " blocks" : "off",
                    () -> { cfg.blockEntityCullDistance = Math.max(4,   cfg.blockEntityCullDistance - 4); DorvevelEngineConfig.save(); },
                    () -> { cfg.blockEntityCullDistance = Math.min(512, cfg.blockEntityCullDistance + 4); DorvevelEngineConfig.save(); }));
            }

            // MC Settings tab. buildMcRows appends to rows directly, so the search filter after
            // the switch applies to its rows too.
            case 2 -> buildMcRows();

            // Perf tab. It mixes toggles and steppers with INFO rows that sample live counters
            // every frame.
            case 3 -> {
                rows.add(RowDef.section("Particles"));
                rows.add(RowDef.toggle("Particle Optimizer",
                    () -> cfg.particleOptimizer, () -> tog(cfg, "particleOptimizer")));
                rows.add(RowDef.toggle("Particle Reducer (Minimal)",
                    () -> cfg.particleReducer, () -> tog(cfg, "particleReducer")));
                rows.add(RowDef.toggle("Smart FOV Culling",
                    () -> cfg.particleOptimizer, () -> tog(cfg, "particleOptimizer")));
                // Steps of 16 within 16..2048. From 2040, up gives 2048.
                rows.add(RowDef.stepper("Max Particles",
                    () -> String.valueOf(cfg.particleMaxCount),
                    () -> { cfg.particleMaxCount = Math.max(16, cfg.particleMaxCount - 16); DorvevelEngineConfig.save(); },
                    () -> { cfg.particleMaxCount = Math.min(2048, cfg.particleMaxCount + 16); DorvevelEngineConfig.save(); }));
                // Steps of 5 within 10..120 fps.
                rows.add(RowDef.stepper("Particle FPS Floor",
                    () -> cfg.particleFpsThreshold + " fps",
                    () -> { cfg.particleFpsThreshold = Math.max(10,  cfg.particleFpsThreshold - 5); DorvevelEngineConfig.save(); },
                    () -> { cfg.particleFpsThreshold = Math.min(120, cfg.particleFpsThreshold + 5); DorvevelEngineConfig.save(); }));
                // Live count over effective cap, both read from ParticleOptimizer every frame.
                rows.add(RowDef.info("Live Particles",
                    () -> com.dorvevel.engine.perf.ParticleOptimizer.getLiveCount() + " / " + com.dorvevel.engine.perf.ParticleOptimizer.getEffectiveCap()));

                rows.add(RowDef.section("Dynamic FPS"));
                rows.add(RowDef.toggle("Dynamic FPS Controller",
                    () -> cfg.dynamicFpsController, () -> tog(cfg, "dynamicFpsController")));
                rows.add(RowDef.toggle("Aggressive FPS Push",
                    () -> cfg.aggressiveFpsPush, () -> tog(cfg, "aggressiveFpsPush")));
                rows.add(RowDef.toggle("Dynamic Render Distance",
                    () -> cfg.dynamicRenderDistance, () -> tog(cfg, "dynamicRenderDistance")));
                // Steps of 10 within 30..300. Typed entry uses the same limits.
                rows.add(RowDef.stepper("FPS Target (recover)",
                    () -> cfg.dynamicFpsTarget + " fps",
                    () -> { cfg.dynamicFpsTarget = Math.max(30,  cfg.dynamicFpsTarget - 10); DorvevelEngineConfig.save(); },
                    () -> { cfg.dynamicFpsTarget = Math.min(300, cfg.dynamicFpsTarget + 10); DorvevelEngineConfig.save(); }));
                // Steps of 5 within 5..60. Typed entry uses the same limits.
                rows.add(RowDef.stepper("FPS Floor (degrade at)",
                    () -> cfg.dynamicFpsLowThreshold + " fps",
                    () -> { cfg.dynamicFpsLowThreshold = Math.max(5,  cfg.dynamicFpsLowThreshold - 5); DorvevelEngineConfig.save(); },
                    () -> { cfg.dynamicFpsLowThreshold = Math.min(60, cfg.dynamicFpsLowThreshold + 5); DorvevelEngineConfig.save(); }));
                // Smoothed FPS, rounded to a whole number by the %.0f format.
                rows.add(RowDef.info("Current FPS",
                    () -> String.format("%.0f fps", com.dorvevel.engine.hud.FrameStats.getSmoothFps())));
                // The § codes colour the word when it is drawn. drawInfo strips them before
                // choosing the value colour, and neither "degraded" nor "normal" contains one of
                // its keywords, so both get cyan.
                rows.add(RowDef.info("Controller",
                    () -> com.dorvevel.engine.perf.DynamicFpsController.isDegraded() ? "§cDEGRADED§r" : "§aNORMAL§r"));

                rows.add(RowDef.section("Thermal Guard"));
                rows.add(RowDef.toggle("Thermal Guard (auto-throttle)",
                    () -> cfg.thermalGuard, () -> tog(cfg, "thermalGuard")));
                // Steps of 5 within 20..200 ms.
                rows.add(RowDef.stepper("Throttle at (ms/frame)",
                    () -> cfg.thermalThresholdMs + " ms",
                    () -> { cfg.thermalThresholdMs = Math.max(20,  cfg.thermalThresholdMs - 5); DorvevelEngineConfig.save(); },
                    () -> { cfg.thermalThresholdMs = Math.min(200, cfg.thermalThresholdMs + 5); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.stepper("Throttle FPS Cap",
                    () -> cfg.thermalCapFps + " fps",
                    () -> { cfg.thermalCapFps = Math.max(10,  cfg.thermalCapFps - 5); DorvevelEngineConfig.save(); },
                    () -> { cfg.thermalCapFps = Math.min(120, cfg.thermalCapFps + 5); DorvevelEngineConfig.save(); }));
                // After drawInfo strips the § codes, neither "throttling" nor "cool" matches one
                // of its keywords, so the colour comes from the embedded codes alone.
                rows.add(RowDef.info("Thermal Status",
                    () -> com.dorvevel.engine.world.ThermalGuard.isThrottleActive() ? "§c⚠ THROTTLING§r" : "§a✓ Cool§r"));

                rows.add(RowDef.section("Chunk Rebuild"));
                rows.add(RowDef.toggle("Chunk Render Optimizer",
                    () -> cfg.chunkRenderOptimizer, () -> tog(cfg, "chunkRenderOptimizer")));
                // Steps of 4 within 4..128. Typed entry uses the same limits.
                rows.add(RowDef.stepper("Max Rebuilds per Tick",
                    () -> String.valueOf(cfg.chunkRebuildPerTickLimit),
                    () -> { cfg.chunkRebuildPerTickLimit = Math.max(4,   cfg.chunkRebuildPerTickLimit - 4); DorvevelEngineConfig.save(); },
                    () -> { cfg.chunkRebuildPerTickLimit = Math.min(128, cfg.chunkRebuildPerTickLimit + 4); DorvevelEngineConfig.save(); }));
                // Shows culled over total, where total is culled plus visible, followed by the
                // ratio as a whole percent. For example, 30 culled and 90 visible gives "30 / 120
                // (25%)" when getCullRatio returns 0.25.
                rows.add(RowDef.info("Chunk Culled",
                    () -> com.dorvevel.engine.culling.ChunkFrustumCuller.getCulledChunks() + " / "
                       + (com.dorvevel.engine.culling.ChunkFrustumCuller.getCulledChunks()
                        + com.dorvevel.engine.culling.ChunkFrustumCuller.getVisibleChunks())
                       + "  (" + String.format("%.0f%%", com.dorvevel.engine.culling.ChunkFrustumCuller.getCullRatio()*100) + ")"));

                rows.add(RowDef.section("Level of Detail (LOD)"));
                rows.add(RowDef.toggle("Entity LOD",
                    () -> cfg.entityLod, () -> tog(cfg, "entityLod")));
                rows.add(RowDef.toggle("Geometry LOD",
                    () -> cfg.geometryLod, () -> tog(cfg, "geometryLod")));
                rows.add(RowDef.toggle("LOD Layer Culling",
                    () -> cfg.entityLodLayerCulling, () -> tog(cfg, "entityLodLayerCulling")));
                // Steps of 4 within 8..128 blocks.
                rows.add(RowDef.stepper("LOD Start Distance",
                    () -> cfg.lodDistance + " blk",
                    () -> { cfg.lodDistance = Math.max(8,  cfg.lodDistance - 4); DorvevelEngineConfig.save(); },
                    () -> { cfg.lodDistance = Math.min(128, cfg.lodDistance + 4); DorvevelEngineConfig.save(); }));
                // Steps of 8 within 16..256 blocks.
                rows.add(RowDef.stepper("Minimal LOD Distance",
                    () -> cfg.minimalLodDistance + " blk",
                    () -> { cfg.minimalLodDistance = Math.max(16,  cfg.minimalLodDistance - 8); DorvevelEngineConfig.save(); },
                    () -> { cfg.minimalLodDistance = Math.min(256, cfg.minimalLodDistance + 8); DorvevelEngineConfig.save(); }));

                rows.add(RowDef.section("Memory & GC"));
                rows.add(RowDef.toggle("Memory Optimizer",
                    () -> cfg.memoryOptimizer, () -> tog(cfg, "memoryOptimizer")));
                // tog already saves, and the save after GcOptimizer.apply() writes the config a
                // second time. apply() runs only when the flip leaves the option on.
                rows.add(RowDef.toggle("GC Optimisation",
                    () -> cfg.gcOptimization, () -> { tog(cfg,"gcOptimization"); if (cfg.gcOptimization) com.dorvevel.engine.memory.GcOptimizer.apply(); DorvevelEngineConfig.save(); }));
                // Float steps of 0.05 within 0.50..0.98, shown as a whole percent. From 0.95, up
                // gives min(0.98, 1.00) = 0.98, shown as "98%".
                rows.add(RowDef.stepper("GC Threshold %",
                    () -> String.format("%.0f%%", cfg.memoryGcThreshold*100),
                    () -> { cfg.memoryGcThreshold = Math.max(0.50f, cfg.memoryGcThreshold - 0.05f); DorvevelEngineConfig.save(); },
                    () -> { cfg.memoryGcThreshold = Math.min(0.98f, cfg.memoryGcThreshold + 0.05f); DorvevelEngineConfig.save(); }));
                // Stored in ticks and shown in seconds by integer division by 20, so 100 ticks
                // shows "5s". Steps of 20 ticks within 20..600.
                rows.add(RowDef.stepper("GC Check Interval",
                    () -> (cfg.memoryCheckIntervalTicks / 20) + "s",
                    () -> { cfg.memoryCheckIntervalTicks = Math.max(20,  cfg.memoryCheckIntervalTicks - 20); DorvevelEngineConfig.save(); },
                    () -> { cfg.memoryCheckIntervalTicks = Math.min(600, cfg.memoryCheckIntervalTicks + 20); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.info("Pool Hits",
                    () -> com.dorvevel.engine.memory.ChunkBufferPool.getPoolHits()
                       + " (miss: " + com.dorvevel.engine.memory.ChunkBufferPool.getPoolMisses() + ")"));

                rows.add(RowDef.section("Advanced Features"));
                rows.add(RowDef.toggle("FastMath LUT (8192 entries)",
                    () -> cfg.fastMath, () -> tog(cfg, "fastMath")));
                rows.add(RowDef.toggle("Light-Map Memoize",
                    () -> cfg.lightMapMemoize, () -> tog(cfg, "lightMapMemoize")));
                rows.add(RowDef.toggle("Tick Stabiliser",
                    () -> cfg.tickStabilizer, () -> tog(cfg, "tickStabilizer")));
                rows.add(RowDef.toggle("Zero-Tick Optimisation",
                    () -> cfg.zeroTickOptimization, () -> tog(cfg, "zeroTickOptimization")));
                rows.add(RowDef.toggle("Skip Sky Render",
                    () -> cfg.skipSkyRenderOptimization, () -> tog(cfg, "skipSkyRenderOptimization")));
                rows.add(RowDef.toggle("Predictive Chunks",
                    () -> cfg.predictiveChunks, () -> tog(cfg, "predictiveChunks")));
                rows.add(RowDef.toggle("World-Join Smoother",
                    () -> cfg.joinRenderSmooth, () -> tog(cfg, "joinRenderSmooth")));
                rows.add(RowDef.toggle("Recording Safe Mode",
                    () -> cfg.recordingSafeMode, () -> tog(cfg, "recordingSafeMode")));

                rows.add(RowDef.section("Live Stats"));
                rows.add(RowDef.info("LightMap Skip%",
                    () -> String.format("%.0f%%",
                        com.dorvevel.engine.render.LightMapMemoizer.getSkipRatio()*100)));
                // The text depends only on the vertexPacking flag.
                rows.add(RowDef.info("Vertex Stride",
                    () -> cfg.vertexPacking ? "32 bytes (packed)" : "44 bytes (vanilla)"));
                // Current ring slot over ring size, both read from DirectBufferAllocator.
                rows.add(RowDef.info("Ring Buffer Slot",
                    () -> com.dorvevel.engine.render.DirectBufferAllocator.writeSlot()
                       + " / " + com.dorvevel.engine.render.DirectBufferAllocator.getRingSize()));
                rows.add(RowDef.info("Matrix Pool",
                    () -> com.dorvevel.engine.util.MatrixStackPool.getBorrowCount() + " borrows/frame"));
            }

            // Network tab: four toggles and two live ping readouts.
            case 4 -> {
                rows.add(RowDef.section("Connection"));
                rows.add(RowDef.toggle("TCP No-Delay",
                    () -> cfg.tcpNoDelay, () -> tog(cfg, "tcpNoDelay")));
                rows.add(RowDef.toggle("Write Buffer Watermarks",
                    () -> cfg.writeBufferWatermarks, () -> tog(cfg, "writeBufferWatermarks")));
                rows.add(RowDef.toggle("High Ping Adapter",
                    () -> cfg.highPingAdapter, () -> tog(cfg, "highPingAdapter")));
                rows.add(RowDef.toggle("Ping Optimiser",
                    () -> cfg.pingOptimizer, () -> tog(cfg, "pingOptimizer")));

                rows.add(RowDef.section("PvP"));

                rows.add(RowDef.section("Live Stats"));
                rows.add(RowDef.info("Current Ping",
                    () -> com.dorvevel.engine.network.HighPingAdapter.getAveragePing() + " ms"));
                rows.add(RowDef.info("Ping Spike",
                    () -> com.dorvevel.engine.network.HighPingAdapter.isSpikeActive() ? "ACTIVE" : "stable"));
            }

            // Vulkan tab. Most rows are INFO rows that query VulkanFeatureManager,
            // NativeResourceManager and other engine classes on every frame's refresh.
            case 5 -> {
                rows.add(RowDef.section("⚙ Primary Engine"));
                rows.add(RowDef.info("Engine Status",
                    () -> com.dorvevel.engine.DorvevelEngineCore.getEngineStatusLabel()));

                // The minus button picks OPENGL and the plus button picks VULKAN, both through
                // setEngineModeWithRestart, so this stepper works as a two-way switch. The text
                // depends on the stored mode and on what DorvevelEngineCore reports for the
                // current session.
                rows.add(RowDef.stepper("Engine Mode  [RESTART REQUIRED]",
                    () -> {
                        if (cfg.engineMode == DorvevelEngineConfig.EngineMode.VULKAN) {
                            return com.dorvevel.engine.DorvevelEngineCore.isVulkanFailed()
                                ? "VULKAN ⚡ (failed this session)"
                                : "VULKAN ⚡";
                        }
                        return com.dorvevel.engine.DorvevelEngineCore.isVulkanActive()
                            ? "OPENGL ✓"
                            : "OPENGL ✓ (active)";
                    },
                    () -> setEngineModeWithRestart(cfg, DorvevelEngineConfig.EngineMode.OPENGL),
                    () -> setEngineModeWithRestart(cfg, DorvevelEngineConfig.EngineMode.VULKAN)));

                rows.add(RowDef.info("Note",
                    () -> "Engine change takes effect after restart"));

                rows.add(RowDef.section("Rendering Engine"));
                rows.add(RowDef.info("Apex Tier",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().getTier().displayName
                        + " — " + com.dorvevel.engine.vulkan.VulkanFeatureManager.get().getTier().description));
                rows.add(RowDef.info("Active API",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().apiVersionString()));
                rows.add(RowDef.info("MDI Support",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsIndirectDraw()
                        ? "✓ Available" : "✗ Legacy path"));
                rows.add(RowDef.info("Bindless",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsBindless()
                        ? "✓ Available" : "✗ Requires Vulkan 1.2+"));
                rows.add(RowDef.info("Dyn Render",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsDynamicRendering()
                        ? "✓ Available" : "✗ Requires Vulkan 1.3+"));
                rows.add(RowDef.info("Push Desc",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsPushDescriptors()
                        ? "✓ Available" : "✗ Not on this GPU"));
                rows.add(RowDef.info("Host ImgCopy",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsHostImageCopy()
                        ? "✓ Available" : "✗ Requires Vulkan 1.4"));
                // Device-local heap size in whole MiB, by integer division. For example,
                // 8589934592 bytes shows "8192 MB device-local". A value of 0 or less shows
                // "Unknown", which drawInfo paints in the muted colour.
                rows.add(RowDef.info("GPU VRAM",
                    () -> {
                        long heapBytes = com.dorvevel.engine.vulkan.VulkanFeatureManager.get()
                            .getDeviceLocalHeapBytes();
                        return heapBytes > 0
                            ? (heapBytes / (1024*1024)) + " MB device-local"
                            : "Unknown";
                    }));
                // A found update takes priority over the up-to-date status, and any other status
                // reads "Checking...". The Stats tab repeats the same logic.
                rows.add(RowDef.info("Update",
                    () -> {
                        if (UpdateChecker.isUpdateAvailable())
                            return "⬆ v" + UpdateChecker.getLatestVersion() + " available!";
                        if (UpdateChecker.getStatus() == UpdateChecker.Status.UP_TO_DATE)
                            return "✓ Up to date";
                        return "Checking...";
                    }));

                rows.add(RowDef.section("Graphics API"));
                rows.add(RowDef.toggle("Vulkan Fallback 1.1",
                    () -> cfg.vulkanFallback11, () -> tog(cfg, "vulkanFallback11")));

                rows.add(RowDef.section("Swapchain"));
                // Method references work as suppliers here because the INFO factory accepts any
                // Supplier<String>.
                rows.add(RowDef.info("Present Mode", com.dorvevel.engine.vulkan.SwapChainController::presentModeName));
                rows.add(RowDef.info("Image Count",
                    () -> String.valueOf(com.dorvevel.engine.vulkan.SwapChainController.getPreferredImageCount())));

                rows.add(RowDef.section("GPU Info"));
                rows.add(RowDef.info("GPU",    com.dorvevel.engine.vulkan.NativeResourceManager::getGpuName));
                rows.add(RowDef.info("Vendor", com.dorvevel.engine.vulkan.NativeResourceManager::getGpuVendor));
                rows.add(RowDef.info("Driver / API", com.dorvevel.engine.vulkan.NativeResourceManager::getGpuDriver));
                rows.add(RowDef.info("ABI",    com.dorvevel.engine.vulkan.NativeResourceManager::getAbi));

                rows.add(RowDef.section("Natives"));
                rows.add(RowDef.info("libshaderc",
                    () -> com.dorvevel.engine.vulkan.NativeResourceManager.isShadercLoaded()
                        ? "LOADED" : "not loaded"));
                rows.add(RowDef.info("liblwjgl_vma",
                    () -> com.dorvevel.engine.vulkan.NativeResourceManager.isVmaLoaded()
                        ? "LOADED" : "not loaded"));
                // Reads DorvevelEngineConfig.get() at refresh time rather than the captured cfg.
                // "OFF" wins when the flag is false. Otherwise the renderer state chooses
                // "Heightmap-Active", drawn green by drawInfo, or "Heightmap-Init", drawn yellow.
                rows.add(RowDef.info("HZB Culling",
                    () -> !DorvevelEngineConfig.get().gpuOcclusionCulling ? "OFF"
                        : com.dorvevel.engine.render.InstanceBatchRenderer.isGpuCullingActive()
                            ? "Heightmap-Active" : "Heightmap-Init"));
                rows.add(RowDef.info("MDI Commands",
                    () -> String.valueOf(com.dorvevel.engine.render.InstanceBatchRenderer.getMdiCmdCount())));
                // getSupport may return null, which shows as "NONE".
                rows.add(RowDef.info("Vulkan Status",
                    () -> { var s = com.dorvevel.engine.vulkan.VulkanProbe.getSupport();
                        return s != null ? s.name() : "NONE"; }));
                rows.add(RowDef.info("Vk API Version",
                    () -> { int v = com.dorvevel.engine.vulkan.VulkanInitializer.getVulkanApiVersion();
                        // A value of 0 shows "N/A". For example, 4206592, which is (1 << 22) | (3
                        // << 12), yields 1 and 3 and shows "1.3". The patch bits are not shown.
                        if (v == 0) return "N/A";
                        // Vulkan packs the major version in bits 22+ and the minor in bits 12-21
                        return ((v >>> 22) & 0x7F) + "." + ((v >>> 12) & 0x3FF); }));

                rows.add(RowDef.section("Command Recorder"));
                rows.add(RowDef.info("CmdRec Status",
                    () -> com.dorvevel.engine.vulkan.VkCommandRecorder.isInitialized() ? "ACTIVE" : "inactive"));
                rows.add(RowDef.info("Cmd Pools Used",
                    () -> com.dorvevel.engine.vulkan.VkCommandRecorder.getPoolUsed() + " / 4096"));
                rows.add(RowDef.info("Recorded/Frame",
                    () -> String.valueOf(com.dorvevel.engine.vulkan.VkCommandRecorder.getRecordedCount())));
                rows.add(RowDef.info("Reused/Frame",
                    () -> String.valueOf(com.dorvevel.engine.vulkan.VkCommandRecorder.getReusedCount())));

                rows.add(RowDef.section("GPU Pipeline"));
                // The tier is read once, when the rows are built, so the three strings below stay
                // fixed until rebuildRows runs again. The INFO rows that use them do not notice a
                // tier change before then.
                var tier   = com.dorvevel.engine.vulkan.VulkanFeatureManager.get().getTier();
                // null means the feature is reported as available, and a non-null string is the
                // reason shown after "✗". LEGACY lacks bindless, any tier other than ULTRA or PRO
                // lacks dynamic rendering, and any tier other than ULTRA lacks host image copy.
                String noBindless  = tier == com.dorvevel.engine.vulkan.VulkanTier.LEGACY
                    ? "Hardware Limitation — Vulkan 1.2+" : null;
                String noDynRender = (tier == com.dorvevel.engine.vulkan.VulkanTier.ULTRA
                    || tier == com.dorvevel.engine.vulkan.VulkanTier.PRO)
                    ? null : "Hardware Limitation — Vulkan 1.3+";
                String noHostImageCopy = (tier == com.dorvevel.engine.vulkan.VulkanTier.ULTRA)
                    ? null : "Hardware Limitation — Vulkan 1.4";

                // On this tab, Unique Opaque Layer and Back-Face Culling use togRealtime. The
                // Render and Boost tabs flip the same fields with plain tog, which does not call
                // method_3279.
                rows.add(RowDef.toggle("Unique Opaque Layer",
                    () -> cfg.uniqueOpaqueLayer, () -> togRealtime(cfg, "uniqueOpaqueLayer")));
                rows.add(RowDef.toggle("Indirect Draw (MDI)",
                    () -> cfg.mdiEnabled, () -> tog(cfg, "mdiEnabled")));
                rows.add(RowDef.toggle("Back-Face Culling",
                    () -> cfg.backFaceCulling, () -> togRealtime(cfg, "backFaceCulling")));
                rows.add(RowDef.toggle("Pipeline State Cache",
                    () -> cfg.vulkanPipelineStateCache, () -> tog(cfg, "vulkanPipelineStateCache")));
                rows.add(RowDef.toggle("Frames-In-Flight",
                    () -> cfg.framesInFlight, () -> tog(cfg, "framesInFlight")));
                rows.add(RowDef.toggle("Async Texture Streaming",
                    () -> cfg.asyncTextureStreaming, () -> tog(cfg, "asyncTextureStreaming")));
                rows.add(RowDef.section("GPU Pipeline — Pro+ Features"));
                rows.add(RowDef.info("Bindless Textures",
                    () -> noBindless != null ? "✗ " + noBindless : "✓ Active"));
                rows.add(RowDef.info("Dynamic Rendering",
                    () -> noDynRender != null ? "✗ " + noDynRender : "✓ Active"));
                rows.add(RowDef.section("GPU Pipeline — Ultra (Vulkan 1.4)"));
                rows.add(RowDef.info("Host Image Copy",
                    () -> noHostImageCopy != null ? "✗ " + noHostImageCopy : "✓ Active"));
                rows.add(RowDef.info("Push Descriptors",
                    () -> !com.dorvevel.engine.vulkan.VulkanFeatureManager.get().supportsPushDescriptors()
                        ? "✗ Hardware Limitation" : "✓ Active"));
                rows.add(RowDef.info("Maintenance 5/6",
                    () -> noHostImageCopy != null ? "✗ Hardware Limitation — Vulkan 1.4" : "✓ Active"));
                // Range 1..10 in steps of 1. Levels 1 to 3 have names, and 4 to 10 show the number
                // followed by "- OFF". These buttons cannot bring the stored value down to 0.
                rows.add(RowDef.stepper("Adv Cull Level",
                    () -> { String s;
                        switch (cfg.advCullingLevel) {
                            case 1: s = "1 - AGGRESSIVE"; break;
                            case 2: s = "2 - NORMAL"; break;
                            case 3: s = "3 - CONSERVATIVE"; break;
                            default: s = cfg.advCullingLevel + " - OFF"; break;
                        } return s; },
                    () -> { cfg.advCullingLevel = Math.max(1, cfg.advCullingLevel - 1); DorvevelEngineConfig.save(); },
                    () -> { cfg.advCullingLevel = Math.min(10, cfg.advCullingLevel + 1); DorvevelEngineConfig.save(); }));
                // Steps of 1 within 2..5 frames.
                rows.add(RowDef.stepper("Frame Queue Size",
                    () -> cfg.frameQueueSize + " frames",
                    () -> { cfg.frameQueueSize = Math.max(2, cfg.frameQueueSize - 1); DorvevelEngineConfig.save(); },
                    () -> { cfg.frameQueueSize = Math.min(5, cfg.frameQueueSize + 1); DorvevelEngineConfig.save(); }));
                // 0 shows "Auto". The upper limit is one less than availableProcessors(), so on 8
                // processors it is 7. With a single processor, min(0, ...) keeps the value at 0.
                rows.add(RowDef.stepper("Builder Threads",
                    () -> (cfg.builderThreads == 0 ? "Auto" : String.valueOf(cfg.builderThreads)),
                    () -> { cfg.builderThreads = Math.max(0, cfg.builderThreads - 1); DorvevelEngineConfig.save(); },
                    () -> { cfg.builderThreads = Math.min(Runtime.getRuntime().availableProcessors() - 1, cfg.builderThreads + 1); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.section("GPU Pipeline Stats"));
                // Repeats the stepper's value as text. Any level outside 1..3 reads "OFF".
                rows.add(RowDef.info("Adv Cull Mode",
                    () -> { switch (cfg.advCullingLevel) {
                        case 1: return "AGGRESSIVE (max FPS)";
                        case 2: return "NORMAL (balanced)";
                        case 3: return "CONSERVATIVE (safe)";
                        default: return "OFF"; } }));
                rows.add(RowDef.info("Frame Queue",
                    () -> cfg.frameQueueSize + " frames-in-flight"));
                // In Auto mode the count shown is availableProcessors() - 1, for example "Auto (7
                // detected)" on 8 processors.
                rows.add(RowDef.info("Builder Threads",
                    () -> cfg.builderThreads == 0
                        ? "Auto (" + (Runtime.getRuntime().availableProcessors() - 1) + " detected)"
                        : String.valueOf(cfg.builderThreads)));
            }

            // Stats tab. It holds only section and INFO rows, so no click on this tab changes a
            // setting.
            case 6 -> {
                rows.add(RowDef.section("Engine Status"));
                rows.add(RowDef.info("Engine",
                    () -> com.dorvevel.engine.DorvevelEngineCore.getEngineStatusLabel()));
                rows.add(RowDef.info("Active API",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().apiVersionString()));
                rows.add(RowDef.info("Apex Tier",
                    () -> com.dorvevel.engine.vulkan.VulkanFeatureManager.get().getTier().displayName));
                rows.add(RowDef.info("GPU",
                    com.dorvevel.engine.vulkan.NativeResourceManager::getGpuName));
                rows.add(RowDef.info("GPU Vendor",
                    com.dorvevel.engine.vulkan.NativeResourceManager::getGpuVendor));
                rows.add(RowDef.info("ABI",
                    com.dorvevel.engine.vulkan.NativeResourceManager::getAbi));
                rows.add(RowDef.info("Update",
                    () -> {
                        if (UpdateChecker.isUpdateAvailable())
                            return "⬆ v" + UpdateChecker.getLatestVersion() + " available!";
                        if (UpdateChecker.getStatus() == UpdateChecker.Status.UP_TO_DATE)
                            return "✓ Up to date";
                        return "Checking...";
                    }));

                rows.add(RowDef.section("Frame Stats"));
                rows.add(RowDef.info("FPS",
                    () -> String.format("%.0f fps", com.dorvevel.engine.hud.FrameStats.getSmoothFps())));
                rows.add(RowDef.info("Frame Time",
                    () -> String.format("%.1f ms", com.dorvevel.engine.hud.FrameStats.getLastFrameMs())));
                // A ratio scaled to a whole percent: 0.874 shows "87%".
                rows.add(RowDef.info("Stability",
                    () -> String.format("%.0f%%", com.dorvevel.engine.hud.FrameStats.getStability()*100)));
                rows.add(RowDef.info("Thermal",
                    () -> com.dorvevel.engine.world.ThermalGuard.isThrottleActive()
                        ? "§c⚠ Throttling§r" : "§a✓ Cool§r"));

                rows.add(RowDef.section("Memory"));
                // Heap usage ratio scaled to a whole percent.
                rows.add(RowDef.info("Heap Usage",
                    () -> String.format("%.0f%%",
                        com.dorvevel.engine.memory.MemoryBudgetManager.getHeapUsageRatio()*100)));
                // The text contains "miss", so drawInfo colours this row red whatever the numbers
                // are. The Perf tab's Pool Hits row does the same.
                rows.add(RowDef.info("Pool Hits",
                    () -> com.dorvevel.engine.memory.ChunkBufferPool.getPoolHits()
                        + "  miss: " + com.dorvevel.engine.memory.ChunkBufferPool.getPoolMisses()));

                rows.add(RowDef.section("Render Pipeline"));
                rows.add(RowDef.info("Batch Saves",
                    () -> String.valueOf(com.dorvevel.engine.render.InstanceBatchRenderer.getFrameSwitchesSaved())));
                rows.add(RowDef.info("MDI Commands",
                    () -> String.valueOf(com.dorvevel.engine.render.InstanceBatchRenderer.getMdiCmdCount())));
                rows.add(RowDef.info("Chunk Culled",
                    () -> com.dorvevel.engine.culling.ChunkFrustumCuller.getCulledChunks()+" / "
                        +(com.dorvevel.engine.culling.ChunkFrustumCuller.getCulledChunks()
                         +com.dorvevel.engine.culling.ChunkFrustumCuller.getVisibleChunks())
                        +"  ("+String.format("%.0f%%",com.dorvevel.engine.culling.ChunkFrustumCuller.getCullRatio()*100)+")"));
                rows.add(RowDef.info("LightMap Skip",
                    () -> String.format("%.0f%%",com.dorvevel.engine.render.LightMapMemoizer.getSkipRatio()*100)));
                // Reads DorvevelEngineConfig.get() at refresh time, unlike the captured cfg used
                // for the same row on the Perf tab.
                rows.add(RowDef.info("Vertex Stride",
                    () -> DorvevelEngineConfig.get().vertexPacking ? "32 bytes (packed)" : "44 bytes (vanilla)"));
                rows.add(RowDef.info("Matrix Pool",
                    () -> com.dorvevel.engine.util.MatrixStackPool.getBorrowCount()+" borrows/frame"));

                rows.add(RowDef.section("Network"));
                rows.add(RowDef.info("Ping",
                    () -> com.dorvevel.engine.network.HighPingAdapter.getAveragePing()+" ms"));
                rows.add(RowDef.info("Spike",
                    () -> com.dorvevel.engine.network.HighPingAdapter.isSpikeActive()
                        ? "§cACTIVE§r" : "§astable§r"));

                rows.add(RowDef.section("PvP"));
                rows.add(RowDef.info("Combat Mode",
                    () -> com.dorvevel.engine.pvp.PvpFpsBooster.isCombatActive()
                        ? "§aCOMBAT§r" : "idle"));
                // FPS floor rounded to a whole number, with no unit.
                rows.add(RowDef.info("FPS Floor",
                    () -> String.format("%.0f", com.dorvevel.engine.pvp.PvpFpsBooster.getFpsFloor())));

                rows.add(RowDef.section("Vulkan Natives"));
                rows.add(RowDef.info("libshaderc",
                    () -> com.dorvevel.engine.vulkan.NativeResourceManager.isShadercLoaded()
                        ? "§aLOADED§r" : "§7not loaded§r"));
                rows.add(RowDef.info("liblwjgl_vma",
                    () -> com.dorvevel.engine.vulkan.NativeResourceManager.isVmaLoaded()
                        ? "§aLOADED§r" : "§7not loaded§r"));
            }

            // Boost tab. It holds toggles and steppers that also appear on other tabs and write
            // the same config fields, plus INFO rows that summarise them.
            case 7 -> {
                rows.add(RowDef.section("Lag Spike Reducer"));
                rows.add(RowDef.toggle("Particle Reducer",
                    () -> cfg.particleReducer, () -> tog(cfg, "particleReducer")));
                rows.add(RowDef.toggle("Particle Optimizer",
                    () -> cfg.particleOptimizer,       () -> tog(cfg, "particleOptimizer")));
                rows.add(RowDef.toggle("Smart Particle Culling",
                    () -> cfg.particleOptimizer,       () -> tog(cfg, "particleOptimizer")));
                rows.add(RowDef.toggle("Chunk Render Optimizer",
                    () -> cfg.chunkRenderOptimizer,    () -> tog(cfg, "chunkRenderOptimizer")));
                rows.add(RowDef.toggle("Memory Optimizer",
                    () -> cfg.memoryOptimizer,         () -> tog(cfg, "memoryOptimizer")));
                rows.add(RowDef.toggle("Dynamic FPS Controller",
                    () -> cfg.dynamicFpsController,    () -> tog(cfg, "dynamicFpsController")));
                rows.add(RowDef.toggle("Entity Frame Budget",
                    () -> cfg.entityFrameBudget,       () -> tog(cfg, "entityFrameBudget")));

                rows.add(RowDef.section("Power Boost"));
                rows.add(RowDef.toggle("Unique Opaque Layer ⚡",
                    () -> cfg.uniqueOpaqueLayer,        () -> tog(cfg, "uniqueOpaqueLayer")));
                rows.add(RowDef.toggle("Indirect Draw MDI ⚡",
                    () -> cfg.mdiEnabled,               () -> tog(cfg, "mdiEnabled")));
                rows.add(RowDef.toggle("Back-Face Culling ⚡",
                    () -> cfg.backFaceCulling,          () -> tog(cfg, "backFaceCulling")));
                rows.add(RowDef.toggle("Pipeline Cache ⚡",
                    () -> cfg.vulkanPipelineStateCache, () -> tog(cfg, "vulkanPipelineStateCache")));
                // Shows "unlimited" while chunkRenderOptimizer is off, but the buttons still
                // change chunkRebuildPerTickLimit in steps of 4 within 4..128. Typed entry is not
                // offered because the click handler matches by label, and this label differs from
                // the Perf tab's.
                rows.add(RowDef.stepper("Chunk Rebuilds/Tick",
                    () -> cfg.chunkRenderOptimizer
                        ? cfg.chunkRebuildPerTickLimit + "/tick" : "unlimited",
                    () -> { cfg.chunkRebuildPerTickLimit = Math.max(4,   cfg.chunkRebuildPerTickLimit-4); DorvevelEngineConfig.save(); },
                    () -> { cfg.chunkRebuildPerTickLimit = Math.min(128, cfg.chunkRebuildPerTickLimit+4); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.stepper("Adv Cull Level",
                    () -> { String s;
                        switch (cfg.advCullingLevel) {
                            case 1: s = "1 - AGGRESSIVE"; break;
                            case 2: s = "2 - NORMAL"; break;
                            case 3: s = "3 - CONSERVATIVE"; break;
                            default: s = cfg.advCullingLevel + " - OFF"; break;
                        } return s; },
                    () -> { cfg.advCullingLevel = Math.max(1, cfg.advCullingLevel-1); DorvevelEngineConfig.save(); },
                    () -> { cfg.advCullingLevel = Math.min(10, cfg.advCullingLevel+1); DorvevelEngineConfig.save(); }));
                // Same field and limits as the Perf tab's FPS target stepper, but the click
                // handler does not accept this label for typed entry.
                rows.add(RowDef.stepper("FPS Target",
                    () -> cfg.dynamicFpsController
                        ? cfg.dynamicFpsTarget + " fps" : "off",
                    () -> { cfg.dynamicFpsTarget = Math.max(30,  cfg.dynamicFpsTarget-10); DorvevelEngineConfig.save(); },
                    () -> { cfg.dynamicFpsTarget = Math.min(300, cfg.dynamicFpsTarget+10); DorvevelEngineConfig.save(); }));

                rows.add(RowDef.section("World Join Smoother"));
                rows.add(RowDef.toggle("Join Render Smooth",
                    () -> cfg.joinRenderSmooth, () -> tog(cfg, "joinRenderSmooth")));
                // Three states. It shows "off" when the toggle is false; otherwise it shows
                // "Active" with the seconds left from WorldJoinSmoother, or "Standby". drawInfo
                // turns the "Active" text green.
                rows.add(RowDef.info("Join State",
                    () -> !cfg.joinRenderSmooth ? "off"
                        : com.dorvevel.engine.world.WorldJoinSmoother.isActive()
                            ? "Active — "+com.dorvevel.engine.world.WorldJoinSmoother.getSecondsRemaining()+"s left"
                            : "Standby"));
                rows.add(RowDef.info("Smooth Chunks",
                    () -> cfg.joinRenderSmooth ? cfg.joinSmoothChunks+" chunks" : "off"));
                rows.add(RowDef.info("Smooth Seconds",
                    () -> cfg.joinRenderSmooth ? cfg.joinSmoothSeconds+"s" : "off"));
                // A saved distance above 0 is shown; 0 or less shows a dash.
                rows.add(RowDef.info("Restore Dist",
                    () -> { int d = com.dorvevel.engine.world.WorldJoinSmoother.getSavedRenderDist();
                        return d>0 ? d+" chunks (saved)" : "—"; }));

                rows.add(RowDef.section("Live Stats"));
                rows.add(RowDef.info("Particle Cap",
                    () -> com.dorvevel.engine.perf.SmartParticleCuller.getHardBudget()+" (FOV+budget)"));
                rows.add(RowDef.info("Crit Particles",
                    () -> String.valueOf(com.dorvevel.engine.perf.SmartParticleCuller.getCritCount())));
                rows.add(RowDef.info("Chunk Rebuild/t",
                    () -> cfg.chunkRenderOptimizer
                        ? String.valueOf(cfg.chunkRebuildPerTickLimit) : "unlimited"));
                rows.add(RowDef.info("FPS Target",
                    () -> cfg.dynamicFpsController ? cfg.dynamicFpsTarget+" fps" : "off"));
                rows.add(RowDef.info("Entity Budget",
                    () -> cfg.entityFrameBudget ? cfg.entityFrameBudgetMax+"/frame" : "off"));
                rows.add(RowDef.info("Cull Distance",
                    () -> cfg.entityRenderCulling ? cfg.entityRenderCullDistance+" blocks" : "off"));
                rows.add(RowDef.info("BE Cull Dist",
                    () -> cfg.blockEntityRenderCulling ? cfg.blockEntityCullDistance+" blocks" : "off"));
                // Neither row's text contains one of drawInfo's keywords, so both draw in cyan
                // whether the option is on or off.
                rows.add(RowDef.info("Unique Opaque",
                    () -> cfg.uniqueOpaqueLayer ? "ON — 1 render pass" : "OFF — 2 passes"));
                rows.add(RowDef.info("MDI Indirect",
                    () -> cfg.mdiEnabled ? "ON — 1 GL call/scene" : "OFF — per-chunk calls"));
                rows.add(RowDef.info("Adv Culling",
                    () -> { switch (cfg.advCullingLevel) {
                        case 1: return "AGGRESSIVE"; case 2: return "NORMAL";
                        case 3: return "CONSERVATIVE"; default: return "OFF"; } }));
            }

            // Aggressive tab. The first INFO row and the stepper below it show the same
            // blockEntityCullingRadius, where 0 means off.
            case 8 -> {
                rows.add(RowDef.section("⚡ Aggressive — Block Entity Culling"));
                rows.add(RowDef.info("BE Cull Radius",
                    () -> {
                        int r = cfg.blockEntityCullingRadius;
                        return r == 0 ? "OFF (vanilla)" : r + " blocks";
                    }));
                // Steps of 4 within 0..64. From 4, down gives 0, which shows "OFF"; from 0, up
                // gives 4.
                rows.add(RowDef.stepper("BE Cull Radius (Chests/Signs/Banners)",
                    () -> { int r = cfg.blockEntityCullingRadius; return r == 0 ? "OFF" : r+" blocks"; },
                    () -> { cfg.blockEntityCullingRadius = Math.max(0,  cfg.blockEntityCullingRadius - 4); DorvevelEngineConfig.save(); },
                    () -> { cfg.blockEntityCullingRadius = Math.min(64, cfg.blockEntityCullingRadius + 4); DorvevelEngineConfig.save(); }));
                rows.add(RowDef.info("BE Cull Note",
                    () -> "0 = disabled  |  4–64 blocks  |  Recommended: 32"));

                rows.add(RowDef.section("⚡ Aggressive — Entity Occlusion"));
                rows.add(RowDef.toggle("Smart Entity Occlusion",
                    () -> cfg.smartEntityOcclusion, () -> tog(cfg, "smartEntityOcclusion")));
                rows.add(RowDef.info("Occlusion Note",
                    () -> cfg.smartEntityOcclusion
                        ? "Skipping mobs behind solid blocks ✓"
                        : "All mobs rendered (vanilla)"));

                rows.add(RowDef.section("⚡ Aggressive — Animation Throttling"));
                rows.add(RowDef.toggle("Animated Texture Throttle",
                    () -> cfg.animationThrottling, () -> tog(cfg, "animationThrottling")));
                rows.add(RowDef.info("Throttle Note",
                    () -> cfg.animationThrottling
                        ? "Water/Lava/Fire ticking at ½ rate ✓"
                        : "Full 20 FPS animation updates"));
                rows.add(RowDef.toggle("Pause Off-Screen Animations",
                    () -> cfg.pauseOffScreenAnimations, () -> tog(cfg, "pauseOffScreenAnimations")));
                rows.add(RowDef.info("Off-Screen Note",
                    () -> cfg.pauseOffScreenAnimations
                        ? "Skeletal anims frozen when off-screen ✓"
                        : "All animations always ticking"));

                rows.add(RowDef.section("Live Aggressive Stats"));
                rows.add(RowDef.info("Engine Status",
                    () -> com.dorvevel.engine.DorvevelEngineCore.getEngineStatusLabel()));
                // The draw count is read only while Vulkan is active; otherwise the row says it
                // does not apply.
                rows.add(RowDef.info("VK Draw Calls",
                    () -> {
                        if (!com.dorvevel.engine.DorvevelEngineCore.isVulkanActive())
                            return "N/A (OpenGL active)";
                        return com.dorvevel.engine.vulkan.VulkanBridge.getFrameDrawCount() + " /frame";
                    }));
                rows.add(RowDef.info("SPIRV Cache",
                    () -> com.dorvevel.engine.DorvevelEngineCore.isVulkanActive()
                        ? "Active" : "N/A"));
                rows.add(RowDef.info("Native Lib",
                    () -> com.dorvevel.engine.vulkan.VulkanRenderSystem.isNativeLoaded()
                        ? "§aLoaded§r" : "§7Not loaded§r"));
            }
        }

        // allRows takes the unfiltered list before the filter replaces the contents of rows.
        allRows.addAll(rows);

        // Keep only matching rows, each preceded by the section header it belongs to
        if (!searchQuery.isEmpty()) {
            // Matching is a case-insensitive substring test on row labels. For the query "cull" on
            // the Entity tab, the Distance Culling header is kept once ahead of its four matching
            // rows, while sections with no match, such as Frame Budget, are dropped entirely.
            String q = searchQuery.toLowerCase();
            List<RowDef> filtered = new ArrayList<>();
            RowDef lastSection = null;
            boolean sectionUsed = false;
            for (RowDef r : allRows) {
                // A header is held back until a later row under it matches. sectionUsed stops the
                // same header from being added twice.
                if (r.kind == RowKind.SECTION) {
                    lastSection = r;
                    sectionUsed = false;
                    continue;
                }
                // Section labels are not tested, so a query that matches only a header's text
                // produces no rows from that section.
                if (r.label.toLowerCase().contains(q)) {
                    if (lastSection != null && !sectionUsed) {
                        filtered.add(lastSection);
                        sectionUsed = true;
                    }
                    filtered.add(r);
                }
            }
            rows.clear();
            rows.addAll(filtered);
        }

        // Scroll limits are recomputed against the filtered length.
        recomputeScroll();
    }

    /**
     * Builds the MC Settings tab. It adds client option rows when the options exist, then engine
     * toggles repeated from other tabs. The option lambdas capture opt, which is the field_1690
     * value at build time.
     */
    private void buildMcRows() {
        class_310 mc = class_310.method_1551();
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        rows.add(RowDef.section("Minecraft Video Settings"));

        // Without a client or options object, the video, sound and gameplay rows are replaced by
        // two notes. The engine sections after this block are still added.
        if (mc != null && mc.field_1690 != null) {
            class_315 opt = mc.field_1690;

            // Each option stepper takes the current value from method_41753, steps and clamps it,
            // passes the result to method_41748 and calls save(mc). Render distance steps by 1
            // within 2..32 chunks.
            rows.add(RowDef.stepper("Render Distance",
                () -> String.valueOf(opt.method_42503().method_41753()) + " chunks",
                () -> { int v = (int) opt.method_42503().method_41753();
                        opt.method_42503().method_41748(Math.max(2, v - 1)); save(mc); },
                () -> { int v = (int) opt.method_42503().method_41753();
                        opt.method_42503().method_41748(Math.min(32, v + 1)); save(mc); }));

            // Steps of 1 within 5..32 chunks.
            rows.add(RowDef.stepper("Simulation Distance",
                () -> String.valueOf(opt.method_42510().method_41753()) + " chunks",
                () -> { int v = (int) opt.method_42510().method_41753();
                        opt.method_42510().method_41748(Math.max(5, v - 1)); save(mc); },
                () -> { int v = (int) opt.method_42510().method_41753();
                        opt.method_42510().method_41748(Math.min(32, v + 1)); save(mc); }));

            // Steps of 5 within 10..260. Values of 260 and above read "Unlimited", so from 255, up
            // reaches 260 and shows that word.
            rows.add(RowDef.stepper("Max FPS",
                () -> { int v = (int) opt.method_42524().method_41753();
                        return v >= 260 ? "Unlimited" : v + " fps"; },
                () -> { int v = (int) opt.method_42524().method_41753();
                        opt.method_42524().method_41748(Math.max(10, v - 5)); save(mc); },
                () -> { int v = (int) opt.method_42524().method_41753();
                        opt.method_42524().method_41748(Math.min(260, v + 5)); save(mc); }));

            // Shown as a percent of 1.0. Steps snap to quarters within 0.5..5.0. For example, from
            // 1.1, down computes round((1.1 - 0.25) * 4) / 4 = round(3.4) / 4 = 0.75.
            rows.add(RowDef.stepper("Entity Distance",
                () -> String.format("%.0f%%", (double) opt.method_42517().method_41753() * 100),
                () -> { double v = (double) opt.method_42517().method_41753();
                        opt.method_42517().method_41748(Math.max(0.5, Math.round((v - 0.25) * 4) / 4.0)); save(mc); },
                () -> { double v = (double) opt.method_42517().method_41753();
                        opt.method_42517().method_41748(Math.min(5.0, Math.round((v + 0.25) * 4) / 4.0)); save(mc); }));

            // Steps of 1 within 30..110. 70 and 110 get names, and other values show as plain
            // numbers.
            rows.add(RowDef.stepper("FOV",
                () -> { int v = (int) opt.method_41808().method_41753();
                        return v == 70 ? "Normal (70)" : v == 110 ? "Quake Pro (110)" : String.valueOf(v); },
                () -> { int v = (int) opt.method_41808().method_41753();
                        opt.method_41808().method_41748(Math.max(30, v - 1)); save(mc); },
                () -> { int v = (int) opt.method_41808().method_41753();
                        opt.method_41808().method_41748(Math.min(110, v + 1)); save(mc); }));

            // Steps snap to tenths within 0..1. For example, from 0.43, up gives round(5.3) / 10 =
            // 0.5. The two ends read "Moody" and "Bright" instead of a percent.
            rows.add(RowDef.stepper("Brightness",
                () -> { double g = (double) opt.method_42473().method_41753();
                        if (g <= 0) return "Moody"; if (g >= 1.0) return "Bright";
                        return String.format("%.0f%%", g * 100); },
                () -> { double v = (double) opt.method_42473().method_41753();
                        opt.method_42473().method_41748(Math.max(0.0, Math.round((v - 0.1) * 10) / 10.0)); save(mc); },
                () -> { double v = (double) opt.method_42473().method_41753();
                        opt.method_42473().method_41748(Math.min(1.0, Math.round((v + 0.1) * 10) / 10.0)); save(mc); }));

            // Enum options move by one constant, by ordinal, through cycleEnumOptionDown and
            // cycleEnumOptionUp, and stop at the first and last constants. The shown text is the
            // constant's toString().
            rows.add(RowDef.stepper("Graphics Mode",
                () -> opt.method_42534().method_41753().toString(),
                () -> { cycleEnumOptionDown(opt.method_42534()); save(mc); },
                () -> { cycleEnumOptionUp(opt.method_42534()); save(mc); }));

            rows.add(RowDef.stepper("Particles",
                () -> opt.method_42475().method_41753().toString(),
                () -> { cycleEnumOptionDown(opt.method_42475()); save(mc); },
                () -> { cycleEnumOptionUp(opt.method_42475()); save(mc); }));

            rows.add(RowDef.stepper("Clouds",
                () -> opt.method_42528().method_41753().toString(),
                () -> { cycleEnumOptionDown(opt.method_42528()); save(mc); },
                () -> { cycleEnumOptionUp(opt.method_42528()); save(mc); }));

            // Steps of 1 within 0..4, with 0 shown as "OFF".
            rows.add(RowDef.stepper("Mipmap Levels",
                () -> { int v = (int) opt.method_42563().method_41753();
                        return v == 0 ? "OFF" : String.valueOf(v); },
                () -> { int v = (int) opt.method_42563().method_41753();
                        opt.method_42563().method_41748(Math.max(0, v - 1)); save(mc); },
                () -> { int v = (int) opt.method_42563().method_41753();
                        opt.method_42563().method_41748(Math.min(4, v + 1)); save(mc); }));

            // Steps of 1 within 0..4, with 0 shown as "Auto".
            rows.add(RowDef.stepper("GUI Scale",
                () -> { int v = (int) opt.method_42474().method_41753();
                        return v == 0 ? "Auto" : String.valueOf(v); },
                () -> { int v = (int) opt.method_42474().method_41753();
                        opt.method_42474().method_41748(Math.max(0, v - 1)); save(mc); },
                () -> { int v = (int) opt.method_42474().method_41753();
                        opt.method_42474().method_41748(Math.min(4, v + 1)); save(mc); }));

            // Boolean options are flipped by writing the negation of the current value, then
            // saved.
            rows.add(RowDef.toggle("Smooth Lighting",
                () -> opt.method_41792().method_41753(),
                () -> { opt.method_41792().method_41748(!opt.method_41792().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("Entity Shadows",
                () -> opt.method_42435().method_41753(),
                () -> { opt.method_42435().method_41748(!opt.method_42435().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("VSync",
                () -> opt.method_42433().method_41753(),
                () -> { opt.method_42433().method_41748(!opt.method_42433().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("View Bobbing",
                () -> opt.method_42448().method_41753(),
                () -> { opt.method_42448().method_41748(!opt.method_42448().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("Fullscreen",
                () -> opt.method_42447().method_41753(),
                () -> { opt.method_42447().method_41748(!opt.method_42447().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("Auto-Jump",
                () -> opt.method_42423().method_41753(),
                () -> { opt.method_42423().method_41748(!opt.method_42423().method_41753()); save(mc); }));

            rows.add(RowDef.section("Minecraft Sound Settings"));

            // Volume steps snap to twentieths within 0..1. For example, from 0.53, up gives
            // round(11.6) / 20 = 0.6, shown as "60%". The other two volume rows work the same way.
            rows.add(RowDef.stepper("Master Volume",
                () -> String.format("%.0f%%", (double) opt.method_45578(class_3419.field_15250).method_41753() * 100),
                () -> { var o = opt.method_45578(class_3419.field_15250);
                        o.method_41748(Math.max(0.0, Math.round(((double) o.method_41753() - 0.05) * 20) / 20.0)); save(mc); },
                () -> { var o = opt.method_45578(class_3419.field_15250);
                        o.method_41748(Math.min(1.0, Math.round(((double) o.method_41753() + 0.05) * 20) / 20.0)); save(mc); }));

            rows.add(RowDef.stepper("Music Volume",
                () -> String.format("%.0f%%", (double) opt.method_45578(class_3419.field_15253).method_41753() * 100),
                () -> { var o = opt.method_45578(class_3419.field_15253);
                        o.method_41748(Math.max(0.0, Math.round(((double) o.method_41753() - 0.05) * 20) / 20.0)); save(mc); },
                () -> { var o = opt.method_45578(class_3419.field_15253);
                        o.method_41748(Math.min(1.0, Math.round(((double) o.method_41753() + 0.05) * 20) / 20.0)); save(mc); }));

            rows.add(RowDef.stepper("Sound Effects",
                () -> String.format("%.0f%%", (double) opt.method_45578(class_3419.field_15245).method_41753() * 100),
                () -> { var o = opt.method_45578(class_3419.field_15245);
                        o.method_41748(Math.max(0.0, Math.round(((double) o.method_41753() - 0.05) * 20) / 20.0)); save(mc); },
                () -> { var o = opt.method_45578(class_3419.field_15245);
                        o.method_41748(Math.min(1.0, Math.round(((double) o.method_41753() + 0.05) * 20) / 20.0)); save(mc); }));

            rows.add(RowDef.section("Minecraft Gameplay Settings"));

            rows.add(RowDef.stepper("Chat Visibility",
                () -> opt.method_42539().method_41753().toString(),
                () -> { cycleEnumOptionDown(opt.method_42539()); save(mc); },
                () -> { cycleEnumOptionUp(opt.method_42539()); save(mc); }));

            rows.add(RowDef.stepper("Attack Indicator",
                () -> opt.method_42565().method_41753().toString(),
                () -> { cycleEnumOptionDown(opt.method_42565()); save(mc); },
                () -> { cycleEnumOptionUp(opt.method_42565()); save(mc); }));

            rows.add(RowDef.toggle("Show Subtitles",
                () -> opt.method_42443().method_41753(),
                () -> { opt.method_42443().method_41748(!opt.method_42443().method_41753()); save(mc); }));

            rows.add(RowDef.toggle("Reduced Debug Info",
                () -> opt.method_42442().method_41753(),
                () -> { opt.method_42442().method_41748(!opt.method_42442().method_41753()); save(mc); }));

            // Shown as the value times 200 percent, so 0.5 reads "100%". Steps snap to fortieths
            // (0.025) within 0..1.
            rows.add(RowDef.stepper("Mouse Sensitivity",
                () -> String.format("%.0f%%", (double) opt.method_42495().method_41753() * 200),
                () -> { double v = (double) opt.method_42495().method_41753();
                        opt.method_42495().method_41748(Math.max(0.0, Math.round((v - 0.025) * 40) / 40.0)); save(mc); },
                () -> { double v = (double) opt.method_42495().method_41753();
                        opt.method_42495().method_41748(Math.min(1.0, Math.round((v + 0.025) * 40) / 40.0)); save(mc); }));

        } else {
            // These two fixed-text INFO rows replace the option rows.
            rows.add(RowDef.info("Status", () -> "Load a world to unlock MC video options"));
            rows.add(RowDef.info("Note",   () -> "All DorvevelEngine settings below work from any screen"));
        }

        // These engine toggles repeat rows from other tabs and flip the same config fields through
        // tog.
        rows.add(RowDef.section("Render Pipeline"));
        rows.add(RowDef.toggle("Direct Buffer Pipeline",   () -> cfg.directBufferPipeline,         () -> tog(cfg, "directBufferPipeline")));
        rows.add(RowDef.toggle("Render Layer Batching",    () -> cfg.renderLayerBatching,          () -> tog(cfg, "renderLayerBatching")));
        rows.add(RowDef.toggle("Terrain Batching",         () -> cfg.terrainBatching,              () -> tog(cfg, "terrainBatching")));
        rows.add(RowDef.toggle("Chunk Mesh Optimisation",  () -> cfg.chunkMeshOptimization,        () -> tog(cfg, "chunkMeshOptimization")));
        rows.add(RowDef.toggle("Lighting Batcher",         () -> cfg.lightingBatcher,              () -> tog(cfg, "lightingBatcher")));
        rows.add(RowDef.toggle("Skip Sky Render",          () -> cfg.skipSkyRenderOptimization,    () -> tog(cfg, "skipSkyRenderOptimization")));
        rows.add(RowDef.toggle("Fast Math LUT",            () -> cfg.fastMath,                     () -> tog(cfg, "fastMath")));
        rows.add(RowDef.toggle("Reduced Mipmap (Mobile)",  () -> cfg.reducedMipmapMobile,          () -> tog(cfg, "reducedMipmapMobile")));
        rows.add(RowDef.toggle("AO Off (Mobile)",          () -> cfg.ambientOcclusionOffMobile,    () -> tog(cfg, "ambientOcclusionOffMobile")));
        rows.add(RowDef.toggle("Reduced Particle Physics", () -> cfg.reducedParticlePhysics,       () -> tog(cfg, "reducedParticlePhysics")));

        rows.add(RowDef.section("Entity"));
        rows.add(RowDef.toggle("Entity Batching",          () -> cfg.entityBatching,               () -> tog(cfg, "entityBatching")));
        rows.add(RowDef.toggle("Entity Stack Rendering",   () -> cfg.entityStackRendering,         () -> tog(cfg, "entityStackRendering")));
        rows.add(RowDef.toggle("Entity Budget Manager",    () -> cfg.entityBudgetManager,          () -> tog(cfg, "entityBudgetManager")));
        rows.add(RowDef.toggle("Adaptive Optimiser",       () -> cfg.adaptiveOptimizer,            () -> tog(cfg, "adaptiveOptimizer")));
        rows.add(RowDef.toggle("Entity LOD",               () -> cfg.entityLod,                    () -> tog(cfg, "entityLod")));
        rows.add(RowDef.toggle("Geometry LOD",             () -> cfg.geometryLod,                  () -> tog(cfg, "geometryLod")));
        rows.add(RowDef.toggle("Extended BE Range",        () -> cfg.extendedBlockEntityRange,        () -> tog(cfg, "extendedBlockEntityRange")));

        rows.add(RowDef.section("Performance"));
        rows.add(RowDef.toggle("Aggressive FPS Push",      () -> cfg.aggressiveFpsPush,            () -> tog(cfg, "aggressiveFpsPush")));
        rows.add(RowDef.toggle("Dynamic Render Distance",  () -> cfg.dynamicRenderDistance,        () -> tog(cfg, "dynamicRenderDistance")));
        rows.add(RowDef.toggle("GC Optimisation",          () -> cfg.gcOptimization,               () -> { tog(cfg, "gcOptimization"); if (cfg.gcOptimization) com.dorvevel.engine.memory.GcOptimizer.apply(); DorvevelEngineConfig.save(); }));
        rows.add(RowDef.toggle("Tick Stabiliser",          () -> cfg.tickStabilizer,               () -> tog(cfg, "tickStabilizer")));
        rows.add(RowDef.toggle("Thermal Guard",            () -> cfg.thermalGuard,                 () -> tog(cfg, "thermalGuard")));
        rows.add(RowDef.toggle("Predictive Chunks",        () -> cfg.predictiveChunks,             () -> tog(cfg, "predictiveChunks")));

        rows.add(RowDef.section("Network"));
        rows.add(RowDef.toggle("TCP No-Delay",             () -> cfg.tcpNoDelay,                   () -> tog(cfg, "tcpNoDelay")));
        rows.add(RowDef.toggle("High Ping Adapter",        () -> cfg.highPingAdapter,              () -> tog(cfg, "highPingAdapter")));
        rows.add(RowDef.toggle("Ping Optimiser",           () -> cfg.pingOptimizer,                () -> tog(cfg, "pingOptimizer")));

        rows.add(RowDef.section("Boost / Culling"));
        rows.add(RowDef.toggle("Particle Reducer",         () -> cfg.particleReducer,              () -> tog(cfg, "particleReducer")));
        rows.add(RowDef.toggle("Particle Optimizer",       () -> cfg.particleOptimizer,            () -> tog(cfg, "particleOptimizer")));
        rows.add(RowDef.toggle("Chunk Render Optimizer",   () -> cfg.chunkRenderOptimizer,         () -> tog(cfg, "chunkRenderOptimizer")));
        rows.add(RowDef.toggle("Memory Optimizer",         () -> cfg.memoryOptimizer,              () -> tog(cfg, "memoryOptimizer")));
        rows.add(RowDef.toggle("Dynamic FPS Controller",   () -> cfg.dynamicFpsController,         () -> tog(cfg, "dynamicFpsController")));
        rows.add(RowDef.toggle("Entity Render Culling",    () -> cfg.entityRenderCulling,          () -> tog(cfg, "entityRenderCulling")));
        rows.add(RowDef.toggle("Shadow Culling",           () -> cfg.entityShadowCulling,          () -> tog(cfg, "entityShadowCulling")));
        rows.add(RowDef.toggle("Animation Culling",        () -> cfg.entityAnimationCulling,       () -> tog(cfg, "entityAnimationCulling")));
        rows.add(RowDef.toggle("Block Entity Culling",     () -> cfg.blockEntityRenderCulling,     () -> tog(cfg, "blockEntityRenderCulling")));
    }

    /**
     * Calls method_1640 on the client's options after each option change. Exceptions are
     * swallowed, so a failing call neither undoes the in-memory change nor interrupts the click.
     */
    private void save(class_310 mc) {
        try { mc.field_1690.method_1640(); } catch (Exception ignored) {}
    }

    // Flips a boolean config field looked up by name, then persists the config
    private void tog(DorvevelEngineConfig cfg, String field) {
        try {
            // The field is looked up by name through reflection. The string must exactly match a
            // boolean field declared on DorvevelEngineConfig. A misspelt or non-boolean name throws,
            // the exception is swallowed, and the click then changes nothing.
            Field f = DorvevelEngineConfig.class.getDeclaredField(field);
            // setAccessible(true) lets the reflective read and write reach the field even if it is
            // not public.
            f.setAccessible(true);
            f.set(cfg, !(boolean)(Boolean) f.get(cfg));
            // The save sits after the lookup, cast and set in the same try block, so it is skipped
            // whenever one of them throws.
            DorvevelEngineConfig.save();
        } catch (Exception ignored) {}
    }

    /**
     * The down button on the engine-mode stepper always selects OPENGL and the up button always
     * selects VULKAN. Selecting the mode already set changes nothing.
     */
    private void setEngineModeWithRestart(DorvevelEngineConfig cfg, DorvevelEngineConfig.EngineMode mode) {
        // The early return stops a click on the already selected side from saving or opening the
        // restart prompt.
        if (cfg.engineMode == mode) return;
        cfg.engineMode     = mode;
        // useVulkanEngine is kept in step with engineMode, so both fields agree in the saved
        // config.
        cfg.useVulkanEngine = (mode == DorvevelEngineConfig.EngineMode.VULKAN);
        // The config is written before VulkanEngineRestartScreen is opened, and this screen is
        // passed to it.
        DorvevelEngineConfig.save();
        var mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (mc != null) mc.method_1507(new VulkanEngineRestartScreen(this));
    }

    /**
     * Flips a field with tog and then opens VulkanEngineRestartScreen, whether or not the flip
     * succeeded.
     */
    private void togWithRestart(DorvevelEngineConfig cfg, String field) {
        tog(cfg, field);
        var mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (mc != null) mc.method_1507(new VulkanEngineRestartScreen(this));
    }

    /**
     * Moves the option to the previous constant of its enum by ordinal, and does nothing at
     * ordinal 0. getDeclaringClass() makes constants that have their own class bodies still
     * resolve to the enum's full constant list. Exceptions, including one from a null current
     * value, are swallowed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Enum<T>> void cycleEnumOptionDown(class_7172<T> option) {
        try {
            T cur  = option.method_41753();
            T[] vals = cur.getDeclaringClass().getEnumConstants();
            int idx  = cur.ordinal();
            if (idx > 0) option.method_41748(vals[idx - 1]);
        } catch (Exception ignored) {}
    }

    /**
     * Moves to the next constant and does nothing at the last one, so the list does not wrap. With
     * three constants, ordinal 2 stays where it is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Enum<T>> void cycleEnumOptionUp(class_7172<T> option) {
        try {
            T cur  = option.method_41753();
            T[] vals = cur.getDeclaringClass().getEnumConstants();
            int idx  = cur.ordinal();
            if (idx < vals.length - 1) option.method_41748(vals[idx + 1]);
        } catch (Exception ignored) {}
    }

    // Toggles the field and asks the world renderer to reload so the change shows immediately
    private void togRealtime(DorvevelEngineConfig cfg, String field) {
        // method_3279 runs only after tog has already flipped and saved. When field_1769 is null
        // only the flip happens, and a failure inside method_3279 is swallowed after the config
        // has already changed.
        tog(cfg, field);
        class_310 mc = safeClient();
        if (mc != null && mc.field_1769 != null) {
            try { mc.field_1769.method_3279(); } catch (Exception ignored) {}
        }
    }

    /**
     * Places two buttons, each 76 wide and 18 tall, centred on the screen with an 8-pixel gap,
     * then adds the search box back. The tab-click handler repeats this sequence inline.
     */
    private void placeButtons() {
        this.method_37067();
        // Button tops sit 8 px into the 34-pixel footer.
        int bY = this.field_22790 - FOOTER_H + 8;
        int cx = this.field_22789 / 2;
        int bW = 76;

        // Save writes the live config and takes a new snapshot, so Cancel no longer reverts past
        // this point. It then closes through method_25419, which commits any value still being
        // typed, after the snapshot, and saves again.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("✔ Save"),
            btn -> {
                DorvevelEngineConfig.save();
                savedCfg = DorvevelEngineConfig.copy(DorvevelEngineConfig.get());
                this.method_25419();
            }).method_46434(cx - bW - 4, bY, bW, 18).method_46431());

        // Cancel also closes through method_25419. Because cancelEdit already ran, commitEdit
        // there finds nothing pending, and its save writes the restored config again.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("✖ Cancel"),
            btn -> {
                // Pending typed digits are dropped, then the snapshot is installed and saved, so the
                // restored values are the ones written.
                cancelEdit();
                DorvevelEngineConfig.set(savedCfg);
                DorvevelEngineConfig.save();
                this.method_25419();
            }).method_46434(cx + 4, bY, bW, 18).method_46431());

        // Added again after the buttons, and skipped while searchField is null.
        if (searchField != null) method_37063(searchField);
    }

    /**
     * Draws one frame. Scroll limits and every row's cached text are refreshed before any drawing,
     * so the values and the positions derived from them agree within the frame.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The inherited method_25420 is drawn first, so the overlay and the panel land on top of
        // it.
        super.method_25420(ctx, mouseX, mouseY, delta);

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, BG);
        // Thin strips, 2 px wide, just outside both panel edges.
        ctx.method_25294(panelX0 - 2, 0, panelX0, this.field_22790, 0x44000000);
        ctx.method_25294(panelX1, 0, panelX1 + 2, this.field_22790, 0x44000000);

        recomputeScroll();
        // Each refresh runs the row's supplier, so live statistics are sampled once per frame for
        // every row in the filtered list, whether it is visible or not.
        for (RowDef r : rows) r.refresh();

        drawHeader(ctx, mouseX, mouseY);
        drawTabBar(ctx, mouseX, mouseY);
        drawList(ctx, mouseX, mouseY);
        drawFooter(ctx);

        // Called last, after all the panel fills, so whatever the superclass draws, such as the
        // registered buttons and search box, lands over them.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Horizontal bounds of the profile badge from the last drawHeader. -1 means it has not been
     * drawn yet, and the click handler ignores the badge until then.
     */
    private int profileBadgeX0 = -1, profileBadgeX1 = -1;

    /**
     * Paints the title block on the left and two badges on the right. The engine label is pinned
     * near the right edge, and the profile badge starts the profile text width plus 28 px to the
     * left of it.
     */
    private void drawHeader(class_332 ctx, int mx, int my) {
        ctx.method_25294(panelX0, 0, panelX1, HEADER_H, BG_HEADER);
        ctx.method_25294(panelX0, HEADER_H - 2, panelX1, HEADER_H, C_ACCENT);
        ctx.method_25294(panelX0, 0, panelX1, 2, 0x55FFFFFF);

        class_327 tr = safeTextRenderer();
        if (tr == null) return;

        // Text is 8 px tall, so cy = (44 - 8) / 2 = 18 centres the first line. The subtitle sits
        // 10 px lower.
        int cy = (HEADER_H - 8) / 2;
        ctx.method_51433(tr, "◈", panelX0 + PAD, cy, C_ACCENT, false);
        ctx.method_51433(tr, "DorvevelEngine", panelX0 + PAD + 12, cy, C_WHITE, false);
        // The version text starts 5 px past the measured width of the title, so it follows the
        // title at any font size.
        int titleRight = panelX0 + PAD + 12 + tr.method_1727("DorvevelEngine");
        ctx.method_51433(tr, "v1.0.0", titleRight + 5, cy, C_ACCENT2, false);
        ctx.method_51433(tr, "Performance & Vulkan Engine", panelX0 + PAD + 12, cy + 10, C_MUTED, false);

        boolean vkOn = com.dorvevel.engine.DorvevelEngineCore.isVulkanActive();
        String engineLabel = vkOn ? "◈ Vulkan" : "■ OpenGL";
        int    engineColor = vkOn ? C_ACCENT  : C_DESC;
        int    ew = tr.method_1727(engineLabel);
        // The engine label is right-aligned, PAD plus the scrollbar width in from panelX1.
        int    ex = panelX1 - ew - PAD - SCROLL_W;
        ctx.method_25294(ex - 6, cy - 2, ex + ew + 6, cy + 10, vkOn ? 0xFF05181E : 0xFF121212);
        ctx.method_25294(ex - 6, cy - 2, ex - 4, cy + 10, vkOn ? C_ACCENT : C_DESC);
        ctx.method_51433(tr, engineLabel, ex, cy, engineColor, false);

        DorvevelEngineConfig.HardwareProfile hp = DorvevelEngineConfig.get().hardwareProfile;
        // ULTRA and LIT have their own colours; any other profile is drawn green.
        int profColor = hp == DorvevelEngineConfig.HardwareProfile.ULTRA ? C_ACCENT
                      : hp == DorvevelEngineConfig.HardwareProfile.LIT   ? C_CYAN : C_GREEN;
        String profile = hp.name();
        int pw = tr.method_1727(profile);
        int bx = ex - pw - 28;
        // The hover test uses the same rectangle that is filled on the next line.
        boolean hovBadge = mx >= bx - 5 && mx < bx + pw + 7 && my >= cy - 2 && my < cy + 10;
        ctx.method_25294(bx - 5, cy - 2, bx + pw + 7, cy + 10, hovBadge ? 0xFF162030 : 0xFF0C1624);
        ctx.method_25294(bx - 5, cy - 2, bx - 3, cy + 10, profColor);
        ctx.method_51433(tr, profile, bx, cy, profColor, false);
        // These bounds are stored for the click handler. Its vertical test covers the whole header
        // height, not only the badge's 12 px.
        profileBadgeX0 = bx - 5; profileBadgeX1 = bx + pw + 7;
    }

    /**
     * Paints the tab row and the empty strip behind the search box. Tabs share panelW equally and
     * the last tab takes the remainder. With panelW 694 and 9 tabs, tabW is 77 and the last tab
     * spans 616..694, which is 78 px.
     */
    private void drawTabBar(class_332 ctx, int mx, int my) {
        int y0   = HEADER_H;
        int tabW = panelW / Math.max(1, TABS.length);

        ctx.method_25294(panelX0, y0, panelX1, y0 + TABBAR_H, BG_TABBAR);
        ctx.method_25294(panelX0, y0 + TABBAR_H - 1, panelX1, y0 + TABBAR_H, C_SEP);

        class_327 tr = safeTextRenderer();
        for (int i = 0; i < TABS.length; i++) {
            int x0  = panelX0 + i * tabW;
            int x1  = (i == TABS.length - 1) ? panelX1 : x0 + tabW;
            boolean act = (i == activeTab);
            // Hover highlighting is skipped when no text renderer exists.
            boolean hov = tr != null && mx >= x0 && mx < x1 && my >= y0 && my < y0 + TAB_ROW_H;

            if (act) {
                ctx.method_25294(x0, y0, x1, y0 + TAB_ROW_H, BG_TAB_ACT);
                ctx.method_25294(x0, y0 + TAB_ROW_H - 2, x1, y0 + TAB_ROW_H, C_TAB_ACT);
            } else if (hov) {
                ctx.method_25294(x0, y0, x1, y0 + TAB_ROW_H, 0xFF0C1522);
            }
            if (i < TABS.length - 1) {
                // One-pixel dividers between tabs, inset 5 px at top and bottom, with none after
                // the last tab.
                ctx.method_25294(x1 - 1, y0 + 5, x1, y0 + TAB_ROW_H - 5, 0xFF1A2438);
            }
            if (tr != null) {
                int tw = tr.method_1727(TABS[i]);
                int txc = act ? C_TAB_ACT : hov ? C_LABEL : C_DESC;
                ctx.method_51433(tr, TABS[i], x0 + (x1 - x0 - tw) / 2, y0 + (TAB_ROW_H - 8) / 2, txc, false);
            }
        }

        // Only the strip's background is drawn here. The text box itself is the widget registered
        // in placeSearchField.
        int sfY = y0 + TAB_ROW_H;
        ctx.method_25294(panelX0, sfY, panelX1, sfY + SEARCH_H, BG_SEARCH);
    }

    /**
     * Paints the rows that fall between listY0 and listY1, shifted by scrollOffset, and then the
     * scrollbar. Rows wholly outside the band are skipped, while partly visible ones are drawn
     * between the calls to method_44379 and method_44380, which take the band's rectangle.
     */
    private void drawList(class_332 ctx, int mx, int my) {
        int y0 = listY0();
        int y1 = listY1();
        int cR = contentRight();

        ctx.method_25294(panelX0, y0, panelX1, y1, BG_PANEL);

        class_327 tr = safeTextRenderer();
        // Without a text renderer only the panel background and the scrollbar are drawn, and no
        // rows.
        if (tr == null) { drawScrollbar(ctx, y0, y1); return; }

        // The opening and closing calls are guarded by the same condition, so they come as a pair.
        if (y0 < y1 && y0 >= 0 && y1 <= this.field_22790)
            ctx.method_44379(panelX0, y0, cR, y1);

        // rowY starts above the band by the scroll offset. With scrollOffset 40, row 0 ends 14 px
        // above y0 and is skipped, while row 1 spans y0 - 14 to y0 + 12 and is drawn partly.
        int rowY = y0 - scrollOffset;
        boolean alt = false;

        for (RowDef row : rows) {
            int rY1 = rowY + ROW_H;
            if (rY1 > y0 && rowY < y1) {
                // Hover also requires the pointer to be inside the list band, so a partly visible
                // row is not highlighted from the tab bar or the footer.
                boolean hov = my >= rowY && my < rY1 && mx >= panelX0 && mx < cR && my >= y0 && my < y1;
                switch (row.kind) {
                    // A section resets alt, so the first row under every header gets the BG_ROW_B
                    // shade unless it is hovered.
                    case SECTION -> { drawSection (ctx, tr, row.label, rowY, cR); alt = false; }
                    case TOGGLE  -> drawToggle  (ctx, tr, row, rowY, cR, hov, alt);
                    case INFO    -> drawInfo    (ctx, tr, row, rowY, cR, hov, alt);
                    case STEPPER -> drawStepper (ctx, tr, row, rowY, cR, hov, alt);
                }
            }
            // alt also advances for rows outside the band, so the striping stays attached to the
            // rows as the list scrolls.
            if (row.kind != RowKind.SECTION) alt = !alt;
            rowY += ROW_H;
        }

        if (y0 < y1 && y0 >= 0 && y1 <= this.field_22790)
            ctx.method_44380();

        drawScrollbar(ctx, y0, y1);
    }

    /**
     * Header row with a 3-pixel accent bar and a faint 1-pixel strip beside it. The label is
     * upper-cased and indented like the other row labels.
     */
    private void drawSection(class_332 ctx, class_327 tr, String label, int y, int cR) {
        ctx.method_25294(panelX0, y, cR, y + ROW_H, BG_SECTION);
        ctx.method_25294(panelX0, y + ROW_H - 1, cR, y + ROW_H, 0xFF080F1C);
        ctx.method_25294(panelX0, y, panelX0 + 3, y + ROW_H, C_ACCENT);
        // Builds a colour from C_ACCENT's RGB with alpha 0x22. Masking with 0x00FFFFFF drops the
        // original alpha byte before the new one is added.
        ctx.method_25294(panelX0 + 3, y, panelX0 + 4, y + ROW_H, 0x22000000 + (C_ACCENT & 0x00FFFFFF));
        if (tr != null)
            ctx.method_51433(tr, label.toUpperCase(), panelX0 + PAD + 6,
                y + (ROW_H - 8) / 2, C_ACCENT, false);
    }

    /**
     * Toggle rows read their state live from boolGet, and a null getter or a null result counts as
     * off. A row that is on gets a 2-pixel accent stripe at its left edge.
     */
    private void drawToggle(class_332 ctx, class_327 tr, RowDef row, int y, int cR, boolean hov, boolean alt) {
        boolean on = row.boolGet != null && Boolean.TRUE.equals(row.boolGet.get());
        int bg     = hov ? BG_ROW_HOV : (alt ? BG_ROW_A : BG_ROW_B);
        ctx.method_25294(panelX0, y, cR, y + ROW_H, bg);
        ctx.method_25294(panelX0, y + ROW_H - 1, cR, y + ROW_H, C_SEP);
        if (on) ctx.method_25294(panelX0, y, panelX0 + 2, y + ROW_H, C_ACCENT);

        ctx.method_51433(tr, row.label, panelX0 + PAD + 6, y + (ROW_H - 8) / 2, C_LABEL, false);
        // The pill is right-aligned PAD in from contentRight and centred vertically, (26 - 14) / 2
        // = 6 px below the row top.
        drawPill(ctx, tr, cR - BTN_W - PAD, y + (ROW_H - BTN_H) / 2, BTN_W, BTN_H, on);
    }

    /**
     * Read-only row. The label is drawn in the description colour on the left, and the cached
     * value is right-aligned PAD in from contentRight.
     */
    private void drawInfo(class_332 ctx, class_327 tr, RowDef row, int y, int cR, boolean hov, boolean alt) {
        int bg = hov ? BG_ROW_HOV : (alt ? BG_ROW_A : BG_ROW_B);
        ctx.method_25294(panelX0, y, cR, y + ROW_H, bg);
        ctx.method_25294(panelX0, y + ROW_H - 1, cR, y + ROW_H, C_SEP);
        ctx.method_51433(tr, row.label, panelX0 + PAD + 6, y + (ROW_H - 8) / 2, C_DESC, false);
        String val   = row.cached;
        // Strip formatting codes, then colour the value by keywords it contains
        String plain = val.replaceAll("§[0-9a-fk-or]", "").toLowerCase();
        // Matching is by substring in this order, and the first hit wins; "inactive" is not "active".
        int vc = (plain.contains("active") && !plain.contains("inactive") || plain.contains("available") || plain.contains("ok")) ? C_GREEN
               : (plain.contains("fail")   || plain.contains("error")     || plain.contains("miss")) ? C_RED
               : (plain.contains("init")   || plain.contains("warn"))                                ? C_YELLOW
               : plain.contains("unknown") ? C_MUTED
               : C_CYAN;
        // The raw value, § codes included, is both measured and drawn, so the right alignment uses
        // the width the text renderer reports for that exact string.
        ctx.method_51433(tr, val, cR - tr.method_1727(val) - PAD, y + (ROW_H - 8) / 2, vc, false);
    }

    /**
     * The value text sits between the minus and plus buttons. While this row is being edited, the
     * typed digits replace the value, but the buttons keep the positions computed from the cached
     * value's width.
     */
    private void drawStepper(class_332 ctx, class_327 tr, RowDef row, int y, int cR, boolean hov, boolean alt) {
        int bg = hov ? BG_ROW_HOV : (alt ? BG_ROW_A : BG_ROW_B);
        ctx.method_25294(panelX0, y, cR, y + ROW_H, bg);
        ctx.method_25294(panelX0, y + ROW_H - 1, cR, y + ROW_H, C_SEP);

        ctx.method_51433(tr, row.label, panelX0 + PAD + 6, y + (ROW_H - 8) / 2, C_LABEL, false);

        // Positions come from the same helper the click handler uses, fed the same cached text.
        int[] pos = stepperButtonPositions(tr, row.cached, cR);
        int minusX = pos[0];
        int plusX  = pos[1];
        int by     = y + (ROW_H - BTN_H) / 2;

        drawStepBtn(ctx, tr, minusX, by, "−");

        // The edit state is matched by label rather than by row index, so it still applies after a
        // rebuild of the list as long as the label stays the same.
        boolean isEditing = row.label.equals(editRowLabel);
        if (isEditing) {
            int valX = minusX + STEP_BTN + 4;
            ctx.method_25294(valX - 2, y + 3, plusX - 2, y + ROW_H - 3, 0xFF0A2010);
            // Blink the caret every 500 ms
            boolean cursorOn = (System.currentTimeMillis() / 500L) % 2 == 0;
            ctx.method_51433(tr, editBuffer + (cursorOn ? "│" : " "),
                    valX, y + (ROW_H - 8) / 2, C_CYAN, false);
        } else {
            ctx.method_51433(tr, row.cached, minusX + STEP_BTN + 4, y + (ROW_H - 8) / 2, C_WHITE, false);
        }

        drawStepBtn(ctx, tr, plusX, by, "+");
    }

    /**
     * Right-aligns the stepper controls. plusX is PAD plus STEP_BTN in from contentRight, and
     * minusX is further left by the value width plus 4 px on each side. With contentRight 767 and
     * a 40-pixel value, plusX = 739 and minusX = 739 - 4 - 40 - 4 - 18 = 673, so the value
     * occupies 695..735. Without a text renderer a width of 30 is assumed.
     */
    private int[] stepperButtonPositions(class_327 tr, String valueText, int cR) {
        int valW  = tr != null ? tr.method_1727(valueText) : 30;
        int plusX = cR - PAD - STEP_BTN;
        int minusX = plusX - 4 - valW - 4 - STEP_BTN;
        return new int[]{ minusX, plusX };
    }

    /**
     * An 18 by 14 box with a one-pixel border on all four sides and the glyph centred by its
     * measured width.
     */
    private void drawStepBtn(class_332 ctx, class_327 tr, int x, int y, String lbl) {
        ctx.method_25294(x, y, x + STEP_BTN, y + BTN_H, BG_STEP);
        ctx.method_25294(x,              y,     x + STEP_BTN, y + 1,     C_BORDER);
        ctx.method_25294(x,              y+BTN_H-1, x+STEP_BTN, y+BTN_H, C_BORDER);
        ctx.method_25294(x,              y,     x+1,          y+BTN_H,  C_BORDER);
        ctx.method_25294(x+STEP_BTN-1,  y,     x+STEP_BTN,  y+BTN_H,  C_BORDER);
        ctx.method_51433(tr, lbl, x + (STEP_BTN - tr.method_1727(lbl)) / 2,
                y + (BTN_H - 8) / 2, C_YELLOW, false);
    }

    /**
     * Two-state pill. A square dot of side h - 4 (10 px at the default height) sits at the right
     * when on and at the left when off, and the ON or OFF text goes on the opposite side.
     */
    private void drawPill(class_332 ctx, class_327 tr, int x, int y, int w, int h, boolean on) {
        int bg   = on ? BG_BTN_ON  : BG_BTN_OFF;
        int edge = on ? 0xFF2EBE6A : 0xFF9B2235;
        int txtC = on ? C_GREEN    : C_RED;
        ctx.method_25294(x,         y,         x+w,     y+h,    bg);
        ctx.method_25294(x,         y,         x+w,     y+1,    edge);
        ctx.method_25294(x,         y+h-1,     x+w,     y+h,    edge);
        ctx.method_25294(x,         y,         x+1,     y+h,    edge);
        ctx.method_25294(x+w-1,    y,         x+w,     y+h,    edge);
        int dotS = h - 4;
        int dotX = on ? x + w - dotS - 3 : x + 3;
        ctx.method_25294(dotX, y + 2, dotX + dotS, y + 2 + dotS, edge);
        String lbl = on ? "ON" : "OFF";
        int tw = tr.method_1727(lbl);
        int lblX = on ? x + 3 : x + w - tw - 3;
        ctx.method_51433(tr, lbl, lblX, y + (h - 8) / 2, txtC, false);
    }

    /**
     * The gutter is repainted over any row pixels first, and the thumb is drawn only when there is
     * something to scroll. Thumb height is the visible fraction of the content, at least 20 px.
     * With sbH 354 and maxScroll 686, vis = 354 / 1040 ≈ 0.34 and thumbH = 120; at scrollOffset
     * 343 the thumb top is y0 + 234 × 0.5 = y0 + 117.
     */
    private void drawScrollbar(class_332 ctx, int y0, int y1) {
        if (y1 <= y0) return;
        int sbX = panelX1 - SCROLL_W;
        ctx.method_25294(contentRight(), y0, panelX1,           y1, BG_PANEL);
        ctx.method_25294(sbX + 1,        y0, sbX + SCROLL_W - 1, y1, 0x22FFFFFF);
        if (maxScroll <= 0) return;
        int sbH    = y1 - y0;
        float vis  = (float) sbH / (sbH + maxScroll);
        int thumbH = Math.max(20, (int)(sbH * vis));
        // The click handler repeats this formula, and the drag handler repeats the thumb size, so
        // a change here must be copied there.
        int thumbY = y0 + (int)((sbH - thumbH) * ((float) scrollOffset / maxScroll));
        ctx.method_25294(sbX + 1, thumbY, sbX + SCROLL_W - 1, thumbY + thumbH,
            scrollDragging ? C_ACCENT2 : C_ACCENT);
    }

    /**
     * Footer band with a one-pixel accent line along its top and two fixed text strings, one
     * left-aligned and one right-aligned.
     */
    private void drawFooter(class_332 ctx) {
        ctx.method_25294(panelX0, this.field_22790 - FOOTER_H, panelX1, this.field_22790, BG_FOOTER);
        ctx.method_25294(panelX0, this.field_22790 - FOOTER_H, panelX1, this.field_22790 - FOOTER_H + 1, C_ACCENT);
        class_327 tr = safeTextRenderer();
        if (tr == null) return;
        int ty = this.field_22790 - FOOTER_H + (FOOTER_H - 8) / 2;
        ctx.method_51433(tr, "◈ DorvevelEngine v1.0.0  ·  MC 1.21.5  ·  Fabric  ·  Brightfield Labs",
                panelX0 + PAD, ty, C_MUTED, false);
        String saved = "● All changes saved";
        ctx.method_51433(tr, saved, panelX1 - tr.method_1727(saved) - PAD - SCROLL_W, ty, C_GREEN, false);
    }

    /**
     * Returns the screen's field_22793, or the global client's field_1772 when that is null. A
     * null result makes callers skip their text.
     */
    private class_327 safeTextRenderer() {
        if (this.field_22793 != null) return this.field_22793;
        class_310 mc = class_310.method_1551();
        return mc != null ? mc.field_1772 : null;
    }

    /**
     * Handles a press of button 0 by testing, in order, the profile badge, the tab row, the
     * scrollbar and the list. The first region that claims the press returns true. Other buttons,
     * and presses that hit no region, go to the superclass.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button != 0) return super.method_25402(mx, my, button);
        int imx = (int) mx;
        int imy = (int) my;

        // Clicking the profile badge cycles through the hardware profiles
        if (profileBadgeX0 >= 0 && imx >= profileBadgeX0 && imx < profileBadgeX1
                && imy >= 0 && imy < HEADER_H) {
            // Cycle order is ULTRA, LIT, BALANCED, then back to ULTRA. A current profile that is
            // not in this array leaves next at 0, so the click picks ULTRA.
            DorvevelEngineConfig.HardwareProfile[] profiles = {
                DorvevelEngineConfig.HardwareProfile.ULTRA,
                DorvevelEngineConfig.HardwareProfile.LIT,
                DorvevelEngineConfig.HardwareProfile.BALANCED
            };
            DorvevelEngineConfig.HardwareProfile cur = DorvevelEngineConfig.get().hardwareProfile;
            int next = 0;
            for (int i = 0; i < profiles.length; i++)
                if (profiles[i] == cur) { next = (i + 1) % profiles.length; break; }
            DorvevelEngineConfig.applyProfile(profiles[next]);
            // The snapshot is retaken after the profile is applied, so a later Cancel keeps the
            // new profile's values.
            savedCfg = DorvevelEngineConfig.copy(DorvevelEngineConfig.get());
            // Rows are rebuilt so that the lambdas capture whatever instance
            // DorvevelEngineConfig.get() returns after the profile is applied.
            rebuildRows();
            return true;
        }

        // The tab hit test mirrors drawTabBar's widths. clicked is capped at the last index, so
        // the leftover pixels at the right belong to the last tab, as drawn.
        int tabY0 = HEADER_H, tabY1 = HEADER_H + TAB_ROW_H;
        if (imy >= tabY0 && imy < tabY1) {
            int relX = imx - panelX0;
            int tabW = panelW / TABS.length;
            if (tabW > 0 && relX >= 0 && relX < panelW) {
                // For example, panelW 694 gives tabW 77. relX 690 / 77 = 8, the last tab, and relX
                // 615 / 77 = 7.
                int clicked = Math.min(relX / tabW, TABS.length - 1);
                // Clicking the tab that is already active falls through to the later checks, and
                // none of them can match because the tab row lies above the list.
                if (clicked != activeTab) {
                    // A pending typed value is committed before the rows it belongs to are
                    // discarded.
                    commitEdit();
                    activeTab   = clicked;
                    // Both the stored query and the box's text are cleared for the new tab.
                    searchQuery = "";
                    if (searchField != null) searchField.method_1852("");
                    rebuildRows();
                    // Same sequence as placeButtons. After method_37067, the Save and Cancel
                    // buttons are added again with the same callbacks, followed by the search box.
                    this.method_37067();
                    int bY = this.field_22790 - FOOTER_H + 8;
                    int cx = this.field_22789 / 2, bW = 76;
                    this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("✔ Save"),
                        btn -> { DorvevelEngineConfig.save(); savedCfg = DorvevelEngineConfig.copy(DorvevelEngineConfig.get()); this.method_25419(); })
                        .method_46434(cx - bW - 4, bY, bW, 18).method_46431());
                    this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("✖ Cancel"),
                        btn -> { cancelEdit(); DorvevelEngineConfig.set(savedCfg); DorvevelEngineConfig.save(); this.method_25419(); })
                        .method_46434(cx + 4, bY, bW, 18).method_46431());
                    if (searchField != null) method_37063(searchField);
                    return true;
                }
            }
        }

        // The scrollbar gutter responds only when there is something to scroll.
        int y0 = listY0(), y1 = listY1();
        int sbX = panelX1 - SCROLL_W;
        if (imx >= sbX && imx < panelX1 && imy >= y0 && imy < y1 && maxScroll > 0) {
            int sbH = y1 - y0;
            float vis = (float) sbH / (sbH + maxScroll);
            int thumbH = Math.max(20, (int)(sbH * vis));
            int thumbY = y0 + (int)((sbH - thumbH) * ((float) scrollOffset / maxScroll));
            // A press on the thumb starts a drag. A press elsewhere on the track jumps to an
            // offset proportional to the press position: 177 px below y0 with sbH 354 and
            // maxScroll 686 gives 343.
            if (imy >= thumbY && imy < thumbY + thumbH) {
                scrollDragging = true; scrollDragStartY = imy; scrollDragStartOff = scrollOffset;
            } else {
                scrollOffset = Math.max(0, Math.min(maxScroll, (int)((float)(imy - y0) / sbH * maxScroll)));
            }
            return true;
        }

        // List area. The row under the pointer is found arithmetically from the scroll offset.
        int cR = contentRight();
        if (imy >= y0 && imy < y1 && imx >= panelX0 && imx < cR) {
            // For example, y0 92, pointer at 150 and scrollOffset 40 give (58 + 40) / 26 = 3, the
            // fourth row.
            int rowIdx = ((int)(my - y0) + scrollOffset) / ROW_H;
            if (rowIdx >= 0 && rowIdx < rows.size()) {
                RowDef row = rows.get(rowIdx);
                // Recomputes the row's screen top the same way drawList does, so the button band
                // lines up with the drawn buttons.
                int rowAbsY = y0 + rowIdx * ROW_H - scrollOffset;
                int by      = rowAbsY + (ROW_H - BTN_H) / 2;

                // A toggle responds to a press anywhere in its row, not only on the pill.
                if (row.kind == RowKind.TOGGLE && row.onToggle != null) {
                    row.onToggle.run(); return true;

                } else if (row.kind == RowKind.STEPPER) {
                    class_327 tr = safeTextRenderer();
                    // Uses the row's cached text, the same string drawList measured this frame, so
                    // the hit areas match the drawn buttons.
                    int[] pos = stepperButtonPositions(tr, row.cached, cR);
                    int minusX = pos[0], plusX = pos[1];

                    // Buttons respond only within their 14-pixel vertical band, and presses above
                    // or below it fall through.
                    if (imy >= by && imy < by + BTN_H) {
                        if (imx >= minusX && imx < minusX + STEP_BTN) {
                            commitEdit();
                            // refresh right after the step updates the cached text, and with it
                            // the button positions, without waiting for the next frame.
                            if (row.stepDown != null) { row.stepDown.run(); row.refresh(); }
                            return true;
                        }
                        if (imx >= plusX && imx < plusX + STEP_BTN) {
                            commitEdit();
                            if (row.stepUp != null) { row.stepUp.run(); row.refresh(); }
                            return true;
                        }
                        // Clicking the value itself opens direct numeric entry for supported rows
                        int valX = minusX + STEP_BTN + 4;
                        int valEndX = plusX - 4;
                        if (imx >= valX && imx < valEndX) {
                            // Typed entry is offered only for rows whose label exactly matches one
                            // of these strings, so renaming a stepper in rebuildRows also removes
                            // typed entry from it. Each callback writes to
                            // DorvevelEngineConfig.get() at commit time rather than to a captured
                            // cfg.
                            if (row.label.equals("Entity Cull Distance")) {
                                startEdit(row.label, 8, 2048, (v) -> {
                                    DorvevelEngineConfig.get().entityRenderCullDistance = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("Budget Max (per frame)")) {
                                // Typed limits are 1..9999, while the stepper uses 10..5000. The
                                // buffer accepts at most four digits, so 9999 is also the largest
                                // value that can be typed.
                                startEdit(row.label, 1, 9999, (v) -> {
                                    DorvevelEngineConfig.get().entityFrameBudgetMax = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("Always Render Within")) {
                                // Typed limits are 1..256, while the stepper uses 4..128.
                                startEdit(row.label, 1, 256, (v) -> {
                                    DorvevelEngineConfig.get().entityFrameBudgetMinDist = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("BE Cull Distance")) {
                                // Typed limits are 8..512.
                                startEdit(row.label, 8, 512, (v) -> {
                                    DorvevelEngineConfig.get().blockEntityCullDistance = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("Max Particles")) {
                                startEdit(row.label, 16, 2048, (v) -> {
                                    DorvevelEngineConfig.get().particleMaxCount = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("FPS Target (recover)")) {
                                startEdit(row.label, 30, 300, (v) -> {
                                    DorvevelEngineConfig.get().dynamicFpsTarget = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("FPS Floor (degrade at)")) {
                                startEdit(row.label, 5, 60, (v) -> {
                                    DorvevelEngineConfig.get().dynamicFpsLowThreshold = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                            if (row.label.equals("Max Rebuilds per Tick")) {
                                startEdit(row.label, 4, 128, (v) -> {
                                    DorvevelEngineConfig.get().chunkRebuildPerTickLimit = v;
                                    DorvevelEngineConfig.save(); row.refresh();
                                }); return true;
                            }
                        }
                    }
                }
            }
        }

        // Presses that no region claims reach the superclass. These include presses on the active
        // tab and on the gaps beside the stepper buttons.
        return super.method_25402(mx, my, button);
    }

    /**
     * Moves the list while a thumb drag is active. The offset is the starting offset plus the
     * pointer's travel, scaled from the track (sbH - thumbH) to maxScroll. With trackH 234 and
     * maxScroll 686, dragging 117 px down adds 343.
     */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (scrollDragging && button == 0) {
            int y0 = listY0(), y1 = listY1(), sbH = y1 - y0;
            if (sbH > 0) {
                float vis = (float) sbH / (sbH + maxScroll);
                int thumbH = Math.max(20, (int)(sbH * vis));
                int trackH = sbH - thumbH;
                // When the thumb fills the bar the track is 0 or less, and the offset is left
                // unchanged rather than dividing by zero.
                if (trackH > 0)
                    scrollOffset = Math.max(0, Math.min(maxScroll,
                        scrollDragStartOff + (int)((float)((int) my - scrollDragStartY) / trackH * maxScroll)));
            }
            // The drag consumes the event even when the offset could not change.
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    /**
     * Ends a thumb drag when button 0 is released. Releases outside a drag go to the superclass.
     */
    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && scrollDragging) { scrollDragging = false; return true; }
        return super.method_25406(mx, my, button);
    }

    /**
     * Wheel input over the list band moves the offset by verticalAmount rows of ROW_H pixels, and
     * a positive amount moves toward the top of the list: scrollOffset 100 with an amount of 1
     * gives 74. Outside the band the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        if (my >= listY0() && my < listY1() && mx >= panelX0 && mx < panelX1) {
            // The cast truncates toward zero, so 0.5 × 26 moves 13 px and -0.4 × 26 moves 10 px
            // the other way.
            scrollOffset = Math.max(0, Math.max(0, Math.min(maxScroll, scrollOffset - (int)(verticalAmount * ROW_H))));
            return true;
        }
        return super.method_25401(mx, my, horizontalAmount, verticalAmount);
    }

    /**
     * Starts typed entry for one stepper row, identified by its label. A value still pending on
     * another row is committed first. Nothing is written until editCommit runs. The onCommit
     * callback receives the value already clamped to min..max.
     */
    private void startEdit(String label, int min, int max, java.util.function.IntConsumer onCommit) {
        commitEdit();
        editRowLabel = label;
        editBuffer   = "";
        editMin      = min;
        editMax      = max;
        // An empty buffer, such as after opening the entry and confirming without typing, writes
        // nothing but still closes the entry.
        editCommit   = () -> {
            if (!editBuffer.isEmpty()) {
                try {
                    // For example, typing "9000" on a 16..2048 row writes 2048, and "0012" parses
                    // to 12, which becomes 30 on a 30..300 row.
                    int v = Math.max(min, Math.min(max, Integer.parseInt(editBuffer)));
                    onCommit.accept(v);
                } catch (NumberFormatException ignored) {}
            }
            editRowLabel = null;
            editBuffer   = "";
            editCommit   = null;
        };
    }

    /**
     * Runs the pending commit, if there is one, and then clears the edit fields. It can be called
     * repeatedly; with nothing pending it only clears them.
     */
    private void commitEdit() {
        if (editCommit != null) editCommit.run();
        editRowLabel = null;
        editBuffer   = "";
        editCommit   = null;
    }

    /**
     * Drops the typed digits without writing anything.
     */
    private void cancelEdit() {
        editRowLabel = null;
        editBuffer   = "";
        editCommit   = null;
    }

    /**
     * While an entry is open, every typed character is consumed here and super.method_25400 is not
     * called. Only digits are added, up to four.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (editRowLabel != null) {
            if (Character.isDigit(chr) && editBuffer.length() < 4) {
                editBuffer = editBuffer + chr;
            }
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * While an entry is open, every key is consumed. Codes 257 and 335 commit, 256 cancels, 259
     * removes the last digit, and other keys do nothing.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (editRowLabel != null) {
            if (keyCode == 257 || keyCode == 335) {
                commitEdit();
                return true;
            } else if (keyCode == 256) {
                cancelEdit();
                return true;
            } else if (keyCode == 259) {
                if (!editBuffer.isEmpty()) editBuffer = editBuffer.substring(0, editBuffer.length() - 1);
                return true;
            }
            return true;
        }

        // Without an open entry, key code 256 closes the screen through method_25419, which saves.
        // Other keys go to the superclass.
        if (keyCode == 256) { this.method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Leaves the screen. Any value still being typed is committed, the live config is saved, and
     * the parent screen is shown again. Save, Cancel and key 256 all end here.
     */
    @Override
    public void method_25419() {
        commitEdit();
        DorvevelEngineConfig.save();
        class_310 mc = safeClient();
        if (mc != null) mc.method_1507(parent);
    }

    /**
     * Saves the live config whenever method_25432 runs, in addition to the save in method_25419,
     * and then calls the superclass.
     */
    @Override
    public void method_25432() {
        DorvevelEngineConfig.save();
        super.method_25432();
    }
}
