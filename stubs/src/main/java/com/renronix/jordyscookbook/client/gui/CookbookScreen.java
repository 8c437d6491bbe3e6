// Stand-in for the Cookbook mod: only what Allay Folks calls.
package com.renronix.jordyscookbook.client.gui;

public class CookbookScreen {
}
