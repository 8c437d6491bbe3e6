// Stand-in for the Cookbook mod: only what Allay Folks calls.
package com.renronix.jordyscookbook.api;

public class CookbookApi {
    public static interface Kitchen {
    }
    public static interface RecipeStepper {
    }
}
