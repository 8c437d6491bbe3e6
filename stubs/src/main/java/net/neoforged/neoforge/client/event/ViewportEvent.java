// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.fog.FogData;
import net.neoforged.bus.api.Event;

/** Posted while the camera's view is set up: fog, fog colour, field of view. */
public abstract class ViewportEvent extends Event {
    /**
     * The partial tick is kept but has no getter in this stub, unlike NeoForge's ViewportEvent,
     * which returns it from getPartialTick.
     */
    private final double partialTick;

    protected ViewportEvent(double partialTick) {
        this.partialTick = partialTick;
    }

    public static class RenderFog extends ViewportEvent {
        private final FogData fogData;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(double partialTick, FogData fogData, float nearPlaneDistance, float farPlaneDistance) {
            super(partialTick);
            this.fogData = fogData;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogData getFogData() {
            return fogData;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }

        public float getNearPlaneDistance() {
            return nearPlaneDistance;
        }

        public void setNearPlaneDistance(float distance) {
            this.nearPlaneDistance = distance;
        }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(double partialTick, float red, float green, float blue) {
            super(partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public float getGreen() {
            return green;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public float getBlue() {
            return blue;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }

    public static class ComputeFov extends ViewportEvent {
        /**
         * Only a setter exists here, so a handler cannot read the incoming field of view, which
         * NeoForge's ComputeFov returns from getFOV.
         */
        private float fov;

        public ComputeFov(double partialTick, float fov) {
            super(partialTick);
            this.fov = fov;
        }

        public void setFOV(float fov) {
            this.fov = fov;
        }
    }
}
