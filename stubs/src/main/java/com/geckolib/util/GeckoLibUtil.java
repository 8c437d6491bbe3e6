// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.util;

public class GeckoLibUtil {
}
