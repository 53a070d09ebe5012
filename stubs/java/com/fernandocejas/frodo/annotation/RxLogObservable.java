// Stand-in for com.fernandocejas.frodo (Frodo): marks an Observable-returning method for logging
// by Frodo's build-time weaving. No weaving happens here; the mark has no effect.
package com.fernandocejas.frodo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RxLogObservable {
}
