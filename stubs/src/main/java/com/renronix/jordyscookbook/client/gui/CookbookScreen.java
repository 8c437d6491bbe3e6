// Stand-in for the Cookbook mod (Jordy's Cookbook): only what Allay Folks calls.
package com.renronix.jordyscookbook.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Cookbook's screen. */
public class CookbookScreen extends Screen {
    public CookbookScreen(Component title) {
        super(title);
    }
}
