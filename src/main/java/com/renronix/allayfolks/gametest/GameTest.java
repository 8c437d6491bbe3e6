package com.renronix.allayfolks.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static game test method; {@link ModGameTests} registers it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template();

    String batch() default "default";

    int timeoutTicks() default 100;

    long setupTicks() default 0L;

    boolean required() default true;
}
