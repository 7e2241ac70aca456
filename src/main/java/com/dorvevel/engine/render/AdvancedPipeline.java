package com.dorvevel.engine.render;

/**
 * The advanced render pipeline's lifecycle hook. Nothing in the mod starts the pipeline, so it
 * holds no resources.
 */
public final class AdvancedPipeline {

    private AdvancedPipeline() {}

    /**
     * Called at CLIENT_STOPPING. With nothing started there is nothing to release. It must not
     * throw: the stop handler has no try, so a throw would skip every cleanup step after it.
     */
    public static void shutdown() {
    }
}
