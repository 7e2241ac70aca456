package com.dorvevel.engine.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * EntityBudgetManager — budget inizializzato da AdaptiveOptimizer,
 * ma shouldRender() ritorna sempre true.
 */
public final class EntityBudgetManager {

    private static int  frameCount    = 0;
    private static int  budgetUsed    = 0;
    private static int  currentBudget = 500;
    private static final int HIGH_ENTITY_COUNT = 300;

    private EntityBudgetManager() {}

    public static void beginFrame() {
        frameCount++;
        budgetUsed    = 0;
        // The budget is read once per frame, so a mode change applies from the next beginFrame.
        currentBudget = AdaptiveOptimizer.getEffectiveBudget();
    }

    /**
     * Ritorna SEMPRE true → ogni entità renderizzata.
     * Le entità che non sono player né mob ostili vengono solo contate in budgetUsed.
     */
    public static boolean shouldRender(
            net.minecraft.class_1297 entity, double squaredDistToCamera) {

        if (!DorvevelEngineConfig.get().entityBudgetManager) return true;
        // class_1657 and class_1588 return before counting, so they never add to budgetUsed.
        if (entity instanceof net.minecraft.class_1657)  return true;
        if (entity instanceof net.minecraft.class_1588)   return true;

        // budgetUsed is never compared with currentBudget here.
        budgetUsed++;

        // Mai scartare: budgetUsed serve solo per diagnostica.
        return true;
    }

    public static int getBudgetUsed()     { return budgetUsed; }
    public static int getCurrentBudget()  { return currentBudget; }
    public static int getFrameCount()     { return frameCount; }
}
