// Stand-in for Minecraft: the game's trading screen, shown for the stand-in's MerchantMenu.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading screen: a button for each of the first seven offers (its price and what it gives),
 * one below the other on the left; a click picks that offer here and on the server.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int OFFERS_SHOWN = 7;
    private static final Component TRADES_LABEL = Component.translatable("merchant.trades");

    private final List<Button> offerButtons = new ArrayList<>();

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 276, 166);
        this.inventoryLabelX = 107;
    }

    @Override
    protected void init() {
        super.init();
        offerButtons.clear();
        for (int i = 0; i < OFFERS_SHOWN; i++) {
            int index = i;
            offerButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> pick(index))
                    .bounds(leftPos + 5, topPos + 18 + 20 * i, 88, 20).build()));
        }
    }

    /** The offer is picked: its price moves into the payment slots, and the server is told which. */
    private void pick(int index) {
        menu.setSelectionHint(index);
        menu.tryMoveItems(index);
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null && connection.serverPlayer() != null) {
            connection.serverPlayer().connection.receiveSelectTrade(index);
        }
    }

    /** Only the offers the merchant has show a button. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MerchantOffers offers = menu.getOffers();
        for (int i = 0; i < OFFERS_SHOWN; i++) {
            offerButtons.get(i).visible = i < offers.size();
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < Math.min(OFFERS_SHOWN, offers.size()); i++) {
            Button button = offerButtons.get(i);
            graphics.item(offers.get(i).getCostA(), button.getX() + 5, button.getY() + 2);
            graphics.item(offers.get(i).getResult(), button.getX() + 63, button.getY() + 2);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, leftPos + 107, topPos + titleLabelY, 0xFF404040, false);
        graphics.text(font, TRADES_LABEL, leftPos + 5, topPos + titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, leftPos + inventoryLabelX, topPos + inventoryLabelY, 0xFF404040, false);
    }
}
