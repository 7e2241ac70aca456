/*
 * Gives each thread its own current-entity slot through one shared ThreadLocal.
 */
package com.dorvevel.engine.entity;

public final class EntityRenderBridge {

    private EntityRenderBridge() {}

    public static final ThreadLocal<net.minecraft.class_1297> CURRENT_ENTITY
            = new ThreadLocal<>();
}
