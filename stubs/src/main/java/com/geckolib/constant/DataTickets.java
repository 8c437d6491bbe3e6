// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The render-state data keys the renderers fill in. */
public final class DataTickets {
    public static final DataTicket<Float> PARTIAL_TICK = DataTicket.create("partial_tick", Float.class);
    public static final DataTicket<Float> ENTITY_BODY_YAW = DataTicket.create("entity_body_yaw", Float.class);
    @SuppressWarnings("unchecked")
    public static final DataTicket<Map<EquipmentSlot, ItemStack>> EQUIPMENT_BY_SLOT =
            DataTicket.create("equipment_by_slot", (Class<Map<EquipmentSlot, ItemStack>>) (Class<?>) Map.class);

    private DataTickets() {
    }
}
