/*
 * Stand-in for the uni-app runtime's older mark on a module method that JS may call by name, with
 * the thread it runs on (the runtime is a host program that no registry serves).
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
