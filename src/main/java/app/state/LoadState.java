/*
 * Declares the four load states Complete, Loading, Fail and End, which carry no behavior of their
 * own.
 */
package app.state;

public enum LoadState {
    Complete,
    Loading,
    Fail,
    End
}
