// Stand-in for a shortened internal of the Smartech SDK (com.pritanor.android.j.j_2, as a/a_2.java
// names it): collects the test-device messages, errors (a) and notices (b), in order.
package com.pritanor.android.j;

import java.util.ArrayList;
import java.util.List;

public final class j_2 {
    public static final j_2 a = new j_2();

    public final List<String> errors = new ArrayList<>();
    public final List<String> notices = new ArrayList<>();

    private j_2() {
    }

    public void a(String message) {
        errors.add(message);
    }

    public void b(String message) {
        notices.add(message);
    }
}
