// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.constant;

public class DataTickets {
}
