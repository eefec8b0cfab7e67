/*
 * Provides only noop, a static method whose body is empty.
 */
package app.fragments;

public abstract class VoucherUtils {
    static public void noop () { }
}
