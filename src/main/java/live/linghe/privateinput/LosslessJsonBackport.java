/*
 * Declares an empty public class with no members or behavior.
 */
package live.linghe.privateinput;

public final class LosslessJsonBackport {}
