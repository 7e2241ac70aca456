/*
 * Draws a count label above an entity once its renderer finishes. It uses the entity stored by
 * EntityCullingMixin in EntityRenderBridge.CURRENT_ENTITY and the stack registered for it in
 * EntityStackManager. The pose stack is pushed, moved and scaled, the resulting matrix is read,
 * the text is drawn centred with the client's font, and the pose is popped again.
 */
package com.dorvevel.engine.mixin.entity;

import com.dorvevel.engine.entity.EntityRenderBridge;
import com.dorvevel.engine.entity.EntityStackManager;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_897.class)
public abstract class EntityStackLabelMixin<T extends class_1297, S extends class_10017> {

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void cloudeengine$renderStackLabel(S state, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        class_1297 entity = EntityRenderBridge.CURRENT_ENTITY.get();
        // Null when nothing has been stored, in which case no label is drawn.
        if (entity == null) return;

        EntityStackManager.EntityStack stack = EntityStackManager.getStack(entity);
        // Single-entity stacks are skipped; a stack of 3 gives the label ×3.
        if (stack != null && stack.size() > 1 && stack.primary == entity) {
            // Stack-count label drawn only for the primary entity of the stack
            String label = "×" + stack.size();
            
            matrices.method_22903();
            // Lift up high above head
            matrices.method_22904(0.0, entity.method_17682() + 0.3, 0.0);
            // Flip and shrink like a nametag
            matrices.method_22905(-0.025F, -0.025F, 0.025F);
            
            // Read after the translate and scale, so the text is drawn with the lifted, flipped
            // transform.
            Matrix4f matrix4f = matrices.method_23760().method_23761();
            
            class_310 mc = class_310.method_1551();
            // Only the draw depends on this check; the pop below runs either way, so pushes and
            // pops stay balanced.
            if (mc.field_1772 != null) {
                int textWidth = mc.field_1772.method_1727(label);
                // Centres the text horizontally: a width of 20 gives an xOffset of -10.
                float xOffset = -textWidth / 2.0F;
                
                // Semi-transparent black background: 1140850688 is 0x44000000
                // Orange-yellow text: -22016 is 0xFFFFAA00
                mc.field_1772.method_27521(label, xOffset, -4.0F, -22016, false, matrix4f, vertexConsumers, class_327.class_6415.field_33994, 1140850688, light);
            }
            
            // Must pair with the push above; without it the lift and scale would stay applied to
            // later rendering.
            matrices.method_22909();
        }
    }
}
