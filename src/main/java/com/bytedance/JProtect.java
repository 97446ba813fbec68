package com.bytedance;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that is to be kept from readers of the shipped build; it changes nothing at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface JProtect {
}
