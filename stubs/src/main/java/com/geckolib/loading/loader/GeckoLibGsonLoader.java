// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.loading.loader;

public class GeckoLibGsonLoader {
}
