// Stand-in for the Weex host's annotation (com.taobao.weex.annotation.JSMethod) that marks a module method
// callable from JS; the host calls it on the UI thread when uiThread is true.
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
