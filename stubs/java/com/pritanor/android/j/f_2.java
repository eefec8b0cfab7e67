// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.j.f_2, as a/a_2.java
// names it): hands out app information (b) and device information (c); null once the context is gone.
package com.pritanor.android.j;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class f_2 {
    public static final Companion e = new Companion();

    private final WeakReference<Context> context;

    private f_2(WeakReference<Context> context) {
        this.context = context;
    }

    public static final class Companion {
        private Companion() {
        }

        public f_2 b(WeakReference<Context> context) {
            return new f_2(context);
        }
    }

    public a_2 b() {
        Context c = context.get();
        return c != null ? new a_2(c) : null;
    }

    public c_2 c() {
        return context.get() != null ? new c_2() : null;
    }
}
