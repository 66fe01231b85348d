// Test double: the library interface that TBLSdkDetailsHelper recognizes by name.
package androidx.core.view;

/**
 * No members; the test's Pager only implements it.
 */
public interface ScrollingView {
}
